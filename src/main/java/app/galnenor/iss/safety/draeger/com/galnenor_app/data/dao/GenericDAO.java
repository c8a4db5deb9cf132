/*
 * Base class holding the SQLite helper and application object that every DAO subclass uses, plus
 * helpers for reading typed cursor values and for inserts that log failures instead of throwing.
 * File data is stored as text: bytes are Base64-encoded with a BASE64 prefix, and the prefix is
 * stripped again on read when present.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.SQLiteHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GenericDAO<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(GenericDAO.class);

    protected static final String BASE64_PREFIX = "BASE64";

    protected SQLiteHelper sqLiteHelper;
    protected GalnenorApp galnenorApp;


    /**
     * The helper is fetched from the application once here and reused by every query in the
     * subclasses.
     */
    protected GenericDAO(GalnenorApp galnenorApp) {
        this.sqLiteHelper = galnenorApp.getSqLiteHelper();
        this.galnenorApp = galnenorApp;
    }

    /**
     * Joins names with the delimiter placed only between them. For example {"A","B","C"} with ", "
     * gives "A, B, C", and an empty array gives "".
     */
    protected String columnsToRawQuery(String[] fullColumnNames, String delimiter) {
        StringBuilder qry = new StringBuilder();
        String del = "";

        for (String fullColumnName : fullColumnNames) {
            qry.append(del).append(fullColumnName);
            del = delimiter;
        }

        return qry.toString();
    }

    /**
     * Returns 0 only when the cursor is positioned outside its rows. Any other exception
     * propagates.
     */
    protected int getIntOrZeroIfNull(Cursor cr, String columnName) {
        try {
            return cr.getInt(cr.getColumnIndex(columnName));
        } catch (CursorIndexOutOfBoundsException e) {
            return 0;
        }
    }

    /**
     * The isNull check keeps a SQL NULL apart from a stored 0.
     */
    protected Integer getIntegerOrNull(Cursor cr, String columnName) {
        int index = cr.getColumnIndex(columnName);
        if (cr.isNull(index)) return null; else return cr.getInt(index);
    }

    /**
     * For example, bytes 1,2,3 encode to AQID and are stored as BASE64AQID. Null input stays null.
     */
    protected String getFileDataAsString(byte[] fileData){
        return fileData == null ? null : BASE64_PREFIX + Base64.encodeToString(fileData, Base64.NO_WRAP);

    }

    /**
     * Strings without the prefix are decoded whole, so older unprefixed values still read.
     */
    protected byte[] getFileData(Cursor cr, String columnName) {
        String dataString = cr.getString(cr.getColumnIndex(columnName));
        return dataString == null ? null : Base64.decode(dataString.startsWith(BASE64_PREFIX) ? dataString.substring(BASE64_PREFIX.length()) : dataString, Base64.NO_WRAP);
    }

    /**
     * Only exactly 1 counts as true; 0, 2 or -1 give false.
     */
    protected boolean getBoolean(Cursor cursor, String columnName) {
        return cursor.getInt(cursor.getColumnIndex(columnName)) == 1;
    }

    /**
     * insertOrThrow raises on failure, and the exception is logged with the table name and not
     * rethrown, so callers continue as if the insert succeeded.
     */
    protected void insertWithErrorLog(String table, String nullColumnHack, ContentValues insertValues) {
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
        try {
            db.insertOrThrow(table, nullColumnHack, insertValues);
        } catch (Exception e) {
            LOGGER.error("Table name: " + table, e);
        }
    }

    protected int getIntFromBoolean(boolean value) {
        return value ? 1 : 0;
    }

}
