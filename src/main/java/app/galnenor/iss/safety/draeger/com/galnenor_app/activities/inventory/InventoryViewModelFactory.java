/*
 * Builds the inventory screen's view model for the Android lifecycle ViewModelProvider and gives
 * it one fixed set of thirteen collaborators: the application, ten DAOs, a PlaceHelper and a
 * SetUtils. The collaborators are gathered once, when the factory is constructed. Either the
 * caller passes them in or the factory creates them from the application. Every create call then
 * reuses those same instances. create accepts only a class that InventoryViewModel can be assigned
 * to and throws for any other class.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.inventory;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ArtDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BmStoSollDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.KklagerDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MatSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ModulDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsWartDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.TypDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.SetUtils;

/**
 * Factory that creates the InventoryViewModel with all of its dependencies.
 */
public class InventoryViewModelFactory implements ViewModelProvider.Factory {
    /**
     * Each collaborator is held for the factory's whole life and passed unchanged to every view
     * model it creates, so two view models from one factory share the same DAO instances.
     */
    private final DeviceDAO deviceDAO;
    private final TypDAO typDAO;
    private final ArtDAO artDAO;
    private final PrsSetDAO prsSetDAO;
    private final MatSetDAO matSetDAO;
    private final BtLaDAO btLaDAO;
    private final ModulDAO modulDAO;
    private final KklagerDAO kklagerDAO;
    private final PrsWartDAO prsWartDAO;
    private final BmStoSollDAO bmStoSollDAO;
    private final PlaceHelper placeHelper;
    private final GalnenorApp app;
    private final SetUtils setUtils;

    /**
     * Takes every dependency ready-made, so the caller decides which instances the view model
     * gets. Nothing here checks them for null; they are only stored.
     */
    public InventoryViewModelFactory(GalnenorApp app,
                                     DeviceDAO deviceDAO, TypDAO typDAO,
                                     ArtDAO artDAO, PrsSetDAO prsSetDAO,
                                     MatSetDAO matSetDAO, BtLaDAO btLaDAO,
                                     ModulDAO modulDAO, KklagerDAO kklagerDAO,
                                     PrsWartDAO prsWartDAO, BmStoSollDAO bmStoSollDAO,
                                     PlaceHelper placeHelper, SetUtils setUtils) {
        this.app = app;
        this.deviceDAO = deviceDAO;
        this.typDAO = typDAO;
        this.artDAO = artDAO;
        this.prsSetDAO = prsSetDAO;
        this.matSetDAO = matSetDAO;
        this.btLaDAO = btLaDAO;
        this.modulDAO = modulDAO;
        this.kklagerDAO = kklagerDAO;
        this.prsWartDAO = prsWartDAO;
        this.bmStoSollDAO = bmStoSollDAO;
        this.placeHelper = placeHelper;
        this.setUtils = setUtils;
    }

    /**
     * Builds each DAO and helper from the application itself. Every factory made this way
     * therefore gets its own fresh set of instances, separate from any other factory.
     */
    public InventoryViewModelFactory(GalnenorApp app) {
        this.app = app;
        this.deviceDAO = new DeviceDAO(app);
        this.typDAO = new TypDAO(app);
        this.artDAO = new ArtDAO(app);
        this.prsSetDAO = new PrsSetDAO(app);
        this.matSetDAO = new MatSetDAO(app);
        this.btLaDAO = new BtLaDAO(app);
        this.modulDAO = new ModulDAO(app);
        this.kklagerDAO = new KklagerDAO(app);
        this.prsWartDAO = new PrsWartDAO(app);
        this.bmStoSollDAO = new BmStoSollDAO(app);
        this.placeHelper = new PlaceHelper(app);
        this.setUtils = new SetUtils(app);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // isAssignableFrom passes when the requested class is InventoryViewModel or a supertype of
        // it, such as ViewModel. A subclass of InventoryViewModel or an unrelated class reaches
        // the exception.
        if (modelClass.isAssignableFrom(InventoryViewModel.class)) {
            // The unchecked cast holds because of the check above: an InventoryViewModel is an
            // instance of any class it is assignable to. The annotation on the method covers this
            // cast.
            return (T) new InventoryViewModel(app, deviceDAO, typDAO,
                    artDAO, prsSetDAO, matSetDAO, btLaDAO, modulDAO,
                    kklagerDAO, prsWartDAO, bmStoSollDAO, placeHelper,
                    setUtils);
        } else {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }
}
