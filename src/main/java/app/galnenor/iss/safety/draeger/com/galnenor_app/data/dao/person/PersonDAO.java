/*
 * Reads and updates people in PV_DB, mapping each row to a Person through rowIntoObject and back
 * to column values through loadContentValues. Lookups go by id, barcode, personnel number,
 * "NACHNAME, VORNAME" or a prefix search. The department-aware variants filter through a subquery
 * on PV_ABT, the person-to-department table also read by PersonDepartmentDAO, and build their IN
 * lists with generateQuestionMarks. A department set containing "-ALL-" drops the department
 * filter, and an empty set returns nothing. Single-row lookups return the first match or null;
 * list searches return a list that may be empty.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AbstractDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.GenericDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PersonDAO extends GenericDAO implements AbstractDAO<Person> {

    /**
     * Public so other code can refer to the table; update also passes it to ChangeLogger as the
     * table name.
     */
    public static final String TABLE_NAME = "PV_DB";

    /**
     * Projection shared by every query, and the column list given to ChangeLogger in update.
     * rowIntoObject reads each of these names, so the list and that method must stay in step.
     */
    private static final String[] QUERY = new String[]{
            "_id", // 0
            "VORNAME", // 1
            "NACHNAME", // 2
            "PERS_NR", // 3
            "BARCODE", // 4
            "GEBURT", // 5
            "EMAIL", // 6
            "AS_UEBERWACH", // 7
            "APP_PASSW", // 8
            "AUSGABE_SO_UUID", // 9
            "ENCRYPTION", // 10
            "LASTPWCHANGE" // 11
    };

    public PersonDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public void insert(Person entity) {
    }

    /**
     * The change is logged before the row is written, keyed by _id. Because loadContentValues
     * includes _id, the update also writes the id back with its own value. If no row has that id,
     * nothing changes.
     */
    @Override
    public void update(Person entity) {
        SQLiteDatabase database = sqLiteHelper.getWritableDatabase();
        ContentValues cv = loadContentValues(entity);

        ChangeLogger changeLogger = new ChangeLogger(galnenorApp);
        changeLogger.logUpdate(TABLE_NAME, QUERY, cv, entity.getLfdNr(), "_id", "PERSON_PASS_CHANGE", false);

        String whereClause = "_id = ?";

        database.update(TABLE_NAME, cv, whereClause, new String[]{Integer.toString(entity.getLfdNr())});
    }

    @Override
    public List<Person> findAll() {
        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();

        Cursor cursor = database.query(TABLE_NAME, QUERY, null, null, null, null, null);

        List<Person> result = new ArrayList<>();
        // moveToNext on a fresh cursor moves to the first row, so an empty table yields an empty
        // list.
        while (cursor.moveToNext()) {
            result.add(rowIntoObject(cursor));
        }
        cursor.close();
        return result;
    }

    /**
     * moveToFirst returns false when nothing matches, so the result stays null. When several rows
     * match, only the first is mapped.
     */
    @Override
    public Person find(int lfdNr) {
        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();
        String whereCondition = "_id  = ?";

        Cursor cursor = database.query(TABLE_NAME, QUERY, whereCondition, new String[]{Integer.toString(lfdNr)}, null, null, null);

        Person person = null;
        if (cursor.moveToFirst()) {
            person = rowIntoObject(cursor);
        }
        cursor.close();
        return person;
    }

    @Override
    public Person findByBarcode(String barcode) {
        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();
        String whereCondition = "BARCODE  = ?";

        Cursor cursor = database.query(TABLE_NAME, QUERY, whereCondition, new String[]{barcode}, null, null, null);

        Person person = null;
        if (cursor.moveToFirst()) {
            person = rowIntoObject(cursor);
        }
        cursor.close();
        return person;
    }

    public Person findByPersonNr(String personNr) {
        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();
        String whereCondition = "PERS_NR  = ?";

        Cursor cursor = database.query(TABLE_NAME, QUERY, whereCondition, new String[]{personNr}, null, null, null);

        Person person = null;
        if (cursor.moveToFirst()) {
            person = rowIntoObject(cursor);
        }
        cursor.close();
        return person;
    }

    public Person findByFullName(String fullname) {
        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();
        // With SQLite's || concatenation, a row with NACHNAME "B" and VORNAME "A" matches "B, A".
        // If either name is NULL, the whole expression is NULL and the row never matches.
        String whereCondition = "NACHNAME || ', ' || VORNAME = ?";

        Cursor cursor = database.query(TABLE_NAME, QUERY, whereCondition, new String[]{fullname}, null, null, null);

        Person person = null;
        if (cursor.moveToFirst()) {
            person = rowIntoObject(cursor);
        }
        cursor.close();
        return person;
    }

    @Override
    public void delete(int id) {
    }

    //searches for Person by Barcode or PersonNr and checks if Person is in Department
    public Person findByBarcodeOrPersonNrWithDepartments(String identField, Set<String> departmentNames) {
        // An empty set means no department is allowed, so no query is run.
        if (departmentNames.isEmpty()) {
            return null;
        }

        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();
        // Both leading placeholders take identField, so the one value is tried as a barcode and as
        // a personnel number.
        String whereCondition = "(UPPER(BARCODE) = ? OR UPPER(PERS_NR) = ?)";
        String[] depmentarray = departmentNames.toArray(new String[departmentNames.size()]);
        String[] identFields = new String[2];


        // Example: departments {X, Y} append "IN (?,?)" and give the arguments [ident, ident, X,
        // Y]. With "-ALL-", the two-element array is kept and any department is accepted.
        if (!departmentNames.contains("-ALL-")) {
            whereCondition = whereCondition + " AND _id IN (SELECT PV_LFD_NR FROM PV_ABT WHERE ABTEILUNG IN (" + generateQuestionMarks(depmentarray) + "))";
            identFields = new String[depmentarray.length + 2];
            System.arraycopy(depmentarray, 0, identFields, 2, depmentarray.length);
        }
        identFields[0] = identField;
        identFields[1] = identField;

        Cursor cursor = database.query(TABLE_NAME, QUERY, whereCondition, identFields, null, null, null);
        Person person = null;
        if (cursor.moveToFirst()) {
            person = rowIntoObject(cursor);
        }
        cursor.close();
        return person;
    }

    //searches for Persons by Barcode, PersonNr or name, at most 50 results
    public List<Person> searchByIdentFields(String identfield) {
        // Uppercasing the input and appending % below makes a case-insensitive prefix search. For
        // example, "ab" becomes "AB%" and matches a PERS_NR of "ab12".
        identfield = identfield.toUpperCase();
        // Passed as the query's LIMIT, which caps the list at 50 rows; the department variant
        // below has no cap.
        String limit = "50";
        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();
        // Rows without a first name are left out. Each of the other four columns is tried with the
        // same pattern.
        String whereCondition = "VORNAME IS NOT NULL AND (" +
                "upper(BARCODE) LIKE ? " +
                "OR upper(PERS_NR) LIKE ? " +
                "OR upper(VORNAME) LIKE ? " +
                "OR upper(NACHNAME) LIKE ?)";
        String[] identFields = new String[4];
        identfield = identfield + "%";
        identFields[0] = identfield;
        identFields[1] = identfield;
        identFields[2] = identfield;
        identFields[3] = identfield;
        Cursor cursor = database.query(TABLE_NAME,
                QUERY,
                whereCondition,
                identFields,
                null,
                null,
                null,
                limit);
        List<Person> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            result.add(rowIntoObject(cursor));
        }
        cursor.close();
        return result;
    }

    //searches for Persons by Barcode, PersonNr or name among departments
    public List<Person> searchByIdentFieldsWithDepartments(String identfield, Set<String> departmentNames) {
        List<Person> result = new ArrayList<>();
        if (departmentNames.isEmpty()) {
            return result;
        }

        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();
        String[] departmentArray = departmentNames.toArray(new String[departmentNames.size()]);
        // The department names fill the placeholders after the four search patterns, so they are
        // copied to index 4 onward.
        String whereCondition = "(upper(BARCODE) LIKE ? " +
                "OR upper(PERS_NR) LIKE ? " +
                "OR upper(VORNAME) LIKE ? " +
                "OR upper(NACHNAME) LIKE ? )AND _id IN (SELECT PV_LFD_NR FROM PV_ABT WHERE upper(ABTEILUNG) IN ("
                + generateQuestionMarks(departmentArray) + "))";
        String[] identFields = new String[4 + departmentArray.length];
        System.arraycopy(departmentArray, 0, identFields, 4, departmentArray.length);


        // "-ALL-" replaces both the condition and the argument array, which discards the copied
        // departments, so only the four patterns are bound.
        if (departmentNames.contains("-ALL-")) {
            whereCondition = "(upper(BARCODE) LIKE ? " +
                    "OR upper(PERS_NR) LIKE ? " +
                    "OR upper(VORNAME) LIKE ? " +
                    "OR upper(NACHNAME) LIKE ? )";
            identFields = new String[4];
        }

        // Runs after the array is chosen, so the pattern lands in whichever array the query uses.
        identfield = identfield.toUpperCase();
        identfield = identfield + "%";

        identFields[0] = identfield;
        identFields[1] = identfield;
        identFields[2] = identfield;
        identFields[3] = identfield;

        Cursor cursor = database.query(TABLE_NAME,
                QUERY,
                whereCondition,
                identFields,
                null,
                null,
                null);
        while (cursor.moveToNext()) {
            result.add(rowIntoObject(cursor));
        }
        cursor.close();
        return result;
    }

    /**
     * Builds a comma-separated placeholder list with one ? per element: 3 strings give "?,?,?", 1
     * gives "?" and 0 gives an empty string. Only the count of the strings matters, not their
     * contents.
     */
    public static String generateQuestionMarks(String[] strings) {
        int length = strings.length;
        StringBuilder qmarks = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            if (i == length - 1) {
                qmarks.append("?");
            } else {
                qmarks.append("?,");
            }
        }
        return qmarks.toString();
    }


    /**
     * Columns are found by name, so this works with any projection that holds all twelve names, in
     * any order.
     */
    private Person rowIntoObject(Cursor cursor) {
        Person person = new Person();
        person.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        person.setVorname(cursor.getString(cursor.getColumnIndex("VORNAME")));
        person.setNachname(cursor.getString(cursor.getColumnIndex("NACHNAME")));
        person.setPersNr(cursor.getString(cursor.getColumnIndex("PERS_NR")));
        person.setBarcode(cursor.getString(cursor.getColumnIndex("BARCODE")));
        person.setGeburt(cursor.getString(cursor.getColumnIndex("GEBURT")));
        person.setEmail(cursor.getString(cursor.getColumnIndex("EMAIL")));
        person.setAsUeberwach(cursor.getInt(cursor.getColumnIndex("AS_UEBERWACH")));
        person.setPassword(cursor.getString(cursor.getColumnIndex("APP_PASSW")));
        person.setAusgabeUUID(cursor.getString(cursor.getColumnIndex("AUSGABE_SO_UUID")));
        person.setEncryption(cursor.getInt(cursor.getColumnIndex("ENCRYPTION")));
        person.setLastPwChange(cursor.getString(cursor.getColumnIndex("LASTPWCHANGE")));
        return person;
    }

    /**
     * Maps a Person to the same twelve columns as QUERY. The id comes from getLfdNr and is written
     * to _id.
     */
    private ContentValues loadContentValues(Person entity) {
        ContentValues cv = new ContentValues();
        cv.put("_id", entity.getLfdNr());
        cv.put("BARCODE", entity.getBarcode());
        cv.put("VORNAME", entity.getVorname());
        cv.put("NACHNAME", entity.getNachname());
        cv.put("PERS_NR", entity.getPersNr());
        cv.put("GEBURT", entity.getGeburt());
        cv.put("EMAIL", entity.getEmail());
        cv.put("AS_UEBERWACH", entity.getAsUeberwach());
        cv.put("APP_PASSW", entity.getPassword());
        cv.put("AUSGABE_SO_UUID", entity.getAusgabeUUID());
        cv.put("ENCRYPTION", entity.getEncryption());
        cv.put("LASTPWCHANGE", entity.getLastPwChange());
        return cv;
    }
}
