/*
 * Maps rows of table PR_WART to PrWart objects looked up by _id. find queries the matching row and
 * hands the cursor to rowIntoObject, which copies the columns into a new PrWart and converts the
 * text INTERVALL column to an int.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrWart;

import java.util.ArrayList;
import java.util.List;

public class PrWartDAO extends GenericDAO implements AbstractDAO<PrWart> {

    public static final String TABLE = "PR_WART";
    /**
     * Projection for find. rowIntoObject reads each of these columns by name, so all of them must
     * stay listed here.
     */
    protected static final String[] QUERY = new String[] {
            "_id",
            "INTERVALL",
            "EINHEIT",
            "PRIORITY",
            "PRUFANLASS",
            "BEZEICH"
    };

    public PrWartDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public void insert(PrWart device) {

    }

    @Override
    public void update(PrWart device) {

    }

    @Override
    public void delete(int id) {

    }

    @Override
    public PrWart find(int id) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor c = db.query(
                TABLE,
                QUERY,
                QUERY[0] + "  = ?",
                new String[] {
                        Integer.toString(id)
                },
                null,
                null,
                null
        );
        // Positions the cursor on the row matched by _id before mapping it.
        c.moveToFirst();
        PrWart wart = rowIntoObject(c);
        c.close();
        return wart;
    }

    private PrWart rowIntoObject(Cursor c) {
        PrWart p = new PrWart();
        p.setLfdNr(c.getInt(c.getColumnIndex("_id")));
        p.setPrufanlass(c.getString(c.getColumnIndex("PRUFANLASS")));
        // INTERVALL is read as text and parsed here rather than read with getInt.
        String intervall = c.getString(c.getColumnIndex("INTERVALL"));
        try {
            p.setInterval(Integer.parseInt(intervall));
        } catch (NumberFormatException ex) {
            // A null or non-numeric INTERVALL, e.g. "12a", falls back to 0, while "12" gives 12.
            p.setInterval(0);
        }
        p.setEinheit(c.getInt(c.getColumnIndex("EINHEIT")));
        p.setPriority(c.getInt(c.getColumnIndex("PRIORITY")));
        p.setBezeich(c.getString(c.getColumnIndex("BEZEICH")));
        return p;
    }

    @Override
    public List<PrWart> findAll() {
        return new ArrayList<>();
    }

    @Override
    public PrWart findByBarcode(String barcode) {
        return null;
    }

}
