/*
 * Reads type records from PR_TYP and attaches to each one the Art it belongs to, fetched through
 * ArtDAO. findAll(int) lists the types of one Art, and find(int) loads a single type by _id or
 * returns null. Both pass each row to rowIntoObject, which fills the plain columns and then calls
 * loadArt for a further lookup.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Typ;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TypDAO extends GenericDAO implements AbstractDAO<Typ> {

    public static final String TABLE_NAME = "PR_TYP";
    /**
     * SORTID is not among these columns, yet findAll(int) can still sort by it because SQLite
     * orders by columns that are not selected.
     */
    protected static final String[] COLUMNS = { "_id", "BEZEICH", "ART", "INT_NR" };

    public TypDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public void insert(Typ object) {
    }

    @Override
    public List<Typ> findAll() {
        return Collections.emptyList();
    }

    public List<Typ> findAll(int idArt) {
        SQLiteDatabase sqLiteDatabase = sqLiteHelper.getReadableDatabase();
        // Filters on the Art id and sorts by SORTID, with BEZEICH breaking ties.
        Cursor cursor = sqLiteDatabase.query(TABLE_NAME, COLUMNS, "ART = ?", new String[]{ Integer.toString(idArt) }, null, null, "SORTID ASC, BEZEICH ASC");
        List<Typ> typs = new ArrayList<>();
        while(cursor.moveToNext()) {
            Typ typ = rowIntoObject(cursor);
            typs.add(typ);
        }
        cursor.close();

        return typs;
    }

    @Override
    public void update(Typ object) {
    }

    @Override
    public Typ find(int id) {
        SQLiteDatabase sqLiteDatabase = sqLiteHelper.getReadableDatabase();


        // Returns the first matching row, or null when the cursor is empty.
        Cursor cursor = sqLiteDatabase.query(TABLE_NAME, COLUMNS, "_id  = ?", new String[]{Integer.toString(id)}, null, null, null);
        Typ typ = null;
        if (cursor.moveToFirst()) {
            typ = rowIntoObject(cursor);
        }
        cursor.close();
        return typ;
    }

    @Override
    public void delete(int id) {
    }

    @Override
    public Typ findByBarcode(String code) {
        return null;
    }

    private Typ rowIntoObject(Cursor cursor) {
        Typ typ = new Typ();
        typ.setLfdNr(cursor.getInt(cursor.getColumnIndex("_id")));
        typ.setBezeich(cursor.getString(cursor.getColumnIndex("BEZEICH")));
        typ.setArtId(cursor.getInt(cursor.getColumnIndex("ART")));
        typ.setIntNr(cursor.getString(cursor.getColumnIndex("INT_NR")));
        // Every mapped type makes its own ArtDAO query, so a list of 5 types costs 6 queries.
        loadArt(typ);

        return typ;
    }

    private void loadArt(Typ typ) {
        ArtDAO artDAO = new ArtDAO(galnenorApp);
        typ.setArt(artDAO.find(typ.getArtId()));
    }
}
