/*
 * Reads PV_ABT, which links a person's id in PV_LFD_NR to a department name in ABTEILUNG, one row
 * per link. find loads one link by its own _id, and findByPerson loads all links of one person.
 * Both map rows through rowIntoObject. The same table backs the department subqueries in
 * PersonDAO.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AbstractDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.GenericDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.PersonDepartment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public class PersonDepartmentDAO extends GenericDAO implements AbstractDAO<PersonDepartment> {

    /**
     * Public so other code can name the table.
     */
    public static final String TABLE_NAME = "PV_ABT";

    /**
     * Projection for both queries; rowIntoObject needs all three names present.
     */
    private static final String[] QUERY = new String[]{
            "_id", // 0
            "PV_LFD_NR", // 1
            "ABTEILUNG" // 2
    };

    public PersonDepartmentDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public void insert(PersonDepartment entity) {
    }

    @Override
    public void update(PersonDepartment entity) {

    }

    @Override
    public List<PersonDepartment> findAll() {
        return Collections.emptyList();
    }

    /**
     * Looks up a single link by this table's own _id and returns null when no row has it.
     */
    @Override
    public PersonDepartment find(int lfdNr) {
        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();

        String whereCondition = "_id  = ?";

        Cursor cursor = database.query(TABLE_NAME, QUERY, whereCondition, new String[]{Integer.toString(lfdNr)}, null, null, null);

        PersonDepartment personDepartment = null;
        if (cursor.moveToFirst()) {
            personDepartment = rowIntoObject(cursor);
        }
        cursor.close();
        return personDepartment;
    }

    @Override
    public PersonDepartment findByBarcode(String barcode) {
        return null;
    }

    @Override
    public void delete(int id) {
    }

    /**
     * lfdNr is the person's id and is matched against PV_LFD_NR, not this table's _id. A person
     * with no departments yields an empty list, and one with several yields one entry per row,
     * duplicates included.
     */
    public List<PersonDepartment> findByPerson(int lfdNr) {
        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();

        // select departments using person id (lfdNr)
        String whereCondition = "PV_LFD_NR  = ?";
        Cursor cursor = database.query(TABLE_NAME, QUERY, whereCondition, new String[]{Integer.toString(lfdNr)}, null, null, null);

        List<PersonDepartment> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            result.add(rowIntoObject(cursor));
        }
        cursor.close();
        return result;
    }

    /**
     * Reads columns by name: _id becomes the id, PV_LFD_NR the person id and ABTEILUNG the
     * department text.
     */
    private PersonDepartment rowIntoObject(Cursor cursor) {
        PersonDepartment personDepartment = new PersonDepartment();
        personDepartment.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        personDepartment.setPersonId(cursor.getInt(cursor.getColumnIndex("PV_LFD_NR")));
        personDepartment.setAbteilung(cursor.getString(cursor.getColumnIndex("ABTEILUNG")));
        return personDepartment;
    }
}
