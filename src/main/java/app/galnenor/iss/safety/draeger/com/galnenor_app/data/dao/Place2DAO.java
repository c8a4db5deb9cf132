/*
 * Reads and writes Place2 rows of table BM_STO2, whose STANDO1 column holds the _id of a parent
 * row in BM_STO1. All writes get their column values from loadContentValues; insert and update
 * also pass those values to ChangeLogger, while insertWithoutLog and delete record no change.
 * Every query method maps rows through rowIntoObject, which runs one more lookup through Place1DAO
 * per row to attach the parent object, so callers get a child already linked to its parent. Each
 * query opens and closes its own cursor and returns null or an empty list when nothing matches.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place2;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Data Access Object of <b>Place2</b>. (Database table: {@value #TABLE})
 *
 * @see PlaceDAO
 * @see GenericDAO
 * @see AbstractDAO
 */
public class Place2DAO extends GenericDAO implements AbstractDAO<Place2>, PlaceDAO<Place2> {

    public static final String TABLE = "BM_STO2";
    /**
     * Sort order for list results and for findByUUID: rows are ordered by SORTID first, and
     * BEZEICH breaks ties alphabetically.
     */
    public static final String ORDER_BY = "SORTID, BEZEICH";
    /**
     * Column list shared by the single-table queries and handed to ChangeLogger.logUpdate.
     * rowIntoObject reads columns by these same names, so a column added here also has to be
     * mapped there and in loadContentValues.
     */
    protected static final String[] QUERY = {"_id", "BEZEICH", "ID_BARCODE", "SORTID", "STANDO1", "PR_STAMM", "IS_A", "BILDNR", "UUID", "PARENT_UUID"};

    public Place2DAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public void insert(Place2 object) {
        ContentValues contentValues = loadContentValues(object);
        insertWithErrorLog(TABLE, null, contentValues);
        // The logged values include _id, because loadContentValues writes the object's own id into
        // the row instead of leaving the database to assign one.
        new ChangeLogger(galnenorApp).log(TABLE, contentValues, ChangeType.INSERT, object.getBezeich());
    }

    @Override
    public void update(Place2 object) {
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
        ContentValues values = loadContentValues(object);
        // The change is logged before the row is written, so the stored row still holds its old
        // values while the logger runs.
        new ChangeLogger(galnenorApp).logUpdate(TABLE, QUERY, values, object.getLfdNr(), "_id", object.getBezeich(), false);
        // The values also contain _id, so the key column is rewritten with the same id that the
        // WHERE clause matches on.
        db.update(TABLE, values, "_id = ?", new String[]{Integer.toString(object.getLfdNr())});
    }

    public ContentValues loadContentValues(Place2 object) {
        ContentValues place2CV = new ContentValues();
        place2CV.put("BEZEICH", object.getBezeich());
        place2CV.put("ID_BARCODE", object.getIdBarcode());
        // STANDO1 is written only when a parent object is set. Without a parent, an insert leaves
        // the column out of the row, and an update leaves the stored parent reference unchanged.
        if(object.getParentPlace() != null)
            place2CV.put("STANDO1", object.getParentPlace().getLfdNr());
        place2CV.put("SORTID", object.getSortId());
        place2CV.put("_id", object.getLfdNr());
        place2CV.put("PR_STAMM", object.getDeviceId());
        place2CV.put("IS_A", object.getIsA());
        place2CV.put("BILDNR", object.getBildNr());
        place2CV.put("UUID", object.getUUID());
        place2CV.put("PARENT_UUID", object.getParentUUID());
        return place2CV;
    }

    @Override
    public void delete(int objectId) {
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
        // Removes only this BM_STO2 row. No change is logged, and nothing here touches rows in
        // other tables that may still refer to it.
        db.delete(TABLE, "_id = ?", new String[]{Integer.toString(objectId)});
    }

    @Override
    public void insertWithoutLog(Place2 object) {
        insertWithErrorLog(TABLE, null, loadContentValues(object));
    }

    @Override
    public List<Place2> findAll() {
        // This overload runs no query. Use findAll(int) to list the Place2 rows under one parent.
        return Collections.emptyList();
    }

    @Override
    public List<Place2> findAll(int placeDbID) {
        List<Place2> result;
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // Returns every Place2 whose STANDO1 equals the given BM_STO1 id, in ORDER_BY order. An id
        // with no children gives an empty list.
        Cursor cur = db.query(TABLE, QUERY, "STANDO1 = ?", new String[]{Integer.toString(placeDbID)}, null, null, ORDER_BY);
        result = new ArrayList<>();
        while (cur.moveToNext()) {
            result.add(rowIntoObject(cur));
        }
        cur.close();
        return result;
    }

    @Override
    public Place2 find(int id) {
        Place2 result;
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor cur = db.query(TABLE, QUERY, "_id  = ?", new String[]{Integer.toString(id)}, null, null, null);
        // moveToFirst is false on an empty cursor, so an unknown id returns null. Otherwise the
        // single matching row is mapped.
        if (!cur.moveToFirst()) {
            cur.close();
            return null;
        }
        result = rowIntoObject(cur);
        cur.close();
        return result;
    }


    @Override
    public List<Place2> searchByBarcodeOrBezeich(String barcode) {
        // Turns the input into a prefix pattern: "ab" becomes "ab%". A null input becomes "null%"
        // through Java string concatenation.
        barcode += "%";
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // The barcode is compared upper-cased on both sides, so "ab%" matches "AB12". BEZEICH is
        // matched with the pattern as given. Results are capped at 50 rows, sorted by ORDER_BY.
        Cursor cur = db.query(TABLE, QUERY, "UPPER(ID_BARCODE) LIKE ? OR BEZEICH LIKE ?", new String[]{barcode.toUpperCase(), barcode},
                null, null, ORDER_BY, "50");
        List<Place2> result = new ArrayList<>();
        while (cur.moveToNext()) {
            result.add(rowIntoObject(cur));
        }
        cur.close();
        return result;
    }


    @Override
    public Place2 findByBarcode(String barcode) {
        Place2 result;
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor cur = db.query(TABLE, QUERY, "UPPER(ID_BARCODE) = ? ", new String[]{barcode.toUpperCase()},
                null, null, null);
        cur.moveToFirst();
        // moveToFirst is not checked here; getCount decides between null and the first row. The
        // query has no ORDER BY, so when several rows match, which row comes first is not fixed.
        result = cur.getCount() > 0 ? rowIntoObject(cur) : null;
        cur.close();
        return result;
    }

    @Override
    public Place2 findByBezeich(String bezeich) {
        Place2 result;
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor cur = db.query(TABLE, QUERY, "BEZEICH = ? ", new String[]{bezeich},
                null, null, null);
        cur.moveToFirst();
        result = cur.getCount() > 0 ? rowIntoObject(cur) : null;
        cur.close();
        return result;
    }


    @Override
    public Place2 findVehicle(int deviceId) {
        Place2 result;
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // Limits the device lookup to rows with IS_A equal to 5. The first match wins in the same
        // way as in findByBarcode.
        Cursor cur = db.query(TABLE, QUERY, "PR_STAMM = ? AND IS_A = 5", new String[]{Integer.toString(deviceId)},
                null, null, null);
        cur.moveToFirst();
        result = cur.getCount() > 0 ? rowIntoObject(cur) : null;
        cur.close();
        return result;
    }

    @Override
    public Place2 findByDevice(int deviceId) {
        Place2 result;
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor cur = db.query(TABLE, QUERY, "PR_STAMM = ? ", new String[]{Integer.toString(deviceId)},
                null, null, null);
        cur.moveToFirst();
        result = cur.getCount() > 0 ? rowIntoObject(cur) : null;
        cur.close();
        return result;
    }

    @Override
    public Place2 findByUUID(String placeUUID) {

        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor cur = db.query(TABLE, QUERY, "UUID = ?",
                new String[]{placeUUID}, null, null, ORDER_BY);
        if (!cur.moveToFirst()) {
            cur.close();
            return null;
        }
        Place2 result = rowIntoObject(cur);
        cur.close();
        return result;

    }

    @Override
    public Place2 findByAusgabeUUID(String rfidUUID, String deviceRFID){
        // Columns carry the s2 prefix because BM_STO1 has columns with the same names, such as _id
        // and UUID. Without the prefix SQLite would reject them as ambiguous.
        String[] COLUMNS = {"s2._id", "s2.BEZEICH", "s2.ID_BARCODE", "s2.SORTID", "s2.STANDO1", "s2.PR_STAMM", "s2.IS_A", "s2.BILDNR", "s2.UUID", "s2.PARENT_UUID"};
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // The inner join keeps only Place2 rows whose parent exists in BM_STO1. A row matches if
        // the UUID belongs to the row itself or to its parent, and its barcode equals deviceRFID
        // ignoring case.
        Cursor cur = db.query(TABLE + " s2 JOIN BM_STO1 s1 ON (s2.STANDO1 = s1._id)", COLUMNS, "(s2.UUID = ? OR s1.UUID = ?) AND UPPER(s2.ID_BARCODE) = ?",
                new String[]{rfidUUID, rfidUUID, deviceRFID.toUpperCase()}, null, null, null);
        if (!cur.moveToFirst()) {
            cur.close();
            return null;
        }
        Place2 result = rowIntoObject(cur);
        cur.close();
        return result;
    }

    @Override
    public Place2 findByAusgabeUUIDAndId(String placeUUID, int deviceId){
        String[] COLUMNS = {"s2._id", "s2.BEZEICH", "s2.ID_BARCODE", "s2.SORTID", "s2.STANDO1", "s2.PR_STAMM", "s2.IS_A", "s2.BILDNR", "s2.UUID", "s2.PARENT_UUID"};
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // The same join and UUID test as findByAusgabeUUID, but deviceId is matched against
        // s2._id, the Place2 row id, not against PR_STAMM.
        Cursor cur = db.query(TABLE + " s2 JOIN BM_STO1 s1 ON (s2.STANDO1 = s1._id)",
                COLUMNS, "(s2.UUID = ? OR s1.UUID = ?) AND s2._id = ?",
                new String[]{placeUUID, placeUUID, String.valueOf(deviceId)},
                null, null, null);
        if (!cur.moveToFirst()) {
            cur.close();
            return null;
        }
        Place2 result = rowIntoObject(cur);
        cur.close();
        return result;
    }

    /**
     * Builds a Place2 from the cursor's current row; the caller must have positioned the cursor
     * and is responsible for closing it.
     */
    private Place2 rowIntoObject(Cursor cur) {
        Place2 result = new Place2();
        result.setLfdNr(cur.getInt(cur.getColumnIndex("_id")));
        result.setBezeich(cur.getString(cur.getColumnIndex("BEZEICH")));
        result.setIdBarcode(cur.getString(cur.getColumnIndex("ID_BARCODE")));
        result.setSortId(cur.getInt(cur.getColumnIndex("SORTID")));
        // Fetches the parent with a separate query through Place1DAO.find for each mapped row, so
        // a list of n rows costs n extra queries.
        result.setParentPlace((new Place1DAO(galnenorApp)).find(cur.getInt(cur.getColumnIndex("STANDO1"))));
        result.setDeviceId(cur.getInt(cur.getColumnIndex("PR_STAMM")));
        result.setIsA(cur.getInt(cur.getColumnIndex("IS_A")));
        result.setBildNr(cur.getInt(cur.getColumnIndex("BILDNR")));
        result.setUUID(cur.getString(cur.getColumnIndex("UUID")));
        result.setParentUUID(cur.getString(cur.getColumnIndex("PARENT_UUID")));
        return result;
    }
}
