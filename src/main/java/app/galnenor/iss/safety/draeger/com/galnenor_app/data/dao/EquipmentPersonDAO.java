/*
 * Maps EA_MANNS rows to EquipmentPerson objects and back. Rows are read only through findByEaDb,
 * which returns the DO_SYNC 0 rows whose EA_LFD_NR matches the given id. insert with a doSync flag
 * of 1 writes just PV_LFD_NR and NAME and records the insert through ChangeLogger. Any other flag
 * writes all mapped columns, including the flag in DO_SYNC, without logging.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.EquipmentPerson;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EquipmentPersonDAO extends GenericDAO implements AbstractDAO<EquipmentPerson> {
    public static final String TABLE = "EA_MANNS";

    /**
     * rowIntoObject reads these columns by name, so any column it needs must stay listed.
     */
    protected static final String[] COLUMNS = new String[]{
            "_id",
            "EA_LFD_NR",
            "PV_LFD_NR",
            "NAME",
            "DO_SYNC"
    };

    public EquipmentPersonDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public void delete(int id) {
    }

    @Override
    public EquipmentPerson find(int id) {
        return null;
    }

    @Override
    public EquipmentPerson findByBarcode(String barcode) {
        return null;
    }

    /**
     * Returns the shared immutable empty list, so callers cannot add to the result.
     */
    @Override
    public List<EquipmentPerson> findAll() {
        return Collections.emptyList();
    }

    /**
     * The id is bound as a string argument, for example 7 becomes "7", and compared with
     * EA_LFD_NR. An empty list means no unsynced rows match.
     */
    public List<EquipmentPerson> findByEaDb(int id) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor c = db.query(
                EquipmentPersonDAO.TABLE,          // The table to query
                COLUMNS,                // The array of columns to return (pass null to get all)
                "DO_SYNC" + " = 0 AND " + "EA_LFD_NR" + " = ?",
                new String[]{String.valueOf(id)},
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null                    // The sort order
        );

        List<EquipmentPerson> eqps = new ArrayList<>();
        while (c.moveToNext()) {
            EquipmentPerson eqp = rowIntoObject(c);
            eqps.add(eqp);
        }
        c.close();

        return eqps;
    }

    /**
     * EA_LFD_NR fills equipmentId and PV_LFD_NR fills personId. DO_SYNC is queried but not copied.
     */
    private EquipmentPerson rowIntoObject(Cursor c) {
        EquipmentPerson eqp = new EquipmentPerson();
        eqp.setLfdNr(c.getInt(c.getColumnIndex("_id")));
        eqp.setEquipmentId(c.getInt(c.getColumnIndex("EA_LFD_NR")));
        eqp.setPersonId(c.getInt(c.getColumnIndex("PV_LFD_NR")));
        eqp.setName(c.getString(c.getColumnIndex("NAME")));

        return eqp;
    }

    @Override
    public void update(EquipmentPerson object) {
    }

    @Override
    public void insert(EquipmentPerson object) {
    }

    /**
     * Writes only person id and name. _id, EA_LFD_NR and DO_SYNC are omitted.
     */
    private ContentValues loadContentValuesForInsert(EquipmentPerson object) {
        ContentValues values = new ContentValues();

        values.put("PV_LFD_NR", object.getPersonId());
        values.put("NAME", object.getName());

        return values;
    }

    private ContentValues loadContentValues(EquipmentPerson object, int doSync) {
        ContentValues values = new ContentValues();

        values.put("_id", object.getLfdNr());
        values.put("EA_LFD_NR", object.getEquipmentId());
        values.put("PV_LFD_NR", object.getPersonId());
        values.put("NAME", object.getName());
        values.put("DO_SYNC", doSync);

        return values;
    }

    /**
     * Flag 1 is the only case that reaches ChangeLogger. Because insertWithErrorLog catches and
     * logs insert errors, that logging step runs even when the insert failed.
     */
    public void insert(EquipmentPerson object, int doSync) {
        ContentValues values;
        if (doSync == 1) {
            values = this.loadContentValuesForInsert(object);
        } else {
            values = this.loadContentValues(object, doSync);
        }
        this.insertWithErrorLog(EquipmentPersonDAO.TABLE, null, values);
        if (doSync == 1) {
            ChangeLogger changeLogger = new ChangeLogger(galnenorApp);
            changeLogger.logOperation(EquipmentPersonDAO.TABLE, values, ChangeType.INSERT, null, true);
        }
    }
}
