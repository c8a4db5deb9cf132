/*
 * Builds WarenEingangViewModel instances for ViewModelProvider, passing in the app plus four DAOs
 * and a PlaceHelper that the factory holds. The one-argument constructor creates all five from the
 * app. The six-argument constructor takes them ready-made from the caller. create accepts only
 * classes that WarenEingangViewModel can be assigned to and throws for anything else.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.wareneingang;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtBestellDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtBestellPosDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.KklagerDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

public class WarenEingangViewModelFactory implements ViewModelProvider.Factory {

    private final BtLaDAO btLaDAO;
    private final BtBestellPosDAO btBestellPosDAO;
    private final KklagerDAO kklagerDAO;
    private final BtBestellDAO btBestellDAO;
    private final GalnenorApp app;
    private final PlaceHelper placeHelper;

    /**
     * Every DAO and the PlaceHelper are built from the same app object, so they share the context
     * the activity passes in.
     */
    public WarenEingangViewModelFactory(GalnenorApp app) {
        this.app = app;
        this.btLaDAO = new BtLaDAO(app);
        this.btBestellPosDAO = new BtBestellPosDAO(app);
        this.kklagerDAO = new KklagerDAO(app);
        this.btBestellDAO = new BtBestellDAO(app);
        this.placeHelper = new PlaceHelper(app);
    }

    /**
     * The parameter order differs from the field order (btBestellPosDAO comes before btLaDAO), so
     * callers must match the signature rather than the field list.
     */
    public WarenEingangViewModelFactory(GalnenorApp app, BtBestellPosDAO btBestellPosDAO, BtLaDAO btLaDAO, KklagerDAO kklagerDAO, BtBestellDAO btBestellDAO, PlaceHelper placeHelper) {
        this.app = app;
        this.btLaDAO = btLaDAO;
        this.btBestellPosDAO = btBestellPosDAO;
        this.kklagerDAO = kklagerDAO;
        this.btBestellDAO = btBestellDAO;
        this.placeHelper = placeHelper;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // isAssignableFrom also accepts supertypes such as ViewModel itself. Every view model made
        // by one factory gets the same DAO and PlaceHelper objects.
        if (modelClass.isAssignableFrom(WarenEingangViewModel.class)) {
            //noinspection unchecked
            return (T) new WarenEingangViewModel(app, btBestellPosDAO, btLaDAO, kklagerDAO, btBestellDAO, placeHelper);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }

}
