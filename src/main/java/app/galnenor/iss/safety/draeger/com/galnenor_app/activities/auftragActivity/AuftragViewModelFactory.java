/*
 * Builds AuftragViewModel instances for ViewModelProvider and hands every one the same app, DAOs
 * and PlaceHelper it holds. The single-argument constructor creates those collaborators from the
 * app. The other constructor takes them ready-made, so any of them can be supplied from outside.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.auftragActivity;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.support.annotation.NonNull;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AuftragTeileDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AusrueckArticleDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AusrueckDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

public class AuftragViewModelFactory implements ViewModelProvider.Factory {

    private final GalnenorApp app;
    private final BtLaDAO btLaDAO;
    private final AuftragTeileDAO auftragTeileDAO;
    private final AusrueckDAO ausrueckDAO;
    private final AusrueckArticleDAO ausrueckArticleDAO;
    private final PlaceHelper placeHelper;

    /**
     * Each DAO and the PlaceHelper is built from the app, so all of them share the app as their
     * source.
     */
    public AuftragViewModelFactory(GalnenorApp app) {
        this.app = app;
        this.btLaDAO = new BtLaDAO(app);
        this.auftragTeileDAO = new AuftragTeileDAO(app);
        this.ausrueckDAO = new AusrueckDAO(app);
        this.ausrueckArticleDAO = new AusrueckArticleDAO(app);
        this.placeHelper = new PlaceHelper(app);
    }

    public AuftragViewModelFactory(GalnenorApp app, BtLaDAO btLaDAO, AuftragTeileDAO auftragTeileDAO, AusrueckDAO ausrueckDAO, AusrueckArticleDAO ausrueckArticleDAO, PlaceHelper placeHelper) {
        this.app = app;
        this.btLaDAO = btLaDAO;
        this.auftragTeileDAO = auftragTeileDAO;
        this.ausrueckDAO = ausrueckDAO;
        this.ausrueckArticleDAO = ausrueckArticleDAO;
        this.placeHelper = placeHelper;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Rejects any requested class that cannot accept an AuftragViewModel, for example an
        // unrelated ViewModel type.
        if (!modelClass.isAssignableFrom(AuftragViewModel.class)) {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
        // The unchecked cast holds because of the check above: T is AuftragViewModel or one of its
        // supertypes.
        return (T) new AuftragViewModel(app, btLaDAO, auftragTeileDAO, ausrueckDAO, ausrueckArticleDAO, placeHelper);
    }

}
