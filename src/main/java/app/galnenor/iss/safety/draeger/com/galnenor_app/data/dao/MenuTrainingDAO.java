/*
 * Reads training entries from the MENULDB table, one by _id or all at once, and maps each row to a
 * MenuTraining. Every read opens the readable database from the inherited sqLiteHelper and closes
 * its cursor before returning.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MenuTraining;

import java.util.ArrayList;
import java.util.List;

public class MenuTrainingDAO extends GenericDAO implements AbstractDAO<MenuTraining> {

    public static final String TABLE_NAME = "MENULDB";

    /**
     * rowIntoObject reads its columns from this projection by name, so each column it reads must
     * stay in this list.
     */
    private static final String[] QUERY = {"_id", "LEHRGANGSNUMMER", "KURZBEZEICHNUNG", "TYP", "DAUER", "MAXTEILNEHMER", "BEMERKUNG", "VERANSTALTER", "LAND", "LEHRGANGSBEZEICHNUNG", "VERFUEGBAR_VON", "VERFUEGBAR_BIS"};

    public MenuTrainingDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public void insert(MenuTraining object) {

    }

    @Override
    public void update(MenuTraining object) {

    }

    @Override
    public void delete(int id) {

    }

    /**
     * Returns the entry with the given _id, or null when none exists, since moveToFirst is false
     * on an empty result.
     */
    @Override
    public MenuTraining find(int id) {

        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        Cursor cursor = db.query(TABLE_NAME, QUERY, "_id  = ?", new String[]{Integer.toString(id)}, null, null, null);

        MenuTraining training = null;

        if (cursor.moveToFirst()) {

            training = rowIntoObject(cursor);
        }

        cursor.close();

        return training;
    }

    /**
     * Returns every row in the order SQLite yields, since no ORDER BY is given; an empty table
     * yields an empty list.
     */
    @Override
    public List<MenuTraining> findAll() {
        List<MenuTraining> list;

        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        Cursor cursor = db.query(TABLE_NAME, QUERY, null, null, null, null, null);

        list = new ArrayList<>();

        while (cursor.moveToNext()) {
            MenuTraining training = rowIntoObject(cursor);
            list.add(training);

        }

        cursor.close();

        return list;
    }

    @Override
    public MenuTraining findByBarcode(String barcode) {
        return null;
    }

    /**
     * Copies _id, KURZBEZEICHNUNG, TYP, BEMERKUNG and LEHRGANGSBEZEICHNUNG from the current row;
     * TYP is read as a string here.
     */
    private MenuTraining rowIntoObject(Cursor cursor) {

        MenuTraining menuTraining = new MenuTraining();

        menuTraining.setId(cursor.getInt(cursor.getColumnIndex("_id")));

        menuTraining.setKurzbezeichnung(cursor.getString(cursor.getColumnIndex("KURZBEZEICHNUNG")));

        menuTraining.setTyp(cursor.getString(cursor.getColumnIndex("TYP")));

        menuTraining.setBemerkung(cursor.getString(cursor.getColumnIndex("BEMERKUNG")));

        menuTraining.setLehrgangsbezeichnung(cursor.getString(cursor.getColumnIndex("LEHRGANGSBEZEICHNUNG")));

        return menuTraining;
    }
}
