/*
 * Writes measured test values into PR_WERTE and reads back the values planned for a test. insert
 * builds one ContentValues row with a fresh _id from AutoIncrement and stores it through
 * insertWithErrorLog. It then passes the same object to the change logger after removing the test
 * id and local id. findByPrufanlass reads the PRVWERTE rows of one test in SORTID order and fills
 * each row's name, unit and calculation fields with a second query on BM_WERTE. findTestValue
 * returns the stored WERT for one test and test-value id.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.TestValue;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.AutoIncrement;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TestValueDAO extends GenericDAO implements AbstractDAO<TestValue> {

    /**
     * Table that insert writes to, that findTestValue reads from, and that both the change log and
     * AutoIncrement are keyed on.
     */
    public static final String TABLE = "PR_WERTE";

    public TestValueDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public List<TestValue> findAll() {
        return Collections.emptyList();
    }

    @Override
    public void update(TestValue testValue) {
    }

    @Override
    public TestValue find(int id) {
        return null;
    }

    @Override
    public void insert(TestValue testValue) {
        // One ContentValues serves both the insert and the log; log runs afterwards because it
        // removes keys from this same object.
        ContentValues values = loadContentValues(testValue);
        insertWithErrorLog(TABLE, null, values);
        log(testValue, values);
    }

    /**
     * Changes the passed ContentValues in place, so it must run only after the row has been
     * inserted with all its columns.
     */
    private void log(TestValue testValue, ContentValues cv) {
        // the change log does not get the test id and the local id
        cv.remove("PRUFLFD_NR");
        cv.remove("_id");

        // The value's BEZEICH goes to the logger together with the table name and the INSERT
        // change type.
        new ChangeLogger(galnenorApp).log(TABLE, cv, ChangeType.INSERT, testValue.getBezeich(), true);
    }

    private ContentValues loadContentValues(TestValue testValue) {
        ContentValues v = new ContentValues();
        // The key is taken from AutoIncrement for this table on every call, rather than left for
        // SQLite to assign.
        v.put("_id", AutoIncrement.newId(sqLiteHelper, TABLE));
        v.put("BEZEICH", testValue.getBezeich());
        v.put("KURZEL", testValue.getKurzel());
        v.put("WERT", testValue.getValue());
        v.put("EINHEIT", testValue.getEinheit());
        v.put("URTEIL", testValue.getUrteil());
        v.put("MINWERT", testValue.getMin());
        v.put("MAXWERT", testValue.getMax());
        // Stores the test-value definition id in the BM_WERTE column; findTestValue matches on it
        // together with PRUFLFD_NR.
        v.put("BM_WERTE", testValue.getTestValueId());
        v.put("PRUFLFD_NR", testValue.getTestId());

        return v;
    }

    @Override
    public void delete(int id) {
    }

    @Override
    public TestValue findByBarcode(String code) {
        return null;
    }

    /**
     * Returns an empty list when the test has no rows; rows whose BM_REF has no BM_WERTE entry are
     * left out, so the list can be shorter than the cursor.
     */
    public List<TestValue> findByPrufanlass(int prufLfdNr) {
        SQLiteDatabase sqLiteDatabase = sqLiteHelper.getReadableDatabase();
        // Sorting by SORTID keeps the defined order of the values; BM_REF is the key that
        // rowIntoObject follows into BM_WERTE.
        Cursor cursor = sqLiteDatabase.query("PRVWERTE", new String[]{"_id", "PR_PGND", "BM_REF", "SORTID", "WERT", "URTEIL", "MINWERT", "MAXWERT", "GESPERRT"}, "PR_PGND = ?", new String[]{ Integer.toString(prufLfdNr) }, null, null, "SORTID ASC");

        List<TestValue> testValues = new ArrayList<>();

        while (cursor.moveToNext()) {
            TestValue testValue =  rowIntoObject(cursor);
            if (testValue != null) {
                testValues.add(testValue);
            }
        }
        cursor.close();

        return testValues;
    }

    /**
     * Returns the WERT of the first row matching both ids, or null if none; with no ORDER BY,
     * SQLite decides which of several matches comes first.
     */
    public String findTestValue(int prufLfdNr, int testValueId) {
        SQLiteDatabase sqLiteDatabase = sqLiteHelper.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.query(TABLE, new String[]{"WERT"}, "PRUFLFD_NR  = ? AND BM_WERTE = ?", new String[]{
                Integer.toString(prufLfdNr),
                Integer.toString(testValueId)
                },
                null, null, null);

        String value = null;

        if (cursor.moveToFirst()) {
            value = cursor.getString(cursor.getColumnIndex("WERT"));
        }
        cursor.close();

        return value;
    }

    /**
     * Maps one PRVWERTE row in two steps: its own columns first, then the referenced BM_WERTE row;
     * returns null if that reference is not found.
     */
    private TestValue rowIntoObject(Cursor cursor) {
        TestValue object = new TestValue();

        object.setLfdNr(cursor.getInt(cursor.getColumnIndex("_id")));
        object.setPrufanlassId(cursor.getInt(cursor.getColumnIndex("PR_PGND")));
        object.setSort(cursor.getInt(cursor.getColumnIndex("SORTID")));
        object.setValue(cursor.getString(cursor.getColumnIndex("WERT")));
        object.setUrteil(cursor.getString(cursor.getColumnIndex("URTEIL")));
        object.setMin(cursor.getString(cursor.getColumnIndex("MINWERT")));
        object.setMax(cursor.getString(cursor.getColumnIndex("MAXWERT")));
        // GESPERRT may be NULL and is read as 0 in that case, while the other int columns go
        // through getInt directly.
        object.setGesperrt(getIntOrZeroIfNull(cursor, "GESPERRT"));

        int bmRef = cursor.getInt(cursor.getColumnIndex("BM_REF"));
        object.setTestValueId(bmRef);

        // Runs one extra query per row, so a test with 10 values costs 11 queries in total.
        SQLiteDatabase sqLiteDatabase = sqLiteHelper.getReadableDatabase();
        Cursor rawCursor =  sqLiteDatabase.query("BM_WERTE", new String[] {
                "BEZEICH", "EINHEIT", "SCHLUESSEL", "KALKULIERT", "BM_WERTE1", "WERT1_LP",
                "BM_WERTE2", "WERT2_LP", "OPERATION, WERT_TYP"
        }, "_id = ?", new String[]{ Integer.toString(bmRef) }, null, null, null);

        if (rawCursor != null && rawCursor.moveToFirst()) {
            object.setBezeich(rawCursor.getString(rawCursor.getColumnIndex("BEZEICH")));
            object.setKurzel(rawCursor.getString(rawCursor.getColumnIndex("SCHLUESSEL")));
            object.setEinheit(rawCursor.getString(rawCursor.getColumnIndex("EINHEIT")));
            object.setKalkuliert(rawCursor.getInt(rawCursor.getColumnIndex("KALKULIERT")));
            object.setBmWerte1(rawCursor.getInt(rawCursor.getColumnIndex("BM_WERTE1")));
            object.setWert1lp(rawCursor.getInt(rawCursor.getColumnIndex("WERT1_LP")));
            object.setBmWerte2(rawCursor.getInt(rawCursor.getColumnIndex("BM_WERTE2")));
            object.setWert2lp(rawCursor.getInt(rawCursor.getColumnIndex("WERT2_LP")));
            object.setOperation(rawCursor.getInt(rawCursor.getColumnIndex("OPERATION")));
            object.setWertTyp(getIntOrZeroIfNull(rawCursor, "WERT_TYP"));
            rawCursor.close();
        } else {
            // Closes the lookup cursor before returning null, so the PRVWERTE row is dropped
            // without leaking a cursor.
            if (rawCursor != null) {
                rawCursor.close();
            }
            return null;
        }

        return object;
    }
}
