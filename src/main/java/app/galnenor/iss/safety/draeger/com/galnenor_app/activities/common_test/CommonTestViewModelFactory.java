/*
 * Builds CommonTestViewModel instances for the ViewModelProvider and holds the nine dependencies
 * the view model needs. One constructor creates the DAOs and helpers from the app and reads its
 * SystemInfo, while the other takes them ready-made. create passes the same held instances to each
 * new view model, so view models made by one factory share them.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_test;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DevicePartsDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceServicesDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrufanlassDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.TestValueDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SystemInfo;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.SetUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.TestHelper;

public class CommonTestViewModelFactory implements ViewModelProvider.Factory {
    private final PrufanlassDAO prufanlassDAO;
    private final DevicePartsDAO devicePartsDAO;
    private final TestValueDAO testValueDAO;
    private final DeviceServicesDAO deviceServicesDAO;
    private final PlaceHelper placeHelper;
    private final SetUtils setUtils;
    private final TestHelper testHelper;
    private final BtLaDAO btLaDAO;
    private final SystemInfo systemInfo;

    /**
     * Each DAO and helper is built once from the app when the factory is created. The SystemInfo
     * reference read here is the one every view model from this factory receives.
     */
    public CommonTestViewModelFactory(GalnenorApp app) {
        this.prufanlassDAO = new PrufanlassDAO(app);
        this.devicePartsDAO = new DevicePartsDAO(app);
        this.testValueDAO = new TestValueDAO(app);
        this.deviceServicesDAO = new DeviceServicesDAO(app);
        this.btLaDAO = new BtLaDAO(app);
        this.systemInfo = app.getSystemInfo();
        this.placeHelper = new PlaceHelper(app);
        this.setUtils = new SetUtils(app);
        this.testHelper = new TestHelper(app);
    }

    /**
     * Takes every dependency as given, without null checks, so callers can supply their own
     * instances.
     */
    public CommonTestViewModelFactory(PrufanlassDAO prufanlassDAO, DevicePartsDAO devicePartsDAO, TestValueDAO testValueDAO, DeviceServicesDAO deviceServicesDAO, BtLaDAO btLaDAO, SystemInfo systemInfo, PlaceHelper placeHelper, SetUtils setUtils, TestHelper testHelper) {
        this.prufanlassDAO = prufanlassDAO;
        this.devicePartsDAO = devicePartsDAO;
        this.testValueDAO = testValueDAO;
        this.deviceServicesDAO = deviceServicesDAO;
        this.btLaDAO = btLaDAO;
        this.systemInfo = systemInfo;
        this.placeHelper = placeHelper;
        this.setUtils = setUtils;
        this.testHelper = testHelper;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // isAssignableFrom also accepts a superclass such as ViewModel itself, and the cast is
        // unchecked. Any unrelated class gets an IllegalArgumentException.
        if (modelClass.isAssignableFrom(CommonTestViewModel.class)) {
            return (T) new CommonTestViewModel(prufanlassDAO, devicePartsDAO, testValueDAO, deviceServicesDAO, btLaDAO, systemInfo, placeHelper, setUtils, testHelper);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
