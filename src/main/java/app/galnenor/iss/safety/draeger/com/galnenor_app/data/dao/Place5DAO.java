/*
 * Stores and loads places one level below Place4. Rows of BM_STO5 are written from Place5 fields
 * by loadContentValues and read back by rowIntoObject, which attaches the parent Place4 found
 * through the STANDO4 id. Because Place4DAO in turn loads its own parent, each row read here pulls
 * in its chain of ancestors. insert and update record their values through ChangeLogger, while
 * insertWithoutLog and delete skip it. The Ausgabe lookups join five levels, from BM_STO5 up to
 * BM_STO1, and accept a UUID from any of them.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place4;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place5;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Place5DAO extends GenericDAO implements AbstractDAO<Place5>, PlaceDAO<Place5> {
    /**
     * Sibling places are listed by SORTID, with BEZEICH breaking ties.
     */
    public static final String ORDER_BY = "SORTID, BEZEICH";
    public static final String TABLE = "BM_STO5";

    /**
     * STANDO4 is the parent column here, where Place4DAO uses STANDO3. The same array is given to
     * ChangeLogger.logUpdate as the table's column list.
     */
    protected static final String QUERY[] = {
            "_id",
            "BEZEICH",
            "ID_BARCODE",
            "SORTID",
            "STANDO4",
            "PR_STAMM",
            "IS_A",
            "BILDNR",
            "UUID",
            "PARENT_UUID"
    };

    public Place5DAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public void insert(Place5 place) {
        ContentValues cv = loadContentValues(place);

        // The row is inserted through insertWithErrorLog first. The change log entry follows with
        // the same values and the place name.
        this.insertWithErrorLog(TABLE, null, cv);

        //ChangeLog
        new ChangeLogger(galnenorApp).log(TABLE, cv, ChangeType.INSERT, place.getBezeich());
    }

    @Override
    public void update(Place5 place) {
        SQLiteDatabase mDb = sqLiteHelper.getWritableDatabase();

        // The values are built once. logUpdate receives the table, columns, new values, the row's
        // _id and the key column name before the UPDATE changes the row.
        ContentValues cv = loadContentValues(place);

        //ChangeLog
        new ChangeLogger(galnenorApp).logUpdate(
                TABLE,
                QUERY,
                cv,
                place.getLfdNr(),
                "_id",
                place.getBezeich(),
                false
        );

        // Rows are matched by the place's LfdNr. The _id written in cv is that same number, so the
        // key does not change here.
        mDb.update(TABLE, cv, "_id = ?", new String[]{Integer.toString(place.getLfdNr())});
    }

    /**
     * Maps every Place5 field to its column. For example, a place with LfdNr 7 under Place4 3
     * gives _id 7 and STANDO4 3.
     */
    public ContentValues loadContentValues(Place5 place) {
        ContentValues cv = new ContentValues();
        cv.put("BEZEICH", place.getBezeich());
        cv.put("ID_BARCODE", place.getIdBarcode());
        // A place without a parent object sends no STANDO4, so an update leaves the stored parent
        // id as it was.
        if (place.getParentPlace() != null) {
            cv.put("STANDO4", place.getParentPlace().getLfdNr());
        }
        cv.put("SORTID", place.getSortId());
        cv.put("_id", place.getLfdNr());
        cv.put("PR_STAMM", place.getDeviceId());
        cv.put("IS_A", place.getIsA());
        cv.put("BILDNR", place.getBildNr());
        cv.put("UUID", place.getUUID());
        cv.put("PARENT_UUID", place.getParentUUID());
        return cv;
    }

    @Override
    public void delete(int id) {
        SQLiteDatabase mDb = sqLiteHelper.getWritableDatabase();

        mDb.delete(TABLE, "_id = ?", new String[]{Integer.toString(id)});
    }

    @Override
    public void insertWithoutLog(Place5 place) {
        // Writes the same row as insert but adds no ChangeLogger entry.
        ContentValues cv = loadContentValues(place);
        this.insertWithErrorLog(TABLE, null, cv);
    }

    @Override
    public List<Place5> findAll() {
        // Always an immutable empty list. Listing goes through findAll(parentId) instead.
        return Collections.emptyList();
    }

    @Override
    public List<Place5> findAll(int parentId) {
        SQLiteDatabase mDb = sqLiteHelper.getReadableDatabase();

        // Selects the children of one Place4 by STANDO4, sorted with ORDER_BY.
        Cursor cursor = mDb.query(TABLE, QUERY, "STANDO4 = ?", new String[]{Integer.toString(parentId)}, null, null, ORDER_BY);
        List<Place5> places = new ArrayList<>();
        while (cursor.moveToNext()) {
            places.add(rowIntoObject(cursor));
        }
        cursor.close();

        return places;
    }

    @Override
    public Place5 find(int id) {
        SQLiteDatabase mDb = sqLiteHelper.getReadableDatabase();

        Cursor cursor = mDb.query(TABLE, QUERY, "_id  = ?", new String[]{Integer.toString(id)}, null, null, null);

        // moveToFirst fails on an empty cursor, so a missing id returns null. The cursor is closed
        // on both paths.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        Place5 place = rowIntoObject(cursor);

        cursor.close();
        return place;
    }

    @Override
    public List<Place5> searchByBarcodeOrBezeich(String search) {
        SQLiteDatabase mDb = sqLiteHelper.getReadableDatabase();

        String searchLike = search + "%";

        // A search for "k1" matches barcodes starting with "K1" in any case, and names starting
        // with "k1" under SQLite's LIKE rules. Results are capped at 50 rows in ORDER_BY order.
        Cursor cursor = mDb.query(TABLE, QUERY, "UPPER(ID_BARCODE) LIKE ? OR BEZEICH LIKE ?", new String[]{searchLike.toUpperCase(), searchLike}, null, null, ORDER_BY, "50");
        List<Place5> places = new ArrayList<>();
        while (cursor.moveToNext()) {
            places.add(rowIntoObject(cursor));
        }
        cursor.close();

        return places;
    }

    @Override
    public Place5 findByBarcode(String barcode) {
        SQLiteDatabase mDb = sqLiteHelper.getReadableDatabase();

        // Barcode lookups ignore case by uppercasing both the column and the argument. barcode
        // must not be null, since toUpperCase is called on it first.
        Cursor cursor = mDb.query(TABLE, QUERY, "UPPER(ID_BARCODE) = ? ", new String[]{barcode.toUpperCase()}, null, null, null);

        cursor.moveToFirst();

        Place5 place = null;

        // With several matches, only the first row is mapped. Without an ORDER BY, which row that
        // is is not fixed.
        if (cursor.getCount() > 0) {
            place = rowIntoObject(cursor);
        }
        cursor.close();

        return place;
    }

    @Override
    public Place5 findByBezeich(String bezeich) {
        SQLiteDatabase mDb = sqLiteHelper.getReadableDatabase();

        // Exact match on BEZEICH. Returns null when no row has that name.
        Cursor cursor = mDb.query(TABLE, QUERY, "BEZEICH = ? ", new String[]{bezeich}, null, null, null);

        cursor.moveToFirst();

        Place5 place = null;

        if (cursor.getCount() > 0) {
            place = rowIntoObject(cursor);
        }
        cursor.close();

        return place;
    }

    @Override
    public Place5 findVehicle(int stammId) {
        SQLiteDatabase mDb = sqLiteHelper.getReadableDatabase();

        // Requires both the device id in PR_STAMM and an IS_A value of 5. A place linked to the
        // device with another IS_A value is found only by findByDevice.
        Cursor cursor = mDb.query(TABLE, QUERY, "PR_STAMM = ? AND IS_A = 5", new String[]{Integer.toString(stammId)}, null, null, null);

        cursor.moveToFirst();

        Place5 place = null;

        if (cursor.getCount() > 0) {
            place = rowIntoObject(cursor);
        }
        cursor.close();

        return place;
    }

    @Override
    public Place5 findByDevice(int stammId) {
        SQLiteDatabase mDb = sqLiteHelper.getReadableDatabase();

        Cursor cursor = mDb.query(TABLE, QUERY, "PR_STAMM = ? ", new String[]{Integer.toString(stammId)}, null, null, null);

        cursor.moveToFirst();

        Place5 place = null;

        if (cursor.getCount() > 0) {
            place = rowIntoObject(cursor);
        }
        cursor.close();

        return place;
    }

    @Override
    public Place5 findByUUID(String uuid) {
        SQLiteDatabase mDb = sqLiteHelper.getReadableDatabase();

        // If several rows carry the same UUID, ORDER_BY decides which one is returned.
        Cursor cursor = mDb.query(TABLE, QUERY, "UUID = ?", new String[]{uuid}, null, null, ORDER_BY);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        Place5 place = rowIntoObject(cursor);

        cursor.close();
        return place;
    }

    @Override
    public Place5 findByAusgabeUUID(String uuid, String barcode) {
        SQLiteDatabase mDb = sqLiteHelper.getReadableDatabase();

        // Five tables are inner-joined, each child to its parent through STANDO4, STANDO3, STANDO2
        // and STANDO1. A BM_STO5 row is returned only if every ancestor row exists.
        String JOIN = TABLE
                + " s5 JOIN " + Place4DAO.TABLE
                + " s4 ON (s5.STANDO4 = s4._id) JOIN " + "BM_STO3"
                + " s3 ON (s4.STANDO3 = s3._id) JOIN " + "BM_STO2"
                + " s2 ON (s3.STANDO2 = s2._id) JOIN " + "BM_STO1"
                + " s1 ON (s2.STANDO1 = s1._id)";
        // Only s5 columns are selected, so the cursor holds one place row shaped like QUERY, which
        // rowIntoObject reads by column name.
        String query[] = {
                "s5._id",
                "s5.BEZEICH",
                "s5.ID_BARCODE",
                "s5.SORTID",
                "s5.STANDO4",
                "s5.PR_STAMM",
                "s5.IS_A",
                "s5.BILDNR",
                "s5.UUID",
                "s5.PARENT_UUID",
        };

        // The same UUID is bound five times, once per level, so it may be the place's own UUID or
        // that of any ancestor up to BM_STO1. The uppercased barcode then narrows the result to
        // one place.
        String whereClause = "(s5.UUID = ? OR s4.UUID = ? OR s3.UUID =? OR s2.UUID = ? OR s1.UUID = ?) AND UPPER(s5.ID_BARCODE) = ?";
        Cursor cursor = mDb.query(JOIN, query, whereClause, new String[]{uuid, uuid, uuid, uuid, uuid, barcode.toUpperCase()}, null, null, null);

        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        Place5 place = rowIntoObject(cursor);

        cursor.close();
        return place;
    }

    @Override
    public Place5 findByAusgabeUUIDAndId(String uuid, int id) {
        SQLiteDatabase mDb = sqLiteHelper.getReadableDatabase();

        String JOIN = TABLE
                + " s5 JOIN " + Place4DAO.TABLE
                + " s4 ON (s5.STANDO4 = s4._id) JOIN " + "BM_STO3"
                + " s3 ON (s4.STANDO3 = s3._id) JOIN " + "BM_STO2"
                + " s2 ON (s3.STANDO2 = s2._id) JOIN " + "BM_STO1"
                + " s1 ON (s2.STANDO1 = s1._id)";
        String query[] = {
                "s5._id",
                "s5.BEZEICH",
                "s5.ID_BARCODE",
                "s5.SORTID",
                "s5.STANDO4",
                "s5.PR_STAMM",
                "s5.IS_A",
                "s5.BILDNR",
                "s5.UUID",
                "s5.PARENT_UUID",
        };

        // Works like findByAusgabeUUID, but the final filter is s5._id. With id 12 and a BM_STO2
        // UUID, place 12 is returned only if it lies under that BM_STO2 row.
        String whereClause = "(s5.UUID = ? OR s4.UUID = ? OR s3.UUID =? OR s2.UUID = ? OR s1.UUID = ?) AND s5._id = ?";
        Cursor cursor = mDb.query(JOIN, query, whereClause, new String[]{uuid, uuid, uuid, uuid, uuid, String.valueOf(id)}, null, null, null);

        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        Place5 place = rowIntoObject(cursor);

        cursor.close();
        return place;
    }

    /**
     * Maps the cursor's current row. The caller advances and closes the cursor.
     */
    private Place5 rowIntoObject(Cursor cursor) {
        Place5 place = new Place5();

        place.setLfdNr(cursor.getInt(cursor.getColumnIndex("_id")));
        place.setBezeich(cursor.getString(cursor.getColumnIndex("BEZEICH")));
        place.setIdBarcode(cursor.getString(cursor.getColumnIndex("ID_BARCODE")));
        place.setSortId(cursor.getInt(cursor.getColumnIndex("SORTID")));

        // Parent resolution calls Place4DAO.find, which maps its own row and so also asks
        // Place3DAO for its parent. Each Place5 row read therefore costs at least two further
        // queries.
        Place4DAO place4DAO = new Place4DAO(galnenorApp);
        Place4 parentPlace = place4DAO.find(cursor.getInt(cursor.getColumnIndex("STANDO4")));
        place.setParentPlace(parentPlace);
        if (parentPlace != null) {
            parentPlace.setParentPlace(parentPlace.getParentPlace());
        }

        place.setDeviceId(cursor.getInt(cursor.getColumnIndex("PR_STAMM")));
        place.setIsA(cursor.getInt(cursor.getColumnIndex("IS_A")));
        place.setBildNr(cursor.getInt(cursor.getColumnIndex("BILDNR")));
        place.setUUID(cursor.getString(cursor.getColumnIndex("UUID")));
        place.setParentUUID(cursor.getString(cursor.getColumnIndex("PARENT_UUID")));

        return place;
    }
}
