/*
 * Mutable holder that groups the application object, a place helper, a set utility and five DAOs,
 * so one object can be passed around in place of eight separate arguments. Each field starts as
 * null and stays null until its setter runs. Each getter returns the reference last stored, with
 * no check and no copy. A caller must therefore set every field it will later read; a missed
 * setter shows up only as a null on first use.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_choose;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.KklagerDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrufanlassDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.SetUtils;

/**
 * Has no constructor, so creation and filling are separate steps, and fields can be set in any
 * order.
 */
public class CommonChooseDependencies {
    private GalnenorApp app;
    private PlaceHelper placeHelper;
    private PrsSetDAO prsSetDAO;
    private DeviceDAO deviceDao;
    private BtLaDAO btLaDAO;
    private KklagerDAO kklagerDAO;
    private PrufanlassDAO prufanlassDAO;
    private SetUtils setUtils;

    public GalnenorApp getApp() {
        return app;
    }

    /**
     * Replaces any earlier reference without checks; passing null clears the field, and getApp
     * then returns null.
     */
    public void setApp(GalnenorApp app) {
        this.app = app;
    }

    public PlaceHelper getPlaceHelper() {
        return placeHelper;
    }

    public void setPlaceHelper(PlaceHelper placeHelper) {
        this.placeHelper = placeHelper;
    }

    public PrsSetDAO getPrsSetDAO() {
        return prsSetDAO;
    }

    public void setPrsSetDAO(PrsSetDAO prsSetDAO) {
        this.prsSetDAO = prsSetDAO;
    }

    /**
     * Spelled getDeviceDao, not getDeviceDAO as in the other holders, so code copied between them
     * must use this exact name.
     */
    public DeviceDAO getDeviceDao() {
        return deviceDao;
    }

    public void setDeviceDao(DeviceDAO deviceDao) {
        this.deviceDao = deviceDao;
    }

    public BtLaDAO getBtLaDAO() {
        return btLaDAO;
    }

    public void setBtLaDAO(BtLaDAO btLaDAO) {
        this.btLaDAO = btLaDAO;
    }

    public KklagerDAO getKklagerDAO() {
        return kklagerDAO;
    }

    public void setKklagerDAO(KklagerDAO kklagerDAO) {
        this.kklagerDAO = kklagerDAO;
    }

    public PrufanlassDAO getPrufanlassDAO() {
        return prufanlassDAO;
    }

    public void setPrufanlassDAO(PrufanlassDAO prufanlassDAO) {
        this.prufanlassDAO = prufanlassDAO;
    }

    public SetUtils getSetUtils() {
        return setUtils;
    }

    public void setSetUtils(SetUtils setUtils) {
        this.setUtils = setUtils;
    }
}
