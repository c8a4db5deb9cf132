/*
 * Writes PrpSet records into the PRP_SET table. insert turns the object into a column map, stores
 * it and passes the same map to ChangeLogger. The map's _id comes from AutoIncrement for PRP_SET
 * rather than from the PrpSet, so the stored row and the logged entry carry the same generated
 * key.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrpSet;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.AutoIncrement;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeType;

import java.util.Collections;
import java.util.List;

public class PrpSetDAO extends GenericDAO implements AbstractDAO<PrpSet> {

    /**
     * Used as the insert target and as the table key handed to AutoIncrement and ChangeLogger, so
     * all three refer to one table.
     */
    public static final String TABLE = "PRP_SET";

    public PrpSetDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public void insert(PrpSet prpSet) {
        // The map is built once and reused for the insert and the log. This keeps the logged
        // values, including the generated _id, identical to what was stored; building it twice
        // would call AutoIncrement.newId a second time.
        ContentValues cv = loadContentValues(prpSet);
        insertWithErrorLog(TABLE, null, cv);
        // Unlike PrsSetDAO, which uses the four-argument log, this call passes a trailing true.
        new ChangeLogger(galnenorApp).log(TABLE, cv, ChangeType.INSERT, null, true);
    }

    @Override
    public void update(PrpSet prp) {

    }

    @Override
    public void delete(int id) {

    }

    @Override
    public PrpSet find(int id) {
        return null;
    }

    @Override
    public List<PrpSet> findAll() {
        return Collections.emptyList();
    }

    @Override
    public PrpSet findByBarcode(String barcode) {
        return null;
    }

    /**
     * Maps each PrpSet getter to a PRP_SET column. The ContentValues keys become column names in
     * the insert, so they must match the table schema exactly.
     */
    private ContentValues loadContentValues(PrpSet prpSet) {
        ContentValues cv = new ContentValues();
        // Each call asks AutoIncrement for a new id, so the map belongs to one insert and should
        // not be reused for another.
        cv.put("_id", AutoIncrement.newId(sqLiteHelper, TABLE));
        cv.put("FK_PR_PRUF", prpSet.getFkPrPruf());
        cv.put("PR_STAMM_MASTER", prpSet.getPrStammMaster());
        cv.put("PRS_LFD_NR", prpSet.getPrsLfdNr());
        cv.put("PRUFANLASS", prpSet.getPrufanlass());
        cv.put("BEZEICHNUNG", prpSet.getBezeichnung());
        cv.put("TYP_OF_SET", prpSet.getTypOfSet());
        cv.put("MODUL", prpSet.getModul());
        cv.put("ART", prpSet.getArt());
        cv.put("TYP", prpSet.getTyp());
        cv.put("PRS_GERAETENR", prpSet.getPrsGeraetenr());
        cv.put("PRS_BAROCDE", prpSet.getPrsBarcode());
        cv.put("PRS_AKT_KM", prpSet.getPrsAktKm());
        cv.put("PRS_AKT_BETR_H", prpSet.getPrsAktBetrH());
        cv.put("STAMM_MUST", prpSet.getStammMust());
        cv.put("PRUEFUNG_MUST", prpSet.getPruefungMust());
        cv.put("PRUEFUNG_FOCUS", prpSet.getPruefungFocus());
        cv.put("SORTID", prpSet.getSortId());
        cv.put("MODI_D", prpSet.getModiD());
        cv.put("MODI_Z", prpSet.getModiZ());
        cv.put("BEARBEITER", prpSet.getBearbeiter());
        cv.put("INSERT_D", prpSet.getInsertD());
        cv.put("INSERT_Z", prpSet.getInsertZ());
        cv.put("INSERT_BEARBEITER", prpSet.getInsertBearbeiter());
        return cv;
    }

}
