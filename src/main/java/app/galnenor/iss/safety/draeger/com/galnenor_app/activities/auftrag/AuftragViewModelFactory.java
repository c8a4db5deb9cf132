/*
 * Builds AuftragViewModel with its DAOs and PlaceHelper, which the view model takes as constructor
 * arguments that a default provider cannot supply. The one-argument constructor creates all of
 * them from the app; the other accepts given instances.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.auftrag;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;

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
     * Every view model this factory creates shares these DAO and helper instances.
     */
    public AuftragViewModelFactory(GalnenorApp app) {
        this.app = app;
        this.btLaDAO = new BtLaDAO(app);
        this.auftragTeileDAO = new AuftragTeileDAO(app);
        this.ausrueckDAO = new AusrueckDAO(app);
        this.ausrueckArticleDAO = new AusrueckArticleDAO(app);
        this.placeHelper = new PlaceHelper(app);
    }

    public AuftragViewModelFactory(GalnenorApp app,
                                   BtLaDAO btLaDAO,
                                   AuftragTeileDAO auftragTeileDAO,
                                   AusrueckDAO ausrueckDAO,
                                   AusrueckArticleDAO ausrueckArticleDAO,
                                   PlaceHelper placeHelper) {
        this.app = app;
        this.btLaDAO = btLaDAO;
        this.auftragTeileDAO = auftragTeileDAO;
        this.ausrueckDAO = ausrueckDAO;
        this.ausrueckArticleDAO = ausrueckArticleDAO;
        this.placeHelper = placeHelper;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // isAssignableFrom also accepts supertypes such as ViewModel itself; any other class
        // raises IllegalArgumentException.
        if (modelClass.isAssignableFrom(AuftragViewModel.class)) {
            return (T) new AuftragViewModel(app, btLaDAO,auftragTeileDAO,ausrueckDAO,ausrueckArticleDAO,placeHelper);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
