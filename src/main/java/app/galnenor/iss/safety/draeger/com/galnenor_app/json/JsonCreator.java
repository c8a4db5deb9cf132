/*
 * Uploads locally logged changes to the server, one top-level change at a time, with the pending
 * rows of its child tables nested inside the same JSON body. startUploadingChanges drives a pass:
 * it rebuilds the local-to-server id map from inserts already uploaded, then for each non-subtable
 * change it builds the body, rewrites id fields through idMapping, sends it with a method chosen
 * by change type, and records the result. idMapping and pendingSubUploads are instance state
 * shared by these calls, so passes on one instance must not overlap. A reference resolves only to
 * a record inserted earlier in the same pass or restored at its start.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.json;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ChangeLogDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ChangeLog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.listeners.SyncProgressListener;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ServerApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonCreator {

    public static final String PARENTTABLE = "parenttable";
    public static final String LFD_NR = "lfd_nr";
    public static final String PR_STAMM = "pr_stamm";
    public static final String SUB_LFD_NR = "sub_lfd_nr";
    private final GalnenorApp application;
    private final ServerApi serverApi;
    /**
     * Maps "<lowercase table>_<local lfd_nr>" to the id the server returned, e.g. "pr_stamm_17" to
     * "1203". Inserts made in this pass fill it, and so does restoreIdMappingsFromAlreadyUploaded.
     */
    private final Map<String, String> idMapping = new HashMap<>();
    /**
     * Subtable changes whose JSON went into the current parent body. They are marked uploaded only
     * after the parent request returns, and then the list is cleared.
     */
    private final List<ChangeLog> pendingSubUploads = new ArrayList<>();
    private SyncProgressListener progressListener;


    /**
     * Lowercase field names whose value is an id of a table with a different name, e.g. a "stamm"
     * value is looked up as a pr_stamm id.
     */
    private static final Map<String, String> FIELD_TO_TABLE = new HashMap<>();
    static {
        FIELD_TO_TABLE.put("pr_stamm_master", "pr_stamm");
        FIELD_TO_TABLE.put("fk_pr_stamm_master", "pr_stamm");
        FIELD_TO_TABLE.put("fk_pr_stamm_client", "pr_stamm");
        FIELD_TO_TABLE.put("stamm", "pr_stamm");
        FIELD_TO_TABLE.put("prlfd_nr", "pr_stamm");
        FIELD_TO_TABLE.put("sub_lfd_nr", "pr_pruf");
        FIELD_TO_TABLE.put("stando1", "bm_sto1");
        FIELD_TO_TABLE.put("stando2", "bm_sto2");
        FIELD_TO_TABLE.put("stando3", "bm_sto3");
        FIELD_TO_TABLE.put("stando4", "bm_sto4");
        FIELD_TO_TABLE.put("stando5", "bm_sto5");
        FIELD_TO_TABLE.put("stando6", "bm_sto6");
    }

    /**
     * Tables whose own lfd_nr is replaced with the server id at the end of replaceOldIdsWithNew.
     * The check uses the lowercased current table name.
     */
    private static final Set<String> TABLES_WITH_OWN_LFD_NR = new HashSet<>();
    static {
        TABLES_WITH_OWN_LFD_NR.add("pr_stamm");
        TABLES_WITH_OWN_LFD_NR.add("mangel");
        TABLES_WITH_OWN_LFD_NR.add("bt_la");
        TABLES_WITH_OWN_LFD_NR.add("kklager");
        TABLES_WITH_OWN_LFD_NR.add("bm_sto1");
        TABLES_WITH_OWN_LFD_NR.add("bm_sto2");
        TABLES_WITH_OWN_LFD_NR.add("bm_sto3");
        TABLES_WITH_OWN_LFD_NR.add("bm_sto4");
        TABLES_WITH_OWN_LFD_NR.add("bm_sto5");
        TABLES_WITH_OWN_LFD_NR.add("bm_sto6");
        TABLES_WITH_OWN_LFD_NR.add("bm_sto7");
    }

    public JsonCreator(GalnenorApp application, ServerApi serverApi, SyncProgressListener progressListener) {
        this.application = application;
        this.serverApi = serverApi;
        this.progressListener = progressListener;
    }

    /**
     * Lowercasing lets uppercase table names from change logs and lowercase names from
     * FIELD_TO_TABLE share one key, e.g. ("PR_STAMM", "17") gives "pr_stamm_17".
     */
    private String getIdKey(String table, String oldId) {
        return table.toLowerCase() + "_" + oldId;
    }

    private void storeNewId(String table, String oldId, String newId) {
        String key = getIdKey(table, oldId);
        idMapping.put(key, newId);
    }

    private String getNewId(String table, String oldId) {
        String key = getIdKey(table, oldId);
        return idMapping.get(key);
    }

    /**
     * Returns the local lfd_nr as text, e.g. a number 17 becomes "17". Returns null when the
     * object is null or the field is missing or JSON null.
     */
    private String getOldIdFromJson(JSONObject json) {
        if (json == null) return null;

        if (json.has(LFD_NR) && !json.isNull(LFD_NR)) {
            return String.valueOf(json.opt(LFD_NR));
        }

        return null;
    }

    /**
     * In dokumente rows, parentlfd_nr follows the row's parenttable value. sub_lfd_nr refers to
     * pr_pruf only when parenttable is PR_STAMM in any case; otherwise it gets null, so its value
     * is left unchanged. All other fields use FIELD_TO_TABLE.
     */
    private String getTableForField(String fieldName, String currentTable, JSONObject json) throws JSONException {
        String fieldLower = fieldName.toLowerCase();

        if ("dokumente".equalsIgnoreCase(currentTable)) {
            if ("parentlfd_nr".equals(fieldLower)) {
                if (json.has(PARENTTABLE)) {
                    return json.getString(PARENTTABLE).toLowerCase();
                }
            } else if (SUB_LFD_NR.equals(fieldLower)) {
                if (json.has(PARENTTABLE)) {
                    String parentTable = json.getString(PARENTTABLE);
                    if ("PR_STAMM".equalsIgnoreCase(parentTable)) {
                        return "pr_pruf";
                    }
                }
                return null;
            }
        }

        // A dokumente parentlfd_nr without parenttable also lands here, and since it has no entry
        // it yields null.
        return FIELD_TO_TABLE.get(fieldLower);
    }

    /**
     * Rewrites in place every scalar field whose value has a mapped server id; values with no
     * mapping stay as they were. Nested arrays and objects are skipped, so subtable arrays must be
     * attached after this runs. Example: {"stamm": 5} with pr_stamm_5 mapped to 1203 becomes
     * {"stamm": "1203"}, since the new id is stored as a string.
     */
    private void replaceOldIdsWithNew(JSONObject json, String currentTable) throws JSONException {
        // The keys are copied first because json.put is called while the loop walks them.
        Iterator<String> keys = json.keys();
        java.util.List<String> keyList = new java.util.ArrayList<>();
        while (keys.hasNext()) {
            keyList.add(keys.next());
        }

        boolean isDokumente = "dokumente".equalsIgnoreCase(currentTable);

        for (String key : keyList) {
            String keyLower = key.toLowerCase();
            Object value = json.get(key);

            if (value instanceof JSONArray || value instanceof JSONObject) {
                continue;
            }

            String referencedTable = null;

            // Only these two dokumente fields can yield a null table, which leaves the value
            // untouched.
            if (isDokumente && ("parentlfd_nr".equals(keyLower) || SUB_LFD_NR.equals(keyLower))) {
                referencedTable = getTableForField(key, currentTable, json);
            } else {
                referencedTable = FIELD_TO_TABLE.get(keyLower);
                // Fields without a mapping are treated as referencing a table of the same name
                if (referencedTable == null) {
                    referencedTable = keyLower;
                }
            }

            if (referencedTable != null) {
                String oldId = String.valueOf(value);

                String newId = getNewId(referencedTable, oldId);

                if (newId != null) {
                    json.put(key, newId);
                }
            }
        }

        // The record's own lfd_nr is looked up under the current table, and only for tables in
        // TABLES_WITH_OWN_LFD_NR. For other tables it keeps the local number.
        if (json.has(LFD_NR) && TABLES_WITH_OWN_LFD_NR.contains(currentTable.toLowerCase())) {
            String oldId = String.valueOf(json.get(LFD_NR));
            String newId = getNewId(currentTable, oldId);
            if (newId != null) {
                json.put(LFD_NR, newId);
            }
        }
    }

    /**
     * Processes change logs in the order findAll returns them. An exception from a request
     * propagates and ends the pass, and the changes not yet sent keep no upload id, so a later
     * pass retries them.
     */
    public void startUploadingChanges(String baseUrl) throws Exception {
        ChangeLogDAO changeLogDAO = new ChangeLogDAO(application);
        List<ChangeLog> changes = changeLogDAO.findAll();

        idMapping.clear();

        int totalMainChanges = 0;
        for(ChangeLog change : changes) {
            if (!ChangeLogger.isSubtable(change.getTable())) {
                totalMainChanges++;
            }
        }

        // Must run after the clear and before any upload, so children of parents inserted in an
        // interrupted earlier pass still resolve to server ids.
        restoreIdMappingsFromAlreadyUploaded(changes);

        int uploadedMainChanges = 0;
        for(ChangeLog change : changes) {
            if (ChangeLogger.isSubtable(change.getTable())) {
                continue;
            }

            uploadChangeWithSubtables(baseUrl, change, changes, changeLogDAO);

            uploadedMainChanges++;
            // Integer percentage of main changes handled, e.g. 3 of 8 gives 37. Changes that were
            // already uploaded count as well, because the helper returns early for them.
            int progress = totalMainChanges > 0 ? (uploadedMainChanges * 100 / totalMainChanges) : 0;
            notifyProgress("app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService.ACTION_UPDATE_PROGRESS",
                    String.valueOf(progress));
        }
    }

    /**
     * Only inserts with a positive upload id contribute, keyed by their local lfd_nr. Rows whose
     * JSON fails to parse or has no lfd_nr are skipped.
     */
    private void restoreIdMappingsFromAlreadyUploaded(List<ChangeLog> changes) {
        for (ChangeLog change : changes) {
            if (change.getUploadId() > 0 && "insert".equals(change.getChangeType())) {
                try {
                    JSONObject json = new JSONObject(change.getChangeJSON());
                    String oldId = getOldIdFromJson(json);
                    if (oldId != null) {
                        storeNewId(change.getTable(), oldId, String.valueOf(change.getUploadId()));
                    }
                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * A positive upload id means the change was already sent, so it is not sent again.
     */
    private void uploadChangeWithSubtables(String redirectUri, ChangeLog parent,
                                           List<ChangeLog> allChanges, ChangeLogDAO changeLogDAO) throws Exception {
        if (parent.getUploadId() > 0) {
            return;
        }

        pendingSubUploads.clear();
        JSONObject parentJSON = createParentJSON(parent);
        // The local id is read before replaceOldIdsWithNew, which can overwrite lfd_nr with a
        // server id.
        String oldId = getOldIdFromJson(parentJSON);

        replaceOldIdsWithNew(parentJSON, parent.getTable());

        // Subtable rows are attached after the id rewrite because that rewrite skips arrays. The
        // builders rewrite each row on its own.
        List<String> subtables = getSubtablesForTable(parent.getTable());
        if (subtables != null) {
            for (String subtable : subtables) {
                JSONArray subArray = buildSubtableJsonArray(parent.getId(), allChanges, subtable, changeLogDAO);
                if (subArray.length() > 0) {
                    parentJSON.put(subtable.toLowerCase(), subArray);
                }
            }
        }

        // Only EA_DB rows carry the nested operation tree, which starts from the first
        // OPERATION_SUBTABLES entry.
        if ("EA_DB".equals(parent.getTable())) {
            JSONArray array = buildOperationSubtablesJsonArray(parent.getId(), allChanges, ChangeLogger.OPERATION_SUBTABLES.get(0), changeLogDAO);
            if (array.length() > 0) {
                parentJSON.put(ChangeLogger.OPERATION_SUBTABLES.get(0).toLowerCase(), array);
            }
        }

        String method = getMethod(parent.getChangeType());
        String url = redirectUri + "/app/" + parent.getTable().toLowerCase();
        // The body goes to <base>/app/<lowercase table>. If this call throws, neither the parent
        // nor the collected subtable rows get an upload id.
        String response = serverApi.uploadChanges(url, parentJSON.toString(),
                method);

        if ("insert".equals(parent.getChangeType())) {
            // The raw response text is stored as the new id. The saved upload id falls back to 1
            // when the response is not an integer.
            storeNewId(parent.getTable(), oldId, response);
            int uploadId = parseUploadId(response);
            saveUploadId(changeLogDAO, parent, uploadId);
        } else {
            // Non-insert changes have no server id to keep, so 1 only marks them as sent.
            saveUploadId(changeLogDAO, parent, 1);
        }
        for (ChangeLog sub : pendingSubUploads) {
            saveUploadId(changeLogDAO, sub, 1);
        }
        pendingSubUploads.clear();
    }


    /**
     * Parses the response as an int, e.g. "1203" gives 1203. It gives 1 when the response is null,
     * empty or not a whole number, e.g. "ok".
     */
    private int parseUploadId(String response) {
        int id = 1;
        if (response != null && !response.isEmpty()) {
            try {
                id = Integer.parseInt(response);
            } catch(NumberFormatException e) {
            }
        }
        return id;
    }

    /**
     * Updates both the in-memory log, which later checks in this pass read, and the stored row.
     */
    private void saveUploadId(ChangeLogDAO changeLogDAO, ChangeLog change, int uploadId) {
        change.setUploadId(uploadId);
        changeLogDAO.setUploadId(change.getId(), uploadId);
    }

    /**
     * Starts with date and then either pv_lfd_nr (person entries) or user. It then copies every
     * field of the logged change JSON, and a field with the same name overwrites the value set
     * first.
     */
    private JSONObject createParentJSON(ChangeLog log) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("date", log.getDatetime());
        if (log.isPerson()) {
            json.put("pv_lfd_nr", log.getUserId());
        } else {
            json.put("user", log.getUserId());
        }

        JSONObject changeJSON = new JSONObject(log.getChangeJSON());

        Iterator<String> keys = changeJSON.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            json.put(key, changeJSON.get(key));
        }
        return json;
    }

    /**
     * Collects rows of one subtable for a parent change and skips rows already uploaded. Each row
     * is marked uploaded once the parent upload has succeeded.
     */
    private JSONArray buildSubtableJsonArray(int parentRecordId, List<ChangeLog> allChanges, String subtable,
                                             ChangeLogDAO changeLogDAO) throws JSONException {
        JSONArray main = new JSONArray();

        List<ChangeLog> subChanges = extractSubTableLogs(parentRecordId, allChanges, subtable);

        for(ChangeLog log : subChanges) {
            if (log.getUploadId() > 0) {
                continue;
            }

            JSONObject json = new JSONObject(log.getChangeJSON());
            replaceOldIdsWithNew(json, log.getTable());
            main.put(json);
            pendingSubUploads.add(log);
        }

        return main;
    }

    /**
     * Recursive builder for the EA_DB tree: each EA_MANNS row gets its EA_UAS children and each
     * EA_UAS row its EA_UAS_GER children, under lowercase keys. A child matches when its parent id
     * equals the log id of the row above it. Rows already uploaded are skipped together with
     * everything nested under them.
     */
    private JSONArray buildOperationSubtablesJsonArray(int parentRecordId, List<ChangeLog> allChanges, String subtable, ChangeLogDAO changeLogDAO) throws JSONException {
        JSONArray main = new JSONArray();

        List<ChangeLog> subChanges = extractSubTableLogs(parentRecordId, allChanges, subtable);

        for(ChangeLog log : subChanges) {
            if (log.getUploadId() > 0) {
                continue;
            }

            JSONObject json = new JSONObject(log.getChangeJSON());
            replaceOldIdsWithNew(json, log.getTable());

            if(log.getTable().equals("EA_MANNS")) {
                JSONArray innerSub = buildOperationSubtablesJsonArray(log.getId(), allChanges, "EA_UAS", changeLogDAO);
                if(innerSub.length() > 0) {
                    json.put("EA_UAS".toLowerCase(), innerSub);
                }
            } else if(log.getTable().equals("EA_UAS")) {
                JSONArray innerSub = buildOperationSubtablesJsonArray(log.getId(), allChanges, "EA_UAS_GER", changeLogDAO);
                if(innerSub.length() > 0) {
                    json.put("EA_UAS_GER".toLowerCase(), innerSub);
                }
            }

            main.put(json);
            pendingSubUploads.add(log);
        }

        return main;
    }

    /**
     * Insert and any unknown type fall to POST. A null type throws NullPointerException from the
     * String switch.
     */
    private String getMethod(String changeType) {
        switch (changeType) {
            case("update"):
            {
                return "PUT";
            }
            case("delete"):
            {
                return "DELETE";
            }
            case("so-exchange"):
            {
                return "POST-NO_CONTENT";
            }
            default: {
                return "POST";
            }
        }
    }

    /**
     * Table names are matched exactly and case-sensitively. Any other table gets an empty list and
     * is sent without subtable arrays.
     */
    private List<String> getSubtablesForTable(String tableName) {
        if ("PR_PRUF".equals(tableName)) {
            return ChangeLogger.TEST_SUBTABLES;
        }
        if ("PR_STAMM".equals(tableName)) {
            return ChangeLogger.DEVICE_SUBTABLES;
        }
        if ("AUSRUECK".equals(tableName)) {
            return ChangeLogger.AUSRUECK_SUBTABLES;
        }
        if ("INVENTUR".equals(tableName)) {
            return ChangeLogger.INVENTORY_SUBTABLES;
        }
        if ("AUFTRAGN".equals(tableName)) {
            return ChangeLogger.AUFTRAG_SUBTABLES;
        }
        if ("BT_BESTELL".equals(tableName)) {
            return ChangeLogger.WARENEINGANG_SUBTABLES;
        }
        return new ArrayList<>();
    }

    /**
     * Linear scan over all changes. A log belongs to the parent when its table equals subTable
     * exactly and its parent id equals the parent log's id.
     */
    private List<ChangeLog> extractSubTableLogs(int parentRecordId, List<ChangeLog> allChanges, String subTable) {
        List<ChangeLog> result = new ArrayList<>();
        for (ChangeLog change : allChanges) {
            String changeTable = change.getTable();
            int changeParentId = change.getParentId();
            if (subTable.equals(changeTable)) {
                if (changeParentId == parentRecordId) {
                    result.add(change);
                }
            }
        }

        return result;
    }

    /**
     * Progress is dropped without notice when no listener was given.
     */
    private void notifyProgress(String state, String msg) {
        if (progressListener != null) {
            progressListener.onProgressUpdate(state, msg);
        }
    }
}
