/*
 * Reads and writes Place3 rows of table BM_STO3, whose STANDO2 column holds the _id of a parent
 * row in BM_STO2. loadContentValues turns a Place3 into column values for insert, update and
 * insertWithoutLog; only insert and update also report them to ChangeLogger. Every query method
 * maps rows through rowIntoObject, which loads the parent with Place2DAO.find. That call loads the
 * grandparent through Place1DAO, so each mapped row costs two more queries and arrives linked up
 * to the top level. The join lookups accept a UUID from any of the three levels.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place2;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place3;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Data Access Object of <b>Place3</b>. (Database table: {@value #TABLE})
 *
 * @see PlaceDAO
 * @see GenericDAO
 * @see AbstractDAO
 */
public class Place3DAO extends GenericDAO implements AbstractDAO<Place3>, PlaceDAO<Place3> {

    public static final String TABLE = "BM_STO3";
    /**
     * List results and findByUUID are ordered by SORTID, and BEZEICH breaks ties.
     */
    public static final String ORDER_BY = "SORTID, BEZEICH";
    /**
     * Columns read by the single-table queries and passed to ChangeLogger.logUpdate. rowIntoObject
     * reads columns by these names, so this array, loadContentValues and rowIntoObject must list
     * the same columns.
     */
    protected static final String[] QUERY = {"_id", "BEZEICH", "ID_BARCODE", "SORTID", "STANDO2", "PR_STAMM", "IS_A", "BILDNR", "UUID", "PARENT_UUID"};

    public Place3DAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public void insert(Place3 object) {
        ContentValues contentValues = loadContentValues(object);
        insertWithErrorLog(TABLE, null, contentValues);
        // The logged values are exactly what was inserted, including the object's own _id, which
        // loadContentValues supplies instead of the database.
        new ChangeLogger(galnenorApp).log(TABLE, contentValues, ChangeType.INSERT, object.getBezeich());
    }

    @Override
    public void update(Place3 object) {
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
        ContentValues values = loadContentValues(object);
        // Logging happens before db.update, so the stored row still has its previous values when
        // the logger is called.
        new ChangeLogger(galnenorApp).logUpdate(TABLE, QUERY, values, object.getLfdNr(), "_id", object.getBezeich(), false);
        // _id is part of the values as well, so the key column is overwritten with the id it is
        // matched on.
        db.update(TABLE, values, "_id = ?", new String[]{Integer.toString(object.getLfdNr())});
    }

    public ContentValues loadContentValues(Place3 object) {
        ContentValues place3CV = new ContentValues();
        place3CV.put("BEZEICH", object.getBezeich());
        place3CV.put("ID_BARCODE", object.getIdBarcode());
        // STANDO2 is written only when a parent Place2 is set. Otherwise an insert omits the
        // column and an update keeps the parent reference already stored.
        if(object.getParentPlace() != null)
            place3CV.put("STANDO2", object.getParentPlace().getLfdNr());
        place3CV.put("SORTID", object.getSortId());
        place3CV.put("_id", object.getLfdNr());
        place3CV.put("PR_STAMM", object.getDeviceId());
        place3CV.put("IS_A", object.getIsA());
        place3CV.put("BILDNR", object.getBildNr());
        place3CV.put("UUID", object.getUUID());
        place3CV.put("PARENT_UUID", object.getParentUUID());
        return place3CV;
    }

    @Override
    public void delete(int objectId) {
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
        // Deletes only the BM_STO3 row with this id and records no change.
        db.delete(TABLE, "_id = ?", new String[]{Integer.toString(objectId)});
    }

    @Override
    public void insertWithoutLog(Place3 object) {
        insertWithErrorLog(TABLE, null, loadContentValues(object));
    }

    @Override
    public List<Place3> findAll() {
        // Runs no query at all. Children of a particular Place2 are listed by findAll(int).
        return Collections.emptyList();
    }

    @Override
    public List<Place3> findAll(int placeDbID) {
        List<Place3> result;
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // Lists the Place3 rows whose STANDO2 is the given BM_STO2 id, in ORDER_BY order. The list
        // is empty if there are none.
        Cursor cur = db.query(TABLE, QUERY, "STANDO2 = ?", new String[]{Integer.toString(placeDbID)}, null, null, ORDER_BY);
        result = new ArrayList<>();
        while (cur.moveToNext()) {
            result.add(rowIntoObject(cur));
        }
        cur.close();
        return result;
    }

    @Override
    public Place3 find(int id) {
        Place3 result;
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor cur = db.query(TABLE, QUERY, "_id  = ?", new String[]{Integer.toString(id)}, null, null, null);
        // An empty cursor makes moveToFirst return false, so a missing id yields null.
        if (!cur.moveToFirst()) {
            cur.close();
            return null;
        }
        result = rowIntoObject(cur);
        cur.close();
        return result;
    }

    @Override
    public List<Place3> searchByBarcodeOrBezeich(String barcode) {
        // Adds a trailing wildcard for a prefix search, for example "x7" to "x7%".
        barcode += "%";
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // The barcode side is upper-cased on both ends, so the case of the input does not matter
        // there. BEZEICH uses the pattern unchanged. At most 50 rows are returned, sorted by
        // ORDER_BY.
        Cursor cur = db.query(TABLE, QUERY, "UPPER(ID_BARCODE) LIKE ? OR BEZEICH LIKE ?", new String[]{barcode.toUpperCase(), barcode},
                null, null, ORDER_BY, "50");
        List<Place3> result = new ArrayList<>();
        while (cur.moveToNext()) {
            result.add(rowIntoObject(cur));
        }
        cur.close();
        return result;
    }

    @Override
    public Place3 findByBarcode(String barcode) {
        Place3 result;
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor cur = db.query(TABLE, QUERY, "UPPER(ID_BARCODE) = ? ", new String[]{barcode.toUpperCase()},
                null, null, null);
        cur.moveToFirst();
        // The result of moveToFirst is ignored; a count of zero gives null. Otherwise the first
        // row is returned, and without an ORDER BY, which row that is among several matches is not
        // fixed.
        result = cur.getCount() > 0 ? rowIntoObject(cur) : null;
        cur.close();
        return result;
    }

    @Override
    public Place3 findByBezeich(String bezeich) {
        Place3 result;
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor cur = db.query(TABLE, QUERY, "BEZEICH = ? ", new String[]{bezeich},
                null, null, null);
        cur.moveToFirst();
        result = cur.getCount() > 0 ? rowIntoObject(cur) : null;
        cur.close();
        return result;
    }

    @Override
    public Place3 findVehicle(int deviceId) {
        Place3 result;
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // Restricts the PR_STAMM lookup to rows whose IS_A is 5. The rule for several matches is
        // the same as in findByBarcode.
        Cursor cur = db.query(TABLE, QUERY, "PR_STAMM = ? AND IS_A = 5", new String[]{Integer.toString(deviceId)},
                null, null, null);
        cur.moveToFirst();
        result = cur.getCount() > 0 ? rowIntoObject(cur) : null;
        cur.close();
        return result;
    }

    @Override
    public Place3 findByDevice(int deviceId) {
        Place3 result;
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor cur = db.query(TABLE, QUERY, "PR_STAMM = ? ", new String[]{Integer.toString(deviceId)},
                null, null, null);
        cur.moveToFirst();
        result = cur.getCount() > 0 ? rowIntoObject(cur) : null;
        cur.close();
        return result;
    }

    @Override
    public Place3 findByUUID(String placeUUID) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // Sorting by ORDER_BY decides which row is returned when a UUID appears more than once.
        Cursor cur = db.query(TABLE, QUERY, "UUID = ?",
                new String[]{placeUUID}, null, null, ORDER_BY);
        if (!cur.moveToFirst()) {
            cur.close();
            return null;
        }
        Place3 result = rowIntoObject(cur);
        cur.close();
        return result;
    }

    @Override
    public Place3 findByAusgabeUUID(String rfidUUID, String deviceRFID){
        //find a place3 whose own uuid, parent place2 uuid or grandparent place1 uuid is the passed uuid
        // and the barcode of place3 is the deviceRFID
        String[] COLUMNS = {"s3._id", "s3.BEZEICH", "s3.ID_BARCODE", "s3.SORTID", "s3.STANDO2", "s3.PR_STAMM", "s3.IS_A", "s3.BILDNR", "s3.UUID", "s3.PARENT_UUID"};
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // Both joins are inner joins, so a Place3 is found only if its parent BM_STO2 row and that
        // row's BM_STO1 parent both exist. Columns carry the s3 prefix because every joined table
        // has an _id and a UUID column.
        Cursor cur = db.query(TABLE + " s3 JOIN BM_STO2 s2 ON (s3.STANDO2 = s2._id) JOIN BM_STO1 s1 ON (s2.STANDO1 = s1._id)",
                COLUMNS, "(s3.UUID =? OR s2.UUID = ? OR s1.UUID = ?) AND UPPER(s3.ID_BARCODE) = ?",
                new String[]{rfidUUID, rfidUUID, rfidUUID, deviceRFID.toUpperCase()}, null, null, null);
        if (!cur.moveToFirst()) {
            cur.close();
            return null;
        }
        Place3 result = rowIntoObject(cur);
        cur.close();
        return result;
    }

    @Override
    public Place3 findByAusgabeUUIDAndId(String placeUUID, int deviceId){
        // The selected columns are prefixed with s3 so that only the Place3 row's own values reach
        // rowIntoObject, not the joined parents' columns of the same names.
        String[] COLUMNS = {"s3._id", "s3.BEZEICH", "s3.ID_BARCODE", "s3.SORTID", "s3.STANDO2", "s3.PR_STAMM", "s3.IS_A", "s3.BILDNR", "s3.UUID", "s3.PARENT_UUID"};
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // Uses the same two-level join and three-way UUID test as findByAusgabeUUID. Here deviceId
        // is compared with s3._id, the Place3 row id, instead of a barcode.
        Cursor cur = db.query(TABLE + " s3 JOIN BM_STO2 s2 ON (s3.STANDO2 = s2._id) JOIN BM_STO1 s1 ON (s2.STANDO1 = s1._id)",
                COLUMNS, "(s3.UUID =? OR s2.UUID = ? OR s1.UUID = ?) AND s3._id = ?",
                new String[]{placeUUID, placeUUID, placeUUID, String.valueOf(deviceId)}, null, null, null);
        if (!cur.moveToFirst()) {
            cur.close();
            return null;
        }
        Place3 result = rowIntoObject(cur);
        cur.close();
        return result;
    }

    /**
     * Maps the cursor's current row; the cursor must already be positioned, and the calling method
     * closes it.
     */
    private Place3 rowIntoObject(Cursor cur) {
        Place3 result = new Place3();
        result.setLfdNr(cur.getInt(cur.getColumnIndex("_id")));
        result.setBezeich(cur.getString(cur.getColumnIndex("BEZEICH")));
        result.setIdBarcode(cur.getString(cur.getColumnIndex("ID_BARCODE")));
        result.setSortId(cur.getInt(cur.getColumnIndex("SORTID")));
        // Place2DAO.find maps its row through its own rowIntoObject, which already attaches the
        // BM_STO1 parent. The returned Place2 is therefore complete, or null if STANDO2 names no
        // existing row.
        Place2 place2 = (new Place2DAO(galnenorApp)).find(cur.getInt(cur.getColumnIndex("STANDO2")));
        result.setParentPlace(place2);
        if (place2 != null) {
            place2.setParentPlace(place2.getParentPlace());
        }
        result.setDeviceId(cur.getInt(cur.getColumnIndex("PR_STAMM")));
        result.setIsA(cur.getInt(cur.getColumnIndex("IS_A")));
        result.setBildNr(cur.getInt(cur.getColumnIndex("BILDNR")));
        result.setUUID(cur.getString(cur.getColumnIndex("UUID")));
        result.setParentUUID(cur.getString(cur.getColumnIndex("PARENT_UUID")));
        return result;
    }
}
