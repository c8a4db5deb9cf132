/*
 * Builds the BestandeViewModel with the app, a BtLaDAO, a PlaceHelper and a
 * ModuleRightsController. One constructor creates all three from the app, and the other takes them
 * ready-made. Requests for any other view model class throw.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.bestandeActivity;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.support.annotation.NonNull;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ModuleRightsController;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

public class BestandeViewModelFactory implements ViewModelProvider.Factory {
    private final BtLaDAO btLaDAO;
    private final PlaceHelper placeHelper;
    private final ModuleRightsController rightsController;
    private final GalnenorApp app;

    public BestandeViewModelFactory(@NonNull GalnenorApp app) {
        this.app = app;
        this.btLaDAO = new BtLaDAO(app);
        this.rightsController = new ModuleRightsController(app);
        this.placeHelper = new PlaceHelper(app);
    }

    /**
     * Same result as the app-only constructor, but with the collaborators passed in instead of
     * created here.
     */
    public BestandeViewModelFactory(@NonNull GalnenorApp app, @NonNull BtLaDAO dao, @NonNull PlaceHelper placeHelper, @NonNull ModuleRightsController rightsController) {
        this.app = app;
        this.btLaDAO = dao;
        this.placeHelper = placeHelper;
        this.rightsController = rightsController;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Accepts BestandeViewModel or any supertype of it, ViewModel.class included, then casts
        // without a check.
        if (modelClass.isAssignableFrom(BestandeViewModel.class)) {
            return (T) new BestandeViewModel(this.app, this.btLaDAO, this.placeHelper, this.rightsController);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
