/*
 * Loads per-user permission rows from the ABT_RIGHTS table into DepartmentRight objects. Only
 * findByUser touches the database: it builds a SELECT from COLUMNS, binds the user id, and hands
 * each row to rowIntoObject, which copies every column by name. The other interface methods return
 * an empty list or null, or do nothing, so this class only reads rights by user.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.DepartmentRight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DepartmentRightDAO  extends GenericDAO implements AbstractDAO<DepartmentRight> {

    public static final String ALL_DEPARTMENTS = "-ALL-";
    /**
     * Column list for the SELECT in findByUser. Each name must also be read in rowIntoObject and
     * the reverse, because a column missing from the query makes getColumnIndex return -1 and the
     * read at that index fails.
     */
    protected static final String[] COLUMNS = new String[] {
            "ABTEILUNG",
            "PERM_PERS_READ",
            "PERM_PERS_CREATE",
            "PERM_PERS_CHANGE",
            "PERM_PERS_DELETE",
            "PERM_ABT_READ",
            "PERM_ABT_CREATE",
            "PERM_ABT_CHANGE",
            "PERM_ABT_DELETE",
            "PERM_AUSB_READ",
            "PERM_AUSB_CREATE",
            "PERM_AUSB_CHANGE",
            "PERM_AUSB_DELETE",
            "PERM_UNTSU_READ",
            "PERM_UNTSU_CREATE",
            "PERM_UNTSU_CHANGE",
            "PERM_UNTSU_DELETE",
            "PERM_GRUPP_READ",
            "PERM_GRUPP_CREATE",
            "PERM_GRUPP_CHANGE",
            "PERM_GRUPP_DELETE",
            "PERM_AUSR_READ",
            "PERM_AUSR_CHANGE",
            "PKUSER"
    };

    /**
     * The superclass keeps the app context and provides the sqLiteHelper that findByUser opens.
     */
    public DepartmentRightDAO(GalnenorApp appContext) {
        super(appContext);
    }

    /**
     * Returns the shared immutable empty list, so a caller that adds to the result gets an
     * UnsupportedOperationException.
     */
    @Override
    public List<DepartmentRight> findAll() {
        return Collections.emptyList();
    }

    /**
     * Both single-row lookups return null for any input, so callers must handle null.
     */
    @Override
    public DepartmentRight findByBarcode(String code) {
        return null;
    }

    @Override
    public DepartmentRight find(int id) {
        return null;
    }

    /**
     * Insert, update and delete accept their argument and write nothing to the database.
     */
    @Override
    public void insert(DepartmentRight departmentRight) {
    }

    @Override
    public void update(DepartmentRight departmentRight) {
    }

    @Override
    public void delete(int id) {
    }

    /**
     * A user can have several rows, and the list gets one entry per row in cursor order. With no
     * rows the result is an empty, mutable list rather than null.
     */
    public List<DepartmentRight> findByUser(int userId) {
        List<DepartmentRight> departmentRights = new ArrayList<>();
        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();
        // The user id is bound to the placeholder as a string instead of being joined into the SQL
        // text.
        String query = "SELECT " + columnsToRawQuery(COLUMNS, ", ") + " FROM ABT_RIGHTS WHERE PKUSER = ?";
        Cursor cursor = database.rawQuery(query, new String[] {
                String.valueOf(userId)
        });

        // A fresh cursor sits before the first row, so moveToNext visits each row once and the
        // body never runs for an empty result.
        while (cursor.moveToNext()) {
            departmentRights.add(rowIntoObject(cursor));
        }

        cursor.close();
        return departmentRights;
    }

    /**
     * Copies the cursor's current row without moving it. Columns are found by name, so the order
     * of COLUMNS does not matter, and each permission is read with getInt and no null check.
     */
    private DepartmentRight rowIntoObject(Cursor cursor) {
        DepartmentRight departmentRight = new DepartmentRight();
        departmentRight.setAbteilung(cursor.getString(cursor.getColumnIndex("ABTEILUNG")));
        departmentRight.setPermPersRead(cursor.getInt(cursor.getColumnIndex("PERM_PERS_READ")));
        departmentRight.setPermPersCreate(cursor.getInt(cursor.getColumnIndex("PERM_PERS_CREATE")));
        departmentRight.setPermPersChange(cursor.getInt(cursor.getColumnIndex("PERM_PERS_CHANGE")));
        departmentRight.setPermPersDelete(cursor.getInt(cursor.getColumnIndex("PERM_PERS_DELETE")));
        departmentRight.setPermAbtRead(cursor.getInt(cursor.getColumnIndex("PERM_ABT_READ")));
        departmentRight.setPermAbtCreate(cursor.getInt(cursor.getColumnIndex("PERM_ABT_CREATE")));
        departmentRight.setPermAbtChange(cursor.getInt(cursor.getColumnIndex("PERM_ABT_CHANGE")));
        departmentRight.setPermAbtDelete(cursor.getInt(cursor.getColumnIndex("PERM_ABT_DELETE")));
        departmentRight.setPermAusbRead(cursor.getInt(cursor.getColumnIndex("PERM_AUSB_READ")));
        departmentRight.setPermAusbCreate(cursor.getInt(cursor.getColumnIndex("PERM_AUSB_CREATE")));
        departmentRight.setPermAusbChange(cursor.getInt(cursor.getColumnIndex("PERM_AUSB_CHANGE")));
        departmentRight.setPermAusbDelete(cursor.getInt(cursor.getColumnIndex("PERM_AUSB_DELETE")));
        departmentRight.setPermUntsuRead(cursor.getInt(cursor.getColumnIndex("PERM_UNTSU_READ")));
        departmentRight.setPermUntsuCreate(cursor.getInt(cursor.getColumnIndex("PERM_UNTSU_CREATE")));
        departmentRight.setPermUntsuChange(cursor.getInt(cursor.getColumnIndex("PERM_UNTSU_CHANGE")));
        departmentRight.setPermUntsuDelete(cursor.getInt(cursor.getColumnIndex("PERM_UNTSU_DELETE")));
        departmentRight.setPermGruppRead(cursor.getInt(cursor.getColumnIndex("PERM_GRUPP_READ")));
        departmentRight.setPermGruppCreate(cursor.getInt(cursor.getColumnIndex("PERM_GRUPP_CREATE")));
        departmentRight.setPermGruppChange(cursor.getInt(cursor.getColumnIndex("PERM_GRUPP_CHANGE")));
        departmentRight.setPermGruppDelete(cursor.getInt(cursor.getColumnIndex("PERM_GRUPP_DELETE")));
        departmentRight.setPermAusrRead(cursor.getInt(cursor.getColumnIndex("PERM_AUSR_READ")));
        departmentRight.setPermAusrChange(cursor.getInt(cursor.getColumnIndex("PERM_AUSR_CHANGE")));
        departmentRight.setUser(cursor.getInt(cursor.getColumnIndex("PKUSER")));
        return departmentRight;
    }
}
