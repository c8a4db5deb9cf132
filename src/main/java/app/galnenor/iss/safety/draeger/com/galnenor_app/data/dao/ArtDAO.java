/*
 * Loads Art records from PR_ART by module id, by primary key, or by a location value limited to
 * modules the logged-in user may test or change. The location queries join PR_STAMM on its ART
 * column and MODUL_RIGHTS on the module, and pick the PR_STAMM location column from placeIndex.
 * Every result row goes through rowIntoObject, which also loads the matching Modul through
 * ModulDAO, so each Art comes back with its module attached. The list queries sort by SORTID, then
 * BEZEICH.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Art;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ArtDAO extends GenericDAO implements AbstractDAO<Art> {

    public static final String TABLE_NAME = "PR_ART";
    public static final String ORDER_BY = "SORTID ASC, BEZEICH ASC";
    /**
     * Prefix of the PR_STAMM location column names; placeIndex supplies the rest of the name.
     */
    public static final String D_STANDORT = "d.STANDORT";

    protected static final String[] COLUMNS = new String[]{
            "_id", // primary key
            "BEZEICH",
            "MODUL",
            "INT_NR"
    };

    public ArtDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public List<Art> findAll() {
        return Collections.emptyList();
    }

    public List<Art> findAll(int ruleSetId) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // Returns only rows whose MODUL equals ruleSetId, in ORDER_BY order.
        Cursor cursor = db.query(TABLE_NAME, COLUMNS, "MODUL = ?", new String[]{Integer.toString(ruleSetId)}, null, null, ORDER_BY);
        List<Art> artList = new ArrayList<>();
        while (cursor.moveToNext()) {
             artList.add(rowIntoObject(cursor));
        }
        cursor.close();
        return artList;
    }

    public List<Art> findAll(int place, int placeIndex) {
        String placeCol;
        // A placeIndex of 1 maps to column d.STANDORTNR; any other value is appended as digits, so
        // placeIndex 2 gives d.STANDORT2.
        if (placeIndex == 1){
            placeCol="NR";
        }else{
            placeCol=String.valueOf(placeIndex);
        }
        // The joins can yield one row per matching PR_STAMM record and rights row for the same
        // Art, which is why the column list starts with DISTINCT.
        String querybuild = TABLE_NAME + " a " +
                "JOIN PR_STAMM d ON (a._id = d.ART) " +
                "JOIN MODUL_RIGHTS mr ON (a.MODUL = mr.MODUL)";
        String columns[] = new String[]{
            "DISTINCT a._id",
             "a.BEZEICH",
             "a.MODUL",
             "a.INT_NR"
         };
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // The column name is built into the SQL text, while the place and user id are bound as
        // parameters; an Art is listed only if the user's MODUL_RIGHTS row for its module grants
        // PERM_SOCHANGE or PERM_TEST.
        Cursor cursor = db.query(querybuild, columns,
                D_STANDORT+placeCol+"= ? AND mr.PKUSER = ? AND (mr.PERM_SOCHANGE = 1 OR mr.PERM_TEST = 1)",
                new String[]{Integer.toString(place), String.valueOf(galnenorApp.getSystemInfo().getLoggedUserId())}, null, null, ORDER_BY);
        List<Art> artList = new ArrayList<>();
        while (cursor.moveToNext()) {
            artList.add(rowIntoObject(cursor));
        }
        cursor.close();
        return artList;
    }

    /**
     * Same query as findAll(place, placeIndex), with an optional extra filter on the module.
     */
    public List<Art> findAllByPlaceAndModule(int place, int placeIndex, int modulId) {
        String placeCol;
        if (placeIndex == 1){
            placeCol="NR";
        }else{
            placeCol=String.valueOf(placeIndex);
        }
        String querybuild = TABLE_NAME + " a " +
                "JOIN PR_STAMM d ON (a._id = d.ART) " +
                "JOIN MODUL_RIGHTS mr ON (a.MODUL = mr.MODUL)";
        String columns[] = new String[]{
                "DISTINCT a._id",
                "a.BEZEICH",
                "a.MODUL",
                "a.INT_NR"
        };
        String selection;
        String selectionArgs[];
        // A modulId of 0 or below means no module filter and gives the same rows as findAll(place,
        // placeIndex); for example, modulId 3 adds the condition a.MODUL = 3.
        if (modulId<1) {
            selection = D_STANDORT+placeCol+"= ? AND mr.PKUSER = ? AND (mr.PERM_SOCHANGE = 1 OR mr.PERM_TEST = 1)";
            selectionArgs = new String[]{Integer.toString(place), String.valueOf(galnenorApp.getSystemInfo().getLoggedUserId())};
        } else {
            selection = D_STANDORT+placeCol+"= ? AND mr.PKUSER = ? AND a.MODUL = ? AND (mr.PERM_SOCHANGE = 1 OR mr.PERM_TEST = 1)";
            selectionArgs = new String[]{Integer.toString(place), String.valueOf(galnenorApp.getSystemInfo().getLoggedUserId()), String.valueOf(modulId)};
        }
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor cursor = db.query(querybuild, columns, selection, selectionArgs, null, null, ORDER_BY);
        List<Art> artList = new ArrayList<>();
        while (cursor.moveToNext()) {
            artList.add(rowIntoObject(cursor));
        }
        cursor.close();
        return artList;
    }

    @Override
    public Art find(int lfdNr) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, COLUMNS, "_id  = ?", new String[]{Integer.toString(lfdNr)}, null, null, null);
        // Returns null when no row has this _id.
        Art art = cursor.moveToFirst() ? rowIntoObject(cursor) : null;
        cursor.close();
        return art;
    }

    @Override
    public Art findByBarcode(String barcode) {
        return null;
    }

    @Override
    public void insert(Art object) {

    }

    @Override
    public void update(Art object) {

    }

    @Override
    public void delete(int lfdNr) {

    }

    /**
     * Shared by every query in this class; the ModulDAO lookup in loadModul runs once for each row
     * read.
     */
    private Art rowIntoObject(Cursor cursor) {
        Art art = new Art();
        art.setLfdNr(cursor.getInt(cursor.getColumnIndex("_id")));
        art.setBezeich(cursor.getString(cursor.getColumnIndex("BEZEICH")));
        art.setModulId(cursor.getInt(cursor.getColumnIndex("MODUL")));
        art.setIntNr(cursor.getString(cursor.getColumnIndex("INT_NR")));


        loadModul(art);

        return art;
    }

    private void loadModul(Art art) {
        // A new ModulDAO is created on each call, and the Art's module is whatever ModulDAO.find
        // returns for its MODUL value.
        art.setModul(new ModulDAO(galnenorApp).find(art.getModulId()));
    }
}
