/*
 * Reads single MAT_SET_ERBEN rows by _id and maps them into MatSetErben objects. find queries with
 * the id bound as an argument and moves to the first row. It builds the object from that row
 * through rowIntoObject, then closes the cursor before returning.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.database.Cursor;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MatSetErben;

import java.util.ArrayList;
import java.util.List;

public class MatSetErbenDAO extends GenericDAO<MatSetErben> implements AbstractDAO<MatSetErben> {

    public static final String TABLE = "MAT_SET_ERBEN";
    /**
     * Projection for find. rowIntoObject reads each of these five names by column name.
     */
    protected static final String[] QUERY = {"_id", "FK_MAT_SET", "MODUL", "ART", "TYP"};

    public MatSetErbenDAO(GalnenorApp application) {
        super(application);
    }

    @Override
    public List<MatSetErben> findAll() {
        return new ArrayList<MatSetErben>();
    }

    @Override
    public MatSetErben find(int id) {
        Cursor cursor = sqLiteHelper.getReadableDatabase().query(TABLE, QUERY, "_id  = ?", new String[]{Integer.toString(id)}, null, null, null);
        // Positions the cursor on the first matching row so rowIntoObject reads from it.
        cursor.moveToFirst();
        MatSetErben matSetErben = rowIntoObject(cursor);
        // Closed after mapping, because the values are copied out of the cursor first.
        cursor.close();
        return matSetErben;
    }

    private MatSetErben rowIntoObject(Cursor cursor) {
        MatSetErben matSetErben = new MatSetErben();
        matSetErben.setLfdNr(cursor.getInt(cursor.getColumnIndex("_id")));
        // The FK_MAT_SET key is stored through setMatSet as a plain int.
        matSetErben.setMatSet(cursor.getInt(cursor.getColumnIndex("FK_MAT_SET")));
        matSetErben.setModul(cursor.getInt(cursor.getColumnIndex("MODUL")));
        matSetErben.setArt(cursor.getInt(cursor.getColumnIndex("ART")));
        matSetErben.setTyp(cursor.getInt(cursor.getColumnIndex("TYP")));
        return matSetErben;
    }

    @Override
    public void insert(MatSetErben matSetErben) {

    }

    @Override
    public void update(MatSetErben matSetErben) {

    }

    @Override
    public void delete(int id) {

    }

    @Override
    public MatSetErben findByBarcode(String barcode) {
        return null;
    }
}
