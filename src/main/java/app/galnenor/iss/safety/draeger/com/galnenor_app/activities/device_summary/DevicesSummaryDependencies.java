/*
 * Mutable holder for the application object, a place helper and six DAOs, so one object can be
 * passed around in place of eight separate arguments. Each field is null until its setter runs.
 * The getters hand back the stored reference unchanged, so all fields a caller reads must be set
 * first. Three of the DAOs share the Ausrueck prefix and are kept as separate fields, so each must
 * be set on its own.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device_summary;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AusrueckArticleDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AusrueckDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AusrueckSignDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MatSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

/**
 * Built through the implicit no-argument constructor; filling it is left entirely to the setters,
 * which may run in any order.
 */
public class DevicesSummaryDependencies {
    private GalnenorApp app;
    private DeviceDAO deviceDAO;
    private PrsSetDAO prsSetDAO;
    private MatSetDAO matSetDAO;
    private AusrueckArticleDAO ausrueckArticleDAO;
    private AusrueckDAO ausrueckDAO;
    private AusrueckSignDAO ausrueckSignDAO;
    private PlaceHelper placeHelper;

    public GalnenorApp getApp() {
        return app;
    }

    public void setApp(GalnenorApp app) {
        this.app = app;
    }

    /**
     * Spelled getDeviceDAO, unlike getDeviceDao in the choose holder.
     */
    public DeviceDAO getDeviceDAO() {
        return deviceDAO;
    }

    public void setDeviceDAO(DeviceDAO deviceDAO) {
        this.deviceDAO = deviceDAO;
    }

    public PrsSetDAO getPrsSetDAO() {
        return prsSetDAO;
    }

    public void setPrsSetDAO(PrsSetDAO prsSetDAO) {
        this.prsSetDAO = prsSetDAO;
    }

    public MatSetDAO getMatSetDAO() {
        return matSetDAO;
    }

    public void setMatSetDAO(MatSetDAO matSetDAO) {
        this.matSetDAO = matSetDAO;
    }

    public AusrueckArticleDAO getAusrueckArticleDAO() {
        return ausrueckArticleDAO;
    }

    public void setAusrueckArticleDAO(AusrueckArticleDAO ausrueckArticleDAO) {
        this.ausrueckArticleDAO = ausrueckArticleDAO;
    }

    public AusrueckDAO getAusrueckDAO() {
        return ausrueckDAO;
    }

    public void setAusrueckDAO(AusrueckDAO ausrueckDAO) {
        this.ausrueckDAO = ausrueckDAO;
    }

    public AusrueckSignDAO getAusrueckSignDAO() {
        return ausrueckSignDAO;
    }

    /**
     * Accepts null; the field then reads back as null, exactly as before any setter was called.
     */
    public void setAusrueckSignDAO(AusrueckSignDAO ausrueckSignDAO) {
        this.ausrueckSignDAO = ausrueckSignDAO;
    }

    public PlaceHelper getPlaceHelper() {
        return placeHelper;
    }

    public void setPlaceHelper(PlaceHelper placeHelper) {
        this.placeHelper = placeHelper;
    }
}
