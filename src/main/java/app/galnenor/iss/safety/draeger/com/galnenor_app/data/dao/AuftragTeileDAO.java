/*
 * Reads and updates rows of the AUFTRAGN_TEILE table, joining BM_TEILE to attach each part's
 * BEZEICH as the spare part name. All three read paths select the same six columns and hand each
 * cursor row to rowIntoObject, while update writes every table column back through
 * loadContentValues keyed on _id. insertForDelivery takes a different route:
 * loadContentValuesDelivery inserts a two-column row and returns values enriched with article
 * data, which are then passed to ChangeLogger as an INSERT entry. Database handles come from
 * sqLiteHelper inherited from GenericDAO, and each cursor is closed before its method returns.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Artikel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.AuftragTeile;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeType;

import java.util.ArrayList;
import java.util.List;

public class AuftragTeileDAO extends GenericDAO implements AbstractDAO<AuftragTeile> {

    public static final String TABLE_NAME = "AUFTRAGN_TEILE";

    protected static final String[] COLUMNS = {
            "_id",
            "AUFTRAGN",
            "BM_TEILE",
            "SOLL",
            "IST"
    };

    public AuftragTeileDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public void insert(AuftragTeile auftragTeile) {
    }

    @Override
    public void update(AuftragTeile auftragTeile) {
        // Overwrites the whole row whose _id equals getLfdNr(), including _id itself with the same
        // value; a null SOLL is written as SQL NULL.
        SQLiteDatabase sqLiteDatabase = sqLiteHelper.getWritableDatabase();
        sqLiteDatabase.update(
                TABLE_NAME,
                this.loadContentValues(auftragTeile),
                "_id = ?",
                new String[]{Integer.toString(auftragTeile.getLfdNr())});
    }

    public void insertForDelivery(AuftragTeile auftragTeile, Artikel artikel) {
        //AUFTRAGN_TEILE
        ContentValues values = this.loadContentValuesDelivery(auftragTeile, artikel);
        // The row is already in the table at this point, because loadContentValuesDelivery inserts
        // it; the log entry is labelled with the running number, so lfdNr 17 gives "AUFTRAGTEILE -
        // 17".
        new ChangeLogger(galnenorApp).log(TABLE_NAME, values, ChangeType.INSERT, "AUFTRAGTEILE - " + auftragTeile.getLfdNr(), true);
    }

    @Override
    public void delete(int id) {
    }

    @Override
    public AuftragTeile find(int id) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        String[] columns = {
                "au._id",
                "au.AUFTRAGN",
                "au.BM_TEILE",
                "au.SOLL",
                "au.IST",
                "bt.BEZEICH"};

        // Inner join, so a part whose BM_TEILE value has no matching row in BM_TEILE is not
        // returned.
        Cursor cursor = db.query(TABLE_NAME
                        + " au JOIN BM_TEILE bt ON (BM_TEILE = bt._id)",
                columns,
                "au._id  = ?",
                new String[]{Integer.toString(id)},
                null,
                null,
                null);
        cursor.moveToFirst();
        AuftragTeile auftragTeile = this.rowIntoObject(cursor);
        cursor.close();
        return auftragTeile;
    }

    public List<AuftragTeile> findByAuftrag(int auftragN) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        String[] columns = {
                "au._id",
                "au.AUFTRAGN",
                "au.BM_TEILE",
                "au.SOLL",
                "au.IST",
                "bt.BEZEICH"};

        // only parts with an open quantity
        String where = "au.AUFTRAGN = ? AND (au.SOLL - au.IST > 0)";

        // Inner join plus the open-quantity filter: SOLL 5 with IST 3 gives 2 and is kept, SOLL 3
        // with IST 3 gives 0 and is dropped, and a NULL SOLL makes the difference NULL, so that
        // row is dropped as well.
        Cursor cursor = db.query(TABLE_NAME
                        + " au JOIN BM_TEILE bt ON (au.BM_TEILE = bt._id)",
                columns,
                where,
                new String[]{String.valueOf(auftragN)},
                null,
                null,
                null);

        List<AuftragTeile> auftragTeileList = new ArrayList<>();

        // moveToNext starts before the first row, so an empty result leaves the list empty instead
        // of failing.
        while (cursor.moveToNext()) {
            auftragTeileList.add(rowIntoObject(cursor));
        }
        cursor.close();

        return auftragTeileList;
    }

    @Override
    public List<AuftragTeile> findAll() {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        String[] columns = {
                "au._id",
                "au.AUFTRAGN",
                "au.BM_TEILE",
                "au.SOLL",
                "au.IST",
                "bt.BEZEICH"};

        // LEFT JOIN, unlike find and findByAuftrag, keeps parts without a matching BM_TEILE row;
        // their BEZEICH, and so their spare part name, comes back null.
        Cursor cursor = db.query(TABLE_NAME
                        + " au LEFT JOIN BM_TEILE bt ON (au.BM_TEILE = bt._id)",
                columns,
                null,
                null,
                null,
                null,
                null);

        List<AuftragTeile> auftragTeileList = new ArrayList<>();

        while (cursor.moveToNext()) {
            auftragTeileList.add(rowIntoObject(cursor));
        }
        cursor.close();

        return auftragTeileList;
    }

    @Override
    public AuftragTeile findByBarcode(String barcode) {
        return null;
    }

    private AuftragTeile rowIntoObject(Cursor cursor) {
        AuftragTeile auftragTeile = new AuftragTeile();

        auftragTeile.setLfdNr(cursor.getInt(cursor.getColumnIndex("_id")));
        auftragTeile.setAuftragN(cursor.getInt(cursor.getColumnIndex("AUFTRAGN")));
        auftragTeile.setBmTeile(cursor.getInt(cursor.getColumnIndex("BM_TEILE")));
        // Only SOLL keeps a database NULL as null; IST is read with getDouble directly.
        if (cursor.isNull(cursor.getColumnIndex("SOLL"))) {
            auftragTeile.setSoll(null);
        } else {
            auftragTeile.setSoll(cursor.getDouble(cursor.getColumnIndex("SOLL")));
        }
        auftragTeile.setIst(cursor.getDouble(cursor.getColumnIndex("IST")));
        auftragTeile.setSparePartName(cursor.getString(cursor.getColumnIndex("BEZEICH")));

        return auftragTeile;
    }

    private ContentValues loadContentValues(AuftragTeile auftragTeile) {
        ContentValues values = new ContentValues();
        values.put("_id", auftragTeile.getLfdNr());
        values.put("AUFTRAGN", auftragTeile.getAuftragN());
        values.put("BM_TEILE", auftragTeile.getBmTeile());
        values.put("SOLL", auftragTeile.getSoll());
        values.put("IST", auftragTeile.getIst());
        return values;
    }

    /**
     * Inserts the row with only _id and AUFTRAGN, then adds the article
     * columns to the returned values for the change log.
     */
    private ContentValues loadContentValuesDelivery(AuftragTeile auftragTeile, Artikel artikel) {
        ContentValues values = new ContentValues();
        values.put("_id", auftragTeile.getLfdNr());
        values.put("AUFTRAGN", auftragTeile.getAuftragN());

        // Must stay before the article puts: ContentValues is mutable, so anything put earlier
        // would become part of this insert.
        insertWithErrorLog(TABLE_NAME, null, values);

        values.put("BT_LA", artikel.getLfdNr());
        values.put("MENGE", artikel.getNewCount());
        values.put("MWST", artikel.getTax());
        values.put("E_PREIS", artikel.getPrice());
        values.put("RABATT", artikel.getDiscount());
        // IS_A is a fixed 2 on every delivery log entry, whatever the article.
        values.put("IS_A", 2);
        return values;
    }
}
