/*
 * Stores signatures in AUSRUECK_SIGN as Base64 text and logs each insert and update with
 * ChangeLogger under the fixed text "Sign". loadContentValues turns the signature bytes into a
 * prefixed string, so the table write and the log call in each path see the same text value.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.AusrueckSign;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeType;

import java.util.Collections;
import java.util.List;

public class AusrueckSignDAO extends GenericDAO implements AbstractDAO<AusrueckSign> {

    public static final String TABLE = "AUSRUECK_SIGN";
    /**
     * The prefix precedes the encoded data in UNTERSCHRIFT, so its six characters are not part of
     * the Base64 text.
     */
    private static final String BASE64_PREFIX = "BASE64";
    protected static final String[] COLUMNS = {
            "_id",
            "PARENTLFD_NR",
            "UNTERSCHRIFT",
    };

    public AusrueckSignDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public void insert(AusrueckSign ausrueckSign) {
        ContentValues contentValues = this.loadContentValues(ausrueckSign);
        insertWithErrorLog(TABLE, null, contentValues);
        new ChangeLogger(galnenorApp).log(TABLE, contentValues, ChangeType.INSERT, "Sign", true);
    }

    @Override
    public void update(AusrueckSign ausrueckSign) {
        SQLiteDatabase sqLiteDatabase = sqLiteHelper.getWritableDatabase();
        ContentValues values = this.loadContentValues(ausrueckSign);
        // The log call comes before the database update, and the same map with the encoded
        // signature is passed to both.
        new ChangeLogger(galnenorApp).logUpdate(TABLE, COLUMNS, values, ausrueckSign.getLfdNr(), "_id", "Sign", true);
        sqLiteDatabase.update(
                TABLE,
                values,
                "_id = ?",
                new String[]{Integer.toString(ausrueckSign.getLfdNr())});
    }

    @Override
    public void delete(int id) {
    }

    @Override
    public AusrueckSign find(int id) {
        return null;
    }

    @Override
    public List<AusrueckSign> findAll() {
        return Collections.emptyList();
    }

    @Override
    public AusrueckSign findByBarcode(String barcode) {
        return null;
    }


    private ContentValues loadContentValues(AusrueckSign ausrueckSign) {
        ContentValues values = new ContentValues();
        values.put("_id", ausrueckSign.getLfdNr());
        values.put("PARENTLFD_NR", ausrueckSign.getParentlfdNr());
        // NO_WRAP keeps the encoding on one line; for example the bytes 1, 2, 3 encode to AQID, so
        // the column holds BASE64AQID.
        String s = BASE64_PREFIX + Base64.encodeToString(ausrueckSign.getSign(), Base64.NO_WRAP);
        values.put("UNTERSCHRIFT", s);
        return values;
    }
}
