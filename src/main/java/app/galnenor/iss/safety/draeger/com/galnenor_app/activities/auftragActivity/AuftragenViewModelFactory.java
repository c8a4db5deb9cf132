/*
 * Builds AuftragenViewModel instances for ViewModelProvider from an app, an AuftragDAO and a
 * PlaceHelper. It either creates those from the app or takes them ready-made.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.auftragActivity;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.support.annotation.NonNull;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AuftragDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

public class AuftragenViewModelFactory implements ViewModelProvider.Factory {

    private final GalnenorApp app;
    private final AuftragDAO auftragDAO;
    private final PlaceHelper placeHelper;

    /**
     * The DAO and the helper are created from the app.
     */
    public AuftragenViewModelFactory(GalnenorApp app) {
        this.app = app;
        this.auftragDAO = new AuftragDAO(app);
        this.placeHelper = new PlaceHelper(app);
    }

    public AuftragenViewModelFactory(GalnenorApp app, AuftragDAO auftragDAO, PlaceHelper placeHelper) {
        this.app = app;
        this.auftragDAO = auftragDAO;
        this.placeHelper = placeHelper;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Only classes that can hold an AuftragenViewModel are accepted. That check is what makes
        // the unchecked cast below hold.
        if (!modelClass.isAssignableFrom(AuftragenViewModel.class)) {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
        return (T) new AuftragenViewModel(app, auftragDAO, placeHelper);
    }

}
