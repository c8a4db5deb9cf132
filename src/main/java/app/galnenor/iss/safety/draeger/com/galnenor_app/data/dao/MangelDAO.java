/*
 * Stores and queries defect records in the MANGEL table through the SQLite helper and app object
 * inherited from GenericDAO. insert and update turn a Mangel into ContentValues, write and
 * change-log the row, then recompute the owning device's defect flag. Queries on the plain table
 * map rows with rowIntoObject. Queries that join PR_STAMM, PR_TYP and BM_STO1 to BM_STO7 use
 * rowIntoObjectWithDevice, which yields null for rows whose device module the user may neither
 * read nor change. In each query builder the argument list is filled in the same order as the '?'
 * placeholders appear in the WHERE text.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Mangel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MangelStatus;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.User;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsChecker;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class MangelDAO extends GenericDAO implements AbstractDAO<Mangel>{

    /**
     * Table name used by every query here and passed to ChangeLogger as the table of each logged
     * change.
     */
    public static final String TABLE = "MANGEL";

    public MangelDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public void insert(Mangel object) {
        // _id is taken from getLfdNr, so the row is inserted with that key as the object holds it.
        ContentValues cv = loadContentValues(object);
        checkNewMangel(cv);
        insertWithErrorLog(TABLE, null, cv);
        // The insert is logged only after insertWithErrorLog has been called, using the defect
        // text as the entry's label.
        new ChangeLogger(galnenorApp).log(TABLE, cv, ChangeType.INSERT, object.getMangelText());
        // Runs last, so the device flag is recomputed after this defect has been written.
        deviceUpdate(object);
    }

    /**
     * Drops MANGEL_NR when it holds the text of the "create new" spinner entry instead of a
     * number. It runs before insertWithErrorLog, so the stored row and the change log both omit it.
     */
    private void checkNewMangel(ContentValues cv) {
        String mangel = (String) cv.get("MANGEL_NR");
        if(mangel != null && mangel.equals(galnenorApp.getString(R.string.create_new_place_spinner_item))){
            cv.remove("MANGEL_NR");
        }
    }

    @Override
    public void update(Mangel object) {
        final SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
        ContentValues cv = loadContentValues(object);
        ChangeLogger changeLogger = new ChangeLogger(galnenorApp);
        // The change is logged before db.update runs, so logUpdate receives the key (_id =
        // getLfdNr) and COLUMNS while the table still holds the old row.
        changeLogger.logUpdate(TABLE,COLUMNS, cv, object.getLfdNr(), "_id", object.getMangelText(), false);
        db.update(TABLE, cv, "_id = ?", new String[]{Integer.toString(object.getLfdNr())});
        // As in insert, the device flag is recomputed only after the row has been written.
        deviceUpdate(object);
    }

    // Flags the device as defective while any of its defects is not done
    private void deviceUpdate(Mangel object) {
        // The device is looked up by the defect's STAMM id; a null result would fail at
        // getMangelList.
        Device device = new DeviceDAO(galnenorApp).find(object.getDeviceId());
        boolean hasNoOpenMangel = true;
        for(Mangel mangel : device.getMangelList()){
            // A defect with a null status also counts as open, since null differs from ERLEDIGT.
            // The loop stops at the first open defect, and an empty list leaves the flag at 0.
            if(mangel.getMangelStatus() != MangelStatus.ERLEDIGT){
                hasNoOpenMangel = false;
                break;
            }
        }
        device.setMangel(hasNoOpenMangel ? 0 : 1);
        new DeviceDAO(galnenorApp).updateWithoutLogging(device);
    }

    /**
     * Maps the Mangel's fields onto MANGEL columns for both insert and update; getMangelStatus
     * must not be null, since toString is called on it.
     */
    private ContentValues loadContentValues(Mangel object){
        ContentValues cv = new ContentValues();
        cv.put("_id", object.getLfdNr());
        cv.put("MANGEL", object.getMangelText());
        cv.put("BEMERKUNG", object.getBemerkung());
        cv.put("MANGEL_STATUS", object.getMangelStatus().toString());
        cv.put("STAMM", object.getDeviceId());
        cv.put("GESPERRT", object.getGesperrt());
        cv.put("FESTGEVON", object.getFestgevon());
        cv.put("DATUM", object.getDatum());
        cv.put("UHRZEIT", object.getUhrzeit());
        // MANGEL_NR may still hold the spinner text here. insert removes it afterwards through
        // checkNewMangel, while update writes it unchanged.
        cv.put("MANGEL_NR", object.getMangelNumber());
        cv.put("AKT_KM", object.getAktKm());
        cv.put("ERLEDIGEN_BIS", object.getErledigenBis());
        cv.put("FKT_STATUS", object.getFktStatus());
        cv.put("ERLEDIGT_AM", object.getErledigt());
        cv.put("ERFASS_ORGANISATION", object.getErfassOrganisation());
        cv.put("TODO_ORGANISATION", object.getTodoOrganisation());
        cv.put("AKT_BETR_H", object.getAktH());
        cv.put("PRIO", object.getPrio());
        cv.put("URSACHENCODE", object.getUrsachencode());
        cv.put("SCHADENSCODE", object.getSchadenscode());
        cv.put("TODO_USER", object.getTodoUser());
        cv.put("TODO_PKUSER", object.getTodoPkUser());
        cv.put("GESPERRT", object.getGesperrt());
        cv.put("FUNKTION", object.getFunktion());
        return cv;
    }

    @Override
    public void delete(int id) {
    }

    @Override
    public Mangel find(int id) {
        return null;
    }

    @Override
    public List<Mangel> findAll() {
        final SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // An empty selection with no arguments returns every row of MANGEL, with no filter on
        // status or rights.
        Cursor cursor = db.query(TABLE, //Table
                COLUMNS, //column
                "", //Selections
                new String[] {},null, null,null);

        List<Mangel> exportMangelList = new ArrayList<>();
        while (cursor.moveToNext()) {
            Mangel mangel = rowIntoObject(cursor);
            exportMangelList.add(mangel);
        }
        cursor.close();
        return exportMangelList;
    }

    public List<Mangel> findByDevice(int deviceId) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // Returns all defects of one device, whatever their status, without the rights check that
        // the joined queries apply.
        Cursor cursor = db.query(TABLE, //Table
                COLUMNS, //column
                "STAMM = ?", //Selections
                new String[] {Integer.toString(deviceId)},null, null,null);

        List<Mangel> mangelList = new ArrayList<>();
        while (cursor.moveToNext()) {
            Mangel mangel = rowIntoObject(cursor);
            mangelList.add(mangel);
        }
        cursor.close();
        return mangelList;
    }

    public List<Mangel> findByDevice(int deviceId, User user, boolean onlyOpen) {
        // Arguments go in placeholder order: device id, then the organisation if the user has one,
        // then pkUser for NO_PK_USER, then ERLEDIGT if the status filter is added. For example,
        // device 12, organisation "A", pkUser 7 and onlyOpen false give ["12", "A", "7",
        // "ERLEDIGT"].
        List<String> args = new ArrayList<>();
        String whereAppend0;
        args.add(String.valueOf(deviceId));
        // With an organisation, rows assigned to it or to no organisation (NULL or empty) match;
        // without one, only rows with no organisation match. NO_PK_USER then limits the result to
        // rows assigned to this user or to no user.
        if (user.getOrganisat() != null) {
            args.add(user.getOrganisat());
            args.add(String.valueOf(user.getPkUser()));
            whereAppend0 = "(STAMM = ?) AND(m.TODO_ORGANISATION = ? "
                    + "OR m.TODO_ORGANISATION IS NULL "
                    + "OR m.TODO_ORGANISATION = '')"
                    + NO_PK_USER;
        } else {
            args.add(String.valueOf(user.getPkUser()));
            whereAppend0 = "(STAMM = ?) AND("
                    + " m.TODO_ORGANISATION IS NULL "
                    + "OR m.TODO_ORGANISATION = '')"
                    + NO_PK_USER;
        }
        // The status filter is appended only when onlyOpen is false. It drops ERLEDIGT rows, and
        // because NULL <> ? is never true in SQL it drops rows with a NULL status too.
        if (!onlyOpen) {
            whereAppend0 = whereAppend0.concat(MANGEL_STATUS_NOT_EQUALS);
            args.add(MangelStatus.ERLEDIGT.name());
        }
        String[] argArray = args.toArray(new String[0]);
        final SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // The select list is passed as one comma-joined string, and MANGEL_COLUMNS ends with a
        // comma so the type, device and location columns can follow it. The location tables are
        // LEFT joined, so a device with missing levels still yields a row, while the inner join
        // drops defects whose STAMM has no PR_STAMM row.
        Cursor data = db.query(TABLE + " m JOIN PR_STAMM d ON d._id = m.STAMM " +
                "LEFT OUTER JOIN PR_TYP t on t._id = d.TYP " +
                "LEFT OUTER JOIN BM_STO1 s1 ON s1._id = d.STANDORTNR " +
                "LEFT OUTER JOIN BM_STO2 s2 ON s2._id = d.STANDORT2 " +
                "LEFT OUTER JOIN BM_STO3 s3 ON s3._id = d.STANDORT3 " +
                "LEFT OUTER JOIN BM_STO4 s4 ON s4._id = d.STANDORT4 " +
                "LEFT OUTER JOIN BM_STO5 s5 ON s5._id = d.STANDORT5 " +
                "LEFT OUTER JOIN BM_STO6 s6 ON s6._id = d.STANDORT6 " +
                "LEFT OUTER JOIN BM_STO7 s7 ON s7._id = d.STANDORT7 ",
                new String[]{
                        MANGEL_COLUMNS +
                        "t.BEZEICH as TYP_NAME, " +
                        "d.GERAETENR, " +
                        "d.MODUL, " +
                        "s1.BEZEICH as STAN1_NAME," +
                        "s2.BEZEICH as STAN2_NAME," +
                        "s3.BEZEICH as STAN3_NAME," +
                        "s4.BEZEICH as STAN4_NAME," +
                        "s5.BEZEICH as STAN5_NAME," +
                        "s6.BEZEICH as STAN6_NAME," +
                        "s7.BEZEICH as STAN7_NAME "
                },
                whereAppend0, argArray, null, null,null);

        List<Mangel> mangelList = new ArrayList<>();
        while (data.moveToNext()) {
            // Rows rejected by the rights check come back from rowIntoObjectWithDevice as null
            // entries in this list.
            mangelList.add(rowIntoObjectWithDevice(data));

        }
        data.close();
        return mangelList;
    }

    public List<Mangel> findOpenedByDevice(int deviceId) {
        final SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // The SQL filter drops ERLEDIGT rows and also rows whose MANGEL_STATUS is NULL, whereas
        // deviceUpdate treats a null status as open.
        Cursor cursor = db.query(
                TABLE,
                COLUMNS,
                "STAMM = ? AND MANGEL_STATUS <> ?",
                new String[] {Integer.toString(deviceId), MangelStatus.ERLEDIGT.name()},
                null,
                null,
                null);

        List<Mangel> mangels = new ArrayList<>();
        while (cursor.moveToNext()) {
            Mangel mangel = rowIntoObject(cursor);
            mangels.add(mangel);
        }
        cursor.close();
        return mangels;
    }

    public List<Mangel> findByPerson(String user, boolean onlyOpen) {
        final SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        List<String> args = new ArrayList<>();
        String whereAppend0;
        // FESTGEVON is compared exactly with the given string. Rows are mapped with rowIntoObject,
        // so no rights check applies. The ERLEDIGT filter is added only when onlyOpen is false.
        args.add(user);
        if(!onlyOpen){
            args.add(MangelStatus.ERLEDIGT.name());
            whereAppend0 = "FESTGEVON = ? AND MANGEL_STATUS <> ? ";
        }else{
            whereAppend0 ="FESTGEVON = ?";
        }
        String[] argArray = args.toArray(new String[0]);
        Cursor data = db.query(TABLE,
                COLUMNS,
                whereAppend0,
                argArray,
                null,
                null,
                null);

        List<Mangel> mangels = new ArrayList<>();
        while (data.moveToNext()) {
            Mangel mangel = rowIntoObject(data);
            mangels.add(mangel);
        }
        data.close();
        return mangels;
    }
    public List<Mangel> findByPersonOrOrganisation(User user, boolean onlyOpen) {
        final SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        String whereAppend0;
        List<String> args = new ArrayList<>();
        // Uses the same visibility rule as the device query but without the device condition. The
        // arguments are the organisation (if any), then pkUser, then ERLEDIGT when onlyOpen is
        // false.
        if (user.getOrganisat() != null) {
            args.add(user.getOrganisat());
            args.add(String.valueOf(user.getPkUser()));
            whereAppend0 = "(m.TODO_ORGANISATION = ? "
                    + "OR m.TODO_ORGANISATION IS NULL "
                    + "OR m.TODO_ORGANISATION = '')"
                    + NO_PK_USER;
        } else {
            args.add(String.valueOf(user.getPkUser()));
            whereAppend0 = "(m.TODO_ORGANISATION IS NULL "
                    + "OR m.TODO_ORGANISATION = '')"
                    + NO_PK_USER;
        }
        if(!onlyOpen){
            args.add(MangelStatus.ERLEDIGT.name());
            whereAppend0 = whereAppend0.concat(MANGEL_STATUS_NOT_EQUALS);
        }
        String[] argArray = args.toArray(new String[0]);
        Cursor data = db.query(TABLE + " m JOIN PR_STAMM d ON d._id = m.STAMM " +
                        "LEFT OUTER JOIN PR_TYP t on t._id = d.TYP " +
                        "LEFT OUTER JOIN BM_STO1 s1 ON s1._id = d.STANDORTNR " +
                        "LEFT OUTER JOIN BM_STO2 s2 ON s2._id = d.STANDORT2 " +
                        "LEFT OUTER JOIN BM_STO3 s3 ON s3._id = d.STANDORT3 " +
                        "LEFT OUTER JOIN BM_STO4 s4 ON s4._id = d.STANDORT4 " +
                        "LEFT OUTER JOIN BM_STO5 s5 ON s5._id = d.STANDORT5 " +
                        "LEFT OUTER JOIN BM_STO6 s6 ON s6._id = d.STANDORT6 " +
                        "LEFT OUTER JOIN BM_STO7 s7 ON s7._id = d.STANDORT7 ",
                new String[]{
                        MANGEL_COLUMNS +
                                "t.BEZEICH as TYP_NAME, " +
                                "d.GERAETENR, " +
                                "d.MODUL, " +
                                "s1.BEZEICH as STAN1_NAME," +
                                "s2.BEZEICH as STAN2_NAME," +
                                "s3.BEZEICH as STAN3_NAME," +
                                "s4.BEZEICH as STAN4_NAME," +
                                "s5.BEZEICH as STAN5_NAME," +
                                "s6.BEZEICH as STAN6_NAME," +
                                "s7.BEZEICH as STAN7_NAME "
                },
                whereAppend0,
                argArray,
                null,
                null,
                null);

        List<Mangel> mangels = new ArrayList<>();
        while (data.moveToNext()) {
            Mangel mangel = rowIntoObjectWithDevice(data);

            mangels.add(mangel);

        }
        data.close();
        // Drops the null entries that rowIntoObjectWithDevice returns for rows without MANGEL_READ
        // or MANGEL_CHANGE on the device module.
        mangels.removeAll(Collections.singleton(null));
        return mangels;
    }

    /**
     * Counts the defects visible to the user whose status is not ERLEDIGT. Here the status filter
     * is always applied, because this method takes no open flag.
     */
    public int getMangelCount(User user) {
        final SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        StringBuilder whereAppend0Builder = new StringBuilder();
        List<String> args = new ArrayList<>();
        if (user.getOrganisat() != null) {
            whereAppend0Builder.append("(m.TODO_ORGANISATION = ? ")
                    .append("OR m.TODO_ORGANISATION IS NULL ")
                    .append("OR m.TODO_ORGANISATION = '')")
                    .append(NO_PK_USER);
            args.add(user.getOrganisat());
            args.add(String.valueOf(user.getPkUser()));
        } else {
            whereAppend0Builder.append("(m.TODO_ORGANISATION IS NULL ")
                    .append("OR m.TODO_ORGANISATION = '')")
                    .append(NO_PK_USER);
            args.add(String.valueOf(user.getPkUser()));
        }
        whereAppend0Builder.append(MANGEL_STATUS_NOT_EQUALS);
        args.add(MangelStatus.ERLEDIGT.name());
        String[] argArray = args.toArray(new String[0]);
        // Only the id and the device module are selected, because the count is decided in Java by
        // the rights check rather than by COUNT in SQL.
        Cursor data = db.query(TABLE + " m JOIN PR_STAMM d ON d._id = m.STAMM ",
                new String[]{
                        "m._id",
                        "d.MODUL"
                },
                whereAppend0Builder.toString(),
                argArray,
                null,
                null,
                null);

        int i = 0;
        int tempModul;
        RightsChecker rightsChecker = galnenorApp.getRightsChecker();
        // The index is looked up once before the loop. It uses the bare name MODUL, as
        // rowIntoObjectWithDevice does.
        int modulIndex = data.getColumnIndex("MODUL");
        while (data.moveToNext()) {
            tempModul = data.getInt(modulIndex);
            // A row counts when either right holds for its module, the same test
            // rowIntoObjectWithDevice applies. For example, three rows with modules 2, 2 and 5 and
            // rights only on module 2 give 2.
            if(rightsChecker.hasRight(tempModul, RightsEnums.ModuleRight.MANGEL_READ) || rightsChecker.hasRight(tempModul, RightsEnums.ModuleRight.MANGEL_CHANGE)) {
                i++;
            }
        }
        data.close();
        return i;
    }

    public List<Mangel> findByOtherFields(String searchString, User user, boolean onlyOpen) {
        final SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // The ten copies of searchString come first because the ten OR placeholders come before
        // the organisation and user placeholders.
        List<String> args = getFirstSelectionArgs(searchString);
        String whereAppend0;
        if (user.getOrganisat() != null) {
            args.add(user.getOrganisat());
            args.add(String.valueOf(user.getPkUser()));
            // TYP_NAME and STAN1_NAME to STAN7_NAME are aliases from the select list, which SQLite
            // lets WHERE refer to. Each compared column is upper-cased but searchString is bound
            // unchanged, so a lowercase ASCII letter in the search text never matches.
            whereAppend0 = "(UPPER(TYP_NAME) = ? " +
                    "OR UPPER(d.RFID) = ? " +
                    "OR UPPER(d.GERAETENR) = ? " +
                    "OR UPPER(STAN1_NAME) = ? " +
                    "OR UPPER(STAN2_NAME) = ? " +
                    "OR UPPER(STAN3_NAME) = ? " +
                    "OR UPPER(STAN4_NAME) = ? " +
                    "OR UPPER(STAN5_NAME) = ? " +
                    "OR UPPER(STAN6_NAME) = ? " +
                    "OR UPPER(STAN7_NAME) = ?)" +
                    " AND (m.TODO_ORGANISATION = ? OR m.TODO_ORGANISATION IS NULL OR m.TODO_ORGANISATION='' ) " +
                    NO_PK_USER;
        } else {
            args.add(String.valueOf(user.getPkUser()));
            whereAppend0 = "(UPPER(TYP_NAME) = ? " +
                    "OR UPPER(d.RFID) = ? " +
                    "OR UPPER(d.GERAETENR) = ? " +
                    "OR UPPER(STAN1_NAME) = ? " +
                    "OR UPPER(STAN2_NAME) = ? " +
                    "OR UPPER(STAN3_NAME) = ? " +
                    "OR UPPER(STAN4_NAME) = ? " +
                    "OR UPPER(STAN5_NAME) = ? " +
                    "OR UPPER(STAN6_NAME) = ? " +
                    "OR UPPER(STAN7_NAME) = ?)" +
                    " AND (m.TODO_ORGANISATION IS NULL OR m.TODO_ORGANISATION='' ) " +
                    NO_PK_USER;
        }
        if(!onlyOpen){
            args.add(MangelStatus.ERLEDIGT.name());
            whereAppend0 = whereAppend0.concat(MANGEL_STATUS_NOT_EQUALS);
        }
        String[] argArray = args.toArray(new String[0]);
        Cursor data = db.query(TABLE + " m JOIN PR_STAMM d ON d._id = m.STAMM " +
                        "LEFT OUTER JOIN PR_TYP t on t._id = d.TYP " +
                        "LEFT OUTER JOIN BM_STO1 s1 ON s1._id = d.STANDORTNR " +
                        "LEFT OUTER JOIN BM_STO2 s2 ON s2._id = d.STANDORT2 " +
                        "LEFT OUTER JOIN BM_STO3 s3 ON s3._id = d.STANDORT3 " +
                        "LEFT OUTER JOIN BM_STO4 s4 ON s4._id = d.STANDORT4 " +
                        "LEFT OUTER JOIN BM_STO5 s5 ON s5._id = d.STANDORT5 " +
                        "LEFT OUTER JOIN BM_STO6 s6 ON s6._id = d.STANDORT6 " +
                        "LEFT OUTER JOIN BM_STO7 s7 ON s7._id = d.STANDORT7 ",
                new String[]{
                        MANGEL_COLUMNS
                                + "t.BEZEICH as TYP_NAME, "
                                + "d.GERAETENR, "
                                + "d.MODUL, "
                                + "s1.BEZEICH as STAN1_NAME,"
                                + "s2.BEZEICH as STAN2_NAME,"
                                + "s3.BEZEICH as STAN3_NAME,"
                                + "s4.BEZEICH as STAN4_NAME,"
                                + "s5.BEZEICH as STAN5_NAME,"
                                + "s6.BEZEICH as STAN6_NAME,"
                                + "s7.BEZEICH as STAN7_NAME "
                },
                whereAppend0,
                argArray,
                null,
                null,
                null);

        List<Mangel> mangels = new ArrayList<>();
        while (data.moveToNext()) {
            Mangel mangel = rowIntoObjectWithDevice(data);
            mangels.add(mangel);

        }
        data.close();
        mangels.removeAll(Collections.singleton(null));
        return mangels;
    }

    private List<String> getFirstSelectionArgs(String searchString) {
        List<String> args = new ArrayList<>();
        // The 10 must equal the number of '?' in the OR group of findByOtherFields; adding a
        // searched column means raising this count.
        for (int i = 0; i < 10 ; i++) {
            args.add(searchString);
        }
        return args;
    }

    public List<Mangel> findBySubstandorts(Place place, User user, boolean onlyOpen) {
        final SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        List<String> args = new ArrayList<>();
        String whereAppend0;
        if (user.getOrganisat() != null) {
            // The place id goes first to fill the alias placeholder, followed by the organisation
            // and pkUser.
            args.add(String.valueOf(place.getLfdNr()));
            args.add(user.getOrganisat());
            args.add(String.valueOf(user.getPkUser()));
            // "s" + place.getLevel() picks the joined location alias, so level 1 filters on s1
            // (joined on d.STANDORTNR) and level 3 on s3. A level outside 1 to 7 names no alias,
            // and the query fails.
            whereAppend0 = "(s" + place.getLevel() + "._id = ? )"
                    + "AND (m.TODO_ORGANISATION = ? "
                    + "OR m.TODO_ORGANISATION IS NULL "
                    + "OR m.TODO_ORGANISATION = '')"
                    + NO_PK_USER;
        } else {
            args.add(String.valueOf(place.getLfdNr()));
            args.add(String.valueOf(user.getPkUser()));
            whereAppend0 = "(s" + place.getLevel() + "._id = ? )"
                    + "AND (m.TODO_ORGANISATION IS NULL "
                    + "OR m.TODO_ORGANISATION = '')"
                    + NO_PK_USER;
        }
        if(!onlyOpen){
            whereAppend0 = whereAppend0 + MANGEL_STATUS_NOT_EQUALS;
            args.add(MangelStatus.ERLEDIGT.name());
        }
        String[] argArray = args.toArray(new String[0]);
        Cursor data = db.query(TABLE + " m JOIN PR_STAMM d ON d._id = m.STAMM " +
                        "LEFT OUTER JOIN PR_TYP t on t._id = d.TYP " +
                        "LEFT OUTER JOIN BM_STO1 s1 ON s1._id = d.STANDORTNR " +
                        "LEFT OUTER JOIN BM_STO2 s2 ON s2._id = d.STANDORT2 " +
                        "LEFT OUTER JOIN BM_STO3 s3 ON s3._id = d.STANDORT3 " +
                        "LEFT OUTER JOIN BM_STO4 s4 ON s4._id = d.STANDORT4 " +
                        "LEFT OUTER JOIN BM_STO5 s5 ON s5._id = d.STANDORT5 " +
                        "LEFT OUTER JOIN BM_STO6 s6 ON s6._id = d.STANDORT6 " +
                        "LEFT OUTER JOIN BM_STO7 s7 ON s7._id = d.STANDORT7 ",
                new String[]{
                        MANGEL_COLUMNS +
                                "t.BEZEICH as TYP_NAME, " +
                                "d.GERAETENR, " +
                                "d.MODUL, " +
                                "s1.BEZEICH as STAN1_NAME," +
                                "s2.BEZEICH as STAN2_NAME," +
                                "s3.BEZEICH as STAN3_NAME," +
                                "s4.BEZEICH as STAN4_NAME," +
                                "s5.BEZEICH as STAN5_NAME," +
                                "s6.BEZEICH as STAN6_NAME," +
                                "s7.BEZEICH as STAN7_NAME "
                },
                whereAppend0,
                argArray,
                null,
                null,
                null);

        List<Mangel> mangels = new ArrayList<>();
        while (data.moveToNext()) {
            Mangel mangel = rowIntoObjectWithDevice(data);
            mangels.add(mangel);
        }
        data.close();
        mangels.removeAll(Collections.singleton(null));
        return mangels;
    }

    private Mangel rowIntoObject(Cursor data) {
        Mangel newMangel = new Mangel();
        newMangel.setLfdNr(data.getInt(data.getColumnIndex("_id")));
        newMangel.setMangelText(data.getString(data.getColumnIndex("MANGEL")));
        newMangel.setBemerkung(data.getString(data.getColumnIndex("BEMERKUNG")));
        String mangelStatusDao = data.getString(data.getColumnIndex("MANGEL_STATUS"));
        if(mangelStatusDao!=null && !Objects.equals(mangelStatusDao, "")) {
            // valueOf needs the exact name of a constant and throws IllegalArgumentException for
            // any other text. A null or empty status leaves the field unset.
            MangelStatus mangelStatus = MangelStatus.valueOf(mangelStatusDao);
            newMangel.setMangelStatus(mangelStatus);
        }
        newMangel.setDeviceId(data.getInt(data.getColumnIndex("STAMM")));
        newMangel.setDatum(data.getString(data.getColumnIndex("DATUM")));
        newMangel.setUhrzeit(data.getString(data.getColumnIndex("UHRZEIT")));
        newMangel.setFestgevon(data.getString(data.getColumnIndex("FESTGEVON")));
        newMangel.setErledigenBis(data.getString(data.getColumnIndex("ERLEDIGEN_BIS")));
        newMangel.setGesperrt(data.getInt(data.getColumnIndex("GESPERRT")));
        newMangel.setMangelNumber(data.getString(data.getColumnIndex("MANGEL_NR")));
        newMangel.setAktKm(data.getInt(data.getColumnIndex("AKT_KM")));
        return newMangel;
    }

    /**
     * Needs MODUL, GERAETENR, TYP_NAME and STAN1_NAME to STAN7_NAME in the cursor, so it only
     * works on the joined queries. Returns null unless the user has MANGEL_READ or MANGEL_CHANGE
     * on the device's module.
     */
    private Mangel rowIntoObjectWithDevice(Cursor data) {
        int modul = data.getInt(data.getColumnIndex("MODUL"));
        if(galnenorApp.getRightsChecker().hasRight(modul, RightsEnums.ModuleRight.MANGEL_READ)||galnenorApp.getRightsChecker().hasRight(modul, RightsEnums.ModuleRight.MANGEL_CHANGE)) {
            Mangel newMangel = new Mangel();
            newMangel.setLfdNr(data.getInt(data.getColumnIndex("_id")));
            newMangel.setMangelText(data.getString(data.getColumnIndex("MANGEL")));
            newMangel.setBemerkung(data.getString(data.getColumnIndex("BEMERKUNG")));
            String statusString = data.getString(data.getColumnIndex("MANGEL_STATUS"));
            MangelStatus mangelStatus = null;
            // As in rowIntoObject, a null or empty status leaves the status unset. Any other value
            // must be the name of a MangelStatus constant, or valueOf throws.
            if(statusString != null && !Objects.equals(statusString, "")) {
                mangelStatus = MangelStatus.valueOf(statusString);
            }
            String organisation = data.getString(data.getColumnIndex("ERFASS_ORGANISATION"));
            newMangel.setErfassOrganisation(organisation);
            newMangel.setUhrzeit(data.getString(data.getColumnIndex("UHRZEIT")));
            newMangel.setFestgevon(data.getString(data.getColumnIndex("FESTGEVON")));
            newMangel.setDatum(data.getString(data.getColumnIndex("DATUM")));
            newMangel.setMangelStatus(mangelStatus);
            newMangel.setDeviceId(data.getInt(data.getColumnIndex("STAMM")));
            newMangel.setIdent(data.getString(data.getColumnIndex("GERAETENR")));
            newMangel.setAktKm(data.getInt(data.getColumnIndex("AKT_KM")));
            newMangel.setMangelNumber(data.getString(data.getColumnIndex("MANGEL_NR")));
            newMangel.setAktH(data.getDouble(data.getColumnIndex("AKT_BETR_H")));
            newMangel.setPrio(data.getInt(data.getColumnIndex("PRIO")));
            newMangel.setTodoOrganisation(data.getString(data.getColumnIndex("TODO_ORGANISATION")));
            newMangel.setFktStatus(data.getString(data.getColumnIndex("FKT_STATUS")));
            newMangel.setErledigt(data.getString(data.getColumnIndex("ERLEDIGT_AM")));
            newMangel.setSchadenscode(data.getString(data.getColumnIndex("SCHADENSCODE")));
            newMangel.setUrsachencode(data.getString(data.getColumnIndex("URSACHENCODE")));
            // canChange requires MANGEL_CHANGE itself, so a row readable only through MANGEL_READ
            // is returned but marked as not changeable. The admin right is checked without a
            // module.
            newMangel.setCanChange(galnenorApp.getRightsChecker().hasRight(modul, RightsEnums.ModuleRight.MANGEL_CHANGE));
            newMangel.setAdmin(galnenorApp.getRightsChecker().hasRight(RightsEnums.ModuleRight.ADMIN));
            newMangel.setTodoUser(data.getString(data.getColumnIndex("TODO_USER")));
            newMangel.setTodoPkUser(data.getInt(data.getColumnIndex("TODO_PKUSER")));
            newMangel.setGesperrt(data.getInt(data.getColumnIndex("GESPERRT")));
            newMangel.setErledigenBis(data.getString(data.getColumnIndex("ERLEDIGEN_BIS")));
            newMangel.setFunktion(data.getInt(data.getColumnIndex("FUNKTION")));
            setPlaces(data, newMangel);
            // A device with no matching PR_TYP row gets NULL from the LEFT join, and that is
            // stored as an empty type name.
            if (data.getString(data.getColumnIndex("TYP_NAME")) != null) {
                newMangel.setTyp(data.getString(data.getColumnIndex("TYP_NAME")));
            }
            else {
                newMangel.setTyp("");
            }
            return newMangel;
        }
        return null;
    }

    /**
     * Joins the non-null names of levels 1 to 7 with ", " in level order. For example, STAN1
     * "Hall", STAN2 null and STAN3 "Room 4" give "Hall, Room 4", because levels after the first
     * append to the current getStandort value.
     */
    private void setPlaces(Cursor data, Mangel newMangel) {
        final int PLACE_HIERARCHY = 7;
        for (int i = 1; i <= PLACE_HIERARCHY; i++) {
            if(data.getString(data.getColumnIndex("STAN" + i + STAN_NAME)) != null){
                if(i == 1){
                    newMangel.setStandort(data.getString(data.getColumnIndex("STAN" + i + STAN_NAME)));
                } else {
                    newMangel.setStandort(newMangel.getStandort() + ", " + data.getString(data.getColumnIndex("STAN" + i + STAN_NAME)));
                }
            }
        }
    }

    /**
     * Suffix combined with "STAN" and a level number to form the aliases STAN1_NAME to STAN7_NAME
     * that setPlaces reads.
     */
    public static final String STAN_NAME = "_NAME";

    /**
     * Column list for the plain-table queries and for logUpdate. It includes columns such as
     * MODI_D and ZUGRIFF that neither mapper reads.
     */
    protected static final String[] COLUMNS = new String[] {
            "_id",
            "MODI_D",
            "ERLEDIGT_AM",
            "MANGEL_STATUS",
            "BEMERKUNG",
            "MANGEL",
            "FKT_STATUS",
            "DATUM",
            "ERFASS_ORGANISATION",
            "TODO_ORGANISATION",
            "TODO_USER",
            "TODO_PKUSER",
            "AKT_BETR_H",
            "AKT_KM",
            "AUFTRAGLFD_NR",
            "UNFALLLFD_NR",
            "ZUGRIFF",
            "PRIO",
            "FUNKTION",
            "STAMM",
            "LFD_NR",
            "URSACHENCODE",
            "SCHADENSCODE",
            "MODI_Z",
            "DSYNC_STATUS",
            "GESPERRT",
            "FWK",
            "BEARBEITER",
            "UHRZEIT",
            "FESTGEVON",
            "MANGEL_NR",
            "ERLEDIGEN_BIS"
    };
    /**
     * Each column is prefixed with m. because the joined PR_STAMM also has columns such as _id,
     * which would otherwise be ambiguous. The trailing comma lets callers append the device
     * columns.
     */
    public static final String MANGEL_COLUMNS = "m._id , m.MODI_D , m.ERLEDIGT_AM , m.MANGEL_STATUS , m.BEMERKUNG , m.MANGEL , m.FKT_STATUS , m.DATUM , m.ERFASS_ORGANISATION , m.TODO_ORGANISATION, m.AKT_BETR_H , m.AKT_KM , m.PRIO , m.FUNKTION , m.STAMM ,m.LFD_NR , m.URSACHENCODE ,m.SCHADENSCODE, m.GESPERRT , m.BEARBEITER , m.UHRZEIT , m.FESTGEVON , m.MANGEL_NR , m.ERLEDIGEN_BIS, m.TODO_USER, m.TODO_PKUSER, ";
    /**
     * Starts with AND so it can be appended to an existing clause, and adds one placeholder, which
     * callers fill with ERLEDIGT.
     */
    public static final String MANGEL_STATUS_NOT_EQUALS = " AND (MANGEL_STATUS <> ? ) ";
    /**
     * Adds one placeholder for the user's pkUser. Rows with no assigned user (NULL, or a value of
     * 0 or below) also pass.
     */
    public static final String NO_PK_USER = "AND (m.TODO_PKUSER = ? OR m.TODO_PKUSER IS NULL OR m.TODO_PKUSER<=0 )";

    @Override
    public Mangel findByBarcode(String barcodeText) {
        return null;
    }

}
