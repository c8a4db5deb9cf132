/*
 * Answers uniqueness queries against SQLite tables and hands out sequential "NEU" device numbers.
 * One shared instance holds the number counter, which is seeded from system info when the instance
 * is built.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;

public class UniqueColumnValueGenerator {

    private int geraeteNr;
    private final GalnenorApp app;
    private static UniqueColumnValueGenerator instance;

    /**
     * The app argument is used only on the first call. Later calls return the existing instance
     * and ignore it.
     */
    public static UniqueColumnValueGenerator getInstance(GalnenorApp app) {
        if (instance == null) {
            instance = new UniqueColumnValueGenerator(app);
        }
        return instance;
    }

    private UniqueColumnValueGenerator(GalnenorApp app) {
        this.app = app;
        this.geraeteNr = app.getSystemInfo().getLastGeraeteNr();
    }

    public boolean isUnique(String tableName, String columnName, String value) {
        SQLiteDatabase db = app.getSqLiteHelper().getReadableDatabase();
        // Only the value is bound as a parameter. Table and column names are placed into the SQL
        // text, so they must be valid identifiers.
        Cursor cursor = db.query(
                tableName,
                new String[]{columnName},
                columnName + " = ?", new String[]{value},
                null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count == 0;
    }

    public boolean isUnique(String tableName, String columnName1, String columnName2, String value1, String value2) {
        SQLiteDatabase db = app.getSqLiteHelper().getReadableDatabase();
        // A row counts only if both columns match together. A match on one column alone does not
        // count.
        Cursor cursor = db.query(
                tableName,
                new String[]{columnName1, columnName2},
                columnName1 + "=? AND " + columnName2 + "=?",
                new String[]{value1, value2},
                null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count == 0;
    }

    public boolean isUnique(String tableName, String columnName, String value, int id) {
        SQLiteDatabase db = app.getSqLiteHelper().getReadableDatabase();

        Cursor cursor = db.query(tableName, new String[]{"_id", columnName}, columnName + " = ?", new String[]{value}, null, null, null);
        // unique if the value is unused or already belongs to the given id
        boolean valueBelongsToIdAlready = true;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // With several matching rows, only the first row's _id is compared.
            valueBelongsToIdAlready = cursor.getInt(cursor.getColumnIndex("_id")) == id;
        }
        cursor.close();
        return valueBelongsToIdAlready;
    }

    public String getUniqueGeraeteNr() {
        // Example: a counter of 7 yields "NEU007" and moves to 8. The width is a minimum, so 1234
        // yields "NEU1234".
        String uniqueValue = "NEU"+String.format("%03d", geraeteNr);
        ++geraeteNr;
        return uniqueValue;
    }


    public int getMaxLfdNr(String tableName) {
        // Reads the largest _id in the given table. The table name is concatenated into the SQL
        // text.
        Cursor cursor = app.getSqLiteHelper().getReadableDatabase().rawQuery("SELECT MAX(_id) AS maximum FROM "+tableName, null);
        cursor.moveToFirst();
        int maxInt = cursor.getInt(cursor.getColumnIndex("maximum"));
        cursor.close();
        return maxInt;
    }

    /**
     * Returns the next number getUniqueGeraeteNr would use, not the one it last returned.
     */
    public int getLastGaraeteNr() {
        return this.geraeteNr;
    }
}
