/*
 * Supplies BestandeViewModel instances to a ViewModelProvider, handing each one the application, a
 * BtLaDAO and a PlaceHelper held by the factory.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.bestande;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.support.annotation.NonNull;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

public class BestandeViewModelFactory implements ViewModelProvider.Factory {
    private final GalnenorApp app;
    private final BtLaDAO btLaDAO;
    private final PlaceHelper placeHelper;

    /**
     * Builds its own BtLaDAO and PlaceHelper from the application; the three-argument constructor
     * takes them ready-made.
     */
    public BestandeViewModelFactory(GalnenorApp app) {
        this.app = app;
        btLaDAO = new BtLaDAO(app);
        placeHelper = new PlaceHelper(app);
    }
    public BestandeViewModelFactory(GalnenorApp app, BtLaDAO btLaDAO, PlaceHelper placeHelper) {
        this.app = app;
        this.btLaDAO = btLaDAO;
        this.placeHelper = placeHelper;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // True when the requested class is BestandeViewModel or one of its supertypes, so a
        // request for ViewModel.class also gets a BestandeViewModel; any other class throws.
        if (modelClass.isAssignableFrom(BestandeViewModel.class)) {
            return (T) new BestandeViewModel(app,btLaDAO,placeHelper);
        } else {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }
}
