/*
 * Creates DeliveryArticlesViewModel instances for ViewModelProvider and hands each one the
 * application and the three DAOs this factory holds.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.delivery;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AuftragDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AuftragTeileDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;

public class DeliveryArticlesViewModelFactory implements ViewModelProvider.Factory {

    private final GalnenorApp app;
    private final BtLaDAO btLaDAO;
    private final AuftragDAO auftragDAO;
    private final AuftragTeileDAO auftragTeileDAO;

    /**
     * Builds its own DAOs from the application.
     */
    public DeliveryArticlesViewModelFactory(GalnenorApp app) {
        this.app = app;
        this.btLaDAO = new BtLaDAO(this.app);
        this.auftragDAO = new AuftragDAO(this.app);
        this.auftragTeileDAO = new AuftragTeileDAO(this.app);
    }

    /**
     * Uses DAOs supplied by the caller.
     */
    public DeliveryArticlesViewModelFactory(GalnenorApp app, BtLaDAO daoBtLa, AuftragDAO auftragDAO, AuftragTeileDAO auftragTeileDAO) {
        this.app = app;
        this.btLaDAO = daoBtLa;
        this.auftragDAO = auftragDAO;
        this.auftragTeileDAO = auftragTeileDAO;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // isAssignableFrom accepts DeliveryArticlesViewModel or any of its supertypes, and all
        // other classes get an IllegalArgumentException. Every model created here shares this
        // factory's DAO instances.
        if (modelClass.isAssignableFrom(DeliveryArticlesViewModel.class)) {
            return (T) new DeliveryArticlesViewModel(app, btLaDAO, auftragDAO, auftragTeileDAO);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
