/*
 * Reads the field definitions stored in ZUSATZ_FIELD for one target table and turns each row into
 * an AdditionalField. findByTableName runs a read-only query with the table name bound as a
 * parameter and walks the cursor from the first row to past the last. It hands each row to
 * rowIntoObject, which reads every column by name.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.additional_device_fields;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.GenericDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.additional_device_fields.AdditionalField;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.additional_device_fields.AdditionalFieldType;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class AdditionalFieldDAO extends GenericDAO {

    private static final String TABLE_NAME = "ZUSATZ_FIELD";

    /**
     * Projection for the query. rowIntoObject reads each of these columns by name, so a name
     * dropped here makes getColumnIndex return -1, and reading that index throws.
     */
    private static final String[] COLUMNS = new String[]{
            "TABLENAME", // 0
            "FIELDNAME", // 1
            "CAPTION", // 2
            "LENGTH", // 3
            "PRECISION", // 4
            "MENUNAME", // 5
            "TYPE" // 6
    };

    public AdditionalFieldDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    /**
     * Returns the fields ordered by CAPTION. When no row matches, moveToFirst leaves the cursor
     * past the last row, so the loop body never runs and an empty list comes back.
     */
    public List<AdditionalField> findByTableName(String tableName) {
        List<AdditionalField> result = new ArrayList<>();
        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();

        String whereCondition = "TABLENAME = ?";
        String[] whereArgs = {tableName};

        Cursor cursor = database.query(TABLE_NAME, COLUMNS, whereCondition, whereArgs, null, null, "CAPTION");
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            result.add(rowIntoObject(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return result;
    }

    private AdditionalField rowIntoObject(Cursor cursor) {
        AdditionalField additionalField = new AdditionalField();
        additionalField.setTableName(cursor.getString(cursor.getColumnIndex("TABLENAME")));
        additionalField.setFieldName(cursor.getString(cursor.getColumnIndex("FIELDNAME")));
        additionalField.setCaption(cursor.getString(cursor.getColumnIndex("CAPTION")));
        // LENGTH and PRECISION are read as ints, so a NULL in either cell arrives as 0.
        additionalField.setLength(cursor.getInt(cursor.getColumnIndex("LENGTH")));
        additionalField.setPrecision(cursor.getInt(cursor.getColumnIndex("PRECISION")));
        additionalField.setMenuName(cursor.getString(cursor.getColumnIndex("MENUNAME")));
        // valueOf needs the stored text to equal an AdditionalFieldType constant name exactly,
        // including case. Any other text, or a NULL TYPE, throws instead of yielding a field.
        additionalField.setType(AdditionalFieldType.valueOf(cursor.getString(cursor.getColumnIndex("TYPE"))));
        return additionalField;
    }
}
