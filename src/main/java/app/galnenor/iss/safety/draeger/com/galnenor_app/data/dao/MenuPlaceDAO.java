/*
 * Reads places from the MENUORT table through the inherited sqLiteHelper, either one row by _id or
 * every row, and turns each row into a MenuPlace.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MenuPlace;

import java.util.ArrayList;
import java.util.List;

public class MenuPlaceDAO extends GenericDAO implements AbstractDAO<MenuPlace> {

    public static final String TABLE_NAME = "MENUORT";

    private static final String[] QUERY = {"_id","PLZ","ORT","ORTSTEIL"};

    public MenuPlaceDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public void insert(MenuPlace object) {

    }

    @Override
    public void update(MenuPlace object) {

    }

    @Override
    public void delete(int id) {

    }

    /**
     * Returns the place with the given _id, or null when no row matches, because moveToFirst is
     * false on an empty result; the id is bound as its decimal string.
     */
    @Override
    public MenuPlace find(int id) {

        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        Cursor cursor = db.query(TABLE_NAME, QUERY, "_id  = ?", new String[]{Integer.toString(id)}, null, null, null);

        MenuPlace place = null;

        if (cursor.moveToFirst()) {

            place = rowIntoObject(cursor);
        }

        cursor.close();

        return place;

    }

    /**
     * No ORDER BY is given, so the list follows whatever order SQLite returns; an empty table
     * yields an empty list.
     */
    @Override
    public List<MenuPlace> findAll() {
        List<MenuPlace> list;

        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        Cursor cursor = db.query(TABLE_NAME, QUERY, null, null, null, null, null);

        list = new ArrayList<>();

        while (cursor.moveToNext()) {
            MenuPlace place = rowIntoObject(cursor);
            list.add(place);

        }

        cursor.close();

        return list;
    }

    @Override
    public MenuPlace findByBarcode(String barcode) {
        return null;
    }

    /**
     * Fills only the id and ORT fields of the MenuPlace from the current row.
     */
    private MenuPlace rowIntoObject(Cursor cursor) {

        MenuPlace place = new MenuPlace();

        place.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        place.setOrt(cursor.getString(cursor.getColumnIndex("ORT")));

        return place;
    }
}
