/*
 * Stores and reads test records in the PR_PRUF table, each linked to a device through PRLFD_NR.
 * Inserts write a row built by loadContentValues and then log the change through ChangeLogger. The
 * log entry is labelled with the device number fetched by DeviceDAO and the test's reason. Reads
 * map cursor rows through rowIntoObject, which swaps the stored reason text for the description
 * found by PrufanlassDAO. findLastTest returns the most recent earlier test of a device for a
 * given reason.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Prufanlass;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Test;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeType;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TestDAO extends GenericDAO implements AbstractDAO<Test> {
    /**
     * Table of test rows used by every query and insert in this class.
     */
    public static final String TABLE = "PR_PRUF";

    /**
     * Columns read by find and findByDevice. rowIntoObject reads each one by name, so removing a
     * name here makes getColumnIndex return -1 for it.
     */
    protected static final String[] QUERY = {
            "_id", "DATUM", "UHRZEIT", "PRUEFER", "PRLFD_NR",
            "PRUFGRUND", "PRUFGRUND_ID", "FUNKTION", "SICHTPR", "BELASTPR", "FUNKTPR",
            "AKT_KM", "AKT_BETR_H", "BEMERKUNG", "LAUFL_D", "STANDORTNR", "STANDORTB",
            "STANDORT2", "STANDORT2B", "STANDORT3", "STANDORT3B", "STANDORT4",
            "STANDORT4B", "STANDORT5", "STANDORT5B", "STANDORT6", "STANDORT6B",
            "STANDORT7", "STANDORT7B", "PR_ORGANIS"};

    public TestDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    /**
     * Inserts the row first, then reuses the same ContentValues for the change log. The edits made
     * after the insert therefore affect only the logged record, which drops PRUFGRUND_ID and gains
     * STANDORT_UUID_NEW. For example, device number 12 and reason "X" give the label "12 - X".
     */
    @Override
    public void insert(Test newRow) {
        ContentValues cv = loadContentValues(newRow);
        insertWithErrorLog(TABLE, null, cv);
        DeviceDAO geraetDAO = new DeviceDAO(galnenorApp);
        // The device is fetched only to put its number into the log label.
        Device geraet = geraetDAO.find(newRow.getDeviceId());

        cv.remove("PRUFGRUND_ID");
        cv.put("STANDORT_UUID_NEW", newRow.getNewStandortUUID());
        new ChangeLogger(galnenorApp).log(TABLE, cv, ChangeType.INSERT, geraet.getGeraetenr() + " - " + newRow.getPrufanlass(), false);
    }

    /**
     * Works like insert, but the discard value and its reason are added only to the logged record,
     * never to the inserted PR_PRUF row.
     */
    public void insertWithDiscard(Test newRow, String discard, String discardReason) {
        ContentValues cv = loadContentValues(newRow);
        insertWithErrorLog(TABLE, null, cv);
        DeviceDAO geraetDAO = new DeviceDAO(galnenorApp);
        Device geraet = geraetDAO.find(newRow.getDeviceId());

        cv.remove("PRUFGRUND_ID");
        cv.put("AUSGEMUST", discard);
        cv.put("AUSGEGRUND", discardReason);
        cv.put("STANDORT_UUID_NEW", newRow.getNewStandortUUID());
        new ChangeLogger(galnenorApp).log(TABLE, cv, ChangeType.INSERT, geraet.getGeraetenr() + " - " + newRow.getPrufanlass(), false);
    }

    /**
     * Builds a row's column values. _id comes from the test's own number rather than being
     * generated by the database, and PRLFD_NR links the row to its device. The
     * STANDORTNR-to-STANDORT7B columns read by rowIntoObject are not written here; only
     * STANDORT_UUID is.
     */
    public ContentValues loadContentValues(Test test) {
        ContentValues cv = new ContentValues();
        cv.put("_id", test.getLfdNr());
        cv.put("PRLFD_NR", test.getDeviceId());
        cv.put("DATUM", test.getDatum());
        cv.put("UHRZEIT", test.getUhrzeit());
        cv.put("PRUEFER", test.getTester());
        cv.put("PRUFGRUND", test.getPrufanlass());
        cv.put("PRUFGRUND_ID", test.getPrufanlassId());
        cv.put("FUNKTION", test.getFunktionstuchtig());
        cv.put("SICHTPR", test.getSicht());
        cv.put("BELASTPR", test.getBelas());
        cv.put("FUNKTPR", test.getFunktional());
        cv.put("AKT_KM", test.getAktKm());
        cv.put("AKT_BETR_H", test.getAktBetrH());
        cv.put("BEMERKUNG", test.getNote());
        cv.put("LAUFL_D", test.getLauflD());
        cv.put("PR_ORGANIS",test.getPrOrganis());
        cv.put("STANDORT_UUID",test.getStandortUUID());

        return cv;
    }

    /**
     * Returns an empty list; callers read tests per device through findByDevice instead.
     */
    @Override
    public List<Test> findAll() {
        return Collections.emptyList();
    }

    @Override
    public void update(Test newRow) {
        // Method not needed in this DAO
    }

    @Override
    public void delete(int selectedRowID) {
        // Method not needed in this DAO
    }

    /**
     * Looks up one test by _id; the row is expected to exist, since rowIntoObject reads from the
     * first row.
     */
    @Override
    public Test find(int selectedRowID) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor cursor;

        cursor = db.query(TABLE, QUERY, "_id  = ?", new String[]{Integer.toString(selectedRowID)}, null, null, null);
        cursor.moveToFirst();

        Test test = rowIntoObject(cursor);
        cursor.close();
        return test;

    }

    /**
     * Returns all tests of the device in the order the database yields them. A fresh cursor starts
     * before the first row, so moveToNext visits each row, and no match gives an empty list.
     */
    public List<Test> findByDevice(int deviceId) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor cursor;

        cursor = db.query(TABLE, QUERY, "PRLFD_NR  = ?", new String[]{Integer.toString(deviceId)}, null, null, null);
        List<Test> aListe = new ArrayList<>();
        while (cursor.moveToNext()) {
            aListe.add(rowIntoObject(cursor));
        }

        cursor.close();
        return aListe;
    }

    @Override
    public Test findByBarcode(String barcode) {
        return null;
    }

    /**
     * Returns the _id of the latest test of deviceId with reason tag that lies strictly before the
     * current moment, or null if there is none. Rows from earlier local dates always qualify,
     * while rows from today qualify only when UHRZEIT is before aktZeit. For example, at 14:30
     * today's 09:00 test qualifies and today's 15:00 test does not. Yesterday's 18:00 test also
     * qualifies, and the descending date-then-time order picks today's 09:00.
     */
    public Integer findLastTest(int deviceId, String tag) {

        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor cursor;
        Integer testId = null;

        String aktZeit = DateUtils.getTodayTimeString();
        // PRUFGRUND is compared with the raw tag text, not with PRUFGRUND_ID. DATUM and UHRZEIT
        // must be in formats that SQLite's date() and time() accept; otherwise those functions
        // return NULL and the row is excluded.
        cursor = db.query(
                TABLE,
                new String[]{"_id"},
                "PRLFD_NR=? AND PRUFGRUND=? AND (date(DATUM) < date('now', 'localtime') OR (date(DATUM) = date('now', 'localtime') AND time(UHRZEIT) < time(?)))",
                new String[]{Integer.toString(deviceId), tag, aktZeit},
                null,
                null,
                "date(DATUM) DESC, time(UHRZEIT) DESC");
        if(cursor.moveToFirst()){
            testId = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        cursor.close();
        return testId;
    }

    /**
     * Maps the current cursor row to a Test; the caller positions and closes the cursor. After
     * copying the columns, it looks up the reason by PRUFGRUND_ID and, if one is found, replaces
     * the PRUFGRUND text with its description; otherwise the stored text stays. This adds one
     * lookup per row, for example for every row in findByDevice.
     */
    private Test rowIntoObject(Cursor cursor) {
        Test test = new Test();
        test.setLfdNr(cursor.getInt(cursor.getColumnIndex("_id")));
        test.setDeviceId(cursor.getInt(cursor.getColumnIndex("PRLFD_NR")));
        test.setDatum(cursor.getString(cursor.getColumnIndex("DATUM")));
        test.setUhrzeit(cursor.getString(cursor.getColumnIndex("UHRZEIT")));
        test.setTester(cursor.getString(cursor.getColumnIndex("PRUEFER")));
        test.setPrufanlass(cursor.getString(cursor.getColumnIndex("PRUFGRUND")));
        test.setLauflD(cursor.getString(cursor.getColumnIndex("LAUFL_D")));
        test.setPrufanlassId(cursor.getInt(cursor.getColumnIndex("PRUFGRUND_ID")));
        test.setFunktionstuchtig(cursor.getInt(cursor.getColumnIndex("FUNKTION")));
        test.setSicht(cursor.getInt(cursor.getColumnIndex("SICHTPR")));
        test.setBelas(cursor.getInt(cursor.getColumnIndex("BELASTPR")));
        test.setFunktional(cursor.getInt(cursor.getColumnIndex("FUNKTPR")));
        test.setAktKm(cursor.getInt(cursor.getColumnIndex("AKT_KM")));
        test.setAktBetrH(cursor.getDouble(cursor.getColumnIndex("AKT_BETR_H")));
        test.setNote(cursor.getString(cursor.getColumnIndex("BEMERKUNG")));
        test.setStandortNr(cursor.getInt(cursor.getColumnIndex("STANDORTNR")));
        test.setStandortName(cursor.getString(cursor.getColumnIndex("STANDORTB")));
        test.setStandort2Nr(cursor.getInt(cursor.getColumnIndex("STANDORT2")));
        test.setStandort2Name(cursor.getString(cursor.getColumnIndex("STANDORT2B")));
        test.setStandort3Nr(cursor.getInt(cursor.getColumnIndex("STANDORT3")));
        test.setStandort3Name(cursor.getString(cursor.getColumnIndex("STANDORT3B")));
        test.setStandort4Nr(cursor.getInt(cursor.getColumnIndex("STANDORT4")));
        test.setStandort4Name(cursor.getString(cursor.getColumnIndex("STANDORT4B")));
        test.setStandort5Nr(cursor.getInt(cursor.getColumnIndex("STANDORT5")));
        test.setStandort5Name(cursor.getString(cursor.getColumnIndex("STANDORT5B")));
        test.setStandort6Nr(cursor.getInt(cursor.getColumnIndex("STANDORT6")));
        test.setStandort6Name(cursor.getString(cursor.getColumnIndex("STANDORT6B")));
        test.setStandort7Nr(cursor.getInt(cursor.getColumnIndex("STANDORT7")));
        test.setStandort7Name(cursor.getString(cursor.getColumnIndex("STANDORT7B")));
        test.setPrOrganis(cursor.getString(cursor.getColumnIndex("PR_ORGANIS")));

        PrufanlassDAO prufanlassDAO = new PrufanlassDAO(galnenorApp);
        Prufanlass prufanlass = prufanlassDAO.find(test.getPrufanlassId());
        if (prufanlass != null) {
            test.setPrufanlass(prufanlass.getBezeich());
        }
        return test;
    }
}
