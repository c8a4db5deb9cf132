/*
 * Writes rows of AUSRUECK_ART and records each write with ChangeLogger, while find, findAll and
 * findByBarcode return null or an empty list. insert and update both build the full row with
 * loadContentValues, write it, and only afterwards let updateContentValuesForLog rewrite the same
 * ContentValues for the log. That order matters because the map is shared between the write and
 * the log: the table receives MENGE and MENGE_LAGER as given, while the log may see the stock
 * quantity in MENGE instead.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.AusrueckArticle;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeType;

import java.util.Collections;
import java.util.List;

public class AusrueckArticleDAO extends GenericDAO implements AbstractDAO<AusrueckArticle> {

    public static final String TABLE = "AUSRUECK_ART";

    protected static final String[] COLUMNS = {
            "_id",
            "PARENTLFD_NR",
            "POS",
            "PR_STAMM",
            "PR_STAMM_MASTER",
            "MENGE",
            "PLAUSIB_ERROR",
            "RUECK_GRUND",
            "RUECK_MANGEL",
            "FUNKTION",
            "MANGEL",
            "BEMERKUNG",
            "GERAETENR",
            "SET_TRENNEN",
            "BT_LA",
            "KKLAGER",
            "MENGE_LAGER",
            "STANDORT_UUID"
    };

    public AusrueckArticleDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public void insert(AusrueckArticle ausrueckArticle) {
        ContentValues values = this.loadContentValues(ausrueckArticle);
        insertWithErrorLog(TABLE, null, values);
        // Example: with BT_LA 5, MENGE 1 and MENGE_LAGER 3 the row stores MENGE 1 and MENGE_LAGER
        // 3, and the log entry gets MENGE 3 with no MENGE_LAGER key; with both BT_LA and KKLAGER
        // null the logged values equal the stored ones.
        updateContentValuesForLog(values, ausrueckArticle);

        // The device number from getGeraeteNr serves as the log entry's text.
        new ChangeLogger(galnenorApp).log(TABLE, values, ChangeType.INSERT, ausrueckArticle.getGeraeteNr(), true);
    }

    /**
     * For the change log, puts the MENGE_LAGER value into MENGE and drops
     * MENGE_LAGER when BT_LA or KKLAGER is set.
     */
    private void updateContentValuesForLog(ContentValues values, AusrueckArticle ausrueckArticle) {
        // Either field being non-null is enough, and the check reads the object, not the values
        // map.
        if (ausrueckArticle.getBtLa() != null || ausrueckArticle.getKklager() != null) {
            values.put("MENGE", ausrueckArticle.getMengeLager());
            values.remove("MENGE_LAGER");
        }
    }

    @Override
    public void update(AusrueckArticle ausrueckArticle) {
        SQLiteDatabase sqLiteDatabase = sqLiteHelper.getWritableDatabase();

        ContentValues contentValues = this.loadContentValues(ausrueckArticle);
        sqLiteDatabase.update(
                TABLE,
                contentValues,
                "_id = ?",
                new String[]{Integer.toString(ausrueckArticle.getLfdNr())});

        updateContentValuesForLog(contentValues, ausrueckArticle);
        // logUpdate gets the table's COLUMNS, the row key lfdNr with its key column _id, and the
        // already rewritten values, so MENGE_LAGER may be absent from what it receives.
        new ChangeLogger(galnenorApp).logUpdate(TABLE, COLUMNS, contentValues, ausrueckArticle.getLfdNr(), "_id", ausrueckArticle.getGeraeteNr(), true);
    }

    @Override
    public void delete(int id) {
    }

    @Override
    public AusrueckArticle find(int id) {
        return null;
    }

    @Override
    public List<AusrueckArticle> findAll() {
        return Collections.emptyList();
    }

    @Override
    public AusrueckArticle findByBarcode(String barcode) {
        return null;
    }

    /**
     * Every entry of COLUMNS is filled, so insert and update always write the complete row, null
     * fields included.
     */
    private ContentValues loadContentValues(AusrueckArticle ausrueckArticle) {
        ContentValues values = new ContentValues();
        values.put("_id", ausrueckArticle.getLfdNr());
        values.put("PARENTLFD_NR", ausrueckArticle.getParentlfdNr());
        values.put("POS", ausrueckArticle.getPos());
        values.put("PR_STAMM", ausrueckArticle.getPrStamm());
        values.put("PR_STAMM_MASTER", ausrueckArticle.getPrStammMaster());
        values.put("MENGE", ausrueckArticle.getMenge());
        values.put("PLAUSIB_ERROR", ausrueckArticle.getPlausibError());
        values.put("RUECK_GRUND", ausrueckArticle.getRueckGrund());
        values.put("RUECK_MANGEL", ausrueckArticle.getRueckMangel());
        values.put("FUNKTION", ausrueckArticle.getFunktion());
        values.put("MANGEL", ausrueckArticle.getMangel());
        values.put("BEMERKUNG", ausrueckArticle.getBemerkung());
        values.put("GERAETENR", ausrueckArticle.getGeraeteNr());
        values.put("SET_TRENNEN", ausrueckArticle.getSetTrennen());
        values.put("BT_LA", ausrueckArticle.getBtLa());
        values.put("KKLAGER", ausrueckArticle.getKklager());
        values.put("MENGE_LAGER", ausrueckArticle.getMengeLager());
        values.put("STANDORT_UUID", ausrueckArticle.getStandortUUID());
        return values;
    }
}
