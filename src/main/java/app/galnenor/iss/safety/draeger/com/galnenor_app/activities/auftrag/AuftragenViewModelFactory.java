/*
 * Gives ViewModelProvider an AuftragenViewModel, built with an AuftragDAO and a PlaceHelper. These
 * are either created from the application or passed in directly. create rejects any class that
 * AuftragenViewModel cannot be assigned to.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.auftrag;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.support.annotation.NonNull;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AuftragDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

public class AuftragenViewModelFactory implements ViewModelProvider.Factory {
    private final AuftragDAO auftragDAO;
    private final PlaceHelper placeHelper;

    public AuftragenViewModelFactory(final GalnenorApp app) {
        auftragDAO = new AuftragDAO(app);
        placeHelper = new PlaceHelper(app);
    }

    /**
     * Uses the given DAO and helper as they are, without touching the application.
     */
    public AuftragenViewModelFactory(final AuftragDAO auftragDAO, final PlaceHelper placeHelper) {
        this.auftragDAO = auftragDAO;
        this.placeHelper = placeHelper;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull final Class<T> modelClass) {
        // isAssignableFrom also accepts supertypes such as ViewModel itself, so the unchecked cast
        // below returns an AuftragenViewModel for those too.
        if (modelClass.isAssignableFrom(AuftragenViewModel.class)) {
            return (T) new AuftragenViewModel(auftragDAO, placeHelper);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
