/*
 * Writes change-log entries for inserts, updates and location exchanges and stores them through
 * ChangeLogDAO. Each entry gets an id one above the current maximum in CHANGELOG, a timestamp, the
 * logged-in user and a JSON object of column values with lower-case keys. Parent links come from
 * static ids shared by every instance: a call with hasParent false starts a new main entry, later
 * calls with hasParent true point at it, and operation tables form their own four-level chain.
 * logUpdate reads the stored row first and logs only the changed columns, plus the id column for
 * main tables.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import android.content.ContentValues;
import android.database.Cursor;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ChangeLogDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ChangeLog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeLogger {
private static final Logger LOGGER = LoggerFactory.getLogger(ChangeLogger.class);

    /**
     * Within this class the seven subtable lists are read only by isSubtable; logUpdate adds the
     * id column to entries for tables that appear in none of them.
     */
    public static final List<String> TEST_SUBTABLES = Collections.unmodifiableList(
            Arrays.asList("PR_WERTE", "PR_TEILE", "PR_DIENS", "PRPWART", "PRP_SET", "PR_PRUFSIGN")
    );
    public static final List<String> DEVICE_SUBTABLES = Collections.unmodifiableList(
            Arrays.asList("PRS_MAT", "PRS_PW", "PRS_GGUS", "PRS_ZWS", "PRS_AS_P", "PRS_AS_F", "PRS_AS_K",
                    "PRS_AS_T", "PRS_SW", "PRS_FL", "PRS_HY", "PRS_LWS", "PRS_FP", "PRS_FUGE", "PRS_FME",
                    "PRS_TELE", "PRS_DRU", "PRS_PC", "PRS_BS", "PRS_EM", "PRS_FGED", "PRS_AS_M", "PRS_AS_FG",
                    "PRS_MT", "PRS_AS_S", "PRS_HS", "PRSWART", "PRS_WA", "PRS_TS")
    );
    public static final List<String> AUSRUECK_SUBTABLES = Collections.unmodifiableList(
            Arrays.asList("AUSRUECK_ART", "AUSRUECK_SIGN")
    );
    public static final List<String> INVENTORY_SUBTABLES = Collections.unmodifiableList(
            Collections.singletonList("INVENTUR_ART")
    );
    public static final List<String> OPERATION_SUBTABLES = Collections.unmodifiableList(
            Arrays.asList("EA_MANNS", "EA_UAS", "EA_UAS_GER")
    );
    public static final List<String> AUFTRAG_SUBTABLES = Collections.unmodifiableList(
            Arrays.asList("AUFTRAGN_TEILE", "AUFTRAGN_SIGN")
    );
    public static final List<String> WARENEINGANG_SUBTABLES = Collections.unmodifiableList(
            Arrays.asList("BT_BESTELLPOS")
    );
    /**
     * These CHANGELOG ids are static, so they are shared by every ChangeLogger and persist between
     * calls; -1 means no parent.
     */
    private static int lastInsertedMainTableID = -1;
    private static int lastInsertedEaDbID = -1;
    private static int lastInsertedEquipmentPersonID = -1;
    private static int lastInsertedEquipmentDeviceID = -1;

    private final GalnenorApp app;
    /**
     * One ChangeLog object is refilled and inserted on every call, so any field a path does not
     * set keeps the previous call's value, such as the person flag on the operation path.
     */
    private final ChangeLog changeLog = new ChangeLog();
    private final ChangeLogDAO changeLogDAO;
    /**
     * Set only by the overloads that take hasParent; the four-argument log reuses whatever value
     * this instance last received, false at first.
     */
    private boolean hasParent;

    public ChangeLogger(GalnenorApp app) {
        this.app = app;

        changeLogDAO = new ChangeLogDAO(app);
    }

    public ChangeLogger(GalnenorApp app, ChangeLogDAO changeLogDAO) {
        this.app = app;
        this.changeLogDAO = changeLogDAO;
    }

    private void initChangeLog(String table, ChangeType changeType) {
        // The new id is MAX(_id)+1 read from CHANGELOG, so each entry must be inserted before the
        // next id is drawn, which the log methods do at once.
        int autoIncrement = AutoIncrement.newId(app.getSqLiteHelper(), "CHANGELOG");

        // With hasParent false the main id is cleared before it is read, so the entry gets parent
        // -1 and its own id becomes the new main id; with hasParent true it points at the stored
        // main id, which stays unchanged. For example, a main entry gets id 10 and parent -1, and
        // a following child gets id 11 and parent 10.
        if (!hasParent) {
            setLastInsertedMainTableID(-1);
        }
        changeLog.setParentId(getLastInsertedMainTableID());

        if (!hasParent) {
            setLastInsertedMainTableID(autoIncrement);
        }

        changeLog.setId(autoIncrement);
        changeLog.setChangeType(changeType.toString());
        changeLog.setDatetime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        changeLog.setTable(table);
        changeLog.setUserId((int) app.getSystemInfo().getLoggedUserId());
        changeLog.setPerson(app.getSystemInfo().isPersonLoggedIn());
    }

    private void initOperationChangeLog(String table, ChangeType changeType) {
        int autoIncrement = AutoIncrement.newId(app.getSqLiteHelper(), "CHANGELOG");

        // Operation tables chain EA_DB, EA_MANNS, EA_UAS, EA_UAS_GER, each taking the id last
        // stored for the level above, and hasParent is not read here. For example: EA_DB 20, then
        // EA_MANNS 21 with parent 20, EA_UAS 22 with parent 21, EA_UAS_GER 23 with parent 22. Any
        // other table keeps the previous call's parentId.
        switch (table) {
            case "EA_DB":
                changeLog.setParentId(-1);
                setLastInsertedEaDbID(autoIncrement);
                break;
                case "EA_MANNS":
                    changeLog.setParentId(getLastInsertedEaDbID());
                    setLastInsertedEquipmentPersonID(autoIncrement);
                    break;
                case "EA_UAS":
                    changeLog.setParentId(getLastInsertedEquipmentPersonID());
                    setLastInsertedEquipmentDeviceID(autoIncrement);
                    break;
                case "EA_UAS_GER":
                    changeLog.setParentId(getLastInsertedEquipmentDeviceID());
                    break;
                default:
            }

        changeLog.setId(autoIncrement);
        changeLog.setChangeType(changeType.toString());
        changeLog.setDatetime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        changeLog.setTable(table);
        changeLog.setUserId((int) app.getSystemInfo().getLoggedUserId());
    }

    public void log(String table, ContentValues columnJSON, ChangeType changeType, String name) {
        // Null and empty columns are dropped only for inserts; updates keep them, so a cleared
        // column is logged as an empty string.
        if (ChangeType.INSERT == changeType) {
            removeAllNullColumns(columnJSON);
        }
        initChangeLog(table, changeType);
        changeLog.setChangeJSON(createColumnJSON(columnJSON));
        changeLog.setName(name);
        changeLogDAO.insert(changeLog);
    }

    /**
     * Drops values that are null or the empty string, while values such as "0" stay; keys are
     * collected first so the key set is not changed while it is being iterated.
     */
    void removeAllNullColumns(ContentValues columnJSON) {
        List<String> removeKeys = new ArrayList<>();
        for (String key : columnJSON.keySet()) {
            if (columnJSON.get(key) == null || "".equals(columnJSON.get(key))) {
                removeKeys.add(key);
            }
        }
        for (String e : removeKeys) {
            columnJSON.remove(e);
        }
    }

    public void log(String table, ContentValues columnJSON, ChangeType changeType, String name, boolean hasParent) {
        this.hasParent = hasParent;
        log(table, columnJSON, changeType, name);
    }

    public void logOperation(String table, ContentValues columnJSON, ChangeType changeType, String name, boolean hasParent) {
        this.hasParent = hasParent;
        if (ChangeType.INSERT == changeType) {
            removeAllNullColumns(columnJSON);
        }
        initOperationChangeLog(table, changeType);
        changeLog.setChangeJSON(createColumnJSON(columnJSON));
        changeLog.setName(name);
        changeLogDAO.insert(changeLog);
    }

    /**
     * Each key is lower-cased, "_id" becomes "lfd_nr" (a case-sensitive match), and each value
     * becomes a string, with null as "". For example, {_id=5, NAME=null} gives
     * {"lfd_nr":"5","name":""}. A key whose put fails is logged and left out.
     */
    String createColumnJSON(ContentValues columnJSON) {
        JSONObject obj = new JSONObject();
        for (String key : columnJSON.keySet()) {
            Object value = columnJSON.get(key);
            if (key.equals("_id")) key = "lfd_nr";
            try {
                if (value == null) obj.put(key.toLowerCase(), "");
                else obj.put(key.toLowerCase(), String.valueOf(value));
            } catch (Exception e) {
                LOGGER.error(e.getMessage());
            }
        }
        return obj.toString();
    }

    /**
     * Reads the stored row whose idPlaceholder column equals id, collects the differing columns,
     * and logs an UPDATE only if something was collected. For tables outside the subtable lists
     * the id column is always added, so they get an entry even when nothing changed, and newValues
     * must hold that column or toString fails.
     */
    public void logUpdate(String tableName, String[] allColumnKeys, ContentValues newValues,
                          int id, String idPlaceholder, String name, boolean hasParent) {

        ContentValues dirtyFieldsValues = new ContentValues();

        //get old data from db to compare
        Cursor result = app.getSqLiteHelper().getReadableDatabase().query(
                tableName,
                allColumnKeys,
                idPlaceholder + " = ? ",
                new String[]{Integer.toString(id)},
                null,
                null, null);
        try {
            // The row is expected to exist, because the column reads in checkDirtyFields assume
            // the cursor sits on it.
            result.moveToFirst();
            String[] columnNames = result.getColumnNames();

            checkDirtyFields(columnNames, result, newValues, dirtyFieldsValues);
        } finally {
            result.close();
        }

        // A password change always carries the new ENCRYPTION value, whether or not it differs
        // from the stored one.
        if (Objects.equals(name, "PERSON_PASS_CHANGE")) {
            dirtyFieldsValues.put("ENCRYPTION", newValues.getAsString("ENCRYPTION"));
        }

        if (!isSubtable(tableName)){
            dirtyFieldsValues.put(idPlaceholder, newValues.get(idPlaceholder).toString());
        }

        if (dirtyFieldsValues.size() > 0) {
            log(tableName, dirtyFieldsValues, ChangeType.UPDATE, name, hasParent);
        }
    }

    private void checkDirtyFields(String[] allColumnKeys, Cursor result, ContentValues newValues, ContentValues dirtyFieldsValues) {
        for (String key : allColumnKeys) {
            int columnIndex = result.getColumnIndex(key);
            // getAsString gives null for a key absent from newValues, so a column that is stored
            // non-empty but not supplied counts as changed and is logged as "".
            String newValue = newValues.getAsString(key);
            String oldValue = result.getString(columnIndex);
            if (valuesDiffer(newValue, oldValue)) {
                dirtyFieldsValues.put(key, newValue);
            }
        }
    }

    private boolean valuesDiffer(String newValue, String oldValue) {
        return !(compare(newValue, oldValue) || compareZero(newValue, oldValue));
    }

    /**
     * null matches null or "", and "" matches null; all other pairs use exact string equality, so
     * "1" and "1.0" count as different.
     */
    private boolean compare(String newValue, String oldValue) {
        if (newValue == null) {
            return !(oldValue != null && !oldValue.isEmpty());
        } else if (newValue.isEmpty() && oldValue == null) {
            return true;
        } else {
            return newValue.equals(oldValue);
        }
    }

    /**
     * a new value of "0" counts as unchanged when the old value is null
     */
    private boolean compareZero(String newValue, String oldValue) {
        return ("0".equals(newValue)) && (oldValue == null);
    }

    /**
     * log exchange location but not the full device data
     */
    public void logLocationExchange(Device myDevice, Device otherDevice) {
        // Goes through initChangeLog, so the hasParent value this instance holds decides whether
        // this entry starts a new main entry.
        initChangeLog("SOEXCHANGE", ChangeType.SOEXCHANGE);

        ContentValues columnJSON = new ContentValues();
        columnJSON.put("LFD_NR", myDevice.getLfdNr());
        columnJSON.put("EXCHANGE_LFD_NR", otherDevice.getLfdNr());
        changeLog.setChangeJSON(createColumnJSON(columnJSON));
        changeLog.setName(myDevice.getGeraetenr() + " <-> " + otherDevice.getGeraetenr());
        ChangeLogDAO changelogDAO = new ChangeLogDAO(app);
        changelogDAO.insert(changeLog);
    }

    /**
     * Exact, case-sensitive lookup across all seven lists; a table found in none of them is
     * treated as a main table.
     */
    public static boolean isSubtable(String table){
        return TEST_SUBTABLES.contains(table) || DEVICE_SUBTABLES.contains(table) || AUSRUECK_SUBTABLES.contains(table) ||
                INVENTORY_SUBTABLES.contains(table) || OPERATION_SUBTABLES.contains(table) ||
                AUFTRAG_SUBTABLES.contains(table) || WARENEINGANG_SUBTABLES.contains(table);
    }

    /**
     * These static accessors read and change the parent ids for every instance at once.
     */
    public static int getLastInsertedMainTableID() {
        return lastInsertedMainTableID;
    }

    public static void setLastInsertedMainTableID(int lastInsertedMainTableID) {
        ChangeLogger.lastInsertedMainTableID = lastInsertedMainTableID;
    }

    public static int getLastInsertedEaDbID() {
        return lastInsertedEaDbID;
    }

    public static void setLastInsertedEaDbID(int lastInsertedEaDbID) {
        ChangeLogger.lastInsertedEaDbID = lastInsertedEaDbID;
    }

    public static int getLastInsertedEquipmentPersonID() {
        return lastInsertedEquipmentPersonID;
    }

    public static void setLastInsertedEquipmentPersonID(int lastInsertedEquipmentPersonID) {
        ChangeLogger.lastInsertedEquipmentPersonID = lastInsertedEquipmentPersonID;
    }

    public static int getLastInsertedEquipmentDeviceID() {
        return lastInsertedEquipmentDeviceID;
    }

    public static void setLastInsertedEquipmentDeviceID(int lastInsertedEquipmentDeviceID) {
        ChangeLogger.lastInsertedEquipmentDeviceID = lastInsertedEquipmentDeviceID;
    }
}
