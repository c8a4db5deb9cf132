/*
 * Maps EA_UAS rows to EquipmentDetails objects and back through the helper inherited from
 * GenericDAO. findAll returns only rows with DO_SYNC 0, converting each through rowIntoObject.
 * insert with a doSync flag of 1 writes just the duration, activity, note and protection columns
 * and records the insert through ChangeLogger. Any other flag writes every mapped column with the
 * flag in DO_SYNC and logs nothing.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.EquipmentDetails;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeType;

import java.util.ArrayList;
import java.util.List;

public class EquipmentDetailsDAO extends GenericDAO implements AbstractDAO<EquipmentDetails> {

    public static final String TABLE = "EA_UAS";

    /**
     * Projection shared by the read path. Each column rowIntoObject looks up by name must appear
     * here.
     */
    protected static final String[] COLUMNS = new String[]{
            "_id",
            "EA_MANNS_LFD_NR",
            "EINS_UA_MIN",
            "TATIGKEIT",
            "BSH_BEMERKUNG",
            "EINS_UA_SCHUTZ",
            "DO_SYNC"
    };

    public EquipmentDetailsDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public void delete(int id) {
    }

    @Override
    public EquipmentDetails find(int id) {
        return null;
    }

    @Override
    public EquipmentDetails findByBarcode(String barcode) {
        return null;
    }

    /**
     * Fixed literal selection with no arguments. If no row has DO_SYNC 0 the list is empty, and
     * the cursor is closed before returning.
     */
    @Override
    public List<EquipmentDetails> findAll() {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor c = db.query(
                EquipmentDetailsDAO.TABLE,          // The table to query
                COLUMNS,                // The array of columns to return (pass null to get all)
                "DO_SYNC" + " = 0",
                null,                   // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null                    // The sort order
        );

        List<EquipmentDetails> equipment = new ArrayList<>();
        while (c.moveToNext()) {
            EquipmentDetails eqd = rowIntoObject(c);
            equipment.add(eqd);
        }
        c.close();

        return equipment;
    }

    /**
     * The column names differ from the property names: TATIGKEIT fills qualification, EINS_UA_MIN
     * fills duration and EA_MANNS_LFD_NR fills personId. DO_SYNC is not copied.
     */
    private EquipmentDetails rowIntoObject(Cursor c) {
        EquipmentDetails eqd = new EquipmentDetails();
        eqd.setLfdNr(c.getInt(c.getColumnIndex("_id")));
        eqd.setPersonId(c.getInt(c.getColumnIndex("EA_MANNS_LFD_NR")));
        eqd.setQualification(c.getString(c.getColumnIndex("TATIGKEIT")));
        eqd.setDuration(c.getInt(c.getColumnIndex("EINS_UA_MIN")));
        eqd.setNote(c.getString(c.getColumnIndex("BSH_BEMERKUNG")));
        eqd.setProtection(c.getString(c.getColumnIndex("EINS_UA_SCHUTZ")));

        return eqd;
    }

    @Override
    public void update(EquipmentDetails object) {
    }

    /**
     * Writes only the four descriptive columns. _id, EA_MANNS_LFD_NR and DO_SYNC are left out of
     * these values.
     */
    private ContentValues loadContentValuesForInsert(EquipmentDetails object) {
        ContentValues values = new ContentValues();

        values.put("EINS_UA_MIN", object.getDuration());
        values.put("TATIGKEIT", object.getQualification());
        values.put("BSH_BEMERKUNG", object.getNote());
        values.put("EINS_UA_SCHUTZ", object.getProtection());
        return values;
    }

    /**
     * Full mapping used for every flag other than 1. It includes _id from getLfdNr and the
     * caller's DO_SYNC value, for example 0.
     */
    private ContentValues loadContentValues(EquipmentDetails object, int doSync) {
        ContentValues values = new ContentValues();

        values.put("_id", object.getLfdNr());
        values.put("EA_MANNS_LFD_NR", object.getPersonId());
        values.put("EINS_UA_MIN", object.getDuration());
        values.put("TATIGKEIT", object.getQualification());
        values.put("BSH_BEMERKUNG", object.getNote());
        values.put("EINS_UA_SCHUTZ", object.getProtection());
        values.put("DO_SYNC", doSync);

        return values;
    }

    @Override
    public void insert(EquipmentDetails object) {
    }

    /**
     * Only flag 1 reaches ChangeLogger, which receives the same values that were inserted.
     * insertWithErrorLog swallows insert exceptions after logging them, so the change log is
     * written regardless of whether the row was stored.
     */
    public void insert(EquipmentDetails object, int doSync) {
        ContentValues values;
        if (doSync == 1) {
            values = this.loadContentValuesForInsert(object);
        } else {
            values = this.loadContentValues(object, doSync);
        }
        this.insertWithErrorLog(EquipmentDetailsDAO.TABLE, null, values);
        if (doSync == 1) {
            ChangeLogger changeLogger = new ChangeLogger(galnenorApp);
            changeLogger.logOperation(EquipmentDetailsDAO.TABLE, values, ChangeType.INSERT, null, true);
        }
    }

}
