/*
 * Reads interval rows for a device and writes PrpWart rows. loadPrpWarts takes a device's MODUL,
 * ART and TYP to findByMAT, which widens the match when the exact one finds nothing. rowIntoObject
 * then fills each PrpWart from a PR_WART row and overlays the last and next due values that
 * PrsWartDAO holds for that device. insert instead writes to the PRPWART table with a fresh _id
 * and logs the same column map.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrpWart;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrsWart;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.AutoIncrement;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrpWartDAO extends GenericDAO implements AbstractDAO<PrpWart> {

    /**
     * This table is the target of insert only; the lookups in this class read the PR_WART table.
     */
    public static final String TABLE = "PRPWART";

    public PrpWartDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public void insert(PrpWart prpWart) {
        // As in PrpSetDAO, one map serves both the insert and the log, so both carry the same
        // generated _id.
        ContentValues cv = loadContentValues(prpWart);
        insertWithErrorLog(TABLE, null, cv);
        new ChangeLogger(galnenorApp).log(TABLE, cv, ChangeType.INSERT, null, true);
    }

    @Override
    public void delete(int id) {

    }

    @Override
    public PrpWart find(int id) {
        return null;
    }

    @Override
    public List<PrpWart> findAll() {
        return Collections.emptyList();
    }

    /**
     * The device must be non-null. Its modul, art and typ choose the rows, and its LfdNr becomes
     * PrStammMaster on each result and keys the PrsWart lookup. The cursor from findByMAT is
     * closed here once every row is read, and an empty cursor gives an empty list.
     */
    public List<PrpWart> loadPrpWarts(Device device) {
        List<PrpWart> prpWarts = new ArrayList<>();
        Cursor cursor = findByMAT(device.getModulId(), device.getArtId(), device.getTypId());
        while (cursor.moveToNext()) {
            prpWarts.add(rowIntoObject(cursor, device));
        }
        cursor.close();
        return prpWarts;
    }

    /**
     * Widens the match in up to three steps. For example, modul 5, art 3, typ 7 first queries
     * (5,3,7); if that finds no rows it tries (5,3,0), and if that also finds none it tries
     * (5,0,0). Each discarded empty cursor is closed before the next query. The last cursor is
     * returned even if it is empty, and the caller must close it.
     */
    public Cursor findByMAT(int modul, int art, int typ) {
        Cursor cursor = getMATCursor(modul, art, typ);
        if (cursor.getCount() == 0) {
            cursor.close();
            cursor = getMATCursor(modul, art, 0);
            if (cursor.getCount() == 0) {
                cursor.close();
                cursor = getMATCursor(modul, 0, 0);
            }
        }
        return cursor;
    }

    /**
     * An art or typ of 0 is matched literally, so the fallback levels only find rows that store 0
     * in those columns.
     */
    private Cursor getMATCursor(int modul, int art, int typ) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        return db.query(
                "PR_WART",
                new String[]{"_id", "BEZEICH", "INTERVALL", "EINHEIT", "KM_INT", "BETR_H_INT", "FORTSCHREIBEN", "AUFRUNDEN"},
                "MODUL = ? AND ART = ? AND TYP = ?",
                new String[]{Integer.toString(modul), Integer.toString(art), Integer.toString(typ)},
                null, null, null);
    }

    private PrpWart rowIntoObject(Cursor cursor, Device device) {
        PrpWart prpWart = new PrpWart();
        prpWart.setPrStammMaster(device.getLfdNr());
        prpWart.setBezeich(cursor.getString(cursor.getColumnIndex("BEZEICH")));
        prpWart.setPrWartId(cursor.getInt(cursor.getColumnIndex("_id")));
        prpWart.setIntervall(cursor.getString(cursor.getColumnIndex("INTERVALL")));
        prpWart.setEinheit(cursor.getInt(cursor.getColumnIndex("EINHEIT")));
        // KM_INT and BETR_H_INT may be NULL. In that case their setters are skipped, so the
        // PrpWart keeps its own default rather than whatever getInt returns for NULL.
        if (!cursor.isNull(cursor.getColumnIndex("KM_INT")))
            prpWart.setKmInt(cursor.getInt(cursor.getColumnIndex("KM_INT")));
        if (!cursor.isNull(cursor.getColumnIndex("BETR_H_INT")))
            prpWart.setBetrHInt(cursor.getInt(cursor.getColumnIndex("BETR_H_INT")));
        prpWart.setFortschreiben(cursor.getInt(cursor.getColumnIndex("FORTSCHREIBEN")));
        prpWart.setAufrunden(cursor.getInt(cursor.getColumnIndex("AUFRUNDEN")));

        // Runs one PrsWartDAO query per PR_WART row, keyed by the device's LfdNr and this row's
        // _id. Every match overwrites the same eight fields, so with several matches the last one
        // wins, and with none those fields stay unset.
        PrsWartDAO prsWartDAO = new PrsWartDAO(galnenorApp);
        List<PrsWart> prsWarts = prsWartDAO.findByDeviceAndPrWart(device.getLfdNr(), prpWart.getPrWartId());
        for (PrsWart prsWart : prsWarts) {
            prpWart.setlSd(prsWart.getLetzte());
            prpWart.setnSd(prsWart.getNaechste());
            prpWart.setlKmSd(prsWart.getLetzteKm());
            prpWart.setnKmSd(prsWart.getNaechstKm());
            prpWart.setlHSd(prsWart.getLetzteH());
            prpWart.setnHSd(prsWart.getNaechstH());
            prpWart.setUseCnt(prsWart.getUseCnt());
            prpWart.setUseCntTotal(prsWart.getUseCntTotal());
        }
        return prpWart;
    }

    @Override
    public void update(PrpWart prp) {

    }

    @Override
    public PrpWart findByBarcode(String barcode) {
        return null;
    }

    /**
     * Builds the PRPWART row with an _id from AutoIncrement for PRPWART. The L_SD/N_SD columns and
     * the LETZTE/NAECHSTE columns come from separate getters, and rowIntoObject fills only the
     * first group and not PR_PRUF.
     */
    private ContentValues loadContentValues(PrpWart prpWart) {
        ContentValues cv = new ContentValues();
        cv.put("_id", AutoIncrement.newId(sqLiteHelper, TABLE));
        cv.put("PR_PRUF", prpWart.getPrPrufId());
        cv.put("PR_WART", prpWart.getPrWartId());
        cv.put("BEZEICH", prpWart.getBezeich());
        cv.put("INTERVALL", prpWart.getIntervall());
        cv.put("KM_INT", prpWart.getKmInt());
        cv.put("BETR_H_INT", prpWart.getBetrHInt());
        cv.put("L_SD", prpWart.getlSd());
        cv.put("N_SD", prpWart.getnSd());
        cv.put("L_KM_SD", prpWart.getlKmSd());
        cv.put("L_H_SD", prpWart.getlHSd());
        cv.put("N_KM_SD", prpWart.getnKmSd());
        cv.put("N_H_SD", prpWart.getnHSd());
        cv.put("LETZTE", prpWart.getLetzte());
        cv.put("NAECHSTE", prpWart.getNaechste());
        cv.put("LETZTE_KM", prpWart.getLetzteKm());
        cv.put("LETZTE_H", prpWart.getLetzteH());
        cv.put("NAECHST_KM", prpWart.getNaechstKm());
        cv.put("NAECHST_H", prpWart.getNaechstH());
        cv.put("EINHEIT", prpWart.getEinheit());
        cv.put("PR_STAMM_MASTER", prpWart.getPrStammMaster());
        cv.put("USE_CNT", prpWart.getUseCnt());
        cv.put("USE_CNT_TOTAL", prpWart.getUseCntTotal());
        return cv;
    }
}
