/*
 * Reads order rows of BT_BESTELLPOS for one parent order and records deliveries against them.
 * findByParent joins each row to a BM_TEILE article or a KKSTAMM entry and maps it through
 * rowIntoObject, which prefers the article data and falls back to the KKSTAMM data. update first
 * adds the newly delivered count to BEREITS_GEBUCHT in the local table. It then hands the
 * delivery, with its target storage item, to ChangeLogger; insert performs only this logging step.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.OrderRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BtBestellPosDAO extends GenericDAO implements AbstractDAO<OrderRow> {

    public final static String TABLE_NAME = "BT_BESTELLPOS";

    /**
     * The aliases keep the joined id, name and key columns apart. ARTIKEL_ET_STAMM and KK_STAMM
     * show which join matched, while ET_STAMM_BEZEICH, ET_STAMM_SCHLUESSEL and KK_LAGER_SCHLUESSEL
     * carry the two possible names and keys.
     */
    protected static final String[] COLUMNS = new String[] {"b._id", "b.BEREITS_GEBUCHT", "b.PARENTLFD_NR", "b.ET_STAMM", "b.MENGE",
            "bm.BEZEICH as ET_STAMM_BEZEICH", "bm._id as ARTIKEL_ET_STAMM", "bm.SCHLUESSEL as ET_STAMM_SCHLUESSEL",
            "k.SCHLUESSEL as KK_LAGER_SCHLUESSEL", "k.GROESSENSYSTEM", "k._id as KK_STAMM", "b.EIGENSCHAFTEN", "bm.CHARGEN"};

    public BtBestellPosDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public void insert(OrderRow orderRow) {
        ContentValues values = loadContentValues(orderRow);
        new ChangeLogger(this.galnenorApp).log(TABLE_NAME, values, ChangeType.INSERT, String.valueOf(orderRow.getLfdNr()), true);
    }

    @Override
    public void update(OrderRow orderRow) {
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
        ContentValues internalValues = loadContentValuesForInteralUpdate(orderRow);
        // The local total is written before logging, so any later read of this row sees the new
        // BEREITS_GEBUCHT.
        db.update(TABLE_NAME, internalValues, "_id = ?", new String[] { Integer.toString(orderRow.getLfdNr())});

        ContentValues values = loadContentValues(orderRow);
        new ChangeLogger(this.galnenorApp).log(TABLE_NAME, values, ChangeType.UPDATE, String.valueOf(orderRow.getLfdNr()), true);
    }

    @Override
    public void delete(int id) {
    }

    @Override
    public OrderRow find(int id) {
        return null;
    }

    @Override
    public List<OrderRow> findAll() {
        return Collections.emptyList();
    }

    @Override
    public OrderRow findByBarcode(String barcode) {
        return null;
    }

    public List<OrderRow> findByParent(int parentId) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // The IS NOT NULL test excludes rows whose article and KKSTAMM references both fail to
        // resolve. Each returned row therefore has at least one joined source for its name and
        // key.
        Cursor cursor = db.query(TABLE_NAME + " b LEFT JOIN BM_TEILE bm ON (b.ET_STAMM = bm._id) LEFT JOIN KKSTAMM k ON (k._id = b.KK_STAMM)", COLUMNS,
                "PARENTLFD_NR = ? AND (bm._id IS NOT NULL OR k._id IS NOT NULL) ",
                new String[] { String.valueOf(parentId) }, null, null, null);

        List<OrderRow> orderRows = new ArrayList<>();

        while (cursor.moveToNext()) {
            OrderRow orderRow = rowIntoObject(cursor);
            orderRows.add(orderRow);
        }

        cursor.close();

        return orderRows;
    }

    private OrderRow rowIntoObject(Cursor cursor) {
        OrderRow orderPos = new OrderRow();
        orderPos.setLfdNr(cursor.getInt(cursor.getColumnIndex("_id")));
        orderPos.setDelivered(cursor.getDouble(cursor.getColumnIndex("BEREITS_GEBUCHT")));
        orderPos.setParentLfdNr(cursor.getInt(cursor.getColumnIndex("PARENTLFD_NR")));
        orderPos.setMenge(cursor.getDouble(cursor.getColumnIndex("MENGE")));
        orderPos.setSize(cursor.getString(cursor.getColumnIndex("EIGENSCHAFTEN")));
        orderPos.setChargen(cursor.getInt(cursor.getColumnIndex("CHARGEN")));

        // An article match takes precedence: ET_STAMM is set when the joined article id is
        // non-zero, otherwise KK_STAMM when that is non-zero. At most one of the two references is
        // set.
        if (cursor.getInt(cursor.getColumnIndex("ARTIKEL_ET_STAMM")) != 0) {
            orderPos.setEtStamm(cursor.getInt(cursor.getColumnIndex("ET_STAMM")));
        } else if (cursor.getInt(cursor.getColumnIndex("KK_STAMM")) != 0) {
            orderPos.setKkStamm(cursor.getInt(cursor.getColumnIndex("KK_STAMM")));
        }

        // Name and key follow the same precedence: the BM_TEILE value is used when present,
        // otherwise GROESSENSYSTEM and the KKSTAMM key.
        if (cursor.getString(cursor.getColumnIndex("ET_STAMM_BEZEICH")) != null) {
            orderPos.setBezeich(cursor.getString(cursor.getColumnIndex("ET_STAMM_BEZEICH")));
        } else {
            orderPos.setBezeich(cursor.getString(cursor.getColumnIndex("GROESSENSYSTEM")));
        }

        if (cursor.getString(cursor.getColumnIndex("ET_STAMM_SCHLUESSEL")) != null) {
            orderPos.setSchluessel(cursor.getString(cursor.getColumnIndex("ET_STAMM_SCHLUESSEL")));
        } else {
            orderPos.setSchluessel(cursor.getString(cursor.getColumnIndex("KK_LAGER_SCHLUESSEL")));
        }

        return orderPos;
    }

    private ContentValues loadContentValues(OrderRow orderRow) {
        ContentValues values = new ContentValues();
        values.put("_id", orderRow.getLfdNr());

        // The selected item's id goes to BT_LA for an article row or to KKLAGER for a KKSTAMM row.
        // getSelectedItem must be non-null when either reference is positive, and a row with
        // neither reference gets no storage column.
        if (orderRow.getEtStamm() > 0) {
            values.put("BT_LA", orderRow.getSelectedItem().getItemId());
        } else if (orderRow.getKkStamm() > 0) {
            values.put("KKLAGER", orderRow.getSelectedItem().getItemId());
        }

        values.put("LIEFER_AKTUELLE", orderRow.getNewCount());
        return values;
    }

    private ContentValues loadContentValuesForInteralUpdate(OrderRow orderRow) {
        ContentValues values = new ContentValues();
        values.put("_id", orderRow.getLfdNr());
        // Adds the new count to the amount already delivered; for example, delivered 4 and a new
        // count of 2 store 6.
        values.put("BEREITS_GEBUCHT", orderRow.getNewCount() + orderRow.getDelivered());
        return values;
    }

}
