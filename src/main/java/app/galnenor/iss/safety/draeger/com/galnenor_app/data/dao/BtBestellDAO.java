/*
 * Lists orders from BT_BESTELL and records booking text for an order. Reads go straight to the
 * database through rowIntoObject. The two-argument insert does not write to BT_BESTELL itself; it
 * builds a minimal set of values and passes them to ChangeLogger as an INSERT keyed by the order's
 * LfdNr.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Order;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeType;

import java.util.ArrayList;
import java.util.List;

public class BtBestellDAO extends GenericDAO implements AbstractDAO<Order> {

    public final static String TABLE_NAME = "BT_BESTELL";

    /**
     * Only these columns are fetched, so rowIntoObject can fill just the id, date, supplier name,
     * order number and status.
     */
    protected static final String[] COLUMNS = new String[] {"_id", "STATUS", "BESTELLNR", "BESTELL_D", "LIEFERANTNAME1"};

    public BtBestellDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public void insert(Order order) {
    }

    /**
     * The logged values hold only _id and BUCHUNGSTEXT; none of the order's other fields are
     * passed on.
     */
    public void insert(Order order, String bookingText) {

        ContentValues values = loadContentValues(order, bookingText);
        new ChangeLogger(this.galnenorApp).log(TABLE_NAME, values, ChangeType.INSERT, String.valueOf(order.getLfdNr()));
    }

    @Override
    public void update(Order order) {
    }

    @Override
    public void delete(int id) {
    }

    @Override
    public Order find(int id) {
        return null;
    }

    @Override
    public List<Order> findAll() {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // No filter is applied. Rows are sorted by BESTELL_D descending, using SQLite's comparison
        // of the stored values.
        Cursor cursor = db.query(TABLE_NAME, COLUMNS, null, null, null, null, "BESTELL_D DESC");

        List<Order> orders = new ArrayList<>();

        while (cursor.moveToNext()) {
            Order order = rowIntoObject(cursor);
            orders.add(order);
        }

        cursor.close();

        return orders;
    }

    @Override
    public Order findByBarcode(String barcode) {
        return null;
    }

    private Order rowIntoObject(Cursor cursor) {
        Order order = new Order();
        order.setLfdNr(cursor.getInt(cursor.getColumnIndex("_id")));
        order.setOrderDate(cursor.getString(cursor.getColumnIndex("BESTELL_D")));
        order.setLieferant(cursor.getString(cursor.getColumnIndex("LIEFERANTNAME1")));
        order.setBestellNr(cursor.getString(cursor.getColumnIndex("BESTELLNR")));
        order.setStatus(cursor.getString(cursor.getColumnIndex("STATUS")));
        return order;
    }

    private ContentValues loadContentValues(Order order, String bookingText) {
        ContentValues values = new ContentValues();
        values.put("_id", order.getLfdNr());
        values.put("BUCHUNGSTEXT", bookingText);
        return values;
    }

}
