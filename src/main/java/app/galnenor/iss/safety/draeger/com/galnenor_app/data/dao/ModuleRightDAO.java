/*
 * Reads and writes per-user module permission rows in the MODUL_RIGHTS table through ModuleRight
 * objects. find and findByUser query by PKUSER and turn rows into objects through rowIntoObject,
 * which reads columns by name. For a NULL PERM_AUSMUSTERN it substitutes a default through
 * getDefaultIntValueForNull. update writes an object's fields back to the row with the same _id.
 * findAll, findByBarcode, insert and delete return empty or null results or do nothing.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ModuleRight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ModuleRightDAO extends GenericDAO implements AbstractDAO<ModuleRight> {

    /**
     * Shared by find and findByUser. _id is included so rowIntoObject can fill the id that update
     * later matches on.
     */
    private static final String[] COLUMNS = new String[] {
            "_id",
            "PKUSER",
            "MODUL",
            "PERM_READ",
            "PERM_CREATE",
            "PERM_CHANGE",
            "PERM_Sammel",
            "PERM_SOTausch",
            "PERM_TEST",
            "PERM_STOMENU",
            "PERM_SOCHANGE",
            "PERM_MODUL",
            "MANGEL_READ",
            "MANGEL_CREATE",
            "MANGEL_CHANGE",
            "PERM_AUSGABE",
            "PERM_RUCKGABE",
            "PERM_AUSMUSTERN",
            "PERM_ADMIN",
            "PERM_INVENTUR",
            "PERM_FLASCHENFULLUNG",
            "PERM_STO_ANLEGEN",
            "PERM_ET_READ",
            "PERM_ET_CREATE",
            "PERM_ET_CHANGE",
            "PERM_TRAGEZEITEN"
    };

    /**
     * The superclass provides the sqLiteHelper used for both the reads and the write.
     */
    public ModuleRightDAO(GalnenorApp appContext) {
        super(appContext);
    }

    /**
     * Returns the immutable empty list, so adding to it throws.
     */
    @Override
    public List<ModuleRight> findAll() {
        return Collections.emptyList();
    }

    /**
     * Returns null whatever code is passed.
     */
    @Override
    public ModuleRight findByBarcode(String code) {
        return null;
    }

    /**
     * The id is matched against PKUSER rather than _id, so this yields the first module right row
     * of that user. The query has no ORDER BY, so when a user has several rows, it does not fix
     * which one comes first.
     */
    @Override
    public ModuleRight find(int id) {
        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();
        Cursor cursor = database.query(
                "MODUL_RIGHTS", COLUMNS,
                "PKUSER  = ?",
                new String[] {
                        Integer.toString(id)
                },
                null,
                null,
                null);
        // With no matching row this returns false, and null is returned without reading a
        // row.
        ModuleRight moduleRight = cursor.moveToFirst() ? rowIntoObject(cursor) : null;
        cursor.close();
        return moduleRight;
    }

    /**
     * Writes nothing, so this class never creates new rows.
     */
    @Override
    public void insert(ModuleRight moduleRight) {
    }

    /**
     * Copies every field except the id into the row whose _id equals getId(), so PKUSER and MODUL
     * can be changed too. If no row has that _id, SQLite updates zero rows and the returned count
     * is ignored, so nothing signals it.
     */
    @Override
    public void update(ModuleRight moduleRight) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("PKUSER", moduleRight.getPkUser());
        contentValues.put("MODUL", moduleRight.getModul());
        contentValues.put("PERM_READ", moduleRight.getRead());
        contentValues.put("PERM_CREATE", moduleRight.getCreate());
        contentValues.put("PERM_CHANGE", moduleRight.getChange());
        contentValues.put("PERM_Sammel", moduleRight.getCollectiveChange());
        contentValues.put("PERM_SOTausch", moduleRight.getLocationSwap());
        contentValues.put("PERM_TEST", moduleRight.getTest());
        contentValues.put("PERM_STOMENU", moduleRight.getStandort());
        contentValues.put("PERM_SOCHANGE", moduleRight.getStandortChange());
        contentValues.put("PERM_MODUL", moduleRight.getModuleRight());
        contentValues.put("MANGEL_READ", moduleRight.getMangelRead());
        contentValues.put("MANGEL_CREATE", moduleRight.getMangelCreate());
        contentValues.put("MANGEL_CHANGE", moduleRight.getMangelChange());
        contentValues.put("PERM_AUSGABE", moduleRight.getAusgabe());
        contentValues.put("PERM_RUCKGABE", moduleRight.getRuckgabe());
        contentValues.put("PERM_AUSMUSTERN", moduleRight.getAusmusterung());
        contentValues.put("PERM_ADMIN", moduleRight.getAdmin());
        contentValues.put("PERM_INVENTUR", moduleRight.getInventory());
        contentValues.put("PERM_FLASCHENFULLUNG", moduleRight.getFlaschenfullung());
        contentValues.put("PERM_STO_ANLEGEN", moduleRight.getStandortCreate());
        contentValues.put("PERM_ET_READ", moduleRight.getArtikelRead());
        contentValues.put("PERM_ET_CREATE", moduleRight.getArtikelCreate());
        contentValues.put("PERM_ET_CHANGE", moduleRight.getArtikelChange());
        contentValues.put("PERM_TRAGEZEITEN", moduleRight.getTragezeiten());
        
        SQLiteDatabase database = sqLiteHelper.getWritableDatabase();
        database.update("MODUL_RIGHTS", contentValues, "_id = ?", new String[] {
                Integer.toString(moduleRight.getId())
        });
    }

    @Override
    public void delete(int id) {
    }

    /**
     * Unlike find, this returns every row of the user, one entry per row in cursor order, and the
     * result is never null.
     */
    public List<ModuleRight> findByUser(int userId) {
        List<ModuleRight> moduleRights = new ArrayList<>();
        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();
        String query = "SELECT " + columnsToRawQuery(COLUMNS, ", ") + " FROM MODUL_RIGHTS WHERE PKUSER = ?";
        Cursor cursor = database.rawQuery(query, new String[] {
                String.valueOf(userId)
        });
        // moveToFirst puts the cursor on row one. For an empty result isAfterLast is already true,
        // so the loop body is skipped and the list stays empty.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            moduleRights.add(rowIntoObject(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return moduleRights;
    }

    /**
     * Reads the current row by column name, so the order of COLUMNS does not matter. Each column
     * named here must be in COLUMNS, since a missing one gives index -1.
     */
    private ModuleRight rowIntoObject(Cursor cursor) {
        ModuleRight moduleRight = new ModuleRight();
        moduleRight.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        moduleRight.setPkUser(cursor.getInt(cursor.getColumnIndex("PKUSER")));
        moduleRight.setModul(cursor.getInt(cursor.getColumnIndex("MODUL")));
        moduleRight.setRead(cursor.getInt(cursor.getColumnIndex("PERM_READ")));
        moduleRight.setCreate(cursor.getInt(cursor.getColumnIndex("PERM_CREATE")));
        moduleRight.setChange(cursor.getInt(cursor.getColumnIndex("PERM_CHANGE")));
        moduleRight.setCollectiveChange(cursor.getInt(cursor.getColumnIndex("PERM_Sammel")));
        moduleRight.setLocationSwap(cursor.getInt(cursor.getColumnIndex("PERM_SOTausch")));
        moduleRight.setTest(cursor.getInt(cursor.getColumnIndex("PERM_TEST")));
        moduleRight.setStandort(cursor.getInt(cursor.getColumnIndex("PERM_STOMENU")));
        moduleRight.setStandortChange(cursor.getInt(cursor.getColumnIndex("PERM_SOCHANGE")));
        moduleRight.setModuleRight(cursor.getInt(cursor.getColumnIndex("PERM_MODUL")));
        moduleRight.setMangelRead(cursor.getInt(cursor.getColumnIndex("MANGEL_READ")));
        moduleRight.setMangelCreate(cursor.getInt(cursor.getColumnIndex("MANGEL_CREATE")));
        moduleRight.setMangelChange(cursor.getInt(cursor.getColumnIndex("MANGEL_CHANGE")));
        moduleRight.setAusgabe(cursor.getInt(cursor.getColumnIndex("PERM_AUSGABE")));
        moduleRight.setRuckgabe(cursor.getInt(cursor.getColumnIndex("PERM_RUCKGABE")));
        // Only this column goes through the null check: a NULL PERM_AUSMUSTERN becomes 1, while a
        // stored 0 stays 0.
        moduleRight.setAusmusterung(getDefaultIntValueForNull("PERM_AUSMUSTERN", cursor, 1));
        moduleRight.setAdmin(cursor.getInt(cursor.getColumnIndex("PERM_ADMIN")));
        moduleRight.setInventory(cursor.getInt(cursor.getColumnIndex("PERM_INVENTUR")));
        moduleRight.setFlaschenfullung(cursor.getInt(cursor.getColumnIndex("PERM_FLASCHENFULLUNG")));
        moduleRight.setStandortCreate(cursor.getInt(cursor.getColumnIndex("PERM_STO_ANLEGEN")));
        moduleRight.setArtikelRead(cursor.getInt(cursor.getColumnIndex("PERM_ET_READ")));
        moduleRight.setArtikelCreate(cursor.getInt(cursor.getColumnIndex("PERM_ET_CREATE")));
        moduleRight.setArtikelChange(cursor.getInt(cursor.getColumnIndex("PERM_ET_CHANGE")));
        moduleRight.setTragezeiten(cursor.getInt(cursor.getColumnIndex("PERM_TRAGEZEITEN")));
        return moduleRight;
    }

    /**
     * Returns the column's int, or defaultValue when the SQL value is NULL. With defaultValue 1,
     * NULL gives 1, 0 gives 0 and 2 gives 2, so only a missing value is replaced. The column must
     * be in the cursor, because an unknown name yields index -1.
     */
    private int getDefaultIntValueForNull(String column, Cursor cursor, int defaultValue) {
        int index = cursor.getColumnIndex(column);

        return cursor.isNull(index) ? defaultValue : cursor.getInt(index);
    }
}
