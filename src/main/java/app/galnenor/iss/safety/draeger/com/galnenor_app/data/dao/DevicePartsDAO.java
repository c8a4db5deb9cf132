/*
 * Reads part definitions from BM_TEILE, optionally joined with BT_LA rows, and the parts attached
 * to a prufanlass from PRVTEILE, and stores a chosen part as a PR_TEILE row. getDevicePartQuery
 * builds one SELECT that findAllDevicePartAndServiceDefinitions, findByKey and
 * prufanlassDevicePartRowIntoObject all extend, so its batch filter and its excluded-module filter
 * apply to every read of BM_TEILE. Both row mappers fill DevicePartAndService objects: definitions
 * start with a quantity of 1, while prufanlass rows carry their own quantity and a price derived
 * from it. insert writes the row first and then hands the same ContentValues on to the change log.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.DevicePartAndService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Modul;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.AutoIncrement;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DevicePartsDAO extends GenericDAO implements AbstractDAO<DevicePartAndService>, DevicePartAndServiceDAO {

    /**
     * Target table of insert only; the reads go to BM_TEILE, BT_LA and PRVTEILE.
     */
    public static final String TABLE = "PR_TEILE";

    /**
     * Columns selected from BM_TEILE, each given the bmt alias by getDevicePartQuery;
     * devicePartDefinitionRowIntoObject reads them back by name, so a rename here must be matched
     * there.
     */
    private static final String[] BM_COLUMNS = {"_id", "MODUL", "ART", "TYP", "BEZEICH", "EINHEIT", "E_PREIS", "EK_PREIS", "SORTID", "SCHLUESSEL"};
    /**
     * Columns read from PRVTEILE by findByPrufanlass and mapped in
     * prufanlassDevicePartRowIntoObject.
     */
    protected static final String[] PRV_COLUMNS = {"_id", "PR_PGND", "BM_REF", "SORTID", "WERT", "ABZURECHNEN"};

    /**
     * Consulted on every getDevicePartQuery call to find the module whose parts are left out of
     * the results.
     */
    private final ModulDAO modulDAO;


    public DevicePartsDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
        this.modulDAO = new ModulDAO(galnenorApp);
    }

    @Override
    public void insert(DevicePartAndService devicePartAndService) {
        ContentValues values = loadContentValues(devicePartAndService);
        insertWithErrorLog(TABLE, null, values);
        // log must run after the insert because it removes PRUFLFD_NR and _id from this same
        // ContentValues object.
        log(devicePartAndService, values);
    }

    /**
     * Logs the insert under TABLE with the part's BEZEICH as label; the row id and test reference
     * are stripped first, so the log entry carries only the part's own data.
     */
    private void log (DevicePartAndService devicePartAndService, ContentValues values) {
        values.remove("PRUFLFD_NR");
        values.remove("_id");
        ChangeLogger logger = new ChangeLogger(galnenorApp);
        logger.log(TABLE, values, ChangeType.INSERT, devicePartAndService.getBezeich(), true);
    }

    private ContentValues loadContentValues(DevicePartAndService devicePartAndService) {
        ContentValues values = new ContentValues();
        // _id is set explicitly from AutoIncrement.newId for TABLE rather than left to SQLite.
        values.put("_id", AutoIncrement.newId(this.sqLiteHelper, TABLE));
        values.put("PRUFLFD_NR",devicePartAndService.getTestId());
        values.put("POS",devicePartAndService.getSortId());
        values.put("MENGE",devicePartAndService.getValue());
        values.put("BEZEICH",devicePartAndService.getBezeich());
        values.put("EINHEIT",devicePartAndService.getUnit());
        values.put("E_PREIS",devicePartAndService.getEPrice());
        values.put("EK_PREIS",devicePartAndService.getEKPrice());
        // G_PREIS takes the object's price as it is: unit price times quantity for a prufanlass
        // row, and the plain unit price for a definition.
        values.put("G_PREIS",devicePartAndService.getPrice());
        values.put("BM_TEILE",devicePartAndService.getPartId());
        values.put("SCHLUESSEL", devicePartAndService.getKey());
        // BT_LA is written only for a positive id, which findByKey sets when a BT_LA barcode
        // matched; with 0 the column is left out of the insert.
        if (devicePartAndService.getBtLa() > 0) {
            values.put("BT_LA",devicePartAndService.getBtLa());
        }
        return values;
    }

    @Override
    public List<DevicePartAndService> findAll() {
        return Collections.emptyList();
    }

    @Override
    public List<DevicePartAndService> findAllDevicePartAndServiceDefinitions(Device device) {
        List<String> selectionArgs = new ArrayList<>();
        // Built without the barcode option, so selectionArgs gains at most the module number.
        String query = getDevicePartQuery(false, selectionArgs);
        query = query + " ORDER BY bmt.BEZEICH";
        String[] selectionArgsArray = selectionArgs.toArray(new String[]{});
        SQLiteDatabase db = this.sqLiteHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, selectionArgsArray);
        List<DevicePartAndService> devicePartAndServices = new ArrayList<DevicePartAndService>();
        while (cursor.moveToNext()) {
            DevicePartAndService devicePartAndService = devicePartDefinitionRowIntoObject(cursor);
            devicePartAndServices.add(devicePartAndService);
        }
        cursor.close();
        return devicePartAndServices;
    }

    /**
     * Builds the shared SELECT DISTINCT over BM_TEILE left-joined to BT_LA and appends bind values
     * to selectionArgs in placeholder order. Callers must add any value for the CASE placeholder
     * before calling, and values for clauses they append afterwards. For example, findByKey passes
     * [key], this adds the module number, and findByKey then adds key three times, matching CASE,
     * MODUL, SCHLUESSEL, BARCODE and bl.BARCODE.
     */
    private String getDevicePartQuery(boolean withBarcode, List<String> selectionArgs) {
        StringBuilder querystring = new StringBuilder("SELECT DISTINCT ");
        boolean first = true;
        for (String col : BM_COLUMNS) {
            if (!first) {
                querystring.append(", ");
            }
            querystring.append("bmt.").append(col);
            first = false;
        }
        // Barcode mode adds stock and a BT_LA column holding the BT_LA row id only when that row's
        // BARCODE equals the first bind value, and NULL otherwise.
        if (withBarcode) {
            querystring.append(", bl.BESTAND, CASE WHEN ? = bl.BARCODE THEN bl._id ELSE NULL END AS BT_LA");
        }
        // A part row is kept if its BT_LA row has a CHARGE, or if there is no CHARGE and the
        // part's CHARGEN is NULL or 0. In barcode mode, a part with several BT_LA rows can still
        // give several rows despite DISTINCT when their BESTAND or BT_LA differ.
        querystring.append(" FROM BM_TEILE bmt " +
                "LEFT JOIN BT_LA bl ON (bmt._id = bl.ET_STAMM) " +
                "WHERE (bl.CHARGE IS NOT NULL OR (bl.CHARGE IS NULL AND (bmt.CHARGEN IS NULL OR bmt.CHARGEN = 0)))");
        // If no module is found, neither the clause nor its bind value is added, so the
        // placeholders and arguments stay in step.
        final Modul modulDefectReq = modulDAO.findByIntNr(Modul.MEDICATIONS_MODUL_NR);
        if (modulDefectReq != null) {
            int defectReqModulNr = modulDefectReq.getLfdNr();
            querystring.append(" AND bmt.MODUL != ? ");
            selectionArgs.add(String.valueOf(defectReqModulNr));
        }
        return querystring.toString();
    }

    @Override
    public List<DevicePartAndService> findByPrufanlass(int prufanlassPkey) {
        SQLiteDatabase db = this.sqLiteHelper.getReadableDatabase();
        // Each PRVTEILE row leads to a further query for its BM_TEILE definition; rows whose
        // definition is absent or filtered out map to null and are dropped below.
        Cursor cursor = db.query("PRVTEILE", PRV_COLUMNS, "PR_PGND = ?", new String[]{Integer.toString(prufanlassPkey)}, null, null, null);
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
        List<String> selectionArgsList = new ArrayList<>();
        // The key is added before the query is built because it binds to the CASE placeholder in
        // the select list, which comes before every WHERE placeholder.
        selectionArgsList.add(key);
        String query = getDevicePartQuery(true, selectionArgsList);
        // The same key is matched against the part key, the part barcode and any BT_LA barcode.
        query = query + " AND (bmt.SCHLUESSEL = ?  OR bmt.BARCODE = ? OR bl.BARCODE = ?)";
        selectionArgsList.add(key);
        selectionArgsList.add(key);
        selectionArgsList.add(key);
        String[] selectionArgs = selectionArgsList.toArray(new String[]{});
        SQLiteDatabase db = this.sqLiteHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, selectionArgs);
        cursor.moveToFirst();
        // Only the first row is mapped, and no ORDER BY is added, so when several BT_LA rows
        // match, the query does not decide which one that is. With no row, the result is null.
        DevicePartAndService devicePartAndService = (cursor.getCount() > 0) ? devicePartDefinitionRowIntoObject(cursor) : null;
        cursor.close();
        return devicePartAndService;
    }

    @Override
    public DevicePartAndService findByBarcode(String barcode) {
        return null;
    }

    @Override
    public void update(DevicePartAndService abstractPOJO) {

    }

    @Override
    public void delete(int pkey) {

    }

     /**
      * Maps a PRVTEILE row and completes it from BM_TEILE through the shared query narrowed to
      * bmt._id. It returns null when that query finds nothing, so a part excluded by the batch or
      * module filter drops out of findByPrufanlass.
      */
     private DevicePartAndService prufanlassDevicePartRowIntoObject(Cursor cursor) {
         DevicePartAndService devicePartAndService = new DevicePartAndService();
         devicePartAndService.setPrufanlassId(cursor.getInt(cursor.getColumnIndex("PR_PGND")));
         devicePartAndService.setSortId(cursor.getInt(cursor.getColumnIndex("SORTID")));
         devicePartAndService.setValue(cursor.getDouble(cursor.getColumnIndex("WERT")));
         int partId = cursor.getInt(cursor.getColumnIndex("BM_REF"));
         devicePartAndService.setPartId(partId);
         List<String> selectionArgsList = new ArrayList<>();

         String query = getDevicePartQuery(false, selectionArgsList);
         query = query + " AND bmt._id = ?";

         selectionArgsList.add(String.valueOf(partId));
         String[] selectionArgs = selectionArgsList.toArray(new String[]{});

         SQLiteDatabase db = this.sqLiteHelper.getReadableDatabase();
         Cursor pCursor = db.rawQuery(query, selectionArgs);
         if (pCursor.moveToFirst()) {
             devicePartAndService.setLfdNr(partId);
             devicePartAndService.setBezeich(pCursor.getString(pCursor.getColumnIndex("BEZEICH")));
             devicePartAndService.setUnit(pCursor.getString(pCursor.getColumnIndex("EINHEIT")));
             devicePartAndService.setEPrice(pCursor.getDouble(pCursor.getColumnIndex("E_PREIS")));
             devicePartAndService.setEKPrice(pCursor.getDouble(pCursor.getColumnIndex("EK_PREIS")));
             // Total price is unit price times quantity; for example, E_PREIS 12.5 and WERT 2 give
             // 25.0.
             devicePartAndService.setPrice(devicePartAndService.getEPrice() * devicePartAndService.getValue());
             devicePartAndService.setKey(pCursor.getString(pCursor.getColumnIndex("SCHLUESSEL")));
             pCursor.close();
             return devicePartAndService;
         }
         pCursor.close();
         return null;
     }

     /**
      * Maps a BM_TEILE definition row taken from a query built with or without the barcode
      * columns.
      */
     private DevicePartAndService devicePartDefinitionRowIntoObject(Cursor cursor) {
         DevicePartAndService devicePartAndService = new DevicePartAndService();
         devicePartAndService.setLfdNr(cursor.getInt(cursor.getColumnIndex("_id")));
         // For a definition, the part id is its own _id.
         devicePartAndService.setPartId(devicePartAndService.getLfdNr());
         devicePartAndService.setBezeich(cursor.getString(cursor.getColumnIndex("BEZEICH")));
         devicePartAndService.setUnit(cursor.getString(cursor.getColumnIndex("EINHEIT")));
         devicePartAndService.setEPrice(cursor.getDouble(cursor.getColumnIndex("E_PREIS")));
         devicePartAndService.setEKPrice(cursor.getDouble(cursor.getColumnIndex("EK_PREIS")));
         devicePartAndService.setSortId(cursor.getInt(cursor.getColumnIndex("SORTID")));
         devicePartAndService.setKey(cursor.getString(cursor.getColumnIndex("SCHLUESSEL")));
         // getColumnIndex returns -1 when the column is absent, which is the case for queries
         // built without the barcode option; BT_LA is then set to 0.
         int btLaIdx = cursor.getColumnIndex("BT_LA");
         if (btLaIdx != -1) {
             devicePartAndService.setBtLa(cursor.getInt(btLaIdx));
         }
         else {
             devicePartAndService.setBtLa(0);
         }
         // BESTAND is likewise present only in barcode mode; otherwise the object's stock is not
         // touched.
         int bestandIdx = cursor.getColumnIndex("BESTAND");
         if (bestandIdx != -1) {
             devicePartAndService.setBestand(cursor.getDouble(bestandIdx));
         }
         // A definition starts as one unit, so its total price equals the unit price.
         devicePartAndService.setValue(1.0);
         devicePartAndService.setPrice(devicePartAndService.getEPrice());
         return devicePartAndService;
     }
 }
