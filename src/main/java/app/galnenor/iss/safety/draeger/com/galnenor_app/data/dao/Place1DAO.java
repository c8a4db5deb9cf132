/*
 * Stores and looks up BM_STO1 places as Place1 objects. Writes build their values in
 * loadContentValues, which also carries _id, so an insert keeps the object's own id; insert and
 * update record the change through ChangeLogger, while insertWithoutLog and delete write no log
 * entry. Single-row finders take the first row of their cursor and return null when there is none;
 * list finders return a new list, empty when nothing matches. Every row becomes an object through
 * rowIntoObject, which reads the columns named in QUERY.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place1;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Place1DAO extends GenericDAO implements AbstractDAO<Place1>, PlaceDAO<Place1> {

    public static final String TABLE = "BM_STO1";

    public static final String ORDER_BY = "SORTID, BEZEICH";

    /**
     * Columns read by rowIntoObject; update also passes this list to ChangeLogger.logUpdate.
     */
    protected static final String[] QUERY = {"_id", "BEZEICH", "ID_BARCODE", "SORTID", "PR_STAMM", "IS_A", "BILDNR", "UUID"};

    public Place1DAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public void insert(Place1 object) {
        ContentValues objectValue = loadContentValues(object);

        insertWithErrorLog(TABLE, null, objectValue);

        // The change is logged only after insertWithErrorLog returns, with the same values that
        // were written and with BEZEICH passed along.
        new ChangeLogger(galnenorApp).log(TABLE, objectValue, ChangeType.INSERT, object.getBezeich());
    }

    @Override
    public void update(Place1 object) {
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

        ContentValues objectValue = loadContentValues(object);
        ChangeLogger changeLogger = new ChangeLogger(galnenorApp);
        // logUpdate runs before db.update, so at the moment it is called the row still holds its
        // stored values.
        changeLogger.logUpdate(TABLE, QUERY, objectValue, object.getLfdNr(), "_id", object.getBezeich(), false);
        // The WHERE uses getLfdNr, the same value put into _id, so the row keeps its key.
        db.update(TABLE, objectValue, "_id = ?", new String[]{Integer.toString(object.getLfdNr())});
    }

    /**
     * Maps every Place1 field to its column, including _id from getLfdNr and PR_STAMM from
     * getDeviceId.
     */
    private ContentValues loadContentValues(Place1 object) {
        ContentValues objectValue = new ContentValues();
        objectValue.put("BEZEICH", object.getBezeich());
        objectValue.put("ID_BARCODE", object.getIdBarcode());
        objectValue.put("SORTID", object.getSortId());
        objectValue.put("PR_STAMM", object.getDeviceId());
        objectValue.put("IS_A", object.getIsA());
        objectValue.put("_id", object.getLfdNr());
        objectValue.put("BILDNR", object.getBildNr());
        objectValue.put("UUID", object.getUUID());
        return objectValue;
    }

    /**
     * Removes the row by _id; unlike insert and update, no ChangeLogger entry is written.
     */
    @Override
    public void delete(int id) {

        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

        db.delete(TABLE, "_id = ?", new String[]{Integer.toString(id)});

    }


    /**
     * Same write as insert, without the ChangeLogger call.
     */
    @Override
    public void insertWithoutLog(Place1 object) {

        ContentValues objectValue = loadContentValues(object);
        insertWithErrorLog(TABLE, null, objectValue);
    }

    @Override
    public List<Place1> findAll() {
        List<Place1> list;

        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        // An empty selection string adds no WHERE clause, so every row is returned in ORDER_BY
        // order.
        Cursor cursor = db.query(TABLE, QUERY, "", new String[0], null, null, ORDER_BY);

        list = new ArrayList<>();

        while (cursor.moveToNext()) {
            Place1 object = rowIntoObject(cursor);
            list.add(object);
        }

        cursor.close();

        return list;
    }

    @Override
    public List<Place1> findAll(int deviceId) {
        return Collections.emptyList();
    }

    @Override
    public Place1 find(int id) {

        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        Cursor cursor = db.query(TABLE,QUERY, "_id  = ?", new String[]{Integer.toString(id)}, null, null, null);

        // Closes the cursor before the early null return when no row has this _id.
        if(!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }


        Place1 object = rowIntoObject(cursor);

        cursor.close();

        return  object;

    }

    @Override
    public Place1 findByUUID(String uuid) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        // If several rows share the UUID, the one first by SORTID and then BEZEICH is returned.
        Cursor cursor = db.query(TABLE,QUERY, "UUID = ?", new String[]{uuid}, null, null, ORDER_BY);

        if(!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }


        Place1 object = rowIntoObject(cursor);

        cursor.close();

        return  object;
    }

    @Override
    public List<Place1> searchByBarcodeOrBezeich(String text) {

        List<Place1> list;

        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        // Appending % turns this into a prefix search: 'ab' becomes the pattern 'ab%'.
        text = text+"%";

        // The barcode side upper-cases both column and pattern, so 'ab%' matches 'AB12'; BEZEICH
        // uses SQLite's LIKE, which ignores ASCII case by default. At most 50 rows are returned,
        // and a % or _ in the text acts as a wildcard.
        Cursor cursor = db.query(TABLE, QUERY, "UPPER(ID_BARCODE) LIKE ? OR BEZEICH LIKE ?", new String[]{text.toUpperCase(), text}, null, null, ORDER_BY, "50");

        list = new ArrayList<>();

        while (cursor.moveToNext()) {
            Place1 object = rowIntoObject(cursor);
            list.add(object);
        }

        cursor.close();

        return list;
    }
    /**
     * Matches the barcode ignoring case by upper-casing both sides; myBarcode must not be null.
     * With no ORDER BY, which duplicate comes first is left to SQLite.
     */
    @Override
    public Place1 findByBarcode(String myBarcode) {

        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        Cursor cursor = db.query(TABLE,QUERY, "UPPER(ID_BARCODE) = ? ", new String[]{myBarcode.toUpperCase()}, null, null, null);

        cursor.moveToFirst();

        Place1 object = null;
         if( cursor.getCount() > 0)
            object = rowIntoObject(cursor);

        cursor.close();

        return  object;

    }

    public Place1 findByBarcodeAndUUID(String uuid, String myBarcode) {

        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        // Requires the exact UUID and the barcode compared ignoring case; the uuid is the first
        // argument.
        Cursor cursor = db.query(TABLE,QUERY, "UUID = ? AND UPPER(ID_BARCODE) = ? ", new String[]{uuid, myBarcode.toUpperCase()}, null, null, null);

        cursor.moveToFirst();

        Place1 object = null;
        if( cursor.getCount() > 0)
            object = rowIntoObject(cursor);

        cursor.close();

        return  object;
    }

    @Override
    public Place1 findByAusgabeUUID(String auUUID, String bauUUID)
    {
        return null;
    }


    @Override
    public Place1 findByAusgabeUUIDAndId(String auUUID, int basId)
    {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        // Returns the row whose UUID equals auUUID and whose _id equals basId, or null.
        Cursor cursor = db.query(TABLE,QUERY, "UUID = ? AND _id = ? ", new String[]{auUUID, String.valueOf(basId)}, null, null, null);

        cursor.moveToFirst();

        Place1 object = null;
        if( cursor.getCount() > 0)
            object = rowIntoObject(cursor);

        cursor.close();

        return  object;
    }

    @Override
    public Place1 findByBezeich(String myBezeich) {

        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        // Exact, case-sensitive match on BEZEICH, since = compares with SQLite's default binary
        // collation.
        Cursor cursor = db.query(TABLE,QUERY, "BEZEICH = ? ", new String[]{myBezeich}, null, null, null);

        cursor.moveToFirst();

        Place1 object = null;
        if( cursor.getCount() > 0)
            object = rowIntoObject(cursor);

        cursor.close();

        return  object;

    }

    @Override
    public Place1 findVehicle(int customerId) {

        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        // Matches PR_STAMM against customerId and also requires IS_A = 5; returns the first such
        // row or null.
        Cursor cursor = db.query(TABLE, QUERY, "PR_STAMM = ? AND IS_A = 5", new String[]{Integer.toString(customerId)}, null, null, null);


        cursor.moveToFirst();

        Place1 object = null;

        if( cursor.getCount() > 0)
            object = rowIntoObject(cursor);

        cursor.close();

        return  object;

    }

    @Override
    public  Place1 findByDevice(int deviceId) {

        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        // Returns the first row with this PR_STAMM, or null; further rows with the same value are
        // ignored.
        Cursor cursor = db.query(TABLE,QUERY, "PR_STAMM = ? ", new String[]{Integer.toString(deviceId)}, null, null, null);

        cursor.moveToFirst();

        Place1 object = null;
        if( cursor.getCount() > 0)
            object = rowIntoObject(cursor);

        cursor.close();

        return  object;

    }

    /**
     * _id becomes LfdNr and PR_STAMM becomes deviceId, mirroring loadContentValues.
     */
    private Place1 rowIntoObject( Cursor cursor){

        Place1 object= new Place1();

        object.setLfdNr(cursor.getInt(cursor.getColumnIndex("_id")));
        object.setBezeich(cursor.getString(cursor.getColumnIndex("BEZEICH")));
        object.setIdBarcode(cursor.getString(cursor.getColumnIndex("ID_BARCODE")));
        object.setSortId(cursor.getInt(cursor.getColumnIndex("SORTID")));
        object.setDeviceId(cursor.getInt(cursor.getColumnIndex("PR_STAMM")));
        object.setIsA(cursor.getInt(cursor.getColumnIndex("IS_A")));
        object.setBildNr(cursor.getInt(cursor.getColumnIndex("BILDNR")));
        object.setUUID(cursor.getString(cursor.getColumnIndex("UUID")));

        return object;

    }
}
