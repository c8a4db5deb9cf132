/*
 * Bundles eight collaborators into one mutable holder: the app object, a place helper, DAOs for
 * return reasons, devices, Ausrueck records and Ausrueck articles, plus OperationUtils and
 * SetUtils. Each private field has a plain getter and setter pair. No member reads another, so the
 * fields share no state or logic and may be filled in any order.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.operation;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AusrueckArticleDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AusrueckDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ReturnReasonDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.OperationUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.SetUtils;

public class OperationRuckgabeDependencies
{
    /**
     * Like every field here, starts as null and stays null until its setter runs; getters do no
     * null check, so reading before setup returns null.
     */
    private GalnenorApp app;
    private PlaceHelper placeHelper;
    private ReturnReasonDAO returnReasonDAO;
    private DeviceDAO deviceDAO;
    private AusrueckDAO ausrueckDAO;
    private AusrueckArticleDAO ausrueckArticleDAO;
    private OperationUtils operationUtils;
    private SetUtils setUtils;

    public GalnenorApp getApp()
    {
        return app;
    }

    /**
     * Replaces any earlier value without validation; passing null is accepted and simply clears
     * the field.
     */
    public void setApp(GalnenorApp app)
    {
        this.app = app;
    }

    public PlaceHelper getPlaceHelper()
    {
        return placeHelper;
    }

    public void setPlaceHelper(PlaceHelper placeHelper)
    {
        this.placeHelper = placeHelper;
    }

    public ReturnReasonDAO getReturnReasonDAO()
    {
        return returnReasonDAO;
    }

    public void setReturnReasonDAO(ReturnReasonDAO returnReasonDAO)
    {
        this.returnReasonDAO = returnReasonDAO;
    }

    public DeviceDAO getDeviceDAO()
    {
        return deviceDAO;
    }

    public void setDeviceDAO(DeviceDAO deviceDAO)
    {
        this.deviceDAO = deviceDAO;
    }

    public AusrueckDAO getAusrueckDAO()
    {
        return ausrueckDAO;
    }

    public void setAusrueckDAO(AusrueckDAO ausrueckDAO)
    {
        this.ausrueckDAO = ausrueckDAO;
    }

    public AusrueckArticleDAO getAusrueckArticleDAO()
    {
        return ausrueckArticleDAO;
    }

    public void setAusrueckArticleDAO(AusrueckArticleDAO ausrueckArticleDAO)
    {
        this.ausrueckArticleDAO = ausrueckArticleDAO;
    }

    public OperationUtils getOperationUtils()
    {
        return operationUtils;
    }

    public void setOperationUtils(OperationUtils operationUtils)
    {
        this.operationUtils = operationUtils;
    }

    public SetUtils getSetUtils()
    {
        return setUtils;
    }

    /**
     * Setters may be called in any order and more than once, and the latest call wins.
     */
    public void setSetUtils(SetUtils setUtils)
    {
        this.setUtils = setUtils;
    }
}
