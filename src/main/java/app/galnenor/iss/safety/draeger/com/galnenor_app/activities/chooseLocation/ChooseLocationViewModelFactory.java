/*
 * Supplies ChooseLocationViewModel to ViewModelProvider along with its seven place DAOs, person
 * and user DAOs and PlaceHelper. The one-argument constructor builds each of these from the app,
 * while the other accepts ready-made instances so they can be replaced. create passes the same
 * stored instances to each view model it builds.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.chooseLocation;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place1DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place2DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place3DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place4DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place5DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place6DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place7DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.UserDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person.PersonDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

public class ChooseLocationViewModelFactory implements ViewModelProvider.Factory {

    private final GalnenorApp app;

    private final Place1DAO place1DAO;
    private final Place2DAO place2DAO;
    private final Place3DAO place3DAO;
    private final Place4DAO place4DAO;
    private final Place5DAO place5DAO;
    private final Place6DAO place6DAO;
    private final Place7DAO place7DAO;
    private final PersonDAO personDAO;
    private final UserDAO userDAO;
    private final PlaceHelper placeHelper;

    /**
     * Each DAO and the helper get the same app instance.
     */
    public ChooseLocationViewModelFactory(GalnenorApp app) {
        this.app = app;
        place1DAO = new Place1DAO(app);
        place2DAO = new Place2DAO(app);
        place3DAO = new Place3DAO(app);
        place4DAO = new Place4DAO(app);
        place5DAO = new Place5DAO(app);
        place6DAO = new Place6DAO(app);
        place7DAO = new Place7DAO(app);
        personDAO = new PersonDAO(app);
        userDAO = new UserDAO(app);
        placeHelper = new PlaceHelper(app);
    }

    /**
     * Uses the given objects as they are; any left null will reach the view model as null.
     */
    public ChooseLocationViewModelFactory(GalnenorApp app, Place1DAO place1DAO, Place2DAO place2DAO, Place3DAO place3DAO, Place4DAO place4DAO, Place5DAO place5DAO, Place6DAO place6DAO, Place7DAO place7DAO, PersonDAO personDAO, UserDAO userDAO, PlaceHelper placeHelper) {
        this.app = app;
        this.place1DAO = place1DAO;
        this.place2DAO = place2DAO;
        this.place3DAO = place3DAO;
        this.place4DAO = place4DAO;
        this.place5DAO = place5DAO;
        this.place6DAO = place6DAO;
        this.place7DAO = place7DAO;
        this.personDAO = personDAO;
        this.userDAO = userDAO;
        this.placeHelper = placeHelper;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // isAssignableFrom accepts ChooseLocationViewModel or any of its supertypes, ViewModel
        // included, and each call returns a new view model.
        if (modelClass.isAssignableFrom(ChooseLocationViewModel.class)) {
            //noinspection unchecked
            return (T) new ChooseLocationViewModel(app, place1DAO, place2DAO, place3DAO, place4DAO, place5DAO, place6DAO, place7DAO, personDAO, userDAO, placeHelper);
        }
        // Any other requested class, such as an unrelated ViewModel subclass, ends up here.
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
