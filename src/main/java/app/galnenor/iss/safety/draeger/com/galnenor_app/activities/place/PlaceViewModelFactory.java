/*
 * Creates PlaceViewModel instances for the ViewModel provider, passing the same app, DAO and
 * helper to each. The one-argument constructor builds the DAO and helper from the application; the
 * other takes them ready-made. Any other requested class gets an IllegalArgumentException.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.place;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

public class PlaceViewModelFactory implements ViewModelProvider.Factory {
    private final GalnenorApp app;
    private final DeviceDAO deviceDAO;
    private final PlaceHelper placeHelper;

    public PlaceViewModelFactory(GalnenorApp application) {
        this.app = application;
        this.deviceDAO = new DeviceDAO(application);
        this.placeHelper = new PlaceHelper(application);
    }

    public PlaceViewModelFactory(GalnenorApp application, DeviceDAO deviceDAO, PlaceHelper placeHelper) {
        this.app = application;
        this.deviceDAO = deviceDAO;
        this.placeHelper = placeHelper;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        if (modelClass.isAssignableFrom(PlaceViewModel.class)) {
            return (T) new PlaceViewModel(this.app, deviceDAO, placeHelper);
        }

        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
