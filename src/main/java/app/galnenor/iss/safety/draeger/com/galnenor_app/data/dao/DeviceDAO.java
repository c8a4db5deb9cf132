/*
 * Maps device records between the PR_STAMM table and Device objects, and finds devices by id, by
 * identifying codes, by module and person, or by place. Writes build the core columns with
 * loadContentValues and add the seven place ids and names with addStandortsToContentValues; insert
 * and update also pass the core values to ChangeLogger. Reads map each row with rowIntoObject and
 * then either fill related objects through addSubObjects, with one lookup per dependency, or read
 * place, type, module and art ids and names from aliased LEFT OUTER JOIN columns in a single
 * query. Each method that opens a cursor closes it before returning normally.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Art;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Modul;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Typ;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place1;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place2;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place3;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place4;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place5;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place6;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place7;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeType;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Uses sqLiteHelper, galnenorApp and insertWithErrorLog from GenericDAO; every lookup of a related
 * object creates a fresh DAO with the same galnenorApp.
 */
public class DeviceDAO extends GenericDAO implements AbstractDAO<Device> {

    /**
     * Name of the device table, also passed to ChangeLogger so log entries name the same table as
     * the write.
     */
    public static final String TABLE = "PR_STAMM";
    /**
     * Column set for every single-table query here; rowIntoObject reads these by name, so a column
     * it reads must stay in this list, and queryToString prefixes the same names with x. for the
     * barcode join query.
     */
    private static final String[] QUERY = new String[]{"_id", "GERAETENR", "BARCODE", "RFID", "FUNKTION", "AUSGEMUST", "AUSGEGRUND", "SERIENNR", "BESITZER", "BESITZERKA", "HERSTELL", "LIEFERAN", "EIGENTUE", "HERSTELLD", "LIEFERD", "BEMERKUNG", "WIEDERVORLAGE", "AKTSTAND", "MODI_D", "MODI_Z", "BEARBEITER", "LAUFL_D", "AKT_KM", "AKT_BETR_H", "STANDORTNR", "STANDORT2", "STANDORT3", "STANDORT4", "STANDORT5", "STANDORT6", "STANDORT7", "MODUL", "ART", "TYP", "INVENTARNR", "AUSGABE_AN", "KENNZEICHEN", "PV_LFD_NR", "ABGENOMMEN", "INDIENST", "GARANTIE", "MANGEL", "EIGENSCHAFTEN", "STANDORT_UUID"};

    public DeviceDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public void delete(int lfdNr) {

    }

    @Override
    public void insert(Device device) {
        // The core values include _id taken from device.getLfdNr(), so the inserted row carries
        // the device's own id.
        ContentValues originContentValues = loadContentValues(device);
        // The STANDORT ids and names are written to the table, but as in update the change log
        // records only the loadContentValues fields.
        ContentValues insertContentValues = new ContentValues(originContentValues);
        // The copy constructor leaves originContentValues untouched when the place ids and names
        // are added to insertContentValues.
        addStandortsToContentValues(insertContentValues, device);
        insertWithErrorLog(TABLE, null, insertContentValues);
        // The log entry is keyed by the device number rather than by _id, and it is written after
        // the insert call returns.
        new ChangeLogger(galnenorApp).log(TABLE, originContentValues, ChangeType.INSERT,
                device.getGeraetenr());
    }

    @Override
    public void update(Device device) {
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
        ContentValues contentValues = loadContentValues(device);
        // Logging happens before the place columns are added, so an UPDATE entry covers the same
        // fields as an INSERT entry; swapping these two steps would put all fourteen place ids and
        // names into the log.
        new ChangeLogger(galnenorApp).log(TABLE, contentValues, ChangeType.UPDATE,
                device.getGeraetenr());
        addStandortsToContentValues(contentValues, device);
        // Rows are matched by _id from getLfdNr; the _id in contentValues holds the same number,
        // so the key is rewritten unchanged. If no row has that id, nothing is stored, but the
        // change log entry above has already been made.
        db.update(TABLE,
                contentValues,
                "_id = ?",
                new String[]{Integer.toString(device.getLfdNr())});
    }

    /*
     * Updates the device without writing a change log entry.
     */
    public void updateWithoutLogging(Device device) {
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
        ContentValues contentValues = loadContentValues(device);
        addStandortsToContentValues(contentValues, device);
        // Same column set and _id match as update, so both leave any column not put by
        // loadContentValues or addStandortsToContentValues as it is stored.
        db.update(TABLE,
                contentValues,
                "_id = ?",
                new String[]{Integer.toString(device.getLfdNr())});
    }

    /**
     * Default Mapping for DB-based query.
     *
     * @param device object to store in DB
     */
    public ContentValues loadContentValues(Device device) {
        // Columns not put here keep their stored value on update and are left to the table on
        // insert; EIGENSCHAFTEN is one such column, even though rowIntoObject reads it.
        ContentValues contentValues = new ContentValues();
        PlaceHelper placeHelper = new PlaceHelper(galnenorApp);

        // _id is part of the core values, so it also appears in every change log entry.
        contentValues.put("_id", device.getLfdNr());
        contentValues.put("BARCODE", device.getBarcode());
        contentValues.put("RFID", device.getRFID());
        contentValues.put("GERAETENR", device.getGeraetenr());
        contentValues.put("FUNKTION", device.getFunktion());
        contentValues.put("AUSGEMUST", device.getAusgemust());
        contentValues.put("AUSGEGRUND", device.getAusgegrund());
        contentValues.put("SERIENNR", device.getSeriennr());
        contentValues.put("BESITZER", device.getBesitzer());
        contentValues.put("BESITZERKA", device.getBesitzerka());
        contentValues.put("HERSTELL", device.getHerstell());
        contentValues.put("LIEFERAN", device.getLieferan());
        contentValues.put("EIGENTUE", device.getEigentue());
        contentValues.put("HERSTELLD", device.getHerstelld());
        contentValues.put("LIEFERD", device.getLieferd());
        contentValues.put("BEMERKUNG", device.getBemerkung());
        contentValues.put("WIEDERVORLAGE", device.getWiedervorlage());
        contentValues.put("AKTSTAND", device.getAktstand());
        contentValues.put("MODI_D", device.getModiD());
        contentValues.put("MODI_Z", device.getModiZ());
        contentValues.put("BEARBEITER", device.getBearbeiter());
        contentValues.put("LAUFL_D", device.getLauflD());
        contentValues.put("AKT_KM", device.getAktKm());
        contentValues.put("AKT_BETR_H", device.getAktBetrH());
        // Only the foreign ids of module, art and type are stored; any Modul, Art or Typ object
        // set on the device is not written.
        contentValues.put("MODUL", device.getModulId());
        contentValues.put("ART", device.getArtId());
        contentValues.put("TYP", device.getTypId());
        contentValues.put("INVENTARNR", device.getInventarnr());
        // AUSGABE_AN holds the attached person, while PV_LFD_NR below holds the numeric person id
        // that findByModulAndPerson filters on.
        contentValues.put("AUSGABE_AN", device.getAttachedPerson());
        contentValues.put("KENNZEICHEN", device.getKennzeichen());
        contentValues.put("PV_LFD_NR", device.getPersonId());
        contentValues.put("ABGENOMMEN", device.getAbgenommen());
        contentValues.put("INDIENST", device.getIndienst());
        contentValues.put("GARANTIE", device.getGarantie());
        contentValues.put("MANGEL", device.getMangel());

        // A single place UUID chosen by PlaceHelper from the seven level ids is stored, not one
        // per level; which level supplies it is decided inside getLowestPlaceUUID.
        contentValues.put("STANDORT_UUID", placeHelper.getLowestPlaceUUID(
                device.getPlace1Id(),
                device.getPlace2Id(),
                device.getPlace3Id(),
                device.getPlace4Id(),
                device.getPlace5Id(),
                device.getPlace6Id(),
                device.getPlace7Id()));

        return contentValues;
    }

    /**
     * Extra Mapping for DB-based query.
     *
     * @param contentValues value mapping
     * @param device object to store in DB
     */
    private void addStandortsToContentValues(ContentValues contentValues, Device device) {
        // Place Ids
        contentValues.put("STANDORTNR", device.getPlace1Id());
        // Level 1 is stored in STANDORTNR and levels 2 to 7 in STANDORTn; searchByPlace and
        // findByModulAndArtAndStandort build column names by the same rule.
        contentValues.put("STANDORT2", device.getPlace2Id());
        contentValues.put("STANDORT3", device.getPlace3Id());
        contentValues.put("STANDORT4", device.getPlace4Id());
        contentValues.put("STANDORT5", device.getPlace5Id());
        contentValues.put("STANDORT6", device.getPlace6Id());
        contentValues.put("STANDORT7", device.getPlace7Id());

        // Place names
        contentValues.put("STANDORTB", device.getPlace1Name());
        contentValues.put("STANDORT2B", device.getPlace2Name());
        contentValues.put("STANDORT3B", device.getPlace3Name());
        contentValues.put("STANDORT4B", device.getPlace4Name());
        contentValues.put("STANDORT5B", device.getPlace5Name());
        contentValues.put("STANDORT6B", device.getPlace6Name());
        // The STANDORTnB name columns are written but are not in QUERY, so reads get place names
        // from the place DAOs or from joins on the BM_STO tables instead.
        contentValues.put("STANDORT7B", device.getPlace7Name());
    }

    @Override
    public List<Device> findAll() {
        return Collections.emptyList();
    }

    @Override
    public Device find(int lfdNr) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // Returns null when no row has this id; otherwise the first row is mapped.
        Cursor cursor = db.query(TABLE,
                QUERY,
                "_id = ? ",
                new String[]{Integer.toString(lfdNr)}, null, null, null);
        Device result = null;
        if (cursor.moveToFirst()) {
            result = rowIntoObject(cursor);
            // addSubObjects makes thirteen further lookups through other DAOs for this one device.
            addSubObjects(result);
        }
        cursor.close();
        return result;
    }

    /**
     * Add all objects that have a dependency to the given device. (e.g. Place, Mangel, Prüfung,
     * Technische Prüfung)
     * This operation adds the related objects into the given device object.
     *
     * @param device The device to which the related objects will be added.
     */
    public void addSubObjects(Device device) {

        // Place1ToDB
        Place1DAO place1DAO = new Place1DAO(galnenorApp);
        // Each place level is looked up even when its id is 0; what find returns for an id with no
        // row is decided by the place DAO.
        Place1 place1 = place1DAO.find(device.getPlace1Id());
        device.setPlace1(place1);

        // Place2ToDB
        Place2DAO place2DAO = new Place2DAO(galnenorApp);
        Place2 place2 = place2DAO.find(device.getPlace2Id());
        device.setPlace2(place2);

        // Place3ToDB
        Place3DAO place3DAO = new Place3DAO(galnenorApp);
        Place3 place3 = place3DAO.find(device.getPlace3Id());
        device.setPlace3(place3);

        // Place4ToDB
        Place4DAO place4DAO = new Place4DAO(galnenorApp);
        Place4 place4 = place4DAO.find(device.getPlace4Id());
        device.setPlace4(place4);

        // Place5ToDB
        Place5DAO place5DAO = new Place5DAO(galnenorApp);
        Place5 place5 = place5DAO.find(device.getPlace5Id());
        device.setPlace5(place5);

        // Place6ToDB
        Place6DAO place6DAO = new Place6DAO(galnenorApp);
        Place6 place6 = place6DAO.find(device.getPlace6Id());
        device.setPlace6(place6);

        // Place7ToDB
        Place7DAO place7DAO = new Place7DAO(galnenorApp);
        Place7 place7 = place7DAO.find(device.getPlace7Id());
        device.setPlace7(place7);

        // Mangel
        MangelDAO mangelDAO = new MangelDAO(galnenorApp);
        // Defects and tests are found by the device's _id, not by its device number.
        device.setMangelList(mangelDAO.findByDevice(device.getLfdNr()));

        // Prüfung
        PrsWartDAO wartDAO = new PrsWartDAO(galnenorApp);
        // The interval warning value from system info is handed to setPrswartList together with
        // the test list found for this device.
        String intervalWarning = galnenorApp.getSystemInfo().getIntervalWarning();
        device.setPrswartList(wartDAO.findByDeviceAndMAT(device), intervalWarning);

        // Modul ToDB
        ModulDAO modulDAO = new ModulDAO(galnenorApp);
        // Module, art and type are re-read by id through their DAOs, unlike the join-based
        // readers, which build them from aliased columns.
        device.setModul(modulDAO.find(device.getModulId()));

        // Art ToDB
        ArtDAO artDAO = new ArtDAO(galnenorApp);
        device.setArt(artDAO.find(device.getArtId()));

        // Typ ToDB
        TypDAO typDAO = new TypDAO(galnenorApp);
        device.setTyp(typDAO.find(device.getTypId()));

        // TechPrüfung
        TestDAO testDAO = new TestDAO(galnenorApp);
        device.setTestList(testDAO.findByDevice(device.getLfdNr()));
    }

    /**
     * Returns every device with the given module and person id, each with Modul, Art and Typ
     * loaded but without places, defects or tests; the list is empty when nothing matches.
     */
    public List<Device> findByModulAndPerson(int modulId, int personId) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        String[] selectionArgs = new String[]{String.valueOf(modulId), String.valueOf(personId)};
        // SQLite column names are case-insensitive, so the lower-case modul in the selection
        // matches the MODUL column.
        Cursor cursor = db.query(TABLE,
                QUERY,
                "modul = ? AND PV_LFD_NR = ?",
                selectionArgs, null, null, null);

        List<Device> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            Device device = rowIntoObject(cursor);
            // add Modul
            device.setModul(new ModulDAO(galnenorApp).find(device.getModulId()));
            // add Art
            device.setArt(new ArtDAO(galnenorApp).find(device.getArtId()));
            // add Type
            device.setTyp(new TypDAO(galnenorApp).find(device.getTypId()));
            list.add(device);
        }
        cursor.close();
        return list;
    }

    /**
     * Fetches up to 50 devices whose BARCODE, GERAETENR or KENNZEICHEN (and RFID if enabled)
     * starts with the search term
     *
     * @param searchTerm search String
     * @return List of Devices
     */
    public List<Device> searchByBarcodeOrGeraeteNrOrKennzeichen(String searchTerm) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        String[] selectionArgs;
        String query;

        // Appending % turns each LIKE into a prefix match, e.g. AB becomes AB% and matches AB123;
        // any % or _ already in the term also acts as a wildcard.
        searchTerm = searchTerm + "%";
        // add rfid criteria if required
        if (Boolean.TRUE.equals(galnenorApp.getSystemInfo().getUseRFID())) {
            // One argument per placeholder; the array length has to match the number of ? in the
            // query chosen alongside it.
            selectionArgs = new String[]{searchTerm, searchTerm, searchTerm, searchTerm};
            query = "BARCODE LIKE ? OR GERAETENR LIKE ? OR KENNZEICHEN LIKE ? OR RFID LIKE ?";
        } else {
            selectionArgs = new String[]{searchTerm, searchTerm, searchTerm};
            query = "BARCODE LIKE ? OR GERAETENR LIKE ? OR KENNZEICHEN LIKE ?";
        }

        // The last argument limits the result to 50 rows; with no ORDER BY, which 50 come back
        // when more match is left to SQLite.
        Cursor cursor = db.query(TABLE,
                QUERY,
                query,
                selectionArgs, null, null, null, "50");

        List<Device> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Only the plain row is mapped; search results carry no related objects.
            result.add(rowIntoObject(cursor));
        }
        cursor.close();
        return result;
    }


    /**
     * Fetches up to 50 devices whose identifying fields start with the search term (case-insensitive).
     */
    public List<Device> searchByIdentFields(String searchTerm) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        String[] selectionArgs;
        String selectionQuery;

        // Upper-casing the term and wrapping the columns in upper() makes the match
        // case-insensitive, e.g. ab12 becomes AB12% and matches a stored Ab123. RFID is compared
        // without upper(), so its match depends on how LIKE itself treats case.
        searchTerm = searchTerm.toUpperCase() + "%";
        // add rfid criteria if required
        if (Boolean.TRUE.equals(galnenorApp.getSystemInfo().getUseRFID())) {
            // Six arguments for the six placeholders in this branch, five in the branch without
            // RFID.
            selectionArgs = new String[]{searchTerm, searchTerm, searchTerm, searchTerm, searchTerm, searchTerm};
            selectionQuery = "upper(BARCODE) LIKE ? OR upper(GERAETENR) LIKE ? OR upper(KENNZEICHEN) LIKE ? OR upper(INVENTARNR) LIKE ? OR upper(SERIENNR) LIKE ? OR RFID LIKE ? ";
        } else {
            selectionArgs = new String[]{searchTerm, searchTerm, searchTerm, searchTerm, searchTerm};
            selectionQuery = "upper(BARCODE) LIKE ? OR upper(GERAETENR) LIKE ? OR upper(KENNZEICHEN) LIKE ? OR upper(INVENTARNR) LIKE ? OR upper(SERIENNR) LIKE ?";
        }

        Cursor cursor = db.query(TABLE,
                QUERY,
                selectionQuery,
                selectionArgs, null, null, null, "50");

        List<Device> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            result.add(rowIntoObject(cursor));
        }
        cursor.close();
        return result;
    }

    /**
     * Exact (case-insensitive) search on identifying fields; the caller decides whether INVENTARNR or SERIENNR matter.
     */
    public List<Device> searchByVariableIdentFields(String searchTerm, boolean considerInventarnr, boolean considerSeriennr) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // Both sides are upper-cased and compared with =, so no wildcard is added and only whole
        // values match.
        searchTerm = searchTerm.toUpperCase();

        // The three base fields are always searched; each clause appended below adds exactly one
        // argument, which keeps placeholders and whereArguments aligned.
        StringBuilder selectionQueryBuilder = new StringBuilder("upper(BARCODE) = ? OR upper(GERAETENR) = ? OR upper(KENNZEICHEN) = ?");
        List<String> whereArguments = new ArrayList<>(Arrays.asList(searchTerm, searchTerm, searchTerm));

        // add inventarNr if required
        if (considerInventarnr) {
            selectionQueryBuilder.append(" OR upper(INVENTARNR) = ?");
            whereArguments.add(searchTerm);
        }

        // add serienNr if either Inventarnr used or own flag is set
        if (considerInventarnr || considerSeriennr) {
            selectionQueryBuilder.append(" OR upper(SERIENNR) = ?");
            whereArguments.add(searchTerm);
        }

        // add rfid criteria if required
        if (Boolean.TRUE.equals(galnenorApp.getSystemInfo().getUseRFID())) {
            // The column is not wrapped in upper() here, so an RFID stored with lower-case letters
            // does not equal the upper-cased term.
            selectionQueryBuilder.append(" OR RFID = ?");
            whereArguments.add(searchTerm);
        }

        // Example: considerInventarnr true with RFID on gives 3 + 1 + 1 + 1 = 6 arguments for the
        // six placeholders.
        String[] selectionArgs = whereArguments.toArray(new String[0]);

        Cursor cursor = db.query(TABLE,
                QUERY,
                selectionQueryBuilder.toString(),
                selectionArgs, null, null, null, "50");

        List<Device> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            Device device = rowIntoObject(cursor);
            // Unlike the prefix searches, each match here gets all related objects, so up to 50
            // devices each trigger the full set of addSubObjects lookups.
            addSubObjects(device);
            result.add(device);
        }
        cursor.close();
        return result;
    }

    @Override
    public Device findByBarcode(String barcodeOrRFID) {
        Device device = null;
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor cursor;
        String[] selectionArgs;
        String query;

        // add rfid criteria if required
        if (Boolean.TRUE.equals(galnenorApp.getSystemInfo().getUseRFID())) {
            // The same value is checked against both BARCODE and RFID.
            selectionArgs = new String[]{barcodeOrRFID, barcodeOrRFID};
            query = "BARCODE = ? OR RFID = ?";
        } else {
            selectionArgs = new String[]{barcodeOrRFID};
            query = "BARCODE = ?";
        }
        cursor = db.query(TABLE,
                QUERY,
                query, selectionArgs, null, null, null);
        // moveToFirst positions on the first row, and getCount decides whether there is a row to
        // map; when several rows match, only the first is returned.
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            device = rowIntoObject(cursor);
            addSubObjects(device);
        }
        cursor.close();
        return device;
    }

    public Device findByGeraeteNr(String geraeteNr) {
        Device device = null;
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // Exact match on GERAETENR without upper(); the first matching row is returned with
        // related objects, or null when none matches.
        String selectionQuery = "GERAETENR = ? ";
        String[] selectionArgs = new String[]{geraeteNr};
        Cursor cursor = db.query(TABLE, QUERY, selectionQuery, selectionArgs, null, null, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            device = rowIntoObject(cursor);
            addSubObjects(device);
        }
        cursor.close();
        return device;
    }

    public Device findByKennzeichen(String kennzeichen) {
        Device device = null;
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // Same pattern as findByGeraeteNr, applied to KENNZEICHEN.
        String selectionQuery = "KENNZEICHEN = ? ";
        String[] selectionArgs = new String[]{kennzeichen};
        Cursor cursor = db.query(TABLE, QUERY, selectionQuery, selectionArgs, null, null, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            device = rowIntoObject(cursor);
            addSubObjects(device);
        }
        cursor.close();
        return device;
    }

    /**
     * @param invNrOrSerienNr must be in upper case!
     * @return first device, found by either INVENTARNR or SERIENNR
     */
    public Device findByInventarNrOrSerienNr(String invNrOrSerienNr) {
        Device device = null;
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // Only the columns are upper-cased, so a lower-case argument such as abc can never equal
        // upper(INVENTARNR) or upper(SERIENNR).
        String selectionQuery = "upper(INVENTARNR) = ? OR upper(SERIENNR) = ?";
        String[] selectionArgs = new String[]{invNrOrSerienNr, invNrOrSerienNr};
        Cursor cursor = db.query(TABLE, QUERY, selectionQuery, selectionArgs, null, null, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            device = rowIntoObject(cursor);
            addSubObjects(device);
        }
        cursor.close();
        return device;
    }

    /**
     * @param serienNr must be in upper case!
     * @return first device, found by SERIENNR
     */
    public Device findBySerienNr(String serienNr) {
        Device device = null;
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // As in findByInventarNrOrSerienNr, the argument is compared with the upper-cased column
        // as given.
        String selectionQuery = "upper(SERIENNR) = ?";
        String[] selectionArgs = new String[]{serienNr};
        Cursor cursor = db.query(TABLE, QUERY, selectionQuery, selectionArgs, null, null, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            device = rowIntoObject(cursor);
            addSubObjects(device);
        }
        cursor.close();
        return device;
    }

    /**
     * level=1 -> search for Place1
     * level=2 -> search for Place2
     * level=3 -> search for Place3
     * level=4 -> search for Place4
     * level=5 -> search for Place5
     * level=6 -> search for Place6
     * level=7 -> search for Place7
     *
     * @param level 1..7, rest of Place-Ids is zero and must be zero
     * @return List<Device>
     */
    public List<Device> searchByPlace(int placeId, int level) {
        // Level 1 maps to STANDORTNR and any other level to STANDORT plus the number, e.g. level 3
        // gives STANDORT3 = ?.
        StringBuilder where = new StringBuilder().append(level == 1 ? "STANDORTNR" : "STANDORT" + level).append(" = ?");

        // Put restriction that all lower places need to have 0 id.
        for (int i = level + 1; i <= 7; i++) {
            where.append(" AND ").append("STANDORT").append(i).append(" = 0");
        }

        // Example: level 5 yields STANDORT5 = ? AND STANDORT6 = 0 AND STANDORT7 = 0, so devices
        // assigned to a deeper place below it are left out; level 7 adds no extra condition.
        String selection = where.toString();
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        String[] selectionArgs = new String[]{String.valueOf(placeId)};
        Cursor cursor = db.query(TABLE,
                QUERY,
                selection,
                selectionArgs, null, null, null);
        // getList maps plain rows only and closes the cursor.
        return getList(cursor);
    }

    /**
     * @param modul to search after
     * @param art   to search after (can be null)
     * @param place to search after
     * @return List of Device objects (without subobjects)
     */
    public List<Device> findByModulAndArtAndStandort(Modul modul, Art art, Place place) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // PRSWART is joined by device id, so a device with several test rows appears several times
        // until GROUP BY d._id folds them into one; which of those rows supplies WRONG_INTERVAL is
        // not fixed by the query.
        String table = TABLE + " d LEFT OUTER JOIN PRSWART p ON p.STAMM = d._id " +
                "LEFT OUTER JOIN BM_STO1 a ON a._id = d.STANDORTNR LEFT OUTER JOIN BM_STO2 b ON b._id = d.STANDORT2 LEFT OUTER JOIN BM_STO3 c ON c._id = d.STANDORT3 " +
                "LEFT OUTER JOIN BM_STO4 e ON e._id = d.STANDORT4 LEFT OUTER JOIN BM_STO5 f ON f._id = d.STANDORT5 LEFT OUTER JOIN BM_STO6 g ON " +
                "g._id = d.STANDORT6 LEFT OUTER JOIN BM_STO7 h ON h._id = d.STANDORT7 LEFT OUTER JOIN PR_TYP j ON j._id = d.TYP ";

        // The d. prefixes keep names like _id unambiguous across the joined tables; rowIntoObject
        // reads these under their plain column names, while the PLACEn_ID, PLACEn_NAME, TYP_ID and
        // TYP_NAME aliases feed rowIntoObjectPlusTypPlusPlace.
        String[] columns = new String[]{"d._id", "d.GERAETENR", "d.BARCODE", "d.RFID", "d.FUNKTION", "d.AUSGEMUST", "d.AUSGEGRUND", "d.SERIENNR", "d.BESITZER", "d.BESITZERKA", "d.HERSTELL", "d.LIEFERAN", "d.EIGENTUE", "d.HERSTELLD", "d.LIEFERD", "d.BEMERKUNG", "d.WIEDERVORLAGE", "d.AKTSTAND", "d.MODI_D", "d.MODI_Z", "d.BEARBEITER", "d.LAUFL_D", "d.AKT_KM", "d.AKT_BETR_H", "d.STANDORTNR", "d.STANDORT2", "d.STANDORT3", "d.STANDORT4", "d.STANDORT5", "d.STANDORT6", "d.STANDORT7", "d.MODUL", "d.ART", "d.TYP", "d.INVENTARNR", "d.AUSGABE_AN", "d.KENNZEICHEN", "d.PV_LFD_NR", "d.ABGENOMMEN", "d.INDIENST", "d.GARANTIE", "d.MANGEL", "d.EIGENSCHAFTEN",
                "CASE WHEN p.NAECHSTE IS NULL OR date(p.NAECHSTE) >= date('now') THEN 0 ELSE 1 END WRONG_INTERVAL",
                "a._id as PLACE1_ID", "a.BEZEICH AS PLACE1_NAME", "b._id as PLACE2_ID", "b.BEZEICH as PLACE2_NAME", "c._id as PLACE3_ID", "c.BEZEICH as PLACE3_NAME", "e._id as PLACE4_ID", "e.BEZEICH as PLACE4_NAME", "f._id as PLACE5_ID", "f.BEZEICH as PLACE5_NAME", "g._id as PLACE6_ID", "g.BEZEICH as PLACE6_NAME", "h._id as PLACE7_ID", "h.BEZEICH as PLACE7_NAME", "j._id as TYP_ID", "j.BEZEICH as TYP_NAME"};

        StringBuilder whereBuilder = new StringBuilder();
        String[] selectionArgs;
        // Uses the same column naming as searchByPlace, but deeper levels are not required to be 0
        // here, so devices in sub-places of the given place also match.
        String placeColumn = place.getLevel() > 1 ? "d.STANDORT" + place.getLevel() : "d.STANDORTNR";

        whereBuilder.append(placeColumn + "= ? AND ");
        // Art filters by ART only when it is non-null with a positive id; otherwise MODUL is used,
        // so modul must be non-null in that case, and place must be non-null in every case.
        if (art != null && art.getLfdNr() > 0) {
            // use Art
            whereBuilder.append("d.ART = ? ");
            selectionArgs = new String[]{String.valueOf(place.getLfdNr()), String.valueOf(art.getLfdNr())};
        } else {
            // use Modul
            whereBuilder.append("d.MODUL = ?");
            selectionArgs = new String[]{String.valueOf(place.getLfdNr()), String.valueOf(modul.getLfdNr())};
        }
        String where = whereBuilder.toString();
        String groupBy = "d._id";
        // DISTINCT together with GROUP BY d._id gives one row per device.
        boolean distinct = true;

        Cursor cursor = db.query(distinct, table, columns, where, selectionArgs, groupBy, null, null, null);

        List<Device> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            Device device = rowIntoObjectPlusTypPlusPlace(cursor);
            // WRONG_INTERVAL is 1 only when the joined test row has a NAECHSTE date before today;
            // no test row, or a date today or later, gives 0.
            int isWrongInterval = cursor.getInt(cursor.getColumnIndex("WRONG_INTERVAL"));
            if (isWrongInterval > 0) {
                // The flag is only ever set to true here; for other devices it stays as Device
                // initialises it.
                device.setHasWrongInterval(true);
            }
            result.add(device);
        }
        cursor.close();

        return result;
    }

    /**
     * Builds the comma-separated column list of QUERY, prefixed with the table alias "x.".
     */
    private String queryToString() {
        // Example: for QUERY entries _id and GERAETENR this gives x._id, x.GERAETENR; the x alias
        // must match PR_STAMM x in getByBarcodesPlusSubObjectsQuery.
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < QUERY.length; i++) {
            result.append("x." + QUERY[i]);
            if (i != QUERY.length - 1) {
                result.append(", ");
            }
        }
        return result.toString();
    }


    /**
     * @param barcodes barcodes (and RFIDs if enabled) to search for
     * @return List of Device objects, grouped by device id.
     */
    public List<Device> findByBarcodes(List<String> barcodes){
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // Sized for two placeholders per barcode, one in the BARCODE IN list and one in the RFID
        // IN list.
        String[] selectionArgs = new String[barcodes.size() * 2];
        String query = getByBarcodesPlusSubObjectsQuery(barcodes);
        
        final Cursor cursor;
        if (Boolean.TRUE.equals(galnenorApp.getSystemInfo().getUseRFID())) {
            // Example: barcodes [A, B] give [A, B, A, B], filling x.BARCODE IN (?,?) first and
            // x.RFID IN (?,?) second, which is the order the query text uses.
            for (int i = 0; i < barcodes.size(); i++) {
                selectionArgs[i] = barcodes.get(i);
                selectionArgs[i + barcodes.size()]=barcodes.get(i);
            }
            cursor = db.rawQuery(query, selectionArgs);
        } else {
            // Without RFID there is only the one IN list, so the barcode list itself supplies
            // exactly one argument per placeholder.
            cursor = db.rawQuery(query, barcodes.toArray(new String[barcodes.size()]));
        }
        List<Device> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Each device is filled from joined columns of this one query, without addSubObjects,
            // so defects and tests are not loaded.
            result.add(rowIntoObjectPlusSubObjects(cursor));
        }
        cursor.close();

        return result;
    }

    /**
     * @return query to find devices by barcode (and rfid if active)
     */
    private String getByBarcodesPlusSubObjectsQuery(List<String> barcodes) {
        StringBuilder query = new StringBuilder();

        // Here alias d is PR_TYP and the device table is x, unlike findByModulAndArtAndStandort
        // where d is the device table; MODUL_ID, ART_ID, TYP_ID, the PLACE aliases and
        // WRONG_INTERVAL are the names rowIntoObjectPlusSubObjects reads.
        query.append("SELECT " + queryToString())
                .append(", a._id AS PLACE1_ID, a.BEZEICH AS PLACE1_NAME, b._id AS PLACE2_ID, b.BEZEICH AS PLACE2_NAME, c._id AS PLACE3_ID, c.BEZEICH AS PLACE3_NAME, e._id AS PLACE4_ID, e.BEZEICH AS PLACE4_NAME, f._id AS PLACE5_ID, f.BEZEICH AS PLACE5_NAME, g._id AS PLACE6_ID, g.BEZEICH AS PLACE6_NAME, h._id AS PLACE7_ID, h.BEZEICH AS PLACE7_NAME, i._id AS MODUL_ID, i.BEZEICH AS MODUL_NAME, j._id AS ART_ID, j.BEZEICH AS ART_NAME, d._id AS TYP_ID, d.BEZEICH AS TYP_NAME, CASE         WHEN p.NAECHSTE IS NULL OR date(p.NAECHSTE) >= date('now') THEN             0         ELSE             1         END WRONG_INTERVAL FROM PR_STAMM x")
                .append(" LEFT OUTER JOIN BM_STO1 a ON a._id = x.STANDORTNR")
                .append(" LEFT OUTER JOIN BM_STO2 b ON b._id = x.STANDORT2")
                .append(" LEFT OUTER JOIN BM_STO3 c ON c._id = x.STANDORT3")
                .append(" LEFT OUTER JOIN BM_STO4 e ON e._id = x.STANDORT4")
                .append(" LEFT OUTER JOIN BM_STO5 f ON f._id = x.STANDORT5")
                .append(" LEFT OUTER JOIN BM_STO6 g ON g._id = x.STANDORT6")
                .append(" LEFT OUTER JOIN BM_STO7 h ON h._id = x.STANDORT7")
                .append(" LEFT OUTER JOIN PR_MODUL i ON i._id = x.MODUL")
                .append(" LEFT OUTER JOIN PR_ART j ON j._id = x.ART")
                .append(" LEFT OUTER JOIN PR_TYP d ON d._id = x.TYP")
                .append(" LEFT OUTER JOIN PRSWART p ON p.STAMM = x._id")
                .append(" WHERE x.BARCODE IN (").append(generateQuestionMarks(barcodes.size())).append(") ");

        if (Boolean.TRUE.equals(galnenorApp.getSystemInfo().getUseRFID())) {
            // The RFID list reuses the barcode count, which is why findByBarcodes fills
            // selectionArgs twice over.
            query.append(" OR x.RFID IN (").append(generateQuestionMarks(barcodes.size())).append(") ");
        }

        // GROUP BY x._id collapses the extra rows created by the PRSWART join, giving one row per
        // device.
        query.append(" GROUP BY x._id");

        return query.toString();
    }

    /**
     * Generate a given number of question marks for sql queries for formatting purposes.
     * @param number of question marks
     * @return String of these question marks
     */
    public static String generateQuestionMarks(int number){
        // Example: 3 gives ?,?,? and 1 gives ?, while 0 gives an empty string because the loop
        // never runs.
        StringBuilder questionMarks = new StringBuilder(number);
        for (int i = 0; i < number; i++) {
            if(i == number-1){
                questionMarks.append("?");
            }else{
                questionMarks.append("?,");
            }
        }
        return questionMarks.toString();
    }

    /**
     * Maps all rows of the cursor to Device objects and closes the cursor.
     */
    private List<Device> getList(Cursor cursor) {
        List<Device> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            result.add(rowIntoObject(cursor));
        }
        cursor.close();
        return result;
    }

    /**
     * Map all attributes that are provided by the query to the Device object.
     */
    private Device rowIntoObjectPlusTypPlusPlace(Cursor cursor) {
        // The cursor must hold the plain device columns plus TYP_ID, TYP_NAME and PLACE1_ID to
        // PLACE7_NAME; of the shown queries, only the join queries provide them.
        Device device = rowIntoObject(cursor);

        // Typ ToDB
        Typ typ = new Typ();
        // When a LEFT OUTER JOIN finds no row, the aliased id and name are NULL, which getInt
        // reads as 0 and getString as null; the Typ and Place objects are created either way.
        typ.setLfdNr(cursor.getInt(cursor.getColumnIndex("TYP_ID")));
        typ.setBezeich(cursor.getString(cursor.getColumnIndex("TYP_NAME")));
        device.setTyp(typ);

        // Place1ToDB
        Place1 place1 = new Place1();
        place1.setLfdNr(cursor.getInt(cursor.getColumnIndex("PLACE1_ID")));
        place1.setBezeich(cursor.getString(cursor.getColumnIndex("PLACE1_NAME")));
        device.setPlace1(place1);

        // Place2ToDB
        Place2 place2 = new Place2();
        place2.setLfdNr(cursor.getInt(cursor.getColumnIndex("PLACE2_ID")));
        place2.setBezeich(cursor.getString(cursor.getColumnIndex("PLACE2_NAME")));
        device.setPlace2(place2);
        // Place3ToDB
        Place3 place3 = new Place3();
        place3.setLfdNr(cursor.getInt(cursor.getColumnIndex("PLACE3_ID")));
        place3.setBezeich(cursor.getString(cursor.getColumnIndex("PLACE3_NAME")));
        device.setPlace3(place3);

        // Place4ToDB
        Place4 place4 = new Place4();
        place4.setLfdNr(cursor.getInt(cursor.getColumnIndex("PLACE4_ID")));
        place4.setBezeich(cursor.getString(cursor.getColumnIndex("PLACE4_NAME")));
        device.setPlace4(place4);

        // Place5ToDB
        Place5 place5 = new Place5();
        place5.setLfdNr(cursor.getInt(cursor.getColumnIndex("PLACE5_ID")));
        place5.setBezeich(cursor.getString(cursor.getColumnIndex("PLACE5_NAME")));
        device.setPlace5(place5);

        // Place6ToDB
        Place6 place6 = new Place6();
        place6.setLfdNr(cursor.getInt(cursor.getColumnIndex("PLACE6_ID")));
        place6.setBezeich(cursor.getString(cursor.getColumnIndex("PLACE6_NAME")));
        device.setPlace6(place6);

        // Place7ToDB
        Place7 place7 = new Place7();
        place7.setLfdNr(cursor.getInt(cursor.getColumnIndex("PLACE7_ID")));
        place7.setBezeich(cursor.getString(cursor.getColumnIndex("PLACE7_NAME")));
        device.setPlace7(place7);
        return device;
    }


    /**
     * Map all attributes that are provided by the query to the Device object.
     */
    private Device rowIntoObjectPlusSubObjects(Cursor cursor) {
        // Only cursors from getByBarcodesPlusSubObjectsQuery carry MODUL_ID, MODUL_NAME, ART_ID
        // and ART_NAME, which is why findByModulAndArtAndStandort uses
        // rowIntoObjectPlusTypPlusPlace instead.
        Device device = rowIntoObjectPlusTypPlusPlace(cursor);

        // Modul ToDB
        Modul modul = new Modul();
        modul.setLfdNr(cursor.getInt(cursor.getColumnIndex("MODUL_ID")));
        modul.setBezeich(cursor.getString(cursor.getColumnIndex("MODUL_NAME")));
        device.setModul(modul);
        // Art ToDB
        Art art = new Art();
        art.setLfdNr(cursor.getInt(cursor.getColumnIndex("ART_ID")));
        art.setBezeich(cursor.getString(cursor.getColumnIndex("ART_NAME")));
        device.setArt(art);

        // Flag devices whose next test date has passed.
        int isWrongInterval = cursor.getInt(cursor.getColumnIndex("WRONG_INTERVAL"));
        // As in findByModulAndArtAndStandort, the flag is only set to true, never reset.
        if (isWrongInterval > 0) {
            device.setHasWrongInterval(true);
        }

        return device;
    }


    /**
     * Map all attributes that are provided by the query to the Device object.
     */
    private Device rowIntoObject(Cursor cursor) {
        Device device = new Device();
        // Columns are found by name, so their order in QUERY or in a join's column list does not
        // matter, but each name read here must be present in the cursor.
        device.setLfdNr(cursor.getInt(cursor.getColumnIndex("_id")));
        device.setBarcode(cursor.getString(cursor.getColumnIndex("BARCODE")));
        device.setRFID(cursor.getString(cursor.getColumnIndex("RFID")));
        device.setGeraetenr(cursor.getString(cursor.getColumnIndex("GERAETENR")));
        device.setFunktion(cursor.getInt(cursor.getColumnIndex("FUNKTION")));
        device.setAusgemust(cursor.getString(cursor.getColumnIndex("AUSGEMUST")));
        device.setAusgegrund(cursor.getString(cursor.getColumnIndex("AUSGEGRUND")));
        device.setSeriennr(cursor.getString(cursor.getColumnIndex("SERIENNR")));
        device.setBesitzer(cursor.getString(cursor.getColumnIndex("BESITZER")));
        device.setBesitzerka(cursor.getString(cursor.getColumnIndex("BESITZERKA")));
        device.setHerstell(cursor.getString(cursor.getColumnIndex("HERSTELL")));
        device.setLieferan(cursor.getString(cursor.getColumnIndex("LIEFERAN")));
        device.setEigentue(cursor.getString(cursor.getColumnIndex("EIGENTUE")));
        device.setHerstelld(cursor.getString(cursor.getColumnIndex("HERSTELLD")));
        device.setLieferd(cursor.getString(cursor.getColumnIndex("LIEFERD")));
        device.setBemerkung(cursor.getString(cursor.getColumnIndex("BEMERKUNG")));
        device.setWiedervorlage(cursor.getInt(cursor.getColumnIndex("WIEDERVORLAGE")));
        device.setAktstand(cursor.getInt(cursor.getColumnIndex("AKTSTAND")));
        device.setModiD(cursor.getString(cursor.getColumnIndex("MODI_D")));
        device.setModiZ(cursor.getString(cursor.getColumnIndex("MODI_Z")));
        device.setBearbeiter(cursor.getString(cursor.getColumnIndex("BEARBEITER")));
        device.setLauflD(cursor.getString(cursor.getColumnIndex("LAUFL_D")));
        device.setAktKm(cursor.getString(cursor.getColumnIndex("AKT_KM")));
        device.setAktBetrH(cursor.getString(cursor.getColumnIndex("AKT_BETR_H")));

        // Fremdcodes
        device.setModulId(cursor.getInt(cursor.getColumnIndex("MODUL")));
        device.setArtId(cursor.getInt(cursor.getColumnIndex("ART")));
        device.setTypId(cursor.getInt(cursor.getColumnIndex("TYP")));

        // Standorte
        device.setPlace1Id(cursor.getInt(cursor.getColumnIndex("STANDORTNR")));
        device.setPlace2Id(cursor.getInt(cursor.getColumnIndex("STANDORT2")));
        device.setPlace3Id(cursor.getInt(cursor.getColumnIndex("STANDORT3")));
        device.setPlace4Id(cursor.getInt(cursor.getColumnIndex("STANDORT4")));
        device.setPlace5Id(cursor.getInt(cursor.getColumnIndex("STANDORT5")));
        device.setPlace6Id(cursor.getInt(cursor.getColumnIndex("STANDORT6")));
        device.setPlace7Id(cursor.getInt(cursor.getColumnIndex("STANDORT7")));

        // Profil
        device.setInventarnr(cursor.getString(cursor.getColumnIndex("INVENTARNR")));
        device.setAttachedPerson(cursor.getString(cursor.getColumnIndex("AUSGABE_AN")));
        device.setKennzeichen(cursor.getString(cursor.getColumnIndex("KENNZEICHEN")));
        device.setPersonId(cursor.getInt(cursor.getColumnIndex("PV_LFD_NR")));
        device.setAbgenommen(cursor.getString(cursor.getColumnIndex("ABGENOMMEN")));
        device.setIndienst(cursor.getString(cursor.getColumnIndex("INDIENST")));
        device.setGarantie(cursor.getString(cursor.getColumnIndex("GARANTIE")));
        device.setMangel(cursor.getInt(cursor.getColumnIndex("MANGEL")));
        // STANDORT_UUID is selected by QUERY but not read into the device here.
        device.setEigenSchaften(cursor.getString(cursor.getColumnIndex("EIGENSCHAFTEN")));
        return device;
    }

}
