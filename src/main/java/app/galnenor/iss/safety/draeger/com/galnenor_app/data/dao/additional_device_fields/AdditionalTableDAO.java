/*
 * Finds which additional-field table applies to a device classified by module, kind and type.
 * findByMAT first resolves each of the three ids to its IntNr through ModulDAO, ArtDAO and TypDAO.
 * It then queries ZUSATZ_TABLE with those numbers, where an ART or TYP of 0 matches any value.
 * rowIntoObject copies the four columns of the first hit into an AdditionalTable.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.additional_device_fields;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ArtDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.GenericDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ModulDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.TypDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Art;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Modul;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Typ;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.additional_device_fields.AdditionalTable;

@SuppressWarnings("unused")
public class AdditionalTableDAO extends GenericDAO {

    private static final String TABLE_NAME = "ZUSATZ_TABLE";

    private static final String[] COLUMNS = new String[]{
            "MODUL", // 0
            "ART", // 1
            "TYP", // 2
            "TABLENAME" // 3
    };

    public AdditionalTableDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    /**
     * The parameters are row ids, not the numbers stored in ZUSATZ_TABLE. The IntNr of each
     * looked-up record is what gets bound, and a null IntNr is bound as "0".
     */
    public AdditionalTable findByMAT(int modul, int art, int typ) {
        Modul mod = new ModulDAO(galnenorApp).find(modul);
        String module = mod.getIntNr() != null ? mod.getIntNr() : "0";
        Art ar = new ArtDAO(galnenorApp).find(art);
        String ar_ = ar.getIntNr() != null ? ar.getIntNr() : "0";
        Typ ty = new TypDAO(galnenorApp).find(typ);
        String typ_ = ty.getIntNr() != null ? ty.getIntNr() : "0";

        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();

        // Example: module IntNr 3, art 5 and typ 7 match rows (3,5,7), (3,0,7), (3,5,0) and
        // (3,0,0). No sort order is given, so when several rows match, the first row SQLite
        // returns is used. If the art's IntNr was null, only rows with ART 0 can match.
        String whereClause = "MODUL = ? AND (ART = ? OR ART = 0) AND (TYP = ? OR TYP = 0)";
        Cursor cursor = database.query(TABLE_NAME, COLUMNS, whereClause, new String[]{module, ar_, typ_}, null, null, null);
        cursor.moveToFirst();
        // Stays null when no row matches, and that null is returned to the caller.
        AdditionalTable additionalTable = null;
        if (cursor.getCount() > 0) {
            additionalTable = rowIntoObject(cursor);
        }
        cursor.close();
        return additionalTable;
    }

    private AdditionalTable rowIntoObject(Cursor cursor) {
        AdditionalTable additionalTable = new AdditionalTable();
        additionalTable.setModul(cursor.getInt(cursor.getColumnIndex("MODUL")));
        additionalTable.setArt(cursor.getInt(cursor.getColumnIndex("ART")));
        additionalTable.setTyp(cursor.getInt(cursor.getColumnIndex("TYP")));
        additionalTable.setTableName(cursor.getString(cursor.getColumnIndex("TABLENAME")));
        return additionalTable;
    }
}
