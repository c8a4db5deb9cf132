/*
 * Reads address records from ADR_STA for customer search. It offers a case-insensitive prefix
 * search over the customer number and the first name line, and an exact lookup by customer number.
 * Both queries map each result row into an AdrSta through rowIntoObject and close the cursor
 * before returning.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.AdrSta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdrStaDAO extends GenericDAO implements AbstractDAO<AdrSta> {

    public static final String TABLE_NAME = "ADR_STA";

    protected static final String[] COLUMNS = new String[]{
        "_id",
            "KDNUMMER ",
            "NAME1",
            "NAME2",
            "NAME3",
            "STRASSE",
            "HAUSNUMMER",
            "PLZ",
            "ORT"
    };

    public AdrStaDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public List<AdrSta> findAll() {
        return Collections.emptyList();
    }

    public List<AdrSta> findAllByCustomerNumberOrName(String searchText) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // Both sides are upper-cased and "%" is appended, so "ab" matches values starting with
        // "AB", "ab" or "Ab" in either column; an empty search text gives the pattern "%", which
        // matches every non-null value.
        Cursor cursor = db.query(TABLE_NAME, COLUMNS, "UPPER(KDNUMMER) LIKE ? OR UPPER(NAME1) LIKE ?", new String[]{searchText.toUpperCase() + "%", searchText.toUpperCase() + "%"}, null, null, null);
        List<AdrSta> adrStas = new ArrayList<>();
        while (cursor.moveToNext()) {
            adrStas.add(rowIntoObject(cursor));
        }
        cursor.close();
        return adrStas;
    }

    public AdrSta findByCustomerNumber(String customerNumber) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, COLUMNS, "KDNUMMER = ?", new String[]{customerNumber}, null, null, null);
        // Returns null when no row matches; with several matches, only the first is used.
        AdrSta adrSta = cursor.moveToFirst() ? rowIntoObject(cursor) : null;
        cursor.close();
        return adrSta;
    }

    /**
     * Reads columns by name, so it only works when these names appear among the cursor's result
     * columns.
     */
    private AdrSta rowIntoObject(Cursor cursor) {
        AdrSta adrSta = new AdrSta();
        adrSta.setLfdNr(cursor.getInt(cursor.getColumnIndex("_id")));
        adrSta.setCustomerNumber(cursor.getString(cursor.getColumnIndex("KDNUMMER")));
        adrSta.setName1(cursor.getString(cursor.getColumnIndex("NAME1")));
        adrSta.setName2(cursor.getString(cursor.getColumnIndex("NAME2")));
        adrSta.setName3(cursor.getString(cursor.getColumnIndex("NAME3")));
        adrSta.setStreet(cursor.getString(cursor.getColumnIndex("STRASSE")));
        adrSta.setPostcode(cursor.getString(cursor.getColumnIndex("PLZ")));
        adrSta.setLocation(cursor.getString(cursor.getColumnIndex("ORT")));

        return adrSta;
    }

    @Override
    public AdrSta find(int lfdNr) {
        return null;
    }

    @Override
    public AdrSta findByBarcode(String barcode) {
        return null;
    }

    @Override
    public void insert(AdrSta object) {

    }

    @Override
    public void update(AdrSta object) {

    }

    @Override
    public void delete(int lfdNr) {

    }
}
