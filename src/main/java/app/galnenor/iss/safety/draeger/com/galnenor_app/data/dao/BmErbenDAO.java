/*
 * Reads the BM_ERBENS table from the app's SQLite helper. findAll maps every row into a BmErben.
 * The three findAll* lookups return the distinct non-zero values of one column (MODUL, ART or TYP)
 * as integers. Each query opens a readable database, walks the cursor to its end and closes it
 * before returning.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.database.Cursor;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.BmErben;

import java.util.ArrayList;
import java.util.List;

public class BmErbenDAO extends GenericDAO<BmErben> implements AbstractDAO<BmErben> {

    public static final String TABLE_NAME = "BM_ERBENS";
    /**
     * Projection for findAll. rowIntoObject looks columns up by name, so order here does not
     * matter, but each name it reads must be listed or getColumnIndex returns -1.
     */
    protected static final String[] COLUMNS = {"_id", "FK_BM_XX", "TABLE_TYP", "MODUL", "ART", "TYP"};

    public BmErbenDAO(GalnenorApp application) {
        super(application);
    }

    @Override
    public List<BmErben> findAll() {
        // No selection, grouping or ordering arguments, so every row comes back in the database's
        // default order.
        Cursor cursor = sqLiteHelper.getReadableDatabase().query(TABLE_NAME, COLUMNS, null, null, null, null, null);
        List<BmErben> bmErbens = new ArrayList<>();
        while (cursor.moveToNext()) {
            bmErbens.add(rowIntoObject(cursor));
        }
        cursor.close();
        return bmErbens;
    }

    public List<Integer> findAllModuls() {
        // The leading true makes the query DISTINCT, and "MODUL <> 0" drops zeros. Example: MODUL
        // values 0, 3, 3, 5 give [3, 5]. No order is requested.
        Cursor cursor = sqLiteHelper.getReadableDatabase().query(true, BmErbenDAO.TABLE_NAME, new String[]{"MODUL"}, "MODUL <> 0", null, null, null, null, null);
        List<Integer> moduls = new ArrayList<Integer>();
        while (cursor.moveToNext()) {
            moduls.add(rowIntoObjectModul(cursor));
        }
        cursor.close();
        return moduls;
    }

    public List<Integer> findAllArts() {
        // Same distinct, non-zero pattern as findAllModuls, applied to the ART column.
        Cursor cursor = sqLiteHelper.getReadableDatabase().query(true, BmErbenDAO.TABLE_NAME, new String[]{"ART"}, "ART <> 0", null, null, null, null, null);
        List<Integer> arts = new ArrayList<Integer>();
        while (cursor.moveToNext()) {
            arts.add(rowIntoObjectArt(cursor));
        }
        cursor.close();
        return arts;
    }

    public List<Integer> findAllTypes() {
        // Same distinct, non-zero pattern, applied to the TYP column.
        Cursor cursor = sqLiteHelper.getReadableDatabase().query(true, BmErbenDAO.TABLE_NAME, new String[]{"TYP"}, "TYP <> 0", null, null, null, null, null);
        List<Integer> typs = new ArrayList<Integer>();
        while (cursor.moveToNext()) {
            typs.add(rowIntoObjectTyp(cursor));
        }
        cursor.close();
        return typs;
    }

    private BmErben rowIntoObject(Cursor cursor) {
        BmErben bmErben = new BmErben();
        // The table's _id column becomes the object's lfdNr.
        bmErben.setLfdNr(cursor.getInt(cursor.getColumnIndex("_id")));
        bmErben.setFkBmXx(cursor.getInt(cursor.getColumnIndex("FK_BM_XX")));
        bmErben.setTableTyp(cursor.getInt(cursor.getColumnIndex("TABLE_TYP")));
        bmErben.setModul(cursor.getInt(cursor.getColumnIndex("MODUL")));
        bmErben.setArt(cursor.getInt(cursor.getColumnIndex("ART")));
        bmErben.setTyp(cursor.getInt(cursor.getColumnIndex("TYP")));
        return bmErben;
    }

    private int rowIntoObjectModul(Cursor cursor) {
        // Reads by name from the single projected column, which is the only one in this cursor.
        return cursor.getInt(cursor.getColumnIndex("MODUL"));
    }

    private int rowIntoObjectArt(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("ART"));
    }

    private int rowIntoObjectTyp(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("TYP"));
    }


    @Override
    public BmErben find(int lfdNr) {
        return null;
    }

    @Override
    public void insert(BmErben object) {

    }

    @Override
    public void update(BmErben object) {

    }

    @Override
    public void delete(int lfdNr) {

    }

    @Override
    public BmErben findByBarcode(String barcode) {
        return null;
    }
}
