/*
 * Mutable holder for what the test screens share: five DAOs, a SystemInfo object, a place helper,
 * a set utility and a test helper. Unlike the choose, summary and inventory holders, it has no
 * application reference. Each of the nine fields is null until its setter is called, and the
 * getters return the stored reference as is. The object must be filled before it is handed to code
 * that reads it. Nothing stops a field from being set again later, and any holder of this object
 * then sees the new value.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_test;

import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DevicePartsDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceServicesDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrufanlassDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.TestValueDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SystemInfo;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.SetUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.TestHelper;

/**
 * Uses only the implicit no-argument constructor, so every dependency has to be supplied through a
 * setter.
 */
public class CommonTestDependencies {
    private PrufanlassDAO prufanlassDAO;
    private DevicePartsDAO devicePartsDAO;
    private TestValueDAO testValueDAO;
    private DeviceServicesDAO deviceServicesDAO;
    private BtLaDAO btLaDAO;
    /**
     * The only field here that is a data object from the pojo package rather than a DAO or helper;
     * it is stored by reference, so changes made to it elsewhere show through getSystemInfo.
     */
    private SystemInfo systemInfo;
    private PlaceHelper placeHelper;
    private SetUtils setUtils;
    private TestHelper testHelper;

    public PrufanlassDAO getPrufanlassDAO() {
        return prufanlassDAO;
    }

    public void setPrufanlassDAO(PrufanlassDAO prufanlassDAO) {
        this.prufanlassDAO = prufanlassDAO;
    }

    public DevicePartsDAO getDevicePartsDAO() {
        return devicePartsDAO;
    }

    public void setDevicePartsDAO(DevicePartsDAO devicePartsDAO) {
        this.devicePartsDAO = devicePartsDAO;
    }

    public TestValueDAO getTestValueDAO() {
        return testValueDAO;
    }

    public void setTestValueDAO(TestValueDAO testValueDAO) {
        this.testValueDAO = testValueDAO;
    }

    public DeviceServicesDAO getDeviceServicesDAO() {
        return deviceServicesDAO;
    }

    public void setDeviceServicesDAO(DeviceServicesDAO deviceServicesDAO) {
        this.deviceServicesDAO = deviceServicesDAO;
    }

    public BtLaDAO getBtLaDAO() {
        return btLaDAO;
    }

    public void setBtLaDAO(BtLaDAO btLaDAO) {
        this.btLaDAO = btLaDAO;
    }

    public SystemInfo getSystemInfo() {
        return systemInfo;
    }

    /**
     * Accepts null like every other setter here; a later getSystemInfo call then returns null.
     */
    public void setSystemInfo(SystemInfo systemInfo) {
        this.systemInfo = systemInfo;
    }

    public PlaceHelper getPlaceHelper() {
        return placeHelper;
    }

    public void setPlaceHelper(PlaceHelper placeHelper) {
        this.placeHelper = placeHelper;
    }

    public SetUtils getSetUtils() {
        return setUtils;
    }

    public void setSetUtils(SetUtils setUtils) {
        this.setUtils = setUtils;
    }

    public TestHelper getTestHelper() {
        return testHelper;
    }

    public void setTestHelper(TestHelper testHelper) {
        this.testHelper = testHelper;
    }
}
