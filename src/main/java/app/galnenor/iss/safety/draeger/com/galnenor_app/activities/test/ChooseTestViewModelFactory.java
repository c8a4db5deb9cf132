/*
 * Builds ChooseTestViewModel instances for the lifecycle ViewModelProvider, handing each one the
 * app and the same five DAO objects held by the factory. One constructor creates those DAOs itself
 * from the app alone; the other takes them ready-made, letting callers supply their own instances.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.test;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MatSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrWartDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrufanlassDAO;

public class ChooseTestViewModelFactory implements ViewModelProvider.Factory {

    private final GalnenorApp app;

    //DAOs
    private final MatSetDAO matSetDAO;
    private final PrsSetDAO prsSetDAO;
    private final DeviceDAO deviceDAO;
    private final PrWartDAO prWartDAO;
    private final PrufanlassDAO prufanlassDAO;

    public ChooseTestViewModelFactory(GalnenorApp app) {
        this.app = app;

        this.matSetDAO = new MatSetDAO(app);
        this.prsSetDAO = new PrsSetDAO(app);
        this.deviceDAO = new DeviceDAO(app);
        this.prWartDAO = new PrWartDAO(app);
        this.prufanlassDAO = new PrufanlassDAO(app);
    }

    public ChooseTestViewModelFactory(GalnenorApp app, MatSetDAO matSetDAO, PrsSetDAO prsSetDAO, DeviceDAO deviceDAO, PrWartDAO prWartDAO, PrufanlassDAO prufanlassDAO) {
        this.app = app;
        this.matSetDAO = matSetDAO;
        this.prsSetDAO = prsSetDAO;
        this.deviceDAO = deviceDAO;
        this.prWartDAO = prWartDAO;
        this.prufanlassDAO = prufanlassDAO;
    }

    /**
     * Accepts ChooseTestViewModel or any supertype of it, because isAssignableFrom is tested on
     * the requested class; each call builds a fresh view model over the shared DAOs, and an
     * unrelated class raises IllegalArgumentException.
     */
    @Override
    public  <T extends ViewModel> T create(Class<T> modelClass) {
        if (modelClass.isAssignableFrom(ChooseTestViewModel.class))
            return (T) new ChooseTestViewModel(app, matSetDAO, prsSetDAO, deviceDAO, prWartDAO, prufanlassDAO);

        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
