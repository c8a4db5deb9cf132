/*
 * Does the same job for services that the parts DAO does for parts: reads service definitions from
 * BM_DIENS and the services attached to a prufanlass from PRVDIENS, and inserts a chosen service
 * into PR_DIENS with a change-log entry. Every read here is a plain table query with no join,
 * batch filter or module filter, so no bind-value order has to be kept. findByPrufanlass looks up
 * each referenced service in BM_DIENS. Both mappers produce DevicePartAndService objects:
 * definitions with quantity 1, prufanlass rows with their own quantity and a derived price.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.DevicePartAndService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.AutoIncrement;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceServicesDAO extends GenericDAO implements AbstractDAO<DevicePartAndService>, DevicePartAndServiceDAO {

    /**
     * Insert target; definitions come from BM_TABLE and prufanlass rows from PRV_TABLE.
     */
    public static final String TABLE = "PR_DIENS";

    public static final String BM_TABLE = "BM_DIENS";

    public static final String PRV_TABLE = "PRVDIENS";

    /**
     * Read back by name in both row mappers, so a rename here must be matched there.
     */
    private static final String[] BM_COLUMNS = {"_id", "MODUL", "ART", "TYP", "BEZEICH", "EINHEIT", "E_PREIS", "EK_PREIS", "SORTID", "SCHLUESSEL"};
    protected static final String[] PRV_COLUMNS = {"_id", "PR_PGND", "BM_REF", "SORTID", "WERT", "ABZURECHNEN"};


    public DeviceServicesDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public void insert(DevicePartAndService devicePartAndService) {
        ContentValues values = loadContentValues(devicePartAndService);
        insertWithErrorLog(TABLE, null, values);
        // log must follow the insert, since it strips PRUFLFD_NR and _id from the same values
        // object.
        log(devicePartAndService, values);
    }

    /**
     * Records the insert under TABLE labelled with BEZEICH, without the row id and test reference.
     */
    private void log (DevicePartAndService devicePartAndService, ContentValues values) {
        values.remove("PRUFLFD_NR");
        values.remove("_id");
        ChangeLogger logger = new ChangeLogger(galnenorApp);
        logger.log(TABLE, values, ChangeType.INSERT, devicePartAndService.getBezeich(), true);
    }

    private ContentValues loadContentValues(DevicePartAndService devicePartAndService) {
        ContentValues values = new ContentValues();
        values.put("_id", AutoIncrement.newId(this.sqLiteHelper, TABLE));
        values.put("PRUFLFD_NR",devicePartAndService.getTestId());
        values.put("POS",devicePartAndService.getSortId());
        values.put("MENGE",devicePartAndService.getValue());
        values.put("BEZEICH",devicePartAndService.getBezeich());
        values.put("EINHEIT",devicePartAndService.getUnit());
        values.put("E_PREIS",devicePartAndService.getEPrice());
        values.put("EK_PREIS",devicePartAndService.getEKPrice());
        values.put("G_PREIS",devicePartAndService.getPrice());
        // The service reference goes into BM_DIENST; unlike the parts insert, no BT_LA value is
        // ever written.
        values.put("BM_DIENST",devicePartAndService.getPartId());
        values.put("SCHLUESSEL", devicePartAndService.getKey());
        return values;
    }

    @Override
    public List<DevicePartAndService> findAll() {
        return Collections.emptyList();
    }

    @Override
    public List<DevicePartAndService> findAllDevicePartAndServiceDefinitions(Device device) {
        SQLiteDatabase db = this.sqLiteHelper.getReadableDatabase();
        // Reads BM_COLUMNS from BM_TABLE ordered by BEZEICH.
        Cursor cursor = db.query(BM_TABLE, BM_COLUMNS, "", null,null, null, "BEZEICH");
        List<DevicePartAndService> devicePartAndServices = new ArrayList<DevicePartAndService>();
        while (cursor.moveToNext()) {
            DevicePartAndService devicePartAndService = devicePartDefinitionRowIntoObject(cursor);
            devicePartAndServices.add(devicePartAndService);
        }
        cursor.close();
        return devicePartAndServices;
    }

    @Override
    public List<DevicePartAndService> findByPrufanlass(int prufanlassPkey) {
        SQLiteDatabase db = this.sqLiteHelper.getReadableDatabase();
        // Rows whose BM_REF has no BM_DIENS entry map to null and are left out, so the list can be
        // shorter than the number of PRVDIENS rows for that prufanlass.
        Cursor cursor = db.query(PRV_TABLE, PRV_COLUMNS, "PR_PGND = ?", new String[]{Integer.toString(prufanlassPkey)}, null, null, null);
        List<DevicePartAndService> devicePartAndServices = new ArrayList<DevicePartAndService>();
        while (cursor.moveToNext()) {
            DevicePartAndService devicePartAndService = prufanlassDevicePartRowIntoObject(cursor);
            if (devicePartAndService != null) {
                devicePartAndServices.add(devicePartAndService);
            }
        }
        cursor.close();
        return devicePartAndServices;
    }

    @Override
    public DevicePartAndService find(int pkey) {
        return null;
    }

    @Override
    public DevicePartAndService findByKey(String key) {
        SQLiteDatabase db = this.sqLiteHelper.getReadableDatabase();
        String query = "SCHLUESSEL = ? ";
        // The key is upper-cased before matching, so an entered abc finds a row stored as ABC; key
        // must not be null.
        String[] queryParams = new String[]{key.toUpperCase()};

        Cursor cursor = db.query(BM_TABLE, BM_COLUMNS, query , queryParams, null, null , null);
        cursor.moveToFirst();
        // Only the first matching row is mapped; with no match the result is null.
        DevicePartAndService devicePartAndService = (cursor.getCount() > 0) ? devicePartDefinitionRowIntoObject(cursor) : null;
        cursor.close();
        return devicePartAndService;
    }

    @Override
    public DevicePartAndService findByBarcode(String barcode) {
        return null;
    }

    @Override
    public void update(DevicePartAndService AbstractPOJO) {
        // do nothing
    }

    @Override
    public void delete(int pkey) {
        // do nothing
    }

    /**
     * Completes a PRVDIENS row with name, unit, prices and key from BM_DIENS, and returns null
     * when the referenced _id is not there.
     */
    private DevicePartAndService prufanlassDevicePartRowIntoObject(Cursor cursor) {
        DevicePartAndService devicePartAndService = new DevicePartAndService();
        devicePartAndService.setPrufanlassId(cursor.getInt(cursor.getColumnIndex("PR_PGND")));
        devicePartAndService.setSortId(cursor.getInt(cursor.getColumnIndex("SORTID")));
        devicePartAndService.setValue(cursor.getDouble(cursor.getColumnIndex("WERT")));
        int partId = cursor.getInt(cursor.getColumnIndex("BM_REF"));
        devicePartAndService.setPartId(partId);
        SQLiteDatabase db = this.sqLiteHelper.getReadableDatabase();
        Cursor pCursor = db.query(BM_TABLE, BM_COLUMNS, "_id = ?" , new String[]{Integer.toString(partId)}, null, null , null);
        if (pCursor.moveToFirst()) {
            devicePartAndService.setLfdNr(partId);
            devicePartAndService.setBezeich(pCursor.getString(pCursor.getColumnIndex("BEZEICH")));
            devicePartAndService.setUnit(pCursor.getString(pCursor.getColumnIndex("EINHEIT")));
            devicePartAndService.setEPrice(pCursor.getDouble(pCursor.getColumnIndex("E_PREIS")));
            devicePartAndService.setEKPrice(pCursor.getDouble(pCursor.getColumnIndex("EK_PREIS")));
            // Total price is unit price times quantity; for example, E_PREIS 40 and WERT 1.5 give
            // 60.0.
            devicePartAndService.setPrice(devicePartAndService.getEPrice() * devicePartAndService.getValue());
            devicePartAndService.setKey(pCursor.getString(pCursor.getColumnIndex("SCHLUESSEL")));
            pCursor.close();
            return devicePartAndService;
        }
        pCursor.close();
        return null;
    }

    /**
     * Maps a BM_DIENS row as a selectable definition: the part id equals its _id, the quantity
     * starts at 1.0 and the price at the unit price.
     */
    private DevicePartAndService devicePartDefinitionRowIntoObject(Cursor cursor) {
        DevicePartAndService devicePartAndService = new DevicePartAndService();
        devicePartAndService.setLfdNr(cursor.getInt(cursor.getColumnIndex("_id")));
        devicePartAndService.setPartId(devicePartAndService.getLfdNr());
        devicePartAndService.setBezeich(cursor.getString(cursor.getColumnIndex("BEZEICH")));
        devicePartAndService.setUnit(cursor.getString(cursor.getColumnIndex("EINHEIT")));
        devicePartAndService.setEPrice(cursor.getDouble(cursor.getColumnIndex("E_PREIS")));
        devicePartAndService.setEKPrice(cursor.getDouble(cursor.getColumnIndex("EK_PREIS")));
        devicePartAndService.setSortId(cursor.getInt(cursor.getColumnIndex("SORTID")));
        devicePartAndService.setKey(cursor.getString(cursor.getColumnIndex("SCHLUESSEL")));
        devicePartAndService.setValue(1.0);
        devicePartAndService.setPrice(devicePartAndService.getEPrice());
        return devicePartAndService;
    }

}
