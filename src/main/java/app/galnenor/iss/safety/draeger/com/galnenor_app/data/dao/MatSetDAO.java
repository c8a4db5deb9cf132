/*
 * Reads MAT_SET rows as MatSet objects; insert, update and delete do nothing, and findAll returns
 * an empty list. find loads one full row by id through rowIntoObject. findMatSetsForDevice selects
 * the sets whose MAT_SET_ERBEN rows fit the device's Modul, Art and Typ ids. findByDevice returns
 * the set with OHNE_INV = 1 that is linked to the device through PRS_SET.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MatSet;

import java.util.ArrayList;
import java.util.List;

public class MatSetDAO extends GenericDAO implements AbstractDAO<MatSet> {

    public static final String TABLE = "MAT_SET";

    /**
     * Columns read by find; rowIntoObject looks them up by these names.
     */
    protected static final String[] QUERY =  { "_id", "MODUL", "ART", "TYP",
            "STAMM_MUST", "PRUEFUNG_MUST", "OHNE_INV",
            "PRUEFUNG_FOCUS", "BEZEICHNUNG", "DONT_DIVIDE", "SORTID",
            "COPY_SO123", "COPY_AKTSO", "COPY_KOSTENST", "COPY_FUNCTION" };

    public MatSetDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public void insert(MatSet model) {
    }

    @Override
    public void update(MatSet model) {
    }

    @Override
    public void delete(int id) {
    }

    @Override
    public List<MatSet> findAll() {
        return new ArrayList<>();
    }

    @Override
    public MatSet find(int id) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        Cursor cursor = db.query(TABLE, QUERY, "_id  = ?", new String[]{Integer.toString(id)}, null, null, null);
        // Precondition: a row with this id exists. rowIntoObject reads from the cursor's current
        // position.
        cursor.moveToFirst();

        MatSet matSet = rowIntoObject(cursor);
        cursor.close();

        return matSet;
    }

    @Override
    public MatSet findByBarcode(String barcode) {
        return null;
    }

    public List<MatSet> findMatSetsForDevice(Device pojo) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        // A MAT_SET_ERBEN column that is NULL or 0 accepts any device; otherwise it must equal the
        // device's value. Example: a device with Modul 3, Art 5 and Typ 7 fits a row with MODUL 3,
        // ART 0 and TYP NULL, but not a row with MODUL 4. The query has no DISTINCT, so a set
        // appears once for each matching MAT_SET_ERBEN row.
        String selection = "SELECT ms._id, ms.PRUEFUNG_MUST, ms.BEZEICHNUNG, ms.MODUL, ms.ART, ms.TYP" +
                " FROM MAT_SET ms JOIN MAT_SET_ERBEN mse ON ms._id = mse.FK_MAT_SET" +
                " WHERE (mse.MODUL IS NULL OR mse.MODUL = 0 OR mse.MODUL = ? ) " +
                "AND (mse.ART IS NULL OR mse.ART = 0 OR  mse.ART = ? ) " +
                "AND (mse.TYP IS NULL OR mse.TYP = 0 OR mse.TYP = ? )";

        // The arguments follow the order of the placeholders: Modul, Art, Typ.
        Cursor cursor = db.rawQuery(selection, new String[]{String.valueOf(pojo.getModulId()), String.valueOf(pojo.getArtId()), String.valueOf(pojo.getTypId())});

        List<MatSet> list = new ArrayList<>();
        // Only the six selected columns are copied; the other MatSet fields keep their defaults.
        while(cursor.moveToNext()) {
            MatSet matSet = new MatSet();
            matSet.setLfdNr(cursor.getInt(cursor.getColumnIndex("_id")));
            matSet.setPruefungMust(cursor.getInt(cursor.getColumnIndex("PRUEFUNG_MUST")));
            matSet.setBezeichnung(cursor.getString(cursor.getColumnIndex("BEZEICHNUNG")));
            matSet.setModul(cursor.getInt(cursor.getColumnIndex("MODUL")));
            matSet.setArt(cursor.getInt(cursor.getColumnIndex("ART")));
            matSet.setTyp(cursor.getInt(cursor.getColumnIndex("TYP")));

            list.add(matSet);
        }
        cursor.close();
        return list;
    }

    /**
     * Returns the {@link MatSet} without inventory that is assigned to the given device.
     * @param device - the passed device has the Set Info
     * @return MatSet, or null if there is none
     */
    public MatSet findByDevice(Device device) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        // The device is matched by its lfdNr against FK_PR_STAMM_CLIENT, and only sets with
        // OHNE_INV = 1 qualify.
        String selection = "SELECT ms._id, ms.PRUEFUNG_MUST, ms.BEZEICHNUNG, ms.MODUL, ms.ART, ms.TYP, ms.OHNE_INV" +
                " FROM MAT_SET ms JOIN PRS_SET pr ON (pr.FK_MAT_SET = ms._id)" +
                " WHERE pr.FK_PR_STAMM_CLIENT = ? AND ms.OHNE_INV = 1";

        Cursor cursor = db.rawQuery(selection, new String[]{String.valueOf(device.getLfdNr())});

        MatSet matSet = null;
        // Only the first matching row is used, and null is returned when there is none.
        if(cursor.moveToFirst()) {
            matSet = new MatSet();
            matSet.setLfdNr(cursor.getInt(cursor.getColumnIndex("_id")));
            matSet.setPruefungMust(cursor.getInt(cursor.getColumnIndex("PRUEFUNG_MUST")));
            matSet.setBezeichnung(cursor.getString(cursor.getColumnIndex("BEZEICHNUNG")));
            matSet.setModul(cursor.getInt(cursor.getColumnIndex("MODUL")));
            matSet.setArt(cursor.getInt(cursor.getColumnIndex("ART")));
            matSet.setTyp(cursor.getInt(cursor.getColumnIndex("TYP")));

        }

        cursor.close();
        return matSet;
    }

    /**
     * Expects the cursor on a row that holds the QUERY columns; each field is read by its column
     * name.
     */
    private MatSet rowIntoObject(Cursor cursor){
        MatSet matSet = new MatSet();
        matSet.setLfdNr(cursor.getInt(cursor.getColumnIndex("_id")));
        matSet.setModul(cursor.getInt(cursor.getColumnIndex("MODUL")));
        matSet.setArt(cursor.getInt(cursor.getColumnIndex("ART")));
        matSet.setTyp(cursor.getInt(cursor.getColumnIndex("TYP")));
        matSet.setStammMust(cursor.getInt(cursor.getColumnIndex("STAMM_MUST")));
        matSet.setPruefungMust(cursor.getInt(cursor.getColumnIndex("PRUEFUNG_MUST")));
        matSet.setPruefungFocus(cursor.getInt(cursor.getColumnIndex("PRUEFUNG_FOCUS")));
        matSet.setBezeichnung(cursor.getString(cursor.getColumnIndex("BEZEICHNUNG")));
        matSet.setDontDevide(cursor.getInt(cursor.getColumnIndex("DONT_DIVIDE")));
        matSet.setSortId(cursor.getInt(cursor.getColumnIndex("SORTID")));
        matSet.setCopySo123(cursor.getInt(cursor.getColumnIndex("COPY_SO123")));
        matSet.setCopyAktSo(cursor.getInt(cursor.getColumnIndex("COPY_AKTSO")));
        matSet.setCopyFunction(cursor.getInt(cursor.getColumnIndex("COPY_FUNCTION")));
        return matSet;
    }

}
