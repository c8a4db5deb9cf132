/*
 * Records one inventory result per call as an INSERT change-log entry for INVENTUR_ART. The table
 * itself is not written here. logInventoryResult maps the result's module, article, type, stock
 * ids, old and new amounts, target value and set parent into ContentValues. It then passes them to
 * ChangeLogger. The location is resolved to a UUID through one PlaceHelper, built in the
 * constructor and reused for every call. The CRUD overrides do nothing and the find methods return
 * null.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.InventoryResult;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeType;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

import java.util.Collections;
import java.util.List;

public class InventoryResultDAO  extends GenericDAO implements AbstractDAO<InventoryResult>{
    public static final String TABLE = "INVENTUR_ART";
    protected static final String[] COLUMNS = new String[] {"MODUL", "ART", "TYP", "PR_STAMM", "BT_LA", "KKLAGER", "AMOUNT_OLD", "AMOUNT_NEW", "STANDORT_ID", "STANDORT_LEVEL", "SOLL", "PR_STAMM_MASTER"};
    private final PlaceHelper placeHelper;

    public InventoryResultDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);

        // Created once here so that repeated logging reuses the same helper.
        placeHelper = new PlaceHelper(galnenorApp);
    }

    @Override
    public void insert(InventoryResult entity) {

    }

    @Override
    public void delete(int id) {

    }

    @Override
    public List<InventoryResult> findAll() {
        return Collections.emptyList();
    }

    @Override
    public InventoryResult find(int id) {
        return null;
    }

    @Override
    public void update(InventoryResult entity) {

    }

    @Override
    public InventoryResult findByBarcode(String code) {
        return null;
    }

    public void logInventoryResult(InventoryResult inventoryResult){
        ContentValues contentValues = loadContentValues(inventoryResult);
        ChangeLogger changeLogger = new ChangeLogger(galnenorApp);
        // Unlike InventoryDAO, this call passes null and true as the trailing arguments of the
        // logger call.
        changeLogger.log(TABLE, contentValues, ChangeType.INSERT, null, true);
    }

    private ContentValues loadContentValues(InventoryResult inventoryResult) {
        ContentValues values = new ContentValues();
        values.put("MODUL", inventoryResult.getModul());
        values.put("ART", inventoryResult.getArt());
        values.put("TYP", inventoryResult.getTyp());
        values.put("PR_STAMM", inventoryResult.getPrStammId());
        values.put("BT_LA", inventoryResult.getBtLaId());
        values.put("KKLAGER", inventoryResult.getKklagerId());
        values.put("AMOUNT_OLD", inventoryResult.getOldAmount());
        values.put("AMOUNT_NEW", inventoryResult.getNewAmount());
        values.put("SOLL", inventoryResult.getSoll());
        // PR_STAMM_MASTER takes the parent id within a set.
        values.put("PR_STAMM_MASTER", inventoryResult.getParentIdInSet());
        // The place is stored by UUID looked up from id and level, not by the STANDORT_ID listed
        // in COLUMNS.
        values.put("STANDORT_UUID", placeHelper.getPlaceById(inventoryResult.getPlaceId(), inventoryResult.getPlaceLevel()).getUUID());

        return values;
    }
}
