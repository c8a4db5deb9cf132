/*
 * Reads and updates the test-occasion definitions in the PRUEFANLASS table, mapping each row to a
 * PrufanlassDef through rowIntoObject and back through loadContentValues. The two visibility
 * queries split the visible definitions into those tied to cylinder filling (NUR_MIT_FF) and all
 * others. Insert and delete do nothing. Image data and flag columns are converted by helpers
 * inherited from GenericDAO, in both directions.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrufanlassDef;

import java.util.ArrayList;
import java.util.List;

public class PrufanlassDefDAO extends GenericDAO implements AbstractDAO<PrufanlassDef> {

    protected final static String[] QUERY = {
            "_id", "PR_PGND", "BEZEICH", "TEXT", "IMAGE", "BARCODE", "IGNORE_SET", "VISIBLE", "NUR_MIT_FF", "AUSMUST_GRUND"
    };

    public final static String TABLE = "PRUEFANLASS";

    public PrufanlassDefDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public List<PrufanlassDef> findAll() {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // No filter and no ORDER BY, so rows come back in the order SQLite chooses.
        Cursor c = db.query(TABLE, QUERY, null, null, null, null, null);
        List<PrufanlassDef> result = new ArrayList<PrufanlassDef>();
        while (c.moveToNext()) {
            PrufanlassDef defItem = rowIntoObject(c);
            result.add(defItem);
        }
        c.close();
        return result;
    }

    public List<PrufanlassDef> findVisibleWithFlaschenFullung() {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // Both flags are bound as the string "1", so only rows with VISIBLE = 1 and NUR_MIT_FF = 1
        // match.
        Cursor c = db.query(TABLE, QUERY, "VISIBLE = ? AND NUR_MIT_FF = ?", new String[]{Integer.toString(1), Integer.toString(1)}, null, null, null);
        List<PrufanlassDef> result = new ArrayList<PrufanlassDef>();
        while (c.moveToNext()) {
            PrufanlassDef defItem = rowIntoObject(c);
            result.add(defItem);
        }
        c.close();
        return result;
    }

    public List<PrufanlassDef> findVisibleWithoutFlaschenFullung() {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // A NULL in NUR_MIT_FF counts as "not only with filling", so together with
        // findVisibleWithFlaschenFullung this covers every visible row whose flag is 1, 0 or NULL.
        Cursor c = db.query(TABLE, QUERY, "VISIBLE = ? AND (NUR_MIT_FF = ? OR NUR_MIT_FF IS NULL)", new String[]{Integer.toString(1), Integer.toString(0)}, null, null, null);
        List<PrufanlassDef> result = new ArrayList<PrufanlassDef>();
        while (c.moveToNext()) {
            PrufanlassDef defItem = rowIntoObject(c);
            result.add(defItem);
        }
        c.close();
        return result;
    }

    @Override
    public void insert(PrufanlassDef entity) {
        // not needed
    }

    @Override
    public PrufanlassDef find(int id) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor c = db.query(TABLE, QUERY, "_id = ?", new String[]{Integer.toString(id)}, null, null, null);
        PrufanlassDef result = null;
        if (c.moveToFirst()) {
            result = rowIntoObject(c);
        }
        c.close();
        return result;
    }

    @Override
    public void update(PrufanlassDef entity) {
        // Rewrites every mapped column of the row whose _id equals the entity's id, including _id
        // itself with the same value. If no row has that id, nothing changes and no error is
        // raised.
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
        db.update(TABLE, loadContentValues(entity),
                "_id = ?", new String[]{Integer.toString(entity.getId())});
    }

    @Override
    public void delete(int id) {
        // not needed
    }

    @Override
    public PrufanlassDef findByBarcode(String code) {
        // Only the first matching row is returned; when nothing matches the result is null.
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor c = db
                .query(TABLE, QUERY, "BARCODE = ? ", new String[]{code}, null, null, null);
        PrufanlassDef result = null;
        if (c.moveToFirst()) {
            result = rowIntoObject(c);
        }
        c.close();
        return result;
    }

    /**
     * Image and flag columns go through inherited helpers, which keeps this mapping the reverse of
     * loadContentValues.
     */
    private PrufanlassDef rowIntoObject(Cursor c) {
        PrufanlassDef pAnlassDef = new PrufanlassDef();
        pAnlassDef.setId(c.getInt(c.getColumnIndex("_id")));
        pAnlassDef.setPrPgnd(c.getInt(c.getColumnIndex("PR_PGND")));
        pAnlassDef.setBezeich(c.getString(c.getColumnIndex("BEZEICH")));
        pAnlassDef.setText(c.getString(c.getColumnIndex("TEXT")));
        pAnlassDef.setImage(getFileData(c, "IMAGE"));
        pAnlassDef.setBarcode(c.getString(c.getColumnIndex("BARCODE")));
        pAnlassDef.setIgnoreSet(getBoolean(c, "IGNORE_SET"));
        pAnlassDef.setVisible(getBoolean(c, "VISIBLE"));
        pAnlassDef.setNurMitFf(getBoolean(c, "NUR_MIT_FF"));
        pAnlassDef.setAusmustGrund(c.getString(c.getColumnIndex("AUSMUST_GRUND")));
        return pAnlassDef;
    }

    /**
     * Builds the full column set for update. Any column added to QUERY and rowIntoObject must also
     * be added here, or update will not write it.
     */
    public ContentValues loadContentValues(PrufanlassDef defItem) {
        ContentValues values = new ContentValues();
        values.put("_id", defItem.getId());
        values.put("PR_PGND", defItem.getPrPgnd());
        values.put("BEZEICH", defItem.getBezeich());
        values.put("TEXT", defItem.getText());
        values.put("IMAGE", getFileDataAsString(defItem.getImage()));
        values.put("BARCODE", defItem.getBarcode());
        values.put("IGNORE_SET", getIntFromBoolean(defItem.isIgnoreSet()));
        values.put("VISIBLE", getIntFromBoolean(defItem.isVisible()));
        values.put("NUR_MIT_FF", getIntFromBoolean(defItem.isNurMitFf()));
        values.put("AUSMUST_GRUND", defItem.getAusmustGrund());
        return values;
    }
}
