/*
 * Turns an Inventory into change-log values for the INVENTUR table. It does not write the table
 * itself. logInventory builds the values through loadContentValues, which resolves the place's
 * UUID by id and level. It then hands them to ChangeLogger as an INSERT together with the place
 * name. The CRUD overrides do nothing and the find methods return null.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Inventory;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeType;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

import java.util.Collections;
import java.util.List;

public class InventoryDAO extends GenericDAO implements AbstractDAO<Inventory>{
    public InventoryDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    public static final String TABLE = "INVENTUR";
    protected static final String[] COLUMNS = new String[] {"STANDORT_ID"};

    @Override
    public void insert(Inventory entity) {

    }

    @Override
    public void delete(int id) {

    }

    @Override
    public List<Inventory> findAll() {
        return Collections.emptyList();
    }

    @Override
    public Inventory find(int id) {
        return null;
    }

    @Override
    public void update(Inventory entity) {

    }

    @Override
    public Inventory findByBarcode(String code) {
        return null;
    }

    public void logInventory(Inventory inventory){
        ContentValues contentValues = loadContentValues(inventory);
        ChangeLogger changeLogger = new ChangeLogger(galnenorApp);
        // A new ChangeLogger is created for each call; the entry is recorded as an INSERT keyed by
        // TABLE.
        changeLogger.log(TABLE, contentValues, ChangeType.INSERT, inventory.getPlaceName());
    }

    private ContentValues loadContentValues(Inventory inventory) {
        PlaceHelper placeHelper = new PlaceHelper(galnenorApp);
        ContentValues values = new ContentValues();
        // The place is identified by its UUID, looked up from id and level, rather than by its id.
        // WITH_SUBSTO passes on the sub-location flag unchanged.
        values.put("STANDORT_UUID", placeHelper.getPlaceById(inventory.getPlaceId(), inventory.getPlaceLevel()).getUUID());
        values.put("MODUL", inventory.getModulId());
        values.put("WITH_SUBSTO", inventory.getWithSubStandorts());

        return values;
    }
}
