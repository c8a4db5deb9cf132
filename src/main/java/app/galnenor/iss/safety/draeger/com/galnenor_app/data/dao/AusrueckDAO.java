/*
 * Stores and loads AUSRUECK rows and writes a ChangeLogger entry for each insert and update.
 * Inserts use loadContentValues or, through insertWithoutStandortChange, the same map without
 * STANDORT_UUID; neither contains the STANDORTNR to STANDORT7B place columns, which only update
 * adds through addStandortsToContentValues. find reads one row by _id, maps it with rowIntoObject
 * and then calls addSubObjects to attach the Place1 to Place7 objects through their own DAOs.
 * getChangeLogText supplies the log text for all three write paths, chosen by the IS_A value.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Ausrueck;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeType;

import java.util.Collections;
import java.util.List;

public class AusrueckDAO extends GenericDAO implements AbstractDAO<Ausrueck> {

    public static final String TABLE = "AUSRUECK";

    /**
     * COLUMNS serves both as the projection in find and as the column list handed to logUpdate, so
     * a column added here affects both.
     */
    protected static final String[] COLUMNS = {
            "_id",
            "DATUM",
            "UHRZEIT",
            "IS_A",
            "BEARBEITER",
            "SET_TRENNEN",
            "PV_LFD_NR",
            "PERSON",
            "ABHOLER",
            "STANDORTNR",
            "STANDORT2",
            "STANDORT3",
            "STANDORT4",
            "STANDORT5",
            "STANDORT6",
            "STANDORT7",
            "STANDORTB",
            "STANDORT2B",
            "STANDORT3B",
            "STANDORT4B",
            "STANDORT5B",
            "STANDORT6B",
            "STANDORT7B",
            "AUFTRAGN",
            "STANDORT_UUID",
    };

    public AusrueckDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public void insert(Ausrueck ausrueck) {
        // This map holds no place columns, so this insert leaves STANDORTNR to STANDORT7B to the
        // table's defaults.
        ContentValues contentValues = this.loadContentValues(ausrueck);
        insertWithErrorLog(TABLE, null, contentValues);
        new ChangeLogger(galnenorApp).log(TABLE, contentValues, ChangeType.INSERT, getChangeLogText(ausrueck));
    }

    @Override
    public void update(Ausrueck ausrueck) {
        SQLiteDatabase sqLiteDatabase = sqLiteHelper.getWritableDatabase();
        ContentValues values = this.loadContentValues(ausrueck);
        // Logging happens before addStandortsToContentValues, so the log entry receives only the
        // base columns and STANDORT_UUID, while the update below also writes all fourteen place
        // columns.
        new ChangeLogger(galnenorApp).logUpdate(TABLE, COLUMNS, values, ausrueck.getLfdNr(), "_id", getChangeLogText(ausrueck), false);
        addStandortsToContentValues(values, ausrueck);

        // The whole row is overwritten by _id, including the seven place ids and seven place names
        // taken from the object.
        sqLiteDatabase.update(
                TABLE,
                values,
                "_id = ?",
                new String[]{Integer.toString(ausrueck.getLfdNr())});
    }

    /**
     * Inserts an Ausrueck object into the database without the
     * STANDORT_UUID column.
     *
     * @param ausrueck the object to insert
     */
    public void insertWithoutStandortChange(Ausrueck ausrueck) {
        // Same flow as insert, but the map comes from loadContentValuesWithoutStandortChange, so
        // the log entry also lacks STANDORT_UUID.
        ContentValues contentValues = this.loadContentValuesWithoutStandortChange(ausrueck);
        insertWithErrorLog(TABLE, null, contentValues);
        new ChangeLogger(galnenorApp).log(TABLE, contentValues, ChangeType.INSERT, getChangeLogText(ausrueck));
    }

    /**
     * Fields shared by both insert paths and update; loadContentValuesWithoutStandortChange
     * repeats these puts minus STANDORT_UUID, so a column added here needs the same decision
     * there.
     */
    private ContentValues loadContentValues(Ausrueck ausrueck) {
        ContentValues values = new ContentValues();
        values.put("_id", ausrueck.getLfdNr());
        values.put("DATUM", ausrueck.getDatum());
        values.put("UHRZEIT", ausrueck.getUhrzeit());
        values.put("IS_A", ausrueck.getIsA());
        values.put("BEARBEITER", ausrueck.getBearbeiter());
        values.put("SET_TRENNEN", ausrueck.getSetTrennen());
        values.put("PV_LFD_NR", ausrueck.getPvLfdNr());
        values.put("PERSON", ausrueck.getPerson());
        values.put("ABHOLER", ausrueck.getAbholer());
        values.put("AUFTRAGN", ausrueck.getAuftragn());
        values.put("STANDORT_UUID", ausrueck.getStandortUUID());
        return values;
    }

    /**
     * Place ids go into STANDORTNR and STANDORT2 to STANDORT7, place names into STANDORTB and
     * STANDORT2B to STANDORT7B; Place1 maps to the columns without a digit.
     */
    private void addStandortsToContentValues(ContentValues values, Ausrueck ausrueck) {
        values.put("STANDORTNR", ausrueck.getPlace1Id());
        values.put("STANDORT2", ausrueck.getPlace2Id());
        values.put("STANDORT3", ausrueck.getPlace3Id());
        values.put("STANDORT4", ausrueck.getPlace4Id());
        values.put("STANDORT5", ausrueck.getPlace5Id());
        values.put("STANDORT6", ausrueck.getPlace6Id());
        values.put("STANDORT7", ausrueck.getPlace7Id());

        values.put("STANDORTB", ausrueck.getPlace1Name());
        values.put("STANDORT2B", ausrueck.getPlace2Name());
        values.put("STANDORT3B", ausrueck.getPlace3Name());
        values.put("STANDORT4B", ausrueck.getPlace4Name());
        values.put("STANDORT5B", ausrueck.getPlace5Name());
        values.put("STANDORT6B", ausrueck.getPlace6Name());
        values.put("STANDORT7B", ausrueck.getPlace7Name());
    }

    private ContentValues loadContentValuesWithoutStandortChange(Ausrueck ausrueck) {
        ContentValues values = new ContentValues();
        values.put("_id", ausrueck.getLfdNr());
        values.put("DATUM", ausrueck.getDatum());
        values.put("UHRZEIT", ausrueck.getUhrzeit());
        values.put("IS_A", ausrueck.getIsA());
        values.put("BEARBEITER", ausrueck.getBearbeiter());
        values.put("SET_TRENNEN", ausrueck.getSetTrennen());
        values.put("PV_LFD_NR", ausrueck.getPvLfdNr());
        values.put("PERSON", ausrueck.getPerson());
        values.put("ABHOLER", ausrueck.getAbholer());
        values.put("AUFTRAGN", ausrueck.getAuftragn());
        return values;
    }

    @Override
    public void delete(int id) {
    }

    @Override
    public Ausrueck find(int id) {
        SQLiteDatabase sqLiteDatabase = sqLiteHelper.getReadableDatabase();
        // Reads all COLUMNS for the given _id; the first row of the result is taken.
        Cursor cursor = sqLiteDatabase.query(
                TABLE,
                COLUMNS,
                "_id = ? ",
                new String[]{Integer.toString(id)},
                null, null, null);
        cursor.moveToFirst();
        Ausrueck ausrueck = this.rowIntoObject(cursor);
        cursor.close();
        // Runs after the cursor is closed and issues seven further lookups, one per place level.
        addSubObjects(ausrueck);
        return ausrueck;
    }

    @Override
    public List<Ausrueck> findAll() {
        return Collections.emptyList();
    }

    @Override
    public Ausrueck findByBarcode(String barcode) {
        return null;
    }

    /**
     * @param cursor is the cursor which contains all database fields for Ausrueck table
     * @return reference to new Ausrueck Object
     */
    private Ausrueck rowIntoObject(Cursor cursor) {
        // Only the place ids are read back; STANDORT_UUID and the place name columns fetched
        // through COLUMNS are not copied to the object.
        Ausrueck ausrueck = new Ausrueck();
        ausrueck.setLfdNr(cursor.getInt(cursor.getColumnIndex("_id")));
        ausrueck.setDatum(cursor.getString(cursor.getColumnIndex("DATUM")));
        ausrueck.setUhrzeit(cursor.getString(cursor.getColumnIndex("UHRZEIT")));
        ausrueck.setIsA(cursor.getInt(cursor.getColumnIndex("IS_A")));
        ausrueck.setBearbeiter(cursor.getString(cursor.getColumnIndex("BEARBEITER")));
        ausrueck.setSetTrennen(cursor.getInt(cursor.getColumnIndex("SET_TRENNEN")));
        ausrueck.setPvLfdNr(cursor.getInt(cursor.getColumnIndex("PV_LFD_NR")));
        ausrueck.setPerson(cursor.getString(cursor.getColumnIndex("PERSON")));
        ausrueck.setAbholer(cursor.getString(cursor.getColumnIndex("ABHOLER")));
        ausrueck.setPlace1Id(cursor.getInt(cursor.getColumnIndex("STANDORTNR")));
        ausrueck.setPlace2Id(cursor.getInt(cursor.getColumnIndex("STANDORT2")));
        ausrueck.setPlace3Id(cursor.getInt(cursor.getColumnIndex("STANDORT3")));
        ausrueck.setPlace4Id(cursor.getInt(cursor.getColumnIndex("STANDORT4")));
        ausrueck.setPlace5Id(cursor.getInt(cursor.getColumnIndex("STANDORT5")));
        ausrueck.setPlace6Id(cursor.getInt(cursor.getColumnIndex("STANDORT6")));
        ausrueck.setPlace7Id(cursor.getInt(cursor.getColumnIndex("STANDORT7")));

        ausrueck.setAuftragn(cursor.getInt(cursor.getColumnIndex("AUFTRAGN")));
        return ausrueck;
    }

    /**
     * Loads the Place1...Place7 objects which are dependencies of the Ausrueck object
     *
     * @param ausrueck the object in which we need to add the objects of Place1...Place7 types
     */
    public void addSubObjects(Ausrueck ausrueck) {
        // Each level gets a fresh DAO and is looked up with the id stored on the object, so a
        // caller outside find must set the Place ids before calling this.
        Place1DAO place1DAO = new Place1DAO(galnenorApp);
        ausrueck.setPlace1(place1DAO.find(ausrueck.getPlace1Id()));

        Place2DAO place2DAO = new Place2DAO(galnenorApp);
        ausrueck.setPlace2(place2DAO.find(ausrueck.getPlace2Id()));

        Place3DAO place3DAO = new Place3DAO(galnenorApp);
        ausrueck.setPlace3(place3DAO.find(ausrueck.getPlace3Id()));

        Place4DAO place4DAO = new Place4DAO(galnenorApp);
        ausrueck.setPlace4(place4DAO.find(ausrueck.getPlace4Id()));

        Place5DAO place5DAO = new Place5DAO(galnenorApp);
        ausrueck.setPlace5(place5DAO.find(ausrueck.getPlace5Id()));

        Place6DAO place6DAO = new Place6DAO(galnenorApp);
        ausrueck.setPlace6(place6DAO.find(ausrueck.getPlace6Id()));

        Place7DAO place7DAO = new Place7DAO(galnenorApp);
        ausrueck.setPlace7(place7DAO.find(ausrueck.getPlace7Id()));
    }

    private String getChangeLogText(Ausrueck ausrueck) {
        // Worked example: IS_A 1 with 3 devices gives the ausgabe text followed by " (3)"; IS_A 3
        // gives the dispatch text with no count; any other value yields an empty string.
        if (ausrueck.getIsA() == 1) {
            return galnenorApp.getString(R.string.ausgabe_change_log_text) + " (" + ausrueck.getDevicesCount() + ")";
        } else if (ausrueck.getIsA() == 2) {
            String annahme = galnenorApp.getString(R.string.ruckgabe_change_log_text);
            // Boolean.TRUE.equals treats a null setting as false, so the ruckgabe text is used
            // unless the system info explicitly enables renaming.
            if (Boolean.TRUE.equals(galnenorApp.getSystemInfo().getRenameRueckgabe())) {
                annahme = galnenorApp.getString(R.string.annahme_change_log_text);
            }
            return annahme + " (" + ausrueck.getDevicesCount() + ")";
        } else if (ausrueck.getIsA() == 3) {
            return galnenorApp.getString(R.string.dispatch);
        }
        return "";
    }
}
