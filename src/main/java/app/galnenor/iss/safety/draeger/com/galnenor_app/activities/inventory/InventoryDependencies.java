/*
 * Mutable holder for the inventory code's dependencies: the application object, ten DAOs, a place
 * helper and a set utility, thirteen fields in all. With no constructor, it is created empty, and
 * every field is null until its setter runs. Each getter returns the stored reference without
 * checks or copying. So any field a caller reads must be set first, and a setter called later
 * changes the value seen by every holder of this object. It is the largest of the holder classes,
 * sharing the device, PrsSet, MatSet, BtLa and Kklager DAOs with the others.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.inventory;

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
 * No fields are final, so the whole set of dependencies can be replaced one by one after creation.
 */
public class InventoryDependencies {
    private GalnenorApp app;
    private DeviceDAO deviceDAO;
    private TypDAO typDAO;
    private ArtDAO artDAO;
    private PrsSetDAO prsSetDAO;
    private MatSetDAO matSetDAO;
    private BtLaDAO btLaDAO;
    private ModulDAO modulDAO;
    private KklagerDAO kklagerDAO;
    private PrsWartDAO prsWartDAO;
    private BmStoSollDAO bmStoSollDAO;
    /**
     * Same PlaceHelper type as in the other holders; whether one instance is shared between them
     * depends on what callers pass in.
     */
    private PlaceHelper placeHelper;
    private SetUtils setUtils;

    public GalnenorApp getApp() {
        return app;
    }

    public void setApp(GalnenorApp app) {
        this.app = app;
    }

    public DeviceDAO getDeviceDAO() {
        return deviceDAO;
    }

    public void setDeviceDAO(DeviceDAO deviceDAO) {
        this.deviceDAO = deviceDAO;
    }

    public TypDAO getTypDAO() {
        return typDAO;
    }

    public void setTypDAO(TypDAO typDAO) {
        this.typDAO = typDAO;
    }

    public ArtDAO getArtDAO() {
        return artDAO;
    }

    public void setArtDAO(ArtDAO artDAO) {
        this.artDAO = artDAO;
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

    public BtLaDAO getBtLaDAO() {
        return btLaDAO;
    }

    public void setBtLaDAO(BtLaDAO btLaDAO) {
        this.btLaDAO = btLaDAO;
    }

    public ModulDAO getModulDAO() {
        return modulDAO;
    }

    public void setModulDAO(ModulDAO modulDAO) {
        this.modulDAO = modulDAO;
    }

    public KklagerDAO getKklagerDAO() {
        return kklagerDAO;
    }

    public void setKklagerDAO(KklagerDAO kklagerDAO) {
        this.kklagerDAO = kklagerDAO;
    }

    public PrsWartDAO getPrsWartDAO() {
        return prsWartDAO;
    }

    public void setPrsWartDAO(PrsWartDAO prsWartDAO) {
        this.prsWartDAO = prsWartDAO;
    }

    public BmStoSollDAO getBmStoSollDAO() {
        return bmStoSollDAO;
    }

    /**
     * Replaces any earlier BmStoSollDAO reference; passing null clears it, and getBmStoSollDAO
     * then returns null.
     */
    public void setBmStoSollDAO(BmStoSollDAO bmStoSollDAO) {
        this.bmStoSollDAO = bmStoSollDAO;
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

    /**
     * Last setter in the class; it must run, like the others, before getSetUtils is read, or that
     * getter returns null.
     */
    public void setSetUtils(SetUtils setUtils) {
        this.setUtils = setUtils;
    }
}
