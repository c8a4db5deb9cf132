/*
 * Stores and reads LAUFKARTE rows keyed by the running number. The _id column holds lfdNr,
 * EINSTELLUNG holds the reason and PRUFANLASS holds the test id. insert maps the entity through
 * loadContentValues and hands it to the inherited insertWithErrorLog. find reads the same three
 * columns back, and delete removes a row by _id. findAll, update and findByBarcode are not
 * implemented and return empty results or do nothing.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.Cursor;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Laufkarte;

import java.util.Collections;
import java.util.List;

public class LaufkarteDAO extends GenericDAO implements AbstractDAO<Laufkarte>{
    public LaufkarteDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    public static final String TABLE = "LAUFKARTE";
    protected static final String[] COLUMNS = new String[] {"_id", "EINSTELLUNG", "PRUFANLASS"};

    private ContentValues loadContentValues(Laufkarte laufkarte){
        ContentValues values = new ContentValues();
        // The running number doubles as the primary key, so the same lfdNr can exist only once in
        // the table.
        values.put("_id", laufkarte.getLfdNr());
        values.put("EINSTELLUNG", laufkarte.getReason());
        values.put("PRUFANLASS", laufkarte.getTestId());

        return values;
    }

    @Override
    public void insert(Laufkarte entity) {
        final ContentValues contentValues = loadContentValues(entity);
        insertWithErrorLog(TABLE, null, contentValues);
    }

    @Override
    public void delete(int id) {
        // Deletes by the same _id that insert filled from lfdNr.
        sqLiteHelper.getWritableDatabase().delete(TABLE, "_id = ?", new String[]{String.valueOf(id)});
    }

    @Override
    public List<Laufkarte> findAll() {
        return Collections.emptyList();
    }

    @Override
    public Laufkarte find(int id) {
        Cursor cursor = sqLiteHelper.getReadableDatabase().query(TABLE, COLUMNS, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        // A new Laufkarte is returned even when no row matches, so callers cannot detect absence
        // by checking for null.
        Laufkarte laufkarte = new Laufkarte();
        if (cursor.moveToFirst()){
            laufkarte.setLfdNr(cursor.getInt(cursor.getColumnIndex("_id")));
            laufkarte.setReason(cursor.getInt(cursor.getColumnIndex("EINSTELLUNG")));
            laufkarte.setTestId(cursor.getInt(cursor.getColumnIndex("PRUFANLASS")));
        }

        cursor.close();
        return laufkarte;
    }

    @Override
    public void update(Laufkarte entity) {

    }

    @Override
    public Laufkarte findByBarcode(String code) {
        return null;
    }
}
