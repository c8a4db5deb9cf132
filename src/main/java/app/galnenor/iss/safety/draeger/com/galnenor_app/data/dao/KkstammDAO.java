/*
 * Looks up single KKSTAMM rows by _id and turns them into Kkstamm objects. find runs a
 * parameterised query over the full QUERY projection and reads at most the first row. It hands
 * that row to rowIntoObject, which copies each column into its matching setter with a typed
 * getter. The cursor is closed in a finally block, so it is released even if mapping throws.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.database.Cursor;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Kkstamm;

import java.util.ArrayList;
import java.util.List;

public class KkstammDAO extends GenericDAO<Kkstamm> implements AbstractDAO<Kkstamm> {

    public static final String TABLE = "KKSTAMM";
    /**
     * Column list for find. rowIntoObject fetches every entry here by name, so adding a column to
     * the mapping means adding it here too, or its index would be -1.
     */
    protected static final String[] QUERY = {"_id", "MODUL", "ART", "TYP", "GRUPPE", "BEZEICH", "BARCODE", "SCHLUESSEL", "RFID", "EINHEIT", "EK_PREIS",
            "E_PREIS", "MWST", "SORTID", "VPE", "LOSGROESSE", "STATISTIK1", "STATISTIK2", "HERSTELL", "HERSTELLNR", "LIEFERANT",
            "LIEFERANTNR", "FABRIKMARK", "FABRIKNR", "KOSTSTELLE", "AMTPRUEFNR", "CE_NR", "BEMERKUNG", "MODI_D", "MODI_Z",
            "BEARBEITER", "TO_STAMM", "TO_GEBRAUCHT", "PUNKTE_VORGABE", "ABSCHREIB_MONATE", "MAX_BESTELL_VORGABE", "GROESSENSYSTEM"};

    public KkstammDAO(GalnenorApp application) {
        super(application);
    }

    @Override
    public List<Kkstamm> findAll() {
        return new ArrayList<Kkstamm>();
    }

    @Override
    public Kkstamm find(int id) {
        // The id is bound as a string argument rather than spliced into the SQL text. A single
        // matching row is expected, since _id is the key being compared.
        Cursor cursor = sqLiteHelper.getReadableDatabase().query(TABLE, QUERY, "_id  = ?", new String[]{Integer.toString(id)}, null, null, null);
        // An id with no row gives null.
        try {
            Kkstamm kkstamm = null;
            // moveToFirst is false for an empty result, which leaves kkstamm null.
            if (cursor.moveToFirst()) {
                kkstamm = rowIntoObject(cursor);
            }
            return kkstamm;
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads the cursor's current row only; the caller must have positioned it on a valid row.
     */
    private Kkstamm rowIntoObject(Cursor cursor) {
        Kkstamm kkstamm = new Kkstamm();
        // _id maps to lfdNr, as in the other DAOs.
        kkstamm.setLfdNr(cursor.getInt(cursor.getColumnIndex("_id")));
        kkstamm.setModul(cursor.getInt(cursor.getColumnIndex("MODUL")));
        kkstamm.setArt(cursor.getInt(cursor.getColumnIndex("ART")));
        kkstamm.setTyp(cursor.getInt(cursor.getColumnIndex("TYP")));
        // GRUPPE is read as text even though it sits beside the integer MODUL, ART and TYP
        // columns.
        kkstamm.setGruppe(cursor.getString(cursor.getColumnIndex("GRUPPE")));
        kkstamm.setBezeich(cursor.getString(cursor.getColumnIndex("BEZEICH")));
        kkstamm.setBarcode(cursor.getString(cursor.getColumnIndex("BARCODE")));
        kkstamm.setSchluessel(cursor.getString(cursor.getColumnIndex("SCHLUESSEL")));
        kkstamm.setRfid(cursor.getString(cursor.getColumnIndex("RFID")));
        kkstamm.setEinheit(cursor.getString(cursor.getColumnIndex("EINHEIT")));
        // Price, tax and quantity columns are read as doubles and keep fractional values.
        kkstamm.setEkPreis(cursor.getDouble(cursor.getColumnIndex("EK_PREIS")));
        kkstamm.setePreis(cursor.getDouble(cursor.getColumnIndex("E_PREIS")));
        kkstamm.setMwst(cursor.getDouble(cursor.getColumnIndex("MWST")));
        // SORTID is read as an int, unlike the double-valued columns around it.
        kkstamm.setSortid(cursor.getInt(cursor.getColumnIndex("SORTID")));
        kkstamm.setVpe(cursor.getDouble(cursor.getColumnIndex("VPE")));
        kkstamm.setLosgroesse(cursor.getDouble(cursor.getColumnIndex("LOSGROESSE")));
        kkstamm.setStatistik1(cursor.getString(cursor.getColumnIndex("STATISTIK1")));
        kkstamm.setStatistik2(cursor.getString(cursor.getColumnIndex("STATISTIK2")));
        kkstamm.setHerstell(cursor.getString(cursor.getColumnIndex("HERSTELL")));
        kkstamm.setHerstellNr(cursor.getString(cursor.getColumnIndex("HERSTELLNR")));
        kkstamm.setLieferant(cursor.getString(cursor.getColumnIndex("LIEFERANT")));
        kkstamm.setLieferantNr(cursor.getString(cursor.getColumnIndex("LIEFERANTNR")));
        kkstamm.setFabrikmark(cursor.getString(cursor.getColumnIndex("FABRIKMARK")));
        kkstamm.setFabrikNr(cursor.getString(cursor.getColumnIndex("FABRIKNR")));
        kkstamm.setKoststelle(cursor.getString(cursor.getColumnIndex("KOSTSTELLE")));
        kkstamm.setAmtpruefNr(cursor.getString(cursor.getColumnIndex("AMTPRUEFNR")));
        kkstamm.setCeNr(cursor.getString(cursor.getColumnIndex("CE_NR")));
        // BEMERKUNG is read as raw bytes, not a String, so the setter takes a byte array.
        kkstamm.setBemerkung(cursor.getBlob(cursor.getColumnIndex("BEMERKUNG")));
        // MODI_D and MODI_Z are kept as strings, with no parsing here.
        kkstamm.setModiD(cursor.getString(cursor.getColumnIndex("MODI_D")));
        kkstamm.setModiZ(cursor.getString(cursor.getColumnIndex("MODI_Z")));
        kkstamm.setBearbeiter(cursor.getString(cursor.getColumnIndex("BEARBEITER")));
        // The remaining numeric columns, from TO_STAMM to MAX_BESTELL_VORGABE, are read as whole
        // ints.
        kkstamm.setToStamm(cursor.getInt(cursor.getColumnIndex("TO_STAMM")));
        kkstamm.setToGebraucht(cursor.getInt(cursor.getColumnIndex("TO_GEBRAUCHT")));
        kkstamm.setPunkteVorgabe(cursor.getInt(cursor.getColumnIndex("PUNKTE_VORGABE")));
        kkstamm.setAbschreibMonate(cursor.getInt(cursor.getColumnIndex("ABSCHREIB_MONATE")));
        kkstamm.setMaxBestellVorgabe(cursor.getInt(cursor.getColumnIndex("MAX_BESTELL_VORGABE")));
        // GROESSENSYSTEM is the last entry in QUERY and is read as text.
        kkstamm.setGroessensystem(cursor.getString(cursor.getColumnIndex("GROESSENSYSTEM")));
        return kkstamm;
    }

    @Override
    public void insert(Kkstamm kkstamm) {

    }

    @Override
    public void update(Kkstamm kkstamm) {

    }

    @Override
    public void delete(int id) {

    }

    @Override
    public Kkstamm findByBarcode(String barcode) {
        return null;
    }
}
