/*
 * Reads and writes the app's single system-settings row in the SYSTEM table, keyed by _id 0, and
 * adds name/value pairs from the SETTINGS table to the same SystemInfo on every read. update
 * copies the object's fields into ContentValues and overwrites that row. find reads the row,
 * substituting fixed defaults for some NULL columns, and then calls findSettings to fill the
 * remaining fields. Private helpers turn stored text or NULLs into int, double or boolean values,
 * falling back to fixed values. insert, delete, findAll and findByBarcode do no database work.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SystemInfo;

import java.util.Collections;
import java.util.List;

/**
 * DAO class for System info.
 */
public class SystemInfoDAO extends GenericDAO implements AbstractDAO<SystemInfo> {

    /**
     * Name of the table holding the one system row that update writes and find reads.
     */
    public static final String TABLE = "SYSTEM";

    /**
     * Columns requested by find. _id is absent because it is used only in the selection and never
     * read back. Each name read in find must appear here, since getColumnIndex returns -1 for a
     * column the cursor lacks.
     */
    private static final String[] QUERY = {
            "SERVERADDRES", "SERVERPORT", "LOGGEDUSER", "REMEMBERLOGIN", "LICENSE",
            "LOGOIMAGE", "USERNAME", "PASSWORD", "SYNCHRONIZED", "LASTSYNCHRODATE",
            "LAST_GERAETENR", "USE_PETSCAN", "BT_DEVICE_MAC", "USE_SCANNER",
            "DATA_LOADED_FROM_FILE", "SYNC_KEY", "ADDITIONAL_DEVICE_FIELDS", "VERSION",
            "AUTO_SYNC_WHEN_DOCKED", "STOLEVELS", "LAST_USED_SYNC_KEY",
            "USE_RFID_SCANNER", "INTERVAL_WARNING", "MANDANTS", "FWK",
            "INTERVAL_PERMA_STAN", "INTERVAL_PERMA_STAN_UUID", "AUTOSYNC"};

    /**
     * Passes the application to GenericDAO, which supplies the sqLiteHelper used by every query in
     * this class.
     */
    public SystemInfoDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    /**
     * Does nothing: update only changes the row with _id 0, so that row must already exist.
     */
    @Override
    public void insert(SystemInfo newRow) {
// no insert needed
    }

    /**
     * Overwrites every listed column at once with newRow's values. A caller should therefore load
     * the current object with find and change fields on it, because a fresh SystemInfo would
     * replace all stored values.
     */
    @Override
    public void update(SystemInfo newRow) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("SERVERADDRES", newRow.getServerAddress());
        updateValues.put("SERVERPORT", newRow.getServerPort());
        updateValues.put("REMEMBERLOGIN", newRow.getRememberMe());
        updateValues.put("LICENSE", newRow.getHaveLiecense());
        updateValues.put("LOGGEDUSER", newRow.getLoggedUserId());
        updateValues.put("USERNAME", newRow.getLoggedUserUsername());
        updateValues.put("PASSWORD", newRow.getLoggedUserPassword());
        updateValues.put("SYNCHRONIZED", newRow.getSync());
        updateValues.put("LASTSYNCHRODATE", newRow.getLastSynchronization());
        updateValues.put("LAST_GERAETENR", newRow.getLastGeraeteNr());
        updateValues.put("USE_PETSCAN", newRow.getUsePetscan());
        updateValues.put("BT_DEVICE_MAC", newRow.getBluetoothDeviceMAC());
        updateValues.put("USE_SCANNER", newRow.getUseScanner());
        updateValues.put("DATA_LOADED_FROM_FILE", newRow.getDataLoadedFromFile());
        updateValues.put("SYNC_KEY", newRow.getSyncKey());
        updateValues.put("ADDITIONAL_DEVICE_FIELDS", newRow.getAdditionalDeviceFields());
        updateValues.put("VERSION", newRow.getVersion());
        updateValues.put("AUTO_SYNC_WHEN_DOCKED", newRow.getAutoSyncWhenDocked());
        updateValues.put("STOLEVELS", newRow.getPlaceLevels());
        updateValues.put("LAST_USED_SYNC_KEY", newRow.getLastUsedSyncKey());
        // Stores the RFID flag as text such as "true"; find reads it back through
        // getDefaultBooleanValueForNull, which lower-cases the text, so "True" also reads as true.
        updateValues.put("USE_RFID_SCANNER", newRow.getUseRFIDScanner().toString());
        updateValues.put("INTERVAL_WARNING", newRow.getIntervalWarning());
        updateValues.put("MANDANTS", newRow.getMandants());
        updateValues.put("FWK", newRow.getFwk());
        // Stores the flag as 1 or 0, and find treats only 1 as true.
        updateValues.put("INTERVAL_PERMA_STAN", (newRow.isIntervalPermaStan() ? 1 : 0));
        updateValues.put("INTERVAL_PERMA_STAN_UUID", newRow.getIntervalPermaStanUUID());
        updateValues.put("AUTOSYNC", newRow.getAutoSync());

        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
        // Targets only the row with _id 0. If that row is absent, the update matches nothing and
        // changes nothing.
        db.update(TABLE, updateValues, "_id = ?", new String[]{"0"}); //Only 1 id in the database
    }

    /**
     * Does nothing, so the single system row is never removed through this DAO.
     */
    @Override
    public void delete(int selectedRowID) {
        // Method not needed in this DAO
    }

    /**
     * Returns an empty list because this table is read only as one row through find.
     */
    @Override
    public List<SystemInfo> findAll() {
        return Collections.emptyList();
    }

    /**
     * Ignores selectedRowID and reads the row with _id 0, then fills the settings fields from
     * SETTINGS through findSettings before returning.
     */
    @Override
    public SystemInfo find(int selectedRowID) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor cursor;

        cursor = db.query(TABLE, QUERY, "_id = ?", new String[]{"0"}, null, null, null);
        // The getters below read from this first row, so the row with _id 0 must exist.
        cursor.moveToFirst();

        SystemInfo system = new SystemInfo();
        system.setHaveLiecense(cursor.getInt(cursor.getColumnIndex("LICENSE")));
        system.setLastSynchronization(cursor.getString(cursor.getColumnIndex("LASTSYNCHRODATE")));
        system.setServerAddress(cursor.getString(cursor.getColumnIndex("SERVERADDRES")));
        system.setLoggedUserUsername(cursor.getString(cursor.getColumnIndex("USERNAME")));
        system.setLoggedUserPassword(cursor.getString(cursor.getColumnIndex("PASSWORD")));
        system.setSync(cursor.getInt(cursor.getColumnIndex("SYNCHRONIZED")));
        // Reads the port as a string so that NULL stays null instead of becoming 0. A non-numeric
        // value makes Integer.parseInt throw NumberFormatException.
        String serverPort = cursor.getString(cursor.getColumnIndex("SERVERPORT"));
        system.setServerPort(serverPort == null ? null : Integer.parseInt(serverPort));
        system.setLoggedUserId(cursor.getInt(cursor.getColumnIndex("LOGGEDUSER")));
        system.setRememberMe(cursor.getInt(cursor.getColumnIndex("REMEMBERLOGIN")));
        system.setLastGeraeteNr(cursor.getInt(cursor.getColumnIndex("LAST_GERAETENR")));
        system.setUsePetscan(cursor.getInt(cursor.getColumnIndex("USE_PETSCAN")));
        system.setBluetoothDeviceMAC(cursor.getString(cursor.getColumnIndex("BT_DEVICE_MAC")));
        // Columns read through getDefaultIntValueForNull take a fixed value when NULL: USE_SCANNER
        // gives 1, STOLEVELS gives 3 and the others give 0. For example, a NULL STOLEVELS yields 3
        // place levels, while a stored 0 stays 0.
        system.setUseScanner(getDefaultIntValueForNull("USE_SCANNER",cursor,1));
        system.setDataLoadedFromFile(getDefaultIntValueForNull("DATA_LOADED_FROM_FILE",cursor,0));
        system.setSyncKey(cursor.getString(cursor.getColumnIndex("SYNC_KEY")));
        system.setAdditionalDeviceFields(getDefaultIntValueForNull("ADDITIONAL_DEVICE_FIELDS",cursor,0));
        system.setVersion(getDefaultIntValueForNull("VERSION",cursor,0));
        system.setAutoSyncWhenDocked(getDefaultIntValueForNull("AUTO_SYNC_WHEN_DOCKED",cursor,0));
        system.setPlaceLevels(getDefaultIntValueForNull("STOLEVELS",cursor,3));
        system.setLastUsedSyncKey(cursor.getString(cursor.getColumnIndex("LAST_USED_SYNC_KEY")));
        // NULL gives false. Stored "TRUE" is lower-cased and gives true, while any other text,
        // such as "1", gives false.
        system.setUseRFIDScanner(getDefaultBooleanValueForNull("USE_RFID_SCANNER",cursor,false));
        system.setIntervalWarning(cursor.getString(cursor.getColumnIndex("INTERVAL_WARNING")));
        system.setMandants(cursor.getInt(cursor.getColumnIndex("MANDANTS")));
        system.setFwk(cursor.getString(cursor.getColumnIndex("FWK")));
        system.setIntervalPermaStan(cursor.getInt(cursor.getColumnIndex("INTERVAL_PERMA_STAN")) == 1);
        system.setIntervalPermaStanUUID(cursor.getString(cursor.getColumnIndex("INTERVAL_PERMA_STAN_UUID")));
        system.setAutoSync(cursor.getString(cursor.getColumnIndex("AUTOSYNC")));
        cursor.close();
        // Fills the fields kept in the SETTINGS table into the same object after this cursor has
        // been closed.
        findSettings(system);
        return system;
    }

    /**
     * Reads every NAME/VALUE row of SETTINGS and maps each known name to a setter on system.
     * Unknown names are skipped, and names missing from the table leave the field as system
     * already had it. If a name occurs twice, the later row read wins. Flags go through
     * parseBooleanSafe with default false, numbers go through parseIntSafe or parseDoubleSafe, and
     * the remaining values are stored as raw text.
     */
    public void findSettings(SystemInfo system) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor cursor;

        cursor = db.query("SETTINGS", new String[]{"NAME", "VALUE"}, null, null, null, null, null);
        // An empty SETTINGS table skips the loop and leaves system unchanged.
        if (cursor.moveToFirst()) {
            do {
                String name = cursor.getString(cursor.getColumnIndex("NAME"));
                String value = cursor.getString(cursor.getColumnIndex("VALUE"));
                switch (name) {
                    case "PV_ABT_RIGHTS":
                        system.setPvAbtRights(parseBooleanSafe(value, false));
                        break;
                    case "PV_SYNC":
                        system.setPersonSyncTurnedOn(parseBooleanSafe(value, false));
                        break;
                    case "PV_TAB_AUSBILDUNGEN":
                        system.setAllowedPersonTrainings(parseBooleanSafe(value, false));
                        break;
                    case "PV_CAN_ADD_MANGEL":
                        system.setCanAddMangel(parseBooleanSafe(value, false));
                        break;
                    case "PV_QUALI_ANMDAT":
                        system.setAllowedSigningInData(parseBooleanSafe(value, false));
                        break;
                    case "USE_RFID_EDIT":
                        system.setUseRFID(parseBooleanSafe(value, false));
                        break;
                    case "AUSGABE_MODUL_RECHTE":
                        system.setAusgabeModuleRechte(parseBooleanSafe(value, false));
                        break;
                    case "ET_RIGHTS_PRO_MODUL":
                        system.setEtRightsProModul(parseBooleanSafe(value, false));
                        break;
                    case "ET_PRUEFUNG_BUCHEN":
                        system.setEtPruefungBuchen(parseBooleanSafe(value, false));
                        break;
                    case "KK_NEGATIV_BUCHEN":
                        system.setClothesNegativeCountAllowed(parseBooleanSafe(value, false));
                        break;
                    case "ET_NEGATIV_BUCHEN":
                        system.setSparePartsNegativeCountAllowed(parseBooleanSafe(value, false));
                        break;
                    case "MET_NEGATIV_BUCHEN":
                        system.setMedicationsNegativeCountAllowed(parseBooleanSafe(value, false));
                        break;
                    case "MANGEL_KM_MUST":
                        system.setDefectKmRequired(parseBooleanSafe(value, false));
                        break;
                    case "AUSMUST_PREFIX":
                        system.setDiscardPrefix(value);
                        break;
                    case "AUSMUST_PREFIX_BARCODE":
                        system.setUseDiscardPrefixBarcode(parseBooleanSafe(value, false));
                        break;
                    case "AUSMUST_PREFIX_IDENT":
                        system.setUseDiscardPrefixIdent(parseBooleanSafe(value, false));
                        break;
                    case "AUSMUST_PREFIX_RFID":
                        system.setUseDiscardPrefixRfid(parseBooleanSafe(value, false));
                        break;
                    // The PLAUSIBS_ entries and the prefix text are passed through as raw strings,
                    // including null, without parsing.
                    case "PLAUSIBS_FUNC_AUSWEIS":
                        system.setPlausibAusweis(value);
                        break;
                    case "PLAUSIBS_FUNC_AKTIVEJAHRE":
                        system.setPlausibAktivejahre(value);
                        break;
                    case "PLAUSIBS_FUNC_DIENSTGRAD":
                        system.setPlausibDienstgrad(value);
                        break;
                    case "PLAUSIBS_FUNC_DIENSTSTELLUNG":
                        system.setPlausibDienstellung(value);
                        break;
                    case "PLAUSIBS_FUNC_TAUGLICHKEIT":
                        system.setPlausibTauglichkeit(value);
                        break;
                    case "PLAUSIBS_FUNC_LEHRGANG":
                        system.setPlausibLehrgang(value);
                        break;
                    case "PLAUSIBS_FUNC_FAHRERLAUBNIS":
                        system.setPlausibFahrerlaubnis(value);
                        break;
                    case "PLAUSIBS_FUNC_ABZEICHEN":
                        system.setPlausibAbzeichen(value);
                        break;
                    case "PLAUSIBS_FUNC_MINDESTALTER":
                        system.setPlausibMindestalter(value);
                        break;
                    case "PLAUSIBS_OPER_AND":
                        system.setPlausibAndOperator(value);
                        break;
                    case "PLAUSIBS_OPER_OR":
                        system.setPlausibOrOperator(value);
                        break;
                    // Password rule numbers become 0 when VALUE is null or not an integer; for
                    // example, "8" gives 8 and "eight" gives 0.
                    case "PWRULES_MIN_LENGTH":
                        system.setPassRuleMinLength(parseIntSafe(value));
                        break;
                    case "PWRULES_VALIDITY":
                        system.setPasswordValidity(parseIntSafe(value));
                        break;
                    case "PWRULES_UPPER_LOWER_CASE":
                        system.setPassRuleUpperLowerCase(parseIntSafe(value));
                        break;
                    case "PWRULES_NUMBERS":
                        system.setPassRuleNumbers(parseIntSafe(value));
                        break;
                    case "PWRULES_SPECIAL_CHARS":
                        system.setPassRuleSpecialChars(parseIntSafe(value));
                        break;
                    case "PWRULES_BARCODE_LOGIN":
                        system.setPassRuleBarcodeLogin(parseBooleanSafe(value, false));
                        break;
                    case "MWST_INKLUSIVE":
                        system.setTaxInlcuded(parseBooleanSafe(value, false));
                        break;
                    case "MWST_KURZEL":
                        system.setTaxShort(value);
                        break;
                    // "19" or "19.5" parse directly. A value written with a comma, such as "19,5",
                    // fails Double.parseDouble and becomes 0.
                    case "MWST_SATZ":
                        system.setDefaultTax(parseDoubleSafe(value));
                        break;
                    case "INTERVAL_VORLAUFZEIT":
                        system.setIntervalVorlauf(parseIntSafe(value));
                        break;
                    case "ET_MARK_CHARGE_ABLAUF":
                        system.setSparePartsValidInterval(parseIntSafe(value));
                        break;
                    case "MET_MARK_CHARGE_ABLAUF":
                        system.setMedValidInterval(parseIntSafe(value));
                        break;
                    case "SO_MISSING":
                        system.setMissingPlace(value);
                        break;
                    case "RENAME_RUECKGABE":
                        system.setRenameRueckgabe(parseBooleanSafe(value, false));
                        break;
                }

            }
            while (cursor.moveToNext());
        }
        // Closing here releases the cursor whether or not any rows were read.
        cursor.close();
    }

    /**
     * Converts text to int, returning 0 for null, empty or non-numeric text and for numbers
     * outside the int range such as "3000000000". Catching Exception also covers the
     * NumberFormatException that Integer.parseInt throws for null.
     */
    private int parseIntSafe(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception exception) {
            return 0;
        }
    }

    /**
     * Returns 0.0 on any failure, including the NullPointerException that Double.parseDouble
     * throws for null.
     */
    private double parseDoubleSafe(String value) {
        try {
            return Double.parseDouble(value);
        } catch (Exception exception) {
            return 0;
        }
    }

    /**
     * Accepts "1" or case-insensitive "true" as true, and "0" or case-insensitive "false" as
     * false. Null and any other text, for example "yes" or " 1", return defaultValue.
     */
    private boolean parseBooleanSafe(String value, boolean defaultValue) {
        if (value == null)
            return defaultValue;
        if ("1".equals(value) || "true".equalsIgnoreCase(value))
            return true;
        if ("0".equals(value) || "false".equalsIgnoreCase(value))
            return false;
        return defaultValue;
    }

    /**
     * Returns null because system info has no barcode lookup.
     */
    @Override
    public SystemInfo findByBarcode(String barcode) {
        return null;
    }


    /**
     * Returns defaultValue only when the column is SQL NULL, otherwise its int value. This lets
     * find tell an explicit 0 apart from a missing value, for example STOLEVELS 0 versus NULL
     * giving 3.
     */
    private int getDefaultIntValueForNull(String column, Cursor c, int defaultValue){
        int columnIndex = c.getColumnIndex(column);
        if (c.isNull(columnIndex)){
            return defaultValue;
        }else{
            return c.getInt(columnIndex);
        }
    }

    /**
     * Returns defaultValue only for SQL NULL. Non-null text is lower-cased and parsed, so only
     * "true" in any case yields true. Any exception while reading yields false regardless of
     * defaultValue.
     */
    private boolean getDefaultBooleanValueForNull(String column, Cursor c, boolean defaultValue){
        int columnIndex = c.getColumnIndex(column);
        if (c.isNull(columnIndex)){
            return defaultValue;
        }else{
            try{
                return Boolean.parseBoolean(c.getString(columnIndex).toLowerCase());
            }catch (Exception e){
                return false;
            }
        }
    }
}
