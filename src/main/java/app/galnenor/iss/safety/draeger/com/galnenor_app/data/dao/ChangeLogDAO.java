/*
 * Stores change-log entries in CHANGELOG and reads them back. insert builds its values with
 * loadContentValues, which draws a fresh _id from AutoIncrement, and writes them through
 * insertWithErrorLog. Entries can later be tagged with an upload id through setUploadId, or
 * removed in bulk by change type, table and log name.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ChangeLog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.AutoIncrement;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeType;

import java.util.ArrayList;
import java.util.List;

public class ChangeLogDAO extends GenericDAO implements AbstractDAO<ChangeLog> {

    public final static String TABLE = "CHANGELOG";

    public static final String IS_PERSON = "IS_PERSON";

    /**
     * Columns read by findAll and find; rowIntoObject picks each one out by name.
     */
    protected static final String[] QUERY = new String[] {"_id", "USER", "CHANGETYPE", "DATETIME", "DATATABLE", "LOG_NAME",
            "CHANGEJSON", "PARENT_ID", "ROW_ID", IS_PERSON, "UPLOAD_ID"};

    public ChangeLogDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public void insert(ChangeLog changeLog) {
        ContentValues values = loadContentValues(changeLog);
        insertWithErrorLog(TABLE, null, values);
    }

    @Override
    public void update(ChangeLog changeLog) {
    }

    public ContentValues loadContentValues(ChangeLog changeLog) {
        ContentValues values = new ContentValues();
        // The id comes from AutoIncrement, not from the ChangeLog object, so any id already set on
        // changeLog is not used for the insert.
        values.put("_id", AutoIncrement.newId(sqLiteHelper, TABLE));
        values.put("USER", changeLog.getUserId());
        values.put("CHANGETYPE", changeLog.getChangeType());
        values.put("DATETIME", changeLog.getDatetime());
        values.put("DATATABLE", changeLog.getTable());
        values.put("LOG_NAME", changeLog.getName());
        values.put("CHANGEJSON", changeLog.getChangeJSON());
        values.put("PARENT_ID", changeLog.getParentId());
        // The boolean is stored as 1 or 0, and rowIntoObject treats only 1 as true.
        values.put(IS_PERSON, changeLog.isPerson() ? 1 : 0);
        values.put("UPLOAD_ID", changeLog.getUploadId());

        return values;
    }

    @Override
    public ChangeLog findByBarcode(String barcode) {
        return null;
    }

    @Override
    public void delete(int id) {
    }

    /**
     * Deletes every entry that matches all three values. The type is compared by its
     * ChangeType.toString() text, so it only matches rows whose CHANGETYPE holds that same text.
     */
    public void delete(ChangeType changeType, String table, String logName) {
        SQLiteDatabase database = sqLiteHelper.getWritableDatabase();
        database.delete(TABLE, "CHANGETYPE = ? AND DATATABLE = ? AND LOG_NAME = ?",
                new String[] {changeType.toString(), table, logName});
    }

    @Override
    public List<ChangeLog> findAll() {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // No ORDER BY is given, so entries come back in whatever order SQLite returns them.
        Cursor cursor = db.query(TABLE, QUERY, null, null, null, null, null);
        List<ChangeLog> changeLogs = new ArrayList<>();

        while (cursor.moveToNext()) {
            ChangeLog changeLog = rowIntoObject(cursor);
            changeLogs.add(changeLog);
        }

        cursor.close();

        return changeLogs;
    }

    @Override
    public ChangeLog find(int id) {

        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE, QUERY, "_id = ?", new String[] {Integer.toString(id)}, null, null, null);
        // Returns null when no entry has this id; the cursor is closed on both paths.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        ChangeLog changeLog = rowIntoObject(cursor);
        cursor.close();

        return changeLog;
    }

    /**
     * Changes only UPLOAD_ID of the entry with this _id; all other columns keep their values.
     */
    public void setUploadId(int id, int uploadId) {
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("UPLOAD_ID", uploadId);
        db.update(TABLE, contentValues, "_id = ?", new String[] {String.valueOf(id)});
    }

    private ChangeLog rowIntoObject(Cursor cursor) {
        ChangeLog changeLog = new ChangeLog();

        int temp = cursor.getColumnIndex("_id");
        changeLog.setId(cursor.getInt(temp));
        changeLog.setUserId(cursor.getInt(cursor.getColumnIndex("USER")));
        changeLog.setParentId(cursor.getInt(cursor.getColumnIndex("PARENT_ID")));
        changeLog.setChangeType(cursor.getString(cursor.getColumnIndex("CHANGETYPE")));
        changeLog.setDatetime(cursor.getString(cursor.getColumnIndex("DATETIME")));
        changeLog.setTable(cursor.getString(cursor.getColumnIndex("DATATABLE")));
        changeLog.setName(cursor.getString(cursor.getColumnIndex("LOG_NAME")));
        changeLog.setChangeJSON(cursor.getString(cursor.getColumnIndex("CHANGEJSON")));

        // A NULL IS_PERSON leaves the ChangeLog's own default in place instead of forcing false.
        if (!cursor.isNull(cursor.getColumnIndex(IS_PERSON))) {
            changeLog.setPerson(cursor.getInt(cursor.getColumnIndex(IS_PERSON)) == 1);
        }

        changeLog.setUploadId(cursor.getInt(cursor.getColumnIndex("UPLOAD_ID")));

        return changeLog;
    }

}
