/*
 * Computes the next row id for a table as one more than its current largest _id, so a highest _id
 * of 41 gives 42.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import android.database.Cursor;

import app.galnenor.iss.safety.draeger.com.galnenor_app.data.SQLiteHelper;

public class AutoIncrement {
    private AutoIncrement() {

    }

    public static int newId(SQLiteHelper dbHelper, String table) {
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT MAX(_id) AS maximum FROM " + table, null);
        cursor.moveToFirst();
        int autoID = cursor.getInt(cursor.getColumnIndex("maximum"));
        cursor.close();
        // The id is not reserved, so two calls made before an insert return the same value.
        return ++autoID;
    }
}
