/*
 * Reads and writes rows of the EA_DB table through the SQLite helper inherited from GenericDAO,
 * turning cursor rows into EaDb objects and objects into ContentValues. findAll reads only rows
 * whose DO_SYNC flag is 0 and maps each one through rowIntoObject. insert with a doSync argument
 * picks one of two value sets. For 1 it builds a row without _id or DO_SYNC, stamps an end date
 * and time from the clock, and records the insert through ChangeLogger. For any other value it
 * copies every mapped field, stores the given flag in DO_SYNC and records nothing.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.EaDb;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeType;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EaDbDAO extends GenericDAO implements AbstractDAO<EaDb> {

    public static final String TABLE = "EA_DB";

    /**
     * Projection used by findAll. rowIntoObject looks columns up by name, so every column it reads
     * must stay in this list. EA_B_DAT and EA_B_ZEIT are written on insert with doSync 1 but are
     * not listed, so they are never read back here.
     */
    protected static final String[] COLUMNS = new String[]{
            "_id",
            "EA_EREIGNIS",
            "EA_V_DAT",
            "EA_V_ZEIT",
            "INT_JAHRNR",
            "INT_EINSATZNR",
            "DB1_EI_STRASSE",
            "DB1_EI_HAUSNR",
            "DB1_EI_PLZ",
            "DB1_EI_ORT",
            "DO_SYNC"
    };

    public EaDbDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public void delete(int id) {
    }

    @Override
    public EaDb find(int id) {
        return null;
    }

    @Override
    public EaDb findByBarcode(String barcode) {
        return null;
    }

    /**
     * The selection is a fixed literal with no bound arguments. A table with no DO_SYNC = 0 rows
     * gives an empty list. The cursor is closed only after the loop has copied every row into a
     * new object.
     */
    @Override
    public List<EaDb> findAll() {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor c = db.query(
                EaDbDAO.TABLE,          // The table to query
                COLUMNS,                // The array of columns to return (pass null to get all)
                "DO_SYNC" + " = 0",
                null,                   // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null                    // The sort order
        );

        List<EaDb> eaes = new ArrayList<>();
        while (c.moveToNext()) {
            EaDb ea = rowIntoObject(c);
            eaes.add(ea);
        }
        c.close();

        return eaes;
    }

    /**
     * Maps every listed column, including _id from getLfdNr, and writes the caller's flag into
     * DO_SYNC. insert uses it for any doSync value other than 1, for example 0 or 2.
     */
    private ContentValues loadContentValues(EaDb ea, int doSync) {
        ContentValues values = new ContentValues();
        values.put("_id", ea.getLfdNr());
        values.put("EA_EREIGNIS", ea.getEvent());
        values.put("EA_V_DAT", ea.getDate());
        values.put("EA_V_ZEIT", ea.getTime());
        values.put("INT_JAHRNR", ea.getYear());
        values.put("INT_EINSATZNR", ea.getNumber());
        values.put("DB1_EI_STRASSE", ea.getStreet());
        values.put("DB1_EI_HAUSNR", ea.getHouseNr());
        values.put("DB1_EI_PLZ", ea.getZipCode());
        values.put("DB1_EI_ORT", ea.getCity());
        values.put("DO_SYNC", doSync);

        return values;
    }


    /**
     * Start date and time come from the object. The end time is the current clock time formatted
     * as HH:mm in the device's default time zone, for example 14:05. The end date is derived by
     * DateUtils.getEndDate from the start date, the start time and that end time. _id and DO_SYNC
     * are left out of these values.
     */
    private ContentValues loadContentValuesForInsert(EaDb ea) {
        DateFormat df = new SimpleDateFormat("HH:mm");
        String currentTime = df.format(new Date());

        ContentValues values = new ContentValues();
        values.put("EA_EREIGNIS", ea.getEvent());
        values.put("EA_V_DAT", ea.getDate());
        values.put("EA_V_ZEIT", ea.getTime());
        values.put("EA_B_DAT", DateUtils.getEndDate(ea.getDate(), ea.getTime(), currentTime));
        values.put("EA_B_ZEIT", currentTime);
        values.put("INT_JAHRNR", ea.getYear());
        values.put("INT_EINSATZNR", ea.getNumber());
        values.put("DB1_EI_STRASSE", ea.getStreet());
        values.put("DB1_EI_HAUSNR", ea.getHouseNr());
        values.put("DB1_EI_PLZ", ea.getZipCode());
        values.put("DB1_EI_ORT", ea.getCity());

        return values;

    }

    /**
     * Values are read by column name. DO_SYNC is in the projection but is not copied into the
     * object.
     */
    private EaDb rowIntoObject(Cursor c) {
        EaDb ea = new EaDb();
        ea.setLfdNr(c.getInt(c.getColumnIndex("_id")));
        ea.setEvent(c.getString(c.getColumnIndex("EA_EREIGNIS")));
        ea.setDate(c.getString(c.getColumnIndex("EA_V_DAT")));
        ea.setTime(c.getString(c.getColumnIndex("EA_V_ZEIT")));
        ea.setYear(c.getInt(c.getColumnIndex("INT_JAHRNR")));
        ea.setNumber(c.getString(c.getColumnIndex("INT_EINSATZNR")));
        ea.setStreet(c.getString(c.getColumnIndex("DB1_EI_STRASSE")));
        ea.setHouseNr(c.getString(c.getColumnIndex("DB1_EI_HAUSNR")));
        ea.setZipCode(c.getString(c.getColumnIndex("DB1_EI_PLZ")));
        ea.setCity(c.getString(c.getColumnIndex("DB1_EI_ORT")));

        return ea;
    }

    @Override
    public void update(EaDb object) {
    }

    @Override
    public void insert(EaDb object) {
    }

    /**
     * Only doSync 1 produces a change-log entry, and the entry holds the same values object that
     * was handed to the insert. insertWithErrorLog catches and logs insert errors, so the
     * change-log step runs whether or not the row was stored.
     */
    public void insert(EaDb object, int doSync) {
        ContentValues values;
        if (doSync == 1) {
            values = this.loadContentValuesForInsert(object);
        } else {
            values = this.loadContentValues(object, doSync);
        }
        this.insertWithErrorLog(EaDbDAO.TABLE, null, values);
        if (doSync == 1) {
            ChangeLogger changeLogger = new ChangeLogger(galnenorApp);
            changeLogger.logOperation(EaDbDAO.TABLE, values, ChangeType.INSERT, null,false);
        }
    }

}
