/*
 * Supplies ChooseLocationViewModel instances to ViewModelProvider, passing each one the app and
 * its data-access objects through the constructor. The single-argument constructor builds the DAOs
 * and PlaceHelper from the app, while the other takes them ready-made. Either way, every view
 * model this factory creates shares the same instances.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.choose_location;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place1DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.UserDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person.PersonDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

public class ChooseLocationViewModelFactory implements ViewModelProvider.Factory  {
    private final GalnenorApp app;
    private final Place1DAO place1DAO;
    private final PersonDAO personDAO;
    private final UserDAO userDAO;
    private final PlaceHelper placeHelper;

    public ChooseLocationViewModelFactory(GalnenorApp app) {
        this.app = app;
        this.place1DAO = new Place1DAO(app);
        this.personDAO = new PersonDAO(app);
        this.userDAO = new UserDAO(app);
        this.placeHelper = new PlaceHelper(app);
    }

    public ChooseLocationViewModelFactory(GalnenorApp app, Place1DAO place1DAO, PersonDAO personDAO, UserDAO userDAO, PlaceHelper placeHelper) {
        this.app = app;
        this.place1DAO = place1DAO;
        this.personDAO = personDAO;
        this.userDAO = userDAO;
        this.placeHelper = placeHelper;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // isAssignableFrom accepts ChooseLocationViewModel or any supertype such as ViewModel, so
        // the unchecked cast holds; any other class is rejected with IllegalArgumentException.
        if (modelClass.isAssignableFrom(ChooseLocationViewModel.class)) {
            return (T) new ChooseLocationViewModel(this.app, this.place1DAO, this.personDAO, this.userDAO, this.placeHelper);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
