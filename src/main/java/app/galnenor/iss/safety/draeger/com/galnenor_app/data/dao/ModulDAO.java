/*
 * Reads modules from PR_MODUL and maps each row to a Modul whose LfdNr holds _id. Lookups go by
 * _id, by INT_NR, or over the whole table; the filtered list keeps only modules that have a
 * PR_STAMM row with the given STANDORT value and a MODUL_RIGHTS row granting the logged-in user
 * PERM_SOCHANGE or PERM_TEST. Every method closes its cursor before returning.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Modul;

import java.util.ArrayList;
import java.util.List;

public class ModulDAO extends GenericDAO implements AbstractDAO<Modul> {

    public ModulDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public void insert(Modul object) {

    }

    @Override
    public void update(Modul object) {

    }

    @Override
    public void delete(int id) {

    }

    @Override
    public List<Modul> findAll() {

        List<Modul> list = new ArrayList<>();

        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT _id, BEZEICH, INT_NR FROM PR_MODUL ORDER BY SORTID ASC, BEZEICH ASC", null);

        // On an empty result moveToFirst leaves the cursor after the last row, so isAfterLast is
        // true at once and the loop adds nothing.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            Modul modul = rowIntoObject(cursor);
            list.add(modul);
            cursor.moveToNext();
        }

        cursor.close();

        return list;
    }

    public List<Modul> findAll(int standortId, int standortType) {

        List<Modul> list;

        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        // The STANDORT column suffix comes from standortType: type 1 reads d.STANDORTNR, any other
        // value n reads d.STANDORTn, so 3 gives d.STANDORT3.
        String standortBezeich = Integer.toString(standortType);

        if( standortType == 1)
            standortBezeich = "NR";

        // DISTINCT applies to the whole selected row, so a module joined to several PR_STAMM or
        // MODUL_RIGHTS rows is listed once.
        String[] query = {"DISTINCT m._id", "m.BEZEICH", "m.INT_NR"};

        // The user id is read from the app's system info at call time, and a module qualifies only
        // if that user's MODUL_RIGHTS row has PERM_SOCHANGE or PERM_TEST equal to 1.
        Cursor cursor = db.query("PR_MODUL m JOIN PR_STAMM d ON (m._id = d.MODUL) JOIN MODUL_RIGHTS mr ON (m._id = mr.MODUL)", query, "d.STANDORT" + standortBezeich + "= ? AND mr.PKUSER = ? AND (mr.PERM_SOCHANGE = 1 OR mr.PERM_TEST = 1)", new String[]{Integer.toString(standortId), String.valueOf(galnenorApp.getSystemInfo().getLoggedUserId())}, null, null, "SORTID ASC, BEZEICH ASC");

        list = new ArrayList<>();

        while (cursor.moveToNext()) {
            Modul modul = rowIntoObject(cursor);
            list.add(modul);
        }

        cursor.close();

        return list;
    }

    @Override
    public Modul find(int id) {

        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        String[] query = {"_id", "BEZEICH", "INT_NR"};

        Cursor cursor = db.query("PR_MODUL", query, "_id  = ?", new String[]{Integer.toString(id)}, null, null, null);

        Modul modul = null;

        if (cursor.moveToFirst()) {

            modul = rowIntoObject(cursor);
        }

        cursor.close();

        return modul;

    }

    /**
     * Same lookup as find, but matches INT_NR against the argument instead of _id; returns null
     * when nothing matches.
     */
    public Modul findByIntNr(int id) {

        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        String[] query = {"_id", "BEZEICH", "INT_NR"};

        Cursor cursor = db.query("PR_MODUL", query, "INT_NR  = ?", new String[]{Integer.toString(id)}, null, null, null);

        Modul modul = null;

        if (cursor.moveToFirst()) {

            modul = rowIntoObject(cursor);
        }

        cursor.close();

        return modul;

    }

    @Override
    public Modul findByBarcode(String barcode) {
        return null;
    }

    /**
     * _id goes into LfdNr, and INT_NR is read as a string.
     */
    private Modul rowIntoObject(Cursor cursor) {

        Modul modul = new Modul();
        modul.setLfdNr(cursor.getInt(cursor.getColumnIndex("_id")));
        modul.setBezeich(cursor.getString(cursor.getColumnIndex("BEZEICH")));
        modul.setIntNr(cursor.getString(cursor.getColumnIndex("INT_NR")));

        return modul;

    }
}
