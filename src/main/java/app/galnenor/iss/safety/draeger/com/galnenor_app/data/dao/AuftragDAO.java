/*
 * Reads orders from AUFTRAGN for the logged-in user, and writes new orders and their signatures,
 * recording each write through ChangeLogger. findAll selects orders assigned to the user's
 * organisation or name, and find loads one order by primary key; both map rows through
 * rowIntoObject. insertDelivery and insertAufragnSign build ContentValues, write to the database
 * through insertWithErrorLog, and pass the values to ChangeLogger as an INSERT.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Auftrag;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.AuftragSign;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.User;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeType;

import java.util.ArrayList;
import java.util.List;

public class AuftragDAO extends GenericDAO implements AbstractDAO<Auftrag> {

    public static final String TABLE_NAME = "AUFTRAGN";

    protected static final String[] COLUMNS = new String[]{
            "_id", // primary key
            "AUFTRAGNR",
            "DATUM",
            "TITEL",
            "IHRE_KDNR",
            "NAME1",
            "NAME2",
            "TODO_USER",
            "TODO_ORGANISATION"
    };

    public AuftragDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    public void insertDelivery(Auftrag auftrag) {
        ContentValues values = loadContentValues(auftrag);

        // loadContentValues has already inserted the row by the time this runs; the logged values
        // also hold the address, state and tax columns added after that insert.
        new ChangeLogger(galnenorApp).log(TABLE_NAME, values, ChangeType.INSERT, "AUFTRAG - " + auftrag.getLfdNr());
    }

    public void insertAufragnSign(AuftragSign auftragSign, Auftrag auftrag) {
        ContentValues values = new ContentValues();
        values.put("_id", auftragSign.getLfdNr());
        values.put("PARENTLFD_NR", auftrag.getLfdNr());
        // The image bytes are stored as text: the literal prefix "BASE64" followed by Base64 on a
        // single line, since NO_WRAP adds no line breaks.
        values.put("BILD", "BASE64" + Base64.encodeToString(auftragSign.getSign(), Base64.NO_WRAP));
        values.put("BEARBEITER", auftragSign.getBearbeiter());

        insertWithErrorLog("AUFTRAGN_SIGN", null, values);

        // The same values, including the encoded image, go to the change log; the trailing true
        // argument is the difference from the call in insertDelivery.
        new ChangeLogger(galnenorApp).log("AUFTRAGN_SIGN", values, ChangeType.INSERT, "SIGN - " + auftragSign.getBearbeiter(), true);
    }

    @Override
    public List<Auftrag> findAll() {
        // The logged user id is narrowed to int for the UserDAO lookup.
        User user = new UserDAO(galnenorApp).find((int) galnenorApp.getSystemInfo().getLoggedUserId());


        String selection;
        String[] selectionArgs;

        // With an organisation, orders addressed either to the organisation or to the user name
        // match; without one, only orders addressed to the user name match.
        if (user.getOrganisat() != null) {
            selection = "TODO_ORGANISATION = ? OR TODO_USER = ?";
            selectionArgs = new String[]{user.getOrganisat(), user.getName()};
        } else {
            selection = "TODO_USER = ?";
            selectionArgs = new String[]{user.getName()};
        }

        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, COLUMNS, selection, selectionArgs, null, null, null);
        List<Auftrag> bundles = new ArrayList<>();
        while (cursor.moveToNext()) {
            bundles.add(rowIntoObject(cursor));
        }
        cursor.close();
        return bundles;
    }

    @Override
    public Auftrag find(int lfdNr) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, COLUMNS, "_id  = ?", new String[]{Integer.toString(lfdNr)}, null, null, null);
        cursor.moveToFirst();
        Auftrag auftrag = rowIntoObject(cursor);

        cursor.close();
        return auftrag;
    }

    @Override
    public Auftrag findByBarcode(String barcode) {
        return null;
    }

    @Override
    public void insert(Auftrag object) {

    }

    @Override
    public void update(Auftrag object) {

    }

    @Override
    public void delete(int lfdNr) {

    }

    private Auftrag rowIntoObject(Cursor cursor) {
        Auftrag auftrag = new Auftrag();
        auftrag.setLfdNr(cursor.getInt(cursor.getColumnIndex("_id")));
        auftrag.setAuftragNr(cursor.getString(cursor.getColumnIndex("AUFTRAGNR")));
        auftrag.setDate(cursor.getString(cursor.getColumnIndex("DATUM")));
        auftrag.setTitle(cursor.getString(cursor.getColumnIndex("TITEL")));
        auftrag.setIhreKdnr(cursor.getString(cursor.getColumnIndex("IHRE_KDNR")));
        auftrag.setName1(cursor.getString(cursor.getColumnIndex("NAME1")));
        auftrag.setName2(cursor.getString(cursor.getColumnIndex("NAME2")));

        return auftrag;
    }

    /**
     * Calling this writes to the database: the row is inserted with only _id before the other
     * columns are added, so the returned values hold more columns than were inserted. STATE is set
     * to 1, and ADD_MWST is set to 1 or 0 from the system's tax setting.
     */
    public ContentValues loadContentValues(Auftrag auftrag) {
        ContentValues values = new ContentValues();

        values.put("_id", auftrag.getLfdNr());

        insertWithErrorLog(TABLE_NAME, null, values);

        values.put("L_VIP", auftrag.getAddressLfdNr());
        values.put("L_NAME1", auftrag.getName1());
        values.put("L_NAME2", auftrag.getName2());
        values.put("L_NAME3", auftrag.getName3());
        values.put("L_STRASSE", auftrag.getStreet());
        values.put("L_PLZ", auftrag.getPostcode());
        values.put("L_ORT", auftrag.getLocation());

        values.put("STATE", 1);
        values.put("ADD_MWST", galnenorApp.getSystemInfo().isTaxInlcuded() ? 1 : 0);

        return values;
    }
}
