/*
 * Stores signature images in PR_PRUFSIGN: insert and update both build their row through
 * loadContentValues, which turns the image bytes into prefixed Base64 text, and each write is
 * recorded through ChangeLogger under the label "Sign". Delete leaves rows in place, and the
 * lookups return null or an empty list.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrufSign;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeType;

import java.util.Collections;
import java.util.List;

public class PrufSignDAO extends GenericDAO implements AbstractDAO<PrufSign> {

    /**
     * Marker put in front of the encoded image, so three image bytes are stored as the six prefix
     * characters followed by four Base64 characters.
     */
    private static final String BASE64_PREFIX = "BASE64";

    public static final String TABLE = "PR_PRUFSIGN";

    /**
     * Column list handed to ChangeLogger.logUpdate when an update is recorded.
     */
    protected static final String[] COLUMNS = new String[]{"_id", "PARENTLFD_NR", "BILD", "MODI_D", "MODI_Z", "BEARBEITER"};

    public PrufSignDAO(GalnenorApp application) {
        super(application);
    }

    @Override
    public void insert(PrufSign prufSign) {
        ContentValues contentValues = loadContentValues(prufSign);
        insertWithErrorLog(TABLE, null, contentValues);
        new ChangeLogger(galnenorApp).log(TABLE, contentValues, ChangeType.INSERT, "Sign", true);
    }

    @Override
    public void update(PrufSign prufSign) {
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
        ContentValues values = loadContentValues(prufSign);
        // The change is logged before the row is rewritten; the WHERE uses the same _id that
        // loadContentValues also writes into the values.
        new ChangeLogger(galnenorApp).logUpdate(TABLE, COLUMNS, values, prufSign.getId(), "_id", "Sign", true);
        db.update(TABLE, values, "_id = ?", new String[]{Integer.toString(prufSign.getId())});
    }

    /**
     * Loads the content values to do an upsert on PR_PRUFSIGN
     *
     * @param prufSign The object to retrieve the values from.
     * @return the content values to do an upsert on PR_PRUFSIGN
     */
    private ContentValues loadContentValues(PrufSign prufSign) {
        ContentValues values = new ContentValues();
        values.put("_id", prufSign.getId());
        values.put("PARENTLFD_NR", prufSign.getParentId());
        // NO_WRAP keeps the encoded text free of line breaks, so BILD holds one continuous string.
        values.put("BILD", BASE64_PREFIX + Base64.encodeToString(prufSign.getBild(), Base64.NO_WRAP));
        values.put("MODI_D", prufSign.getModiD());
        values.put("MODI_Z", prufSign.getModiZ());
        values.put("BEARBEITER", prufSign.getBearbaiter());
        return values;
    }

    @Override
    public void delete(int id) {
        // We do not really delete anything.
    }

    @Override
    public PrufSign findByBarcode(String barcode) {
        return null;
    }

    @Override
    public PrufSign find(int id) {
        return null;
    }

    @Override
    public List<PrufSign> findAll() {
        // Callers get an empty list, never null.
        return Collections.emptyList();
    }
}
