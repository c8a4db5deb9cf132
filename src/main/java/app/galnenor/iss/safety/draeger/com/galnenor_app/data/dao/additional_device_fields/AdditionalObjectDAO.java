/*
 * Writes and reads per-device rows in additional-field tables whose name is chosen at run time.
 * Each row is tied to a device through its PR_STAMM column, which holds the device's lfdNr. insert
 * and update turn a column-to-value map into ContentValues, add PR_STAMM and record the change
 * through ChangeLogger. getAdditionalObject reads one such row back into a map keyed by column
 * name. The calls share only the SQLiteHelper and app taken from the GalnenorApp at construction,
 * and they need no call order.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.additional_device_fields;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.SQLiteHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeType;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class AdditionalObjectDAO {

    private static final Logger LOGGER = LoggerFactory.getLogger(AdditionalObjectDAO.class);
    /**
     * Taken from the app in the constructor; every method opens its database through it.
     */
    protected SQLiteHelper sqLiteHelper;
    /**
     * Handed to each ChangeLogger that insert and update create.
     */
    protected GalnenorApp galnenorApp;

    public AdditionalObjectDAO(GalnenorApp galnenorApp) {
        this.sqLiteHelper = galnenorApp.getSqLiteHelper();
        this.galnenorApp = galnenorApp;
    }

    /**
     * Every map key is used as a column name of tableName, so the map must hold only columns of
     * that table. A null value is stored as NULL.
     */
    public void insert(Map<String, String> datafields, String tableName, Device device) {
        SQLiteDatabase database = sqLiteHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        for (Map.Entry<String, String> datafield : datafields.entrySet()) {
            values.put(datafield.getKey(), datafield.getValue());
        }
        ChangeLogger changeLogger = new ChangeLogger(galnenorApp);
        // PR_STAMM is removed again before the change is logged, so the logged values contain only
        // the caller's data fields.
        values.put("PR_STAMM", device.getLfdNr());
        // A failed insert is only logged here and is not rethrown to the caller; the change is
        // logged only after a successful insert.
        try {
            database.insertOrThrow(tableName,null, values);
        } catch (SQLiteException e) {
            LOGGER.error(e.getMessage());
            return;
        }
        values.remove("PR_STAMM");
        changeLogger.log(tableName, values, ChangeType.INSERT, device.getGeraetenr(), true);
    }

    /**
     * The change is logged before the table is written. The logged column list comes from the
     * caller's keys only, while the values passed along also carry PR_STAMM. Every row whose
     * PR_STAMM equals the device's lfdNr is updated. If no such row exists, nothing is written and
     * no row is created.
     */
    public void update(Map<String, String> datafields, String tableName, Device device) {
        SQLiteDatabase database = sqLiteHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        for (Map.Entry<String, String> datafield : datafields.entrySet()) {
            values.put(datafield.getKey(), datafield.getValue());
        }
        values.put("PR_STAMM", device.getLfdNr());

        ChangeLogger changeLogger = new ChangeLogger(galnenorApp);
        changeLogger.logUpdate(tableName,
                datafields.keySet().toArray(new String[datafields.keySet().size()]), values,
                device.getLfdNr(), "PR_STAMM", device.getGeraetenr(), true);

        String whereClause = "PR_STAMM = ?";

        database.update(tableName, values, whereClause, new String[]{Integer.toString(device.getLfdNr())});
    }

    /**
     * Selects all columns of the row whose PR_STAMM is lfdNr and returns them as strings,
     * including PR_STAMM itself. With no such row the map is empty; with several, only the first
     * is read.
     */
    public Map<String, String> getAdditionalObject(String tableName, int lfdNr) {
        HashMap<String, String> result = new HashMap<>();
        String whereCondition = "PR_STAMM = ?";


        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();

        Cursor cursor = database.query(tableName, null, whereCondition, new String[]{Integer.toString(lfdNr)}, null, null, null);
        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            rowIntoObject(cursor, result);
        }
        cursor.close();

        return result;
    }

    private HashMap<String, String> rowIntoObject(Cursor cursor, HashMap<String, String> result) {
        for (String column : cursor.getColumnNames()) {
            // NULL cells are checked first and kept as null values under their column name, so a
            // caller can tell an empty cell from a missing column.
            if (cursor.isNull(cursor.getColumnIndex(column))) {
                result.put(column, null);
            } else if (Objects.equals(column, "LATITUDE") || Objects.equals(column, "LONGITUDE")) {
                result.put(column, String.valueOf(cursor.getDouble(cursor.getColumnIndex(column))));
            } else
                result.put(column, cursor.getString(cursor.getColumnIndex(column)));
        }
        return result;
    }
}
