/*
 * Reads PV_GRUPP, which links a person's id in PV_LFD_NR to a group name in GRUPPE. find fetches
 * one link by its own _id, and findByPerson fetches every link of one person. Both go through
 * rowIntoObject, which reads columns by name.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AbstractDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.GenericDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.PersonGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public class PersonGroupDAO extends GenericDAO implements AbstractDAO<PersonGroup> {

    /**
     * Public so other code can name the table.
     */
    public static final String TABLE_NAME = "PV_GRUPP";

    /**
     * Projection for both queries; rowIntoObject needs all three names present.
     */
    private static final String[] QUERY = new String[]{
            "_id", // 0
            "PV_LFD_NR", // 1
            "GRUPPE" // 2
    };

    public PersonGroupDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public void insert(PersonGroup entity) {
    }

    @Override
    public void update(PersonGroup entity) {
    }

    @Override
    public List<PersonGroup> findAll() {
        return Collections.emptyList();
    }

    /**
     * Returns null when no row carries that _id, because moveToFirst then returns false.
     */
    @Override
    public PersonGroup find(int lfdNr) {
        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();

        String whereCondition = "_id  = ?";

        Cursor cursor = database.query(TABLE_NAME, QUERY, whereCondition, new String[]{Integer.toString(lfdNr)}, null, null, null);

        PersonGroup personGroup = null;
        if (cursor.moveToFirst()) {
            personGroup = rowIntoObject(cursor);
        }
        cursor.close();
        return personGroup;
    }

    @Override
    public PersonGroup findByBarcode(String barcode) {
        return null;
    }

    @Override
    public void delete(int id) {
    }

    /**
     * Matches on PV_LFD_NR, the person's id. An empty list means the person is in no group, and
     * duplicate group rows each produce their own entry.
     */
    public List<PersonGroup> findByPerson(int lfdNr) {
        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();

        String whereCondition = "PV_LFD_NR  = ?";

        Cursor cursor = database.query(TABLE_NAME, QUERY, whereCondition, new String[]{Integer.toString(lfdNr)}, null, null, null);

        List<PersonGroup> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            result.add(rowIntoObject(cursor));
        }
        cursor.close();
        return result;
    }

    /**
     * _id becomes the link's id, PV_LFD_NR the person id and GRUPPE the group text.
     */
    private PersonGroup rowIntoObject(Cursor cursor) {
        PersonGroup personGroup = new PersonGroup();
        personGroup.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        personGroup.setPersonId(cursor.getInt(cursor.getColumnIndex("PV_LFD_NR")));
        personGroup.setGruppe(cursor.getString(cursor.getColumnIndex("GRUPPE")));
        return personGroup;
    }
}
