/*
 * Loads server data into the local SQLite database: settings as name/value rows, license fields
 * into the SYSTEM row with _id 0, and whole tables streamed from JSON arrays. For a table,
 * setJsonDataStreaming reads one object at a time with parseObject, renames key columns through
 * applyTableSpecificMappings, and inserts the rows in transactions committed every BATCH_SIZE
 * rows. The public name sets are not read in this class. returnReasonCounter belongs to each
 * instance, so RETURN_REASON ids restart at 1 for every new parser.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.json;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonParser {

    public static final String WHERE_ID = "_id=?";
    private static final Logger LOGGER = LoggerFactory.getLogger(JsonParser.class);
    public static final Set<String> entities = Collections
            .unmodifiableSet(new LinkedHashSet<>(Arrays.asList("FXUSER", "BM_ALL", "RETURN_REASON","PV_DB","PRUEFANLASS")));
    public static final Set<String> entitiesWithoutId = Collections
            .unmodifiableSet(new LinkedHashSet<>(Arrays.asList("ZUSATZ_TABLE","ZUSATZ_FIELD","FXUSERNM",
                    "FXUSER_R", "FXRECHTE", "MODUL_RIGHTS")));
    public static final Set<String> additionalDeviceFields = Collections
            .unmodifiableSet(new LinkedHashSet<>(Arrays.asList("PRS_MAT","PRS_PW","PRS_GGUS","PRS_ZWS","PRS_AS_P","PRS_AS_F",
                    "PRS_AS_K","PRS_AS_T","PRS_SW","PRS_FL","PRS_HY","PRS_LWS","PRS_FP","PRS_FUGE","PRS_FME","PRS_TELE","PRS_DRU",
                    "PRS_PC","PRS_BS","PRS_EM","PRS_FGED","PRS_AS_M","PRS_AS_FG","PRS_MT","PRS_AS_S","PRS_HS","PRS_WA","PRS_TS")));
    public static final Set<String> entitiesWithLfdNr = Collections
            .unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
                    "PR_STAMM", "PR_MODUL", "PR_ART", "PR_TYP",
                    "BM_STO1", "BM_STO2", "BM_STO3", "BM_STO4", "BM_STO5", "BM_STO6", "BM_STO7",
                    "PRSWART", "MANGEL", "PR_WART", "PR_PGND",
                    "PRVWART", "PRVWERTE", "BM_WERTE",
                    "BM_TEILE", "BM_DIENS", "MENUDB", "PRVTEILE", "PRVDIENS", "MAT_SET", "MAT_SET_ERBEN", "PRS_SET", "BT_LA",
                    "KKSTAMM", "KKLAGER",
                    "BM_STO_SOLL", "PR_PRUF", "PR_WERTE",
                    "MENUORT", "MENULDB", "ADR_STA",
                    "MENUGDB", "PLAUSIBNEU", "BT_BESTELL", "BT_BESTELLPOS",
                    "BM_ERBEN","AUFTRAGN","AUFTRAGN_TEILE","BELADEL_EINST")));
    public static final Set<String> personEntities = Collections
            .unmodifiableSet(new LinkedHashSet<>(Arrays.asList("PV_ABT", "PV_GRUPP", "PV_UNTSU", "PV_AUSB", "PV_DN_ST",
                    "PV_DN_GR", "PV_FSCHE","PV_ABZNA","PV_AUSW")));

    /**
     * Rows per committed transaction. A failure rolls back only the current batch, and earlier
     * batches stay committed.
     */
    private static final int BATCH_SIZE = 1000;

    private final SQLiteDatabase db;
    /**
     * Last _id given to a RETURN_REASON row. It starts at 0, so the first row gets 1.
     */
    private int returnReasonCounter;

    public JsonParser(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Each element needs a non-null name and value; a missing key also counts as null. On a
     * conflict the existing SETTINGS row is replaced instead of failing. Malformed text or a
     * non-object element throws.
     */
    public void setSettingsFromJson(String jsonArrayText) throws Exception {
        JSONArray json = new JSONArray(jsonArrayText);
        for (int i = 0; i < json.length(); i++) {
            JSONObject jsonObject = json.getJSONObject(i);
            if (!jsonObject.isNull("name") && !jsonObject.isNull("value")) {
                String name = jsonObject.getString("name");
                String value = jsonObject.getString("value");
                ContentValues values = new ContentValues();
                values.put("NAME",name);
                values.put("VALUE",value);
                db.insertWithOnConflict("SETTINGS", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }

    /**
     * Copies only fields that are present and non-null, and stoLevels and mandants must read as
     * ints. Any failure, including a non-numeric count, is logged and skips the whole update, so
     * no field is written.
     */
    public void setLicenseJson(String jsonText) {
        try {
            JSONObject json = new JSONObject(jsonText);
            ContentValues values = new ContentValues();
            if (!json.isNull("packet")) {
                values.put("VERSION", json.optString("packet", null));
            }
            if (!json.isNull("stoLevels")) {
                values.put("STOLEVELS", String.valueOf(json.getInt("stoLevels")));
            }
            if (!json.isNull("mandants")) {
                values.put("MANDANTS", String.valueOf(json.getInt("mandants")));
            }
            if (!json.isNull("fwk")) {
                values.put("FWK", json.optString("fwk", null));
            }
            if (!json.isNull("autosync")) {
                values.put("AUTOSYNC", json.optString("autosync", null));
            }
            if (!json.isNull("license")) {
                values.put("LICENSE", json.optString("license", null));
            }
            db.update("SYSTEM", values, WHERE_ID, new String[]{"0"});
        } catch (Exception e) {
            LOGGER.warn(e.getMessage());
        }
    }


    /**
     * With replaceId true, each object's LFD_NR is stored in the _id column.
     */
    public void setJsonDataWithIdStreaming(String tableName, InputStream jsonStream) throws IOException {
        setJsonDataStreaming(tableName, jsonStream, true);
    }

    /**
     * LFD_NR stays an ordinary column, and _id is left to the table or to
     * applyTableSpecificMappings.
     */
    public void setJsonDataWithoutIdStreaming(String tableName, InputStream jsonStream) throws IOException {
        setJsonDataStreaming(tableName, jsonStream, false);
    }

    /**
     * Expects a top-level JSON array of flat objects. With 2500 rows, commits happen after 1000
     * and after 2000, and the last 500 rows commit at the end. If reading throws mid-batch, the
     * finally block ends the open transaction without success, so only that batch is lost.
     */
    private void setJsonDataStreaming(String tableName, InputStream jsonStream, boolean replaceId)
            throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(jsonStream, StandardCharsets.UTF_8));

        reader.beginArray();
        db.beginTransaction();
        try {
            int count = 0;
            while (reader.hasNext()) {
                ContentValues values = parseObject(reader, replaceId);

                applyTableSpecificMappings(tableName, values);
                insertOrThrow(tableName, values);

                count++;
                // Commit in batches to keep transactions small
                if (count % BATCH_SIZE == 0) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    db.beginTransaction();
                }

            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        reader.endArray();
        reader.close();
    }

    /**
     * Column names are uppercased, so LFD_NR becomes _ID, which SQLite matches to _id because
     * column names ignore case. Numbers are read as text, and empty strings and JSON null become
     * NULL. Booleans become "1" or "0", and nested arrays or objects are skipped.
     */
    private ContentValues parseObject(JsonReader reader, boolean replaceId) throws IOException {
        ContentValues values = new ContentValues();
        reader.beginObject();

        while (reader.hasNext()) {
            String key = reader.nextName();

            if (replaceId && key.equalsIgnoreCase("LFD_NR")) {
                key = "_id";
            }

            switch (reader.peek()) {
                case STRING:
                case NUMBER:
                    String value = reader.nextString();
                    if (value != null && !value.isEmpty()) {
                        values.put(key.toUpperCase(), value);
                    } else {
                        values.putNull(key.toUpperCase());
                    }
                    break;
                case BOOLEAN:
                    values.put(key.toUpperCase(), reader.nextBoolean() ? "1" : "0");
                    break;
                case NULL:
                    reader.nextNull();
                    values.putNull(key.toUpperCase());
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }

        reader.endObject();
        return values;
    }

    /**
     * Runs after parseObject, so keys are already uppercase. The four lookup tables move their key
     * column into _id, PRSWART and MANGEL rename PR_STAMM to STAMM, and other tables are inserted
     * as parsed.
     */
    private void applyTableSpecificMappings(String tableName, ContentValues values) {
        switch (tableName) {
            case "RETURN_REASON":
                // Overrides any _id taken from LFD_NR with a running number per parser.
                values.put("_id", ++returnReasonCounter);
                break;
            case "BM_ALL":
                replace(values, "BM_NR", "_id");
                break;
            case "PV_DB":
                replace(values, "PV_LFD_NR", "_id");
                break;
            case "FXUSER":
                replace(values, "PKUSER", "_id");
                break;
            case "ADR_STA":
                replace(values, "INTNR", "_id");
                break;
            case "PRSWART":
            case "MANGEL":
                replace(values, "PR_STAMM", "STAMM");
                break;
        }
    }

    /**
     * Moves the value as a Long, e.g. BM_NR "42" becomes _id 42, and a value that does not read as
     * a number becomes null. Nothing happens when the source column is absent.
     */
    private void replace(ContentValues values, String sourceField, String targetField) {
        if (values.containsKey(sourceField)) {
            values.put(targetField, values.getAsLong(sourceField));
            values.remove(sourceField);
        }
    }

    /**
     * A failing row, e.g. one with a duplicate _id, is logged and skipped, so the load continues
     * inside the same transaction.
     */
    private void insertOrThrow(String tableName, ContentValues values) {
        try {
            db.insertOrThrow(tableName, null, values);
        } catch (SQLiteException e) {
            LOGGER.error(e.getMessage());
        }
    }

}
