/*
 * Supplies the common-choose screen's view model with its helpers and data-access objects. The
 * factory builds each collaborator once, either from the application or as passed in. It then
 * hands the same instances to every view model that create produces.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_choose;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.KklagerDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrufanlassDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.SetUtils;

public class CommonChooseViewModelFactory implements ViewModelProvider.Factory {

    private final GalnenorApp app;
    private final PlaceHelper placeHelper;
    private final PrsSetDAO prsSetDAO;
    private final DeviceDAO deviceDao;
    private final BtLaDAO btLaDAO;
    private final KklagerDAO kklagerDAO;
    private final PrufanlassDAO prufanlassDAO;
    private final SetUtils setUtils;


    /**
     * Builds every helper and DAO from the application, so one factory instance shares them across
     * all view models it creates.
     */
    public CommonChooseViewModelFactory(final GalnenorApp app) {
        this.app=app;
        this.placeHelper = new PlaceHelper(this.app);
        this.prsSetDAO = new PrsSetDAO(app);
        this.deviceDao = new DeviceDAO(app);
        this.btLaDAO = new BtLaDAO(app);
        this.kklagerDAO = new KklagerDAO(app);
        this.prufanlassDAO = new PrufanlassDAO(app);
        this.setUtils = new SetUtils(app);
    }

    /**
     * Takes ready-made collaborators instead of building them, so callers decide which instances
     * the view model uses; none are checked for null here.
     */
    public CommonChooseViewModelFactory(final GalnenorApp app,PlaceHelper placeHelper, PrsSetDAO prsSetDAO,  DeviceDAO deviceDao, BtLaDAO btLaDAO, KklagerDAO kklagerDAO, PrufanlassDAO prufanlassDAO, SetUtils setUtils) {
        this.app=app;
        this.placeHelper = placeHelper;
        this.prsSetDAO = prsSetDAO;
        this.deviceDao = deviceDao;
        this.btLaDAO = btLaDAO;
        this.kklagerDAO = kklagerDAO;
        this.prufanlassDAO = prufanlassDAO;
        this.setUtils = setUtils;
    }


    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // The test is true when modelClass is CommonChooseViewModel or one of its supertypes. For
        // example, asking for ViewModel.class also yields a CommonChooseViewModel, which keeps the
        // unchecked cast valid.
        if(modelClass.isAssignableFrom(CommonChooseViewModel.class)){
            return (T) new CommonChooseViewModel(app, this.placeHelper, this.prsSetDAO, this.deviceDao, this.btLaDAO, this.kklagerDAO, this.prufanlassDAO, this.setUtils);
        }
        // Any other requested class is rejected rather than answered with a wrong type.
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
