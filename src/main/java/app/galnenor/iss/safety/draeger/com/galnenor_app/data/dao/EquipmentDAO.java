/*
 * Maps EA_UAS_GER rows to Equipment objects and back. findAll and findByPersonId both return only
 * rows with DO_SYNC 0, build each object through rowIntoObject, and close the cursor before
 * returning. findByPersonId also requires EA_UAS_LFD_NR to match the given id. insert with a
 * doSync flag of 1 stores only PR_STAMM and records the insert through ChangeLogger. Any other
 * flag stores all mapped columns with that flag in DO_SYNC and records nothing.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Equipment;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeType;

import java.util.ArrayList;
import java.util.List;

public class EquipmentDAO extends GenericDAO implements AbstractDAO<Equipment> {

    public static final String TABLE = "EA_UAS_GER";

    /**
     * rowIntoObject looks these columns up by name, so each column it reads must remain in the
     * projection.
     */
    protected static final String[] COLUMNS = new String[]{
            "_id",
            "EA_UAS_LFD_NR",
            "PR_STAMM",
            "GERAETENR",
            "PARENT_ID",
            "DO_SYNC"
    };

    public EquipmentDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public void delete(int id) {
    }

    @Override
    public Equipment find(int id) {
        return null;
    }

    @Override
    public Equipment findByBarcode(String barcode) {
        return null;
    }

    /**
     * The selection is a fixed literal with no arguments. An empty match yields an empty list, not
     * null.
     */
    @Override
    public List<Equipment> findAll() {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor c = db.query(
                EquipmentDAO.TABLE,          // The table to query
                COLUMNS,                // The array of columns to return (pass null to get all)
                "DO_SYNC" + " = 0 ",
                null,                   // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null                    // The sort order
        );

        List<Equipment> equipment = new ArrayList<>();
        while (c.moveToNext()) {
            Equipment eq = rowIntoObject(c);
            equipment.add(eq);
        }
        c.close();

        return equipment;
    }

    /**
     * The person id is bound as a string argument, so 42 becomes "42" and is compared against
     * EA_UAS_LFD_NR. Rows with a nonzero DO_SYNC are excluded even when the id matches.
     */
    public List<Equipment> findByPersonId(int personId) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor c = db.query(
                EquipmentDAO.TABLE,          // The table to query
                COLUMNS,                // The array of columns to return (pass null to get all)
                "DO_SYNC" + " = 0 AND " + "EA_UAS_LFD_NR" + " = ?",
                new String[]{String.valueOf(personId)},
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null                    // The sort order
        );

        List<Equipment> equipment = new ArrayList<>();
        while (c.moveToNext()) {
            Equipment eq = rowIntoObject(c);
            equipment.add(eq);
        }
        c.close();

        return equipment;
    }

    /**
     * Only the device id goes into the row. _id, EA_UAS_LFD_NR, GERAETENR, PARENT_ID and DO_SYNC
     * are all left out of these values.
     */
    private ContentValues loadContentValuesForInsert(Equipment eq) {
        ContentValues values = new ContentValues();
        values.put("PR_STAMM", eq.getDeviceId());
        return values;
    }

    /**
     * Copies all six listed columns, taking _id from getLfdNr and DO_SYNC from the caller's flag.
     */
    private ContentValues loadContentValues(Equipment eq, int doSync) {
        ContentValues values = new ContentValues();
        values.put("_id", eq.getLfdNr());
        values.put("EA_UAS_LFD_NR", eq.getPersonId());
        values.put("PR_STAMM", eq.getDeviceId());
        values.put("GERAETENR", eq.getGeraeteNr());
        values.put("PARENT_ID", eq.getParentId());
        values.put("DO_SYNC", doSync);
        return values;
    }

    /**
     * Numeric columns are read with getInt and GERAETENR with getString. DO_SYNC is queried but
     * not copied.
     */
    private Equipment rowIntoObject(Cursor c) {
        Equipment eq = new Equipment();
        eq.setLfdNr(c.getInt(c.getColumnIndex("_id")));
        eq.setPersonId(c.getInt(c.getColumnIndex("EA_UAS_LFD_NR")));
        eq.setDeviceId(c.getInt(c.getColumnIndex("PR_STAMM")));
        eq.setGeraeteNr(c.getString(c.getColumnIndex("GERAETENR")));
        eq.setParentId(c.getInt(c.getColumnIndex("PARENT_ID")));
        return eq;
    }

    @Override
    public void update(Equipment object) {
    }

    @Override
    public void insert(Equipment object) {
    }

    /**
     * Flag 1 takes the reduced value set and is the only case that is change-logged. Insert errors
     * are caught and logged inside insertWithErrorLog, so the logging step still runs after a
     * failed insert.
     */
    public void insert(Equipment object, int doSync) {
        ContentValues values;
        if (doSync == 1) {
            values = this.loadContentValuesForInsert(object);
        } else {
            values = this.loadContentValues(object, doSync);
        }
        this.insertWithErrorLog(EquipmentDAO.TABLE, null, values);
        if (doSync == 1) {
            ChangeLogger changeLogger = new ChangeLogger(galnenorApp);
            changeLogger.logOperation(EquipmentDAO.TABLE, values, ChangeType.INSERT, null, true);
        }
    }
}
