/*
 * Runs a server data sync on a background thread. It backs up the local database, logs in, uploads
 * local changes when a license is present, then downloads license, settings and every entity table
 * and imports them, restoring the backup on some failures. A static RUNNING flag lets only one
 * sync or restore run at a time. Each table is downloaded page by page into a cache file built up
 * as one JSON array, then imported on a four-thread pool; setData waits for that pool before the
 * backup is dropped. Progress and results go out as package-scoped broadcasts that carry a
 * "message" extra.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrufanlassDefDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrufanlassDef;
import app.galnenor.iss.safety.draeger.com.galnenor_app.json.JsonCreator;
import app.galnenor.iss.safety.draeger.com.galnenor_app.json.JsonParser;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.FileUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ServerApi;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SynchronizeService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SynchronizeService.class);
    /**
     * Static, so it is shared by every instance; synchronize claims it with compareAndSet and
     * releases it when the worker thread ends, and isRunning reads it.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    /**
     * Broadcast actions sent through broadcast(); each one carries a text or progress value in the
     * "message" extra.
     */
    public static final String ACTION_FINISHED = "app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService.ACTION_FINISHED";
    public static final String ACTION_SHOW_DIALOG = "app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService.ACTION_SHOW_DIALOG";
    public static final String ACTION_UPDATE_MESSAGE = "app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService.ACTION_UPDATE_MESSAGE";
    public static final String ACTION_UPDATE_PROGRESS = "app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService.ACTION_UPDATE_PROGRESS";
    public static final String ACTION_START_PROGRESS = "app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService.ACTION_START_PROGRESS";
    public static final String ACTION_CLOSE_DIALOG = "app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService.ACTION_CLOSE_DIALOG";
    /**
     * Boolean intent extra; when true, synchronize rolls back to the last synced backup instead of
     * contacting the server.
     */
    public static final String RESTORE = "restore";
    /**
     * Marker passed through processTable to scheduleJsonImport, where it selects the with-id
     * parser call; any other value, such as "WithoutId", selects the without-id call.
     */
    public static final String WITH_ID = "WithId";

    private final Context context;
    /**
     * Import tasks run here, so one table is parsed while the sync thread downloads the next;
     * waitForCompletion shuts this pool down.
     */
    private final ExecutorService jsonProcessingExecutor = Executors.newFixedThreadPool(4);
    /**
     * Import tasks on pool threads set this instead of throwing, because their exceptions would
     * not reach the sync thread; setData checks it after all tasks end.
     */
    private final AtomicBoolean importFailed = new AtomicBoolean(false);
    /**
     * Created in doSync after deleteChanges, and used by both the sync thread and the pool
     * threads.
     */
    private JsonParser jsonParser;
    /**
     * Set only by the too-many-requests branch so the finally block skips logout and the timer
     * reset; it is cleared again at the end of every doSync.
     */
    private boolean isTooManyRequests;
    /**
     * Lower-case routes that are requested without paging; every other entity route is paged.
     */
    private static final Set<String> ROUTES_WITHOUT_PAGING = Set.of( "settings","return_reason", "pruefanlass", "license", "kklager");

    public SynchronizeService(Context context) {
        this.context = context;
    }

    /**
     * Returns at once, doing nothing, when another run holds RUNNING; otherwise the work runs on a
     * new thread and the finally block frees the flag even if an exception escapes.
     */
    public void synchronize(Intent intent) {
        if (!RUNNING.compareAndSet(false, true)) {
            return;
        }

        // Read before the thread starts, so the worker only needs the boolean and not the intent.
        final boolean restore = intent.getBooleanExtra(RESTORE, false);
        new Thread(() -> {
            try {
                if (restore) {
                    restoreDataByLastSync();
                } else {
                    doSync();
                }
            } finally {
                RUNNING.set(false);
            }
        }).start();
    }

    private void doSync() {
        GalnenorApp galnenorApp = (GalnenorApp) context.getApplicationContext();
        GalnenorApp.disableSyncStart();
        String synchronizeURL = galnenorApp.getSystemInfo().getSynchronizeURL();
        if (synchronizeURL.length() <= 6 || !synchronizeURL.startsWith("https://")) {
            synchronizeURL = "https://" + synchronizeURL;
        }
        ServerApi downloader = galnenorApp.getDownloader();
        try {
            LOGGER.debug("************************* sync service started **************************");
            // Old backup tables are dropped before backUp, so the backup holds the database
            // exactly as it was before this sync.
            galnenorApp.getSqLiteHelper().dropBackUpTables();
            // Start with a clean slate and save current database as a backup first
            galnenorApp.getSqLiteHelper().backUp();
            try {
                String message;
                LOGGER.debug("Logging into server");
                broadcast(ACTION_SHOW_DIALOG, context.getString(R.string.synch_verify_connection));
                // On a failed login the dialog closes and the method returns; the outer finally
                // still resets the timer and logs out.
                if (!downloader.loginViaRestApi(synchronizeURL, null)) {
                    message = context.getString(R.string.server_incompatible);
                    broadcast(ACTION_CLOSE_DIALOG, message);
                    return;
                }
                // Local changes are uploaded only when the app has a license; without one the sync
                // goes straight to download.
                if (galnenorApp.haveLicense()) {
                    LOGGER.debug("Exporting JSON data via rest api");
                    broadcast(ACTION_START_PROGRESS, context.getString(R.string.sync_upload_data));
                    JsonCreator jsonCreator = new JsonCreator(galnenorApp,downloader , this::broadcast);
                    jsonCreator.startUploadingChanges(synchronizeURL);
                }
                long start = System.currentTimeMillis();
                LOGGER.debug("Starting: deleteChanges");
                // Runs after the upload step; the backup taken above was made before this
                // deletion.
                galnenorApp.getSqLiteHelper().deleteChanges();
                LOGGER
                        .debug("Finished: deleteChanges in {} ms", System.currentTimeMillis() - start);
                // Must exist before the license, settings and table imports below, which all go
                // through this parser and its writable database.
                jsonParser = new JsonParser(galnenorApp.getSqLiteHelper().getWritableDatabase());

                broadcast(ACTION_START_PROGRESS, context.getString(R.string.sync_request_data));
                start = System.currentTimeMillis();
                LOGGER.debug("Starting: getLicenseData");
                String licenseData = downloader.getLicenseData(synchronizeURL);
                // A null response is skipped, and parse errors are only logged, so the sync
                // continues either way.
                setLicenseFromJson(licenseData);
                LOGGER.debug("Finished: getLicenseData in {} ms", System.currentTimeMillis() - start);
                start = System.currentTimeMillis();
                LOGGER.debug("Starting: getSettingsData");
                String settingsData = downloader.getSettingsData(synchronizeURL);
                // setSettingsFromJson empties SETTINGS before parsing; if the parse then fails,
                // the error is only logged and the sync goes on.
                setSettingsFromJson(galnenorApp, settingsData);
                LOGGER.debug("Finished: getSettingsData in {} ms", System.currentTimeMillis() - start);

                start = System.currentTimeMillis();
                LOGGER.debug("Starting: updateSystemInfoByDb");
                // Runs after the settings import and before setData, which reads the person-sync
                // and additional-device-field flags from the system info.
                galnenorApp.updateSystemInfoByDb();
                LOGGER.debug("Finished: updateSystemInfoByDb in {} ms", System.currentTimeMillis() - start);


                start = System.currentTimeMillis();
                LOGGER.debug("Starting: setData");
                // Throws IllegalStateException when any import task failed; the Throwable branch
                // below catches it and restores the backup.
                setData(galnenorApp, downloader, synchronizeURL);
                LOGGER.debug("Finished: setData in {} ms", System.currentTimeMillis() - start);

                // Drop the backup once the new data has been imported
                start = System.currentTimeMillis();
                LOGGER.debug("Starting: dropBackUpTables");
                galnenorApp.getSqLiteHelper().dropBackUpTables();
                LOGGER.debug("Finished: dropBackUpTables in {} ms", System.currentTimeMillis() - start);

                // Prüfanlass visibility is kept locally
                start = System.currentTimeMillis();
                LOGGER.debug("Starting: updatePrufanlassesFromLocal");
                // The tables were just replaced from the server, so locally kept visibility must
                // be put back before the synced state is saved.
                updatePrufanlassesFromLocal(galnenorApp);
                LOGGER.debug("Finished: updatePrufanlassesFromLocal in {} ms", System.currentTimeMillis() - start);
                // The synced state is the backup that discarding local changes restores
                galnenorApp.getSqLiteHelper().backUp();

                start = System.currentTimeMillis();
                LOGGER.debug("Starting: setLastUsedSyncKey and update SystemInfo");
                galnenorApp.updateSystemInfoByDb().setLastUsedSyncKey(downloader.getCryptKey());
                PowerManager powerManager = (PowerManager) galnenorApp.getSystemService(Context.POWER_SERVICE);
                // The last-synchronization text, in day.month.year hour:minute form, is written
                // only when the screen is not interactive.
                if (!powerManager.isInteractive()) {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                    galnenorApp.updateSystemInfoByDb().setLastSynchronization( sdf.format(new Date()));
                }
                // Persists the sync key and any timestamp set above.
                galnenorApp.getSystemInfoDAO().update(galnenorApp.getSystemInfo());
                LOGGER.debug("Finished: setLastUsedSyncKey and update SystemInfo in {} ms", System.currentTimeMillis() - start);

                broadcast(ACTION_FINISHED, context.getString(R.string.synch_done));
                LOGGER.debug("************************* sync service done **************************");
            } catch (ServerIsDownException e) {
                galnenorApp.getSqLiteHelper().restoreFromBackup();
                String message = context.getString(R.string.server_is_down);
                broadcast(ACTION_CLOSE_DIALOG, message);
                LOGGER.error("exception", e);
            } catch (SynchronizeException e) {
                broadcast(ACTION_CLOSE_DIALOG, context.getString(R.string.synch_error));
                LOGGER.error("exception", e);
            } catch (TooManyRequestsException tooManyRequestsException) {
                broadcast(ACTION_SHOW_DIALOG, context.getString(R.string.synch_verify_connection));
                this.isTooManyRequests = true;
                LOGGER.error("exception", tooManyRequestsException);
            } catch (UploadDataException e) {
                LOGGER.error("exception", e);
                broadcast(ACTION_CLOSE_DIALOG, context.getString(R.string.synch_zip_encrypting_server_error));
            } catch (SyncKeyException e) {
                LOGGER.error("exception", e);
                broadcast(ACTION_CLOSE_DIALOG, e.getMessage());
            } catch (Throwable e) {
                LOGGER.error("exception", e);
                galnenorApp.getSqLiteHelper().restoreFromBackup();
                broadcast(ACTION_CLOSE_DIALOG, context.getString(R.string.synch_error));
            }
        } finally {
            // A rate-limited run neither logs out nor restarts the auto-sync timer; every other
            // outcome, including the early login return, does both.
            if (!this.isTooManyRequests) {
                GalnenorApp.resetAutoSynchTimer();
                LOGGER.debug("Logging out");
                downloader.logout(synchronizeURL);
            }
            this.isTooManyRequests = false;
        }
    }

    /**
     * Limited to this app's package; the action must be one of the ACTION_ constants. JsonCreator
     * receives this method as its progress callback.
     */
    public void broadcast(String serviceStatusMsg, String message) {
        Intent statusIntent = new Intent();
        statusIntent.putExtra("message", message);
        statusIntent.setPackage(context.getPackageName());
        statusIntent.setAction(serviceStatusMsg);
        context.sendBroadcast(statusIntent);
    }

    /**
     * The JSON is handed to the parser; errors are logged and not rethrown.
     */
    private void setLicenseFromJson(String licenseJson) {
        if (licenseJson == null) {
            return;
        }
        try {
            jsonParser.setLicenseJson(licenseJson);
        } catch (Exception e) {
            LOGGER.error("exception", e);
        }
    }

    /**
     * The table is cleared only when a response arrived; a null response leaves the existing
     * settings untouched.
     */
    private void setSettingsFromJson(GalnenorApp galnenorApp, String settingsJson) {
        if (settingsJson == null) {
            return;
        }
        try {
            galnenorApp.getSqLiteHelper().deleteTable("SETTINGS");
            jsonParser.setSettingsFromJson(settingsJson);
        } catch (Exception e) {
            LOGGER.error("exception", e);
        }
    }

    /**
     * The table total drives progress. Example: lists of 5, 3 and 2 entries with person sync on
     * and 4 person entities give 14 tables, and the seventh finished table reports 7*100/14 = 50.
     * Tables are handled in a fixed order: numbered entities, person entities, plain entities,
     * without-id entities, then additional device fields. Downloads are sequential, imports are
     * queued, and the method waits for all imports before returning.
     */
    private void setData(GalnenorApp galnenorApp, ServerApi api, String synchronizeURL) throws ServerIsDownException {

        int totalTables = JsonParser.entities.size() + JsonParser.entitiesWithoutId.size() + JsonParser.entitiesWithLfdNr.size();
        if (Boolean.TRUE.equals(galnenorApp.getSystemInfo().getPersonSyncTurnedOn())) {
            totalTables += JsonParser.personEntities.size();
        }
        if (galnenorApp.getSystemInfo().getAdditionalDeviceFields() == 1) {
            totalTables += JsonParser.additionalDeviceFields.size();
        }
        // A one-element array lets each processTable call add to the same counter.
        int progressCount[] = new int[1];
        for (String entity : JsonParser.entitiesWithLfdNr) {
            processTable(galnenorApp, api, synchronizeURL, entity, totalTables, progressCount, WITH_ID);
        }
        if (Boolean.TRUE.equals(galnenorApp.getSystemInfo().getPersonSyncTurnedOn())) {
            for (String entity : JsonParser.personEntities) {
                processTable(galnenorApp, api, synchronizeURL, entity, totalTables, progressCount, WITH_ID);
            }
        }
        for (String entity : JsonParser.entities) {
            processTable(galnenorApp, api, synchronizeURL, entity, totalTables, progressCount, WITH_ID);
        }
        for (String entity : JsonParser.entitiesWithoutId) {
            processTable(galnenorApp, api, synchronizeURL, entity, totalTables, progressCount, "WithoutId");
        }
        if (galnenorApp.getSystemInfo().getAdditionalDeviceFields() == 1) {
            for (String entity : JsonParser.additionalDeviceFields) {
                processTable(galnenorApp, api, synchronizeURL, entity, totalTables, progressCount, "WithoutId");
            }
        }
        waitForCompletion();
        if (importFailed.get()) {
            throw new IllegalStateException("Import of downloaded data failed");
        }
    }

    /**
     * Empties the local table first, then downloads the entity into <entity>.json in the cache
     * directory, queues the import and reports progress. Progress therefore counts finished
     * downloads, not finished imports.
     */
    private void processTable(GalnenorApp app, ServerApi api, String url, String entity,
                              int totalTables, int[] progressCount, String withId) throws ServerIsDownException {
        app.getSqLiteHelper().deleteTable(entity);
        File tempFile = new File(app.getCacheDir(), entity + ".json");
        initJsonArrayFile(tempFile);
        // An array so the response callback can flip it after the first non-empty page.
        boolean isFirst[] = new boolean[]{true};

        fetchPagedDataToFile(api, url, entity, tempFile, isFirst);
        finalizeJsonArrayFile(tempFile);
        scheduleJsonImport(entity, withId, tempFile);
        updateProgress(totalTables, progressCount);

    }

    /**
     * Truncates any old file and writes only the opening bracket. An IOException becomes
     * ServerIsDownException, so local file errors also restore the backup.
     */
    private void initJsonArrayFile(File file) throws ServerIsDownException {
        try (FileOutputStream fos = new FileOutputStream(file, false)) {
            fos.write("[".getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ServerIsDownException(e.getMessage());
        }
    }

    /**
     * Each response the API hands to the callback has its outer brackets stripped and its items
     * appended. Example: pages "[{a},{b}]" and "[{c}]" give "[{a},{b},{c}]" once closed. An empty
     * page "[]" strips to "" and is skipped, so no stray comma is written.
     */
    private void fetchPagedDataToFile(ServerApi api, String url, String entity,
                                      File outputFile, boolean[] isFirst) throws ServerIsDownException {

        String route      = entity.toLowerCase();
        boolean paging  = resolveIfPaging(route);

        api.getData(url, route, paging, stream -> {
            String content = readToString(stream);
            content = stripOuterJsonArray(content);
            if (content != null && !content.isEmpty()) {
                appendJsonItems(outputFile, content, isFirst);
            }
        });
    }

    private boolean resolveIfPaging(String key) {
        return !ROUTES_WITHOUT_PAGING.contains(key);
    }

    /**
     * Appends the closing bracket; a table with no items ends as "[]".
     */
    private void finalizeJsonArrayFile(File file) throws ServerIsDownException {
        try (FileOutputStream fos = new FileOutputStream(file, true)) {
            fos.write("]".getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ServerIsDownException(e.getMessage());
        }
    }

    /**
     * The temp file is deleted in finally whether the import succeeded or not; a failure only logs
     * and sets importFailed.
     */
    private void scheduleJsonImport(String entity, String withId, File file) {
        jsonProcessingExecutor.execute(() -> {
            try (FileInputStream fis = new FileInputStream(file)) {
                if (WITH_ID.equals(withId)) {
                    jsonParser.setJsonDataWithIdStreaming(entity, fis);
                } else {
                    jsonParser.setJsonDataWithoutIdStreaming(entity, fis);
                }
            } catch (Exception e) {
                LOGGER.error("exception", e);
                importFailed.set(true);
            } finally {
                try {
                    Files.delete(file.toPath());
                } catch (IOException e) {
                    LOGGER.warn("Failed to delete temp file: {}", file.getAbsolutePath(), e);
                }
            }
        });
    }

    private void updateProgress(int totalTables, int[] progressCount) {
        // Integer percent, rounded down by integer division; the last table gives exactly 100.
        broadcast(ACTION_UPDATE_PROGRESS, String.valueOf(++progressCount[0] * 100 / totalTables));
    }

    /**
     * Collects all bytes before decoding, so a multibyte UTF-8 character split across two reads
     * still decodes correctly. The whole page is held in memory.
     */
    private String readToString(InputStream is) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((read = is.read(buffer)) != -1) {
            bos.write(buffer, 0, read);
        }
        return bos.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Removes at most one leading '[' and one trailing ']' after trimming. A blank input returns
     * "", and null returns null.
     */
    private String stripOuterJsonArray(String json) {
        if (json == null) return null;
        json = json.trim();
        if (json.isEmpty()) return "";
        if (json.startsWith("[")) {
            json = json.substring(1);
        }
        if (json.endsWith("]")) {
            json = json.substring(0, json.length() - 1);
        }
        return json.trim();
    }

    /**
     * Reopens the file in append mode for each page; a comma goes before every chunk except the
     * first written one.
     */
    private void appendJsonItems(File outputFile, String items, boolean[] isFirst) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(outputFile, true)) {
            if (!isFirst[0]) {
                fos.write(",".getBytes(StandardCharsets.UTF_8));
            }

            fos.write(items.getBytes(StandardCharsets.UTF_8));
            isFirst[0] = false;
        }
    }

    /**
     * shutdown lets queued imports finish while refusing new ones. A timeout after 10 minutes is
     * only logged, and setData goes on to check importFailed. An interrupt re-sets the thread's
     * interrupt flag.
     */
    private void waitForCompletion() {
        try {
            jsonProcessingExecutor.shutdown();
            if (!jsonProcessingExecutor.awaitTermination(10, TimeUnit.MINUTES)) {
                LOGGER.error("Sync timeout");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Matches each stored definition first by identification plus PrPgnd, then by identification
     * alone. A definition found in neither way becomes visible. Every row is written back.
     */
    private void updatePrufanlassesFromLocal(GalnenorApp galnenorApp) {
        PrufanlassDefDAO prufanlassDefDAO = new PrufanlassDefDAO(galnenorApp);
        List<PrufanlassDef> prufanlassDefs = prufanlassDefDAO.findAll();
        HashMap<String, PrufanlassDef> localPrufanlassDefs = getPrufanlassesFromLocalFile(galnenorApp);
        for (PrufanlassDef prufanlassDef : prufanlassDefs) {
            String prufanlassKey = prufanlassDef.getIdentification() + prufanlassDef.getPrPgnd();
            PrufanlassDef localPruefanlassDef = localPrufanlassDefs.get(prufanlassKey);
            if (localPruefanlassDef != null) {
                prufanlassDef.setVisible(localPruefanlassDef.isVisible());
            } else {
                localPruefanlassDef = localPrufanlassDefs.get(prufanlassDef.getIdentification());
                if (localPruefanlassDef != null) {
                    prufanlassDef.setVisible(localPruefanlassDef.isVisible());
                } else {
                    prufanlassDef.setVisible(true);
                }
            }
            prufanlassDefDAO.update(prufanlassDef);
        }
    }

    /**
     * Prefers the object saved in the "localPrufanlasses" file. Otherwise it parses the
     * "CommonTests" JSON from shared preferences, and Gson yields null for the empty default,
     * which is turned into an empty map.
     */
    @SuppressWarnings("unchecked")
    private HashMap<String, PrufanlassDef> getPrufanlassesFromLocalFile(GalnenorApp galnenorApp) {
        final Object object = FileUtils.loadObjectFromLocalFile(galnenorApp, "localPrufanlasses");
        if (object != null) {
            return (HashMap<String, PrufanlassDef>) object;
        } else {
            SharedPreferences sharedPreferences = galnenorApp.getSharedPreferences("local_settings", Context.MODE_PRIVATE);
            // Fall back to the prufanlasses stored in the shared preferences
            Gson gson = new Gson();
            String json = sharedPreferences.getString("CommonTests", "");
            Type type = new TypeToken<HashMap<String, PrufanlassDef>>() {
            }.getType();
            HashMap<String, PrufanlassDef> localPrufanlassDefinitions = gson.fromJson(json, type);
            if (localPrufanlassDefinitions != null) {
                return localPrufanlassDefinitions;
            } else {
                return new HashMap<>();
            }
        }
    }

    /**
     * No server is contacted: the last backup is restored, saved again as the new backup, and
     * pending local changes are deleted.
     */
    private void restoreDataByLastSync() {
        GalnenorApp galnenorApp = (GalnenorApp) context.getApplicationContext();
        String message = context.getString(R.string.synch_saving);
        broadcast(ACTION_SHOW_DIALOG, message);
        // recover the backup and save it again as the new backup
        galnenorApp.getSqLiteHelper().restoreFromBackup();
        galnenorApp.getSqLiteHelper().backUp();
        galnenorApp.getSqLiteHelper().deleteChanges();
        message = context.getString(R.string.synch_done);
        broadcast(ACTION_FINISHED, message);
    }

    /**
     * Enqueues the job service with an intent that carries the restore flag under RESTORE.
     */
    public static void startService(Context context, boolean restore) {
        SynchronizeJobService.enqueueWork(context, createSyncIntent(context, SynchronizeJobService.class, restore));
    }

    private static Intent createSyncIntent(Context context, Class<?> serviceClass, boolean restore) {
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(SynchronizeService.RESTORE, restore);
        return intent;
    }

    /**
     * True while a sync or restore thread holds the shared flag.
     */
    public static boolean isRunning() {
        return RUNNING.get();
    }

}
