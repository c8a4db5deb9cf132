/*
 * Reads and writes the place rows of table BM_STO7 as Place7 objects, one level below the BM_STO6
 * rows handled by Place6DAO. loadContentValues turns a Place7 into column values for every write.
 * insert and update also log through ChangeLogger, while insertWithoutLog and delete write without
 * logging. Each lookup maps rows with rowIntoObject, which loads the parent through
 * Place6DAO.find; that call in turn loads its own parent from BM_STO5, so one row starts a chain
 * of parent queries. The Ausgabe lookups join from BM_STO7 through Place6DAO.TABLE up to BM_STO1,
 * so a place can be found by its own UUID or by the UUID of any ancestor.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place6;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place7;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Place7DAO extends GenericDAO implements AbstractDAO<Place7>, PlaceDAO<Place7> {

    public static final String TABLE = "BM_STO7";
    /**
     * Rows are sorted by SORTID first, and BEZEICH only breaks ties between rows with the same
     * SORTID; the list queries and findByUUID use this order.
     */
    public static final String ORDER_BY = "SORTID, BEZEICH";

    /**
     * Shared projection whose positions the selections depend on: [0] is the key, [1] BEZEICH, [2]
     * ID_BARCODE, [5] PR_STAMM, [6] IS_A and [8] UUID. Moving an entry changes those WHERE
     * clauses. The array is also passed to ChangeLogger.logUpdate.
     */
    protected static final String[] QUERY = new String[] {
            "_id",
            "BEZEICH",
            "ID_BARCODE",
            "SORTID",
            "STANDO6",
            "PR_STAMM",
            "IS_A",
            "BILDNR",
            "UUID",
            "PARENT_UUID",
    };

    public Place7DAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public void insert(final Place7 device) {
        ContentValues values = loadContentValues(device);
        insertWithErrorLog(TABLE, null, values);
        // Runs only after the insert call returns, logging the written values under the BEZEICH
        // label.
        new ChangeLogger(galnenorApp).log(TABLE, values, ChangeType.INSERT, device.getBezeich());
    }

    @Override
    public void update(final Place7 device) {
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
        ContentValues values = loadContentValues(device);
        // Logging happens before the write, with the column list, the lfdNr and the key column
        // name. The entry is therefore made even if the later update matches no row.
        new ChangeLogger(galnenorApp).logUpdate(TABLE, QUERY, values, device.getLfdNr(), QUERY[0], device.getBezeich(), false);
        // Matches the row by _id. Since the values also contain _id, the key is rewritten with the
        // value it was matched on.
        db.update(
                TABLE,
                values,
                QUERY[0] + " = ?",
                new String[] {
                        Integer.toString(device.getLfdNr())
                }
        );
    }

    /**
     * Shared by insert, insertWithoutLog and update. _id comes from lfdNr, so the stored row key
     * always equals the object's lfdNr.
     */
    public ContentValues loadContentValues(Place7 device) {
        ContentValues values = new ContentValues();
        values.put("BEZEICH", device.getBezeich());
        values.put("ID_BARCODE", device.getIdBarcode());
        // STANDO6 is only put when a parent exists. An insert without a parent leaves the column
        // to its default, and an update keeps the stored parent link, because columns missing from
        // the values are not updated.
        if (device.getParentPlace() != null) {
            values.put("STANDO6", device.getParentPlace().getLfdNr());
        }
        values.put("SORTID", device.getSortId());
        values.put("_id", device.getLfdNr());
        values.put("PR_STAMM", device.getDeviceId());
        values.put("IS_A", device.getIsA());
        values.put("BILDNR", device.getBildNr());
        values.put("UUID", device.getUUID());
        values.put("PARENT_UUID", device.getParentUUID());
        return values;
    }

    @Override
    public void delete(final int id) {
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
        // Deletes just this _id row and, unlike insert and update, records nothing through
        // ChangeLogger.
        db.delete(
                TABLE,
                QUERY[0] + " = ?",
                new String[] {
                        Integer.toString(id)
                }
        );
    }

    @Override
    public void insertWithoutLog(final Place7 device) {
        // Same values and insert path as insert, without the ChangeLogger call.
        ContentValues values = loadContentValues(device);
        insertWithErrorLog(TABLE, null, values);
    }

    @Override
    public List<Place7> findAll() {
        return Collections.emptyList();
    }

    @Override
    public List<Place7> findAll(int parentLfdNr) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // Lists the rows under one BM_STO6 row, sorted by ORDER_BY. When there are no children,
        // the loop is skipped and the list is empty.
        Cursor c = db.query(
                TABLE,
                QUERY,
                "STANDO6 = ?",
                new String[] {
                        Integer.toString(parentLfdNr)
                },
                null,
                null,
                ORDER_BY
        );
        List<Place7> list = new ArrayList<>();
        while(c.moveToNext()) {
            // Every row triggers parent queries inside rowIntoObject, at least two levels deep.
            list.add(rowIntoObject(c));
        }
        c.close();
        return list;
    }

    @Override
    public Place7 find(int lfdNr) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor c = db.query(
                TABLE,
                QUERY,
                QUERY[0] + "  = ?",
                new String[] {
                        Integer.toString(lfdNr)
                },
                null,
                null,
                null
        );
        // Returns null when the _id is unknown; otherwise the first row is mapped.
        if (!c.moveToFirst()) {
            c.close();
            return null;
        }
        Place7 p = rowIntoObject(c);
        c.close();
        return p;
    }

    @Override
    public List<Place7> searchByBarcodeOrBezeich(String search) {
        // The trailing % makes both conditions prefix matches: "ab" searches "ab%" in BEZEICH and
        // "AB%" in the upper-cased barcode. The caller's string is not changed.
        search += "%";
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // Either condition is enough for a row to match. The barcode test ignores case because
        // both sides are upper-cased, while BEZEICH is compared with LIKE as typed. The result is
        // capped at 50 rows in ORDER_BY order.
        Cursor c = db.query(
                TABLE,
                QUERY,
                "UPPER(" + QUERY[2] + ") LIKE ? OR " + QUERY[1] + " LIKE ?",
                new String[] {
                        search.toUpperCase(),
                        search
                },
                null,
                null,
                ORDER_BY,
                "50"
        );
        List<Place7> list = new ArrayList<>();
        while(c.moveToNext()) {
            list.add(rowIntoObject(c));
        }
        c.close();
        return list;
    }

    @Override
    public Place7 findByBarcode(String barcode) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // Upper-cases both the stored barcode and the argument, so "ab12" matches "AB12".
        Cursor c = db.query(
                TABLE,
                QUERY,
                "UPPER(" + QUERY[2] + ") = ? ",
                new String[] {
                        barcode.toUpperCase()
                },
                null,
                null,
                null
        );
        // moveToFirst is called without checking its result; the getCount test decides between
        // mapping and null. If several rows match, the first one in SQLite's unspecified order is
        // used.
        c.moveToFirst();
        Place7 h = null;
        if (c.getCount() > 0) {
            h = rowIntoObject(c);
        }
        c.close();
        return h;
    }

    @Override
    public Place7 findByBezeich(String bezeich) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // Compares BEZEICH exactly, without the upper-casing applied to barcodes.
        Cursor c = db.query(
                TABLE,
                QUERY,
                QUERY[1] + " = ? ",
                new String[] {
                        bezeich
                },
                null,
                null,
                null
        );
        c.moveToFirst();
        Place7 h = null;
        if (c.getCount() > 0) {
            h = rowIntoObject(c);
        }
        c.close();
        return h;
    }

    @Override
    public Place7 findVehicle(int deviceId) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // Requires both PR_STAMM equal to deviceId and IS_A equal to 5. The first matching row is
        // returned, or null if there is none.
        Cursor c = db.query(
                TABLE,
                QUERY,
                QUERY[5] + " = ? AND " + QUERY[6] + " = 5",
                new String[] {
                        Integer.toString(deviceId)
                },
                null,
                null,
                null
        );
        c.moveToFirst();
        Place7 h = null;
        if (c.getCount() > 0) {
            h = rowIntoObject(c);
        }
        c.close();
        return h;
    }

    @Override
    public Place7 findByDevice(int deviceId) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // Drops the IS_A condition of findVehicle, so the first row linked to the device is
        // returned regardless of its IS_A value.
        Cursor c = db.query(
                TABLE,
                QUERY,
                QUERY[5] + " = ? ",
                new String[] {
                        Integer.toString(deviceId)
                },
                null,
                null,
                null
        );
        c.moveToFirst();
        Place7 h = null;
        if (c.getCount() > 0) {
            h = rowIntoObject(c);
        }
        c.close();
        return h;
    }

    @Override
    public Place7 findByUUID(String uuid) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // The sort decides which row wins when a UUID is duplicated: the lowest SORTID, then the
        // first BEZEICH.
        Cursor c = db.query(
                TABLE,
                QUERY,
                QUERY[8] + " = ?",
                new String[] {
                        uuid
                },
                null,
                null,
                ORDER_BY
        );
        if (!c.moveToFirst()) {
            c.close();
            return null;
        }
        Place7 h = rowIntoObject(c);
        c.close();
        return h;
    }

    @Override
    public Place7 findByAusgabeUUID(String ausgabeUUID, String lfdNr) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // rowIntoObject looks these up by bare column name, so the selection has to yield those
        // names.
        String[] columns = {
            "s7._id",
                "s7.BEZEICH",
                "s7.ID_BARCODE",
                "s7.SORTID",
                "s7.STANDO6",
                "s7.PR_STAMM",
                "s7.IS_A",
                "s7.BILDNR",
                "s7.UUID",
                "s7.PARENT_UUID"
        };
        // Joins BM_STO7 up through every level to BM_STO1. Inner joins discard a row whose parent
        // chain is incomplete at any level. The UUID is bound seven times, once per level, so it
        // may name the place or any ancestor. The lfdNr argument is matched against ID_BARCODE,
        // with both sides upper-cased. Example: the UUID of a BM_STO3 row with "x1" finds the
        // BM_STO7 row with barcode X1 beneath it.
        Cursor c = db.query(
                TABLE + " s7 " +
                        "JOIN " + Place6DAO.TABLE + " s6 ON (s7.STANDO6 = s6._id) " +
                        "JOIN BM_STO5 s5 ON (s6.STANDO5 = s5._id) " +
                        "JOIN BM_STO4 s4 ON (s5.STANDO4 = s4._id) " +
                        "JOIN BM_STO3 s3 ON (s4.STANDO3 = s3._id) " +
                        "JOIN BM_STO2 s2 ON (s3.STANDO2 = s2._id) " +
                        "JOIN BM_STO1 s1 ON (s2.STANDO1 = s1._id)",
                columns,
                "(s7.UUID = ? OR s6.UUID = ? OR s5.UUID = ? OR s4.UUID = ? OR s3.UUID =? OR s2.UUID = ? OR s1.UUID = ?) AND UPPER(s7.ID_BARCODE) = ?",
                new String[] {
                        ausgabeUUID, ausgabeUUID, ausgabeUUID, ausgabeUUID, ausgabeUUID, ausgabeUUID, ausgabeUUID, lfdNr.toUpperCase()
                },
                null,
                null,
                null
        );
        // Returns null when no row below the given UUID has that barcode; otherwise the first
        // joined row is mapped.
        if (!c.moveToFirst()) {
            c.close();
            return null;
        }
        Place7 h = rowIntoObject(c);
        c.close();
        return h;
    }

    @Override
    public Place7 findByAusgabeUUIDAndId(String ausgabeUUID, int id) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // Same s7-qualified columns as findByAusgabeUUID, so the bare names reach rowIntoObject.
        String[] columns = {
                "s7._id",
                "s7.BEZEICH",
                "s7.ID_BARCODE",
                "s7.SORTID",
                "s7.STANDO6",
                "s7.PR_STAMM",
                "s7.IS_A",
                "s7.BILDNR",
                "s7.UUID",
                "s7.PARENT_UUID"
        };
        // Same ancestor walk as findByAusgabeUUID, but the target is selected by s7._id. The row
        // with this id comes back only if the UUID is its own or belongs to one of its ancestors;
        // otherwise the result is null.
        Cursor c = db.query(
                TABLE + " s7 " +
                        "JOIN " + Place6DAO.TABLE + " s6 ON (s7.STANDO6 = s6._id) " +
                        "JOIN BM_STO5 s5 ON (s6.STANDO5 = s5._id) " +
                        "JOIN BM_STO4 s4 ON (s5.STANDO4 = s4._id) " +
                        "JOIN BM_STO3 s3 ON (s4.STANDO3 = s3._id) " +
                        "JOIN BM_STO2 s2 ON (s3.STANDO2 = s2._id) " +
                        "JOIN BM_STO1 s1 ON (s2.STANDO1 = s1._id)",
                columns,
                "(s7.UUID = ? OR s6.UUID = ? OR s5.UUID = ? OR s4.UUID = ? OR s3.UUID =? OR s2.UUID = ? OR s1.UUID = ?) AND s7._id = ?",
                new String[] {
                        ausgabeUUID, ausgabeUUID, ausgabeUUID, ausgabeUUID, ausgabeUUID, ausgabeUUID, ausgabeUUID, String.valueOf(id)
                },
                null,
                null,
                null
        );
        if (!c.moveToFirst()) {
            c.close();
            return null;
        }
        Place7 h = rowIntoObject(c);
        c.close();
        return h;
    }

    /**
     * Each mapped row runs one more query through Place6DAO.find for its parent, and that lookup
     * loads its own parent in turn, so lists cost several queries per row. A STANDO6 without a
     * matching row leaves the parent null.
     */
    private Place7 rowIntoObject(Cursor c) {
        Place7 p = new Place7();
        // Columns are looked up by name, so projection order is irrelevant as long as every name
        // is present.
        p.setLfdNr(c.getInt(c.getColumnIndex("_id")));
        p.setBezeich(c.getString(c.getColumnIndex("BEZEICH")));
        p.setIdBarcode(c.getString(c.getColumnIndex("ID_BARCODE")));
        p.setSortId(c.getInt(c.getColumnIndex("SORTID")));
        // A new Place6DAO is made for each row, and its find maps the parent, including that
        // parent's own parent.
        Place6DAO dao = new Place6DAO(galnenorApp);
        Place6 category = dao.find(c.getInt(c.getColumnIndex("STANDO6")));
        p.setParentPlace(category);
        if (category != null) {
            category.setParentPlace(category.getParentPlace());
        }
        p.setDeviceId(c.getInt(c.getColumnIndex("PR_STAMM")));
        p.setIsA(c.getInt(c.getColumnIndex("IS_A")));
        p.setBildNr(c.getInt(c.getColumnIndex("BILDNR")));
        p.setUUID(c.getString(c.getColumnIndex("UUID")));
        p.setParentUUID(c.getString(c.getColumnIndex("PARENT_UUID")));
        return p;
    }

}
