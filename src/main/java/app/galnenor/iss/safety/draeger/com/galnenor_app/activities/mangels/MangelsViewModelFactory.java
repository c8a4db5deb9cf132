/*
 * Builds MangelsViewModel with its data sources. The application constructor creates the DAOs and
 * the place helper and loads the logged user by the id held in system info. The other constructor
 * takes all four ready-made. create accepts only MangelsViewModel or one of its supertypes and
 * throws for any other class.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.mangels;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MangelDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.UserDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.User;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

public class MangelsViewModelFactory implements ViewModelProvider.Factory {
    private final MangelDAO mangelDAO;
    private final DeviceDAO deviceDAO;
    private final PlaceHelper placeHelper;
    private final User loggedUser;

    public MangelsViewModelFactory(GalnenorApp application) {
        this.mangelDAO = new MangelDAO(application);
        this.deviceDAO = new DeviceDAO(application);
        this.placeHelper = new PlaceHelper(application);
        // The logged user id is narrowed to int for UserDAO.find.
        this.loggedUser = new UserDAO(application).find((int) application.getSystemInfo().getLoggedUserId());
    }

    public MangelsViewModelFactory(MangelDAO mangelDAO, DeviceDAO deviceDAO, PlaceHelper placeHelper, User loggedUser) {
        this.mangelDAO = mangelDAO;
        this.deviceDAO = deviceDAO;
        this.placeHelper = placeHelper;
        this.loggedUser = loggedUser;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // Passes when the requested class is MangelsViewModel or a supertype of it, such as
        // ViewModel.
        if (modelClass.isAssignableFrom(MangelsViewModel.class)) {
            //noinspection unchecked
            return (T) new MangelsViewModel(mangelDAO, deviceDAO, placeHelper, loggedUser);
        }
        // Reached for any requested class that MangelsViewModel cannot be assigned to.
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
