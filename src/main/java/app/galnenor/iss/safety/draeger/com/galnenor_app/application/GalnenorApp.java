/*
 * Central application object that builds the shared services at startup, loads the stored
 * SystemInfo row with id 0, and hands these out through getters to the rest of the app. It
 * registers itself for activity lifecycle callbacks to track the foreground activity, and
 * registers a default-network callback that reports Ethernet connects and network losses to a
 * ConnectivityHandler. Static state drives auto-sync: startTimer arms a one-minute exact alarm,
 * and each canStartSyncServiceOnTick call re-arms it and counts ticksToStart down to a sync start.
 * Other helpers copy print templates from raw resources into folders and copy SharedPreferences
 * settings into SystemInfo before saving it.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.application;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.LogInActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.MainMenuActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.PrintActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.SQLiteHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.SystemInfoDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Laufkarte;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SystemInfo;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsChecker;
import app.galnenor.iss.safety.draeger.com.galnenor_app.events.AbstractEvent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.events.EventsProcessor;
import app.galnenor.iss.safety.draeger.com.galnenor_app.receivers.ConnectivityHandler;
import app.galnenor.iss.safety.draeger.com.galnenor_app.receivers.TimeTickReceiver;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.HashUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ServerApi;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.UniqueColumnValueGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GalnenorApp extends Application implements Application.ActivityLifecycleCallbacks {

    private static final Logger LOGGER = LoggerFactory.getLogger(GalnenorApp.class);
    public static final String LOGGER_EXCEPTION = "exception";
    public static final String TIME_FORMAT = "HH:mm:ss";
    public static final String DB_DATE_FORMAT = "yyyy-MM-dd";
    public static final String DB_TIME_FORMAT = "HH:mm";
    /**
     * Model identifiers compared against Build.DEVICE by isDeviceWithAutoSync, isMC33xZebra and
     * isTC53eRFIDZebra.
     */
    public static final String ZEBRA = "TC51";
    public static final String ZEBRA_TC52 = "TC52";
    public static final String ZEBRA_TC520K = "TC52X";
    public static final String ZEBRA_TC57 = "TC57";
    public static final String ZEBRA_MC33 = "MC33";
    public static final String ZEBRA_MC3300X = "MC3300x";
    public static final String ZEBRA_TC53 = "TC53";
    public static final String ZEBRA_TC53_E_RFID = "TC530R";
    public static final String ZEBRA_TC53_E = "TC53E";
    public static final int DRW_7000 = 3;
    public static final int DRW_5000 = 2;
    public static final int DRW_3000 = 1;
    public static final int DRW_9000 = 4;
    public static final String PETSCAN_DEVICE_PREFS = "scan.bt.device.mac";
    /**
     * Auto-sync countdown: -1 means nothing scheduled, -2 means starts are disabled, and 0 or more
     * counts remaining ticks. It is static so that the static timer methods can share it.
     */
    private static int ticksToStart = -1;
    /**
     * Set to 1 by setStartSyncServiceImmediatly just before the sync service is started.
     */
    private static int syncType = 0;
    /**
     * Comma-separated device names from SystemInfo, read by the static isDeviceInAutoSyncSettings;
     * stays null if onCreate loads no SystemInfo.
     */
    private static String autoSync;
    private final ConnectivityHandler connectivityHandler = new ConnectivityHandler();
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * rescheduleTimer arms the next alarm only while this is true, and resetAutoSynchTimer picks
     * between a new countdown and a reset based on it.
     */
    public static boolean timerActive = false;
    private BLUETOOTH_STATE bluetoothState;
    private SystemInfo systemInfo;
    private ServerApi downloader;
    private Laufkarte laufkarte;
    private UniqueColumnValueGenerator columnValueGenerator;
    /**
     * Set by the created, started and resumed callbacks and cleared on pause, so it is non-null
     * only while an activity is in front.
     */
    private Activity foregroundActivity;
    /**
     * Cached device; while null, getBluetoothDevice falls back to a lookup by the stored MAC.
     */
    private BluetoothDevice bluetoothDevice;
    private ExternalScannerService externalScannerService;
    private SQLiteHelper sqLiteHelper;
    private SystemInfoDAO systemInfoDAO;
    private EventsProcessor eventsProcessor;
    private boolean loggedIn;
    private RightsChecker rightsChecker;
    private boolean parsedJsonSettings;
    private boolean isRfidConnected;

    @Override
    public void onCreate() {
        super.onCreate();
        eventsProcessor = new EventsProcessor();
        // systemInfoDAO is built before the find call below and externalScannerService before
        // setBluetoothState, because both later steps depend on them.
        sqLiteHelper = new SQLiteHelper(getBaseContext());
        downloader = new ServerApi(this);
        systemInfoDAO = new SystemInfoDAO(this);
        try {
            // A failed load is only logged, leaving systemInfo null, so the autoSync and rights
            // setup below are skipped. Getters that read systemInfo fields expect it to be loaded.
            systemInfo = systemInfoDAO.find(0);
        } catch (Exception e) {
            LOGGER.error(LOGGER_EXCEPTION,e);
        }
        if (systemInfo != null) {
            autoSync = systemInfo.getAutoSync();
        }
        if(rightsChecker == null && systemInfo != null){
            // The stored logged-in user id is narrowed to int for the rights lookup.
            rightsChecker = RightsChecker.load(this, (int) systemInfo.getLoggedUserId(), systemInfo.getLoggedUserUsername());
        }
        columnValueGenerator = UniqueColumnValueGenerator.getInstance(this);
        externalScannerService = new ExternalScannerService(this);

        registerActivityLifecycleCallbacks(this);
        registerConnectivityReceiver();
        // Reads the state from externalScannerService, so it must stay after that service is
        // created.
        setBluetoothState();
    }

    @VisibleForTesting
    void setSystemInfoForTest(SystemInfo systemInfo) {
        this.systemInfo = systemInfo;
    }

    /**
     * networkCallback guards against registering twice; nothing is registered when the
     * ConnectivityManager is unavailable.
     */
    public void registerConnectivityReceiver() {
        if (networkCallback != null) {
            return;
        }
        final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return;
        }
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(network);
                // Only a network that is Ethernet and has internet capability is reported as
                // connected, so Wi-Fi or cellular becoming the default network is ignored here.
                if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    connectivityHandler.onEthernetConnected(getApplicationContext());
                }
            }
            @Override
            public void onLost(Network network) {
                // Any loss of the default network is reported, whatever its transport.
                connectivityHandler.onDisconnected();
            }
        };
        cm.registerDefaultNetworkCallback(networkCallback);
    }

    public SQLiteHelper getSqLiteHelper() {
        return sqLiteHelper;
    }

    public void processEvent(AbstractEvent event) {
        eventsProcessor.processEvent(event);
    }

    /**
     * No-argument overload that copies the current state from the scanner service; the overload
     * taking a value sets it directly.
     */
    public void setBluetoothState() {
        this.bluetoothState = externalScannerService.getBluetoothState();
    }

    public void saveTemplatesToDirectory(Context context) {
        // Ensure the base folder exists
        if (!PrintActivity.TEMPLATES_BASE_FOLDER.exists()) {
            // A failed mkdirs is only logged; the per-folder copies below still run and log their
            // own write failures.
            if (!PrintActivity.TEMPLATES_BASE_FOLDER.mkdirs()) {
                Log.e("TEMPLATES", "Failed to create template base folder at: " + PrintActivity.TEMPLATES_BASE_FOLDER.getAbsolutePath());
            }
        }

        // Test templates
        String[] testFileNames = {
                "klein.chtml",
                "a7.chtml"
        };
        // Parallel to testFileNames: file name i is filled from raw resource i, so both arrays
        // must keep the same length and order.
        int[] testRawResIds = {
                R.raw.klein,
                R.raw.a7
        };
        createTemplateFolder(PrintActivity.TEST_TEMPLATE_FOLDER, testFileNames, testRawResIds, context);

        // Equipment templates
        String[] equipmentFileNames = {
                "logo_barcode_id.chtml",
                "barcode_id.chtml",
                "logo_datamatrix_id.chtml",
                "datamatrix_id.chtml"
        };
        // Parallel to equipmentFileNames in the same way as the test arrays.
        int[] equipmentRawResIds = {
                R.raw.logo_barcode_id,
                R.raw.barcode_id,
                R.raw.logo_datamatrix_id,
                R.raw.datamatrix_id
        };
        createTemplateFolder(PrintActivity.EQUIPMENT_TEMPLATE_FOLDER, equipmentFileNames, equipmentRawResIds, context);
    }

    /**
     * Copies each raw resource into the folder under its file name. The copy loop runs over
     * fileNames.length and indexes rawResIds with the same index.
     */
    private void createTemplateFolder(String folderPath, String[] fileNames, int[] rawResIds, Context context) {
        File folder = new File(folderPath);
        if (!folder.exists()) {
            // The mkdirs result is ignored; if the folder is missing, opening the FileOutputStream
            // throws an IOException, which is caught and logged for each file.
            folder.mkdirs();
        }
        for (int i = 0; i < fileNames.length; i++) {
            File targetFile = new File(folder, fileNames[i]);
            // Files that already exist are never overwritten, so a changed raw resource does not
            // replace a copy already on the device.
            if (!targetFile.exists()) {
                try (InputStream in = context.getResources().openRawResource(rawResIds[i]);
                     OutputStream out = new FileOutputStream(targetFile)) {
                    byte[] buffer = new byte[4096];
                    int read;
                    // read returns -1 at end of stream, which ends the loop; with a non-empty
                    // buffer it does not return 0 before then.
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                } catch (IOException e) {
                    Log.e("TEMPLATES", "Failed to write template file: " + targetFile.getAbsolutePath(), e);
                }
            }
        }
    }

    public BLUETOOTH_STATE getBluetoothState() {
        return bluetoothState;
    }

    public void setBluetoothState(BLUETOOTH_STATE bluetoothState) {
        this.bluetoothState = bluetoothState;
    }

    public SystemInfo getSystemInfo() {
        return systemInfo;
    }

    public SystemInfo updateSystemInfoByDb() {
        // Replaces the cached object with a fresh read. Unlike onCreate, it does not catch
        // exceptions or refresh autoSync.
        systemInfo = systemInfoDAO.find(0);
        return systemInfo;
    }

    public Laufkarte getLaufkarte() {
        return laufkarte;
    }

    public void setLaufkarte(Laufkarte laufkarte) {
        this.laufkarte = laufkarte;
    }

    public SystemInfoDAO getSystemInfoDAO() {
        return systemInfoDAO;
    }

    public ServerApi getDownloader() {
        return downloader;
    }

    /**
     * Returns the set bluetooth device, or looks it up among the bonded devices by the stored mac.
     *
     * @return the BluetoothDevice, or null if none is found
     */
    public BluetoothDevice getBluetoothDevice() {
        // The lookup result is not cached, so every call while no device is set searches the
        // bonded devices again.
        return bluetoothDevice == null
                ? findBluetoothDeviceByMAC(systemInfo
                .getBluetoothDeviceMAC())
                : bluetoothDevice;
    }

    /**
     * Sets bluetooth device to given one.
     * If the new one has another mac, disconnects old and sets the mac to the new one
     *
     * @param bluetoothDevice device to set
     */
    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        // Passing null clears the cache but keeps the stored MAC, so later getBluetoothDevice
        // calls look the device up by that MAC.
        this.bluetoothDevice = bluetoothDevice;
        if (bluetoothDevice != null) {
            if (systemInfo.getBluetoothDeviceMAC() != null &&
                    !systemInfo.getBluetoothDeviceMAC().equals(bluetoothDevice.getAddress())) {
                // A device with a different address makes the PetScan connection drop before the
                // new MAC is stored.
                externalScannerService.disconnectPetScan();
            }
            // The MAC changes only in the in-memory SystemInfo; nothing here saves it through the
            // DAO.
            systemInfo.setBluetoothDeviceMAC(bluetoothDevice.getAddress());

        }
    }

    private BluetoothDevice findBluetoothDeviceByMAC(String mac) {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            return null;
        }
        BluetoothAdapter bluetoothAdapter = manager.getAdapter();
        if (bluetoothAdapter == null) {
            return null;
        }
        // Without the BLUETOOTH_CONNECT permission no bonded devices are read and null is
        // returned.
        if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            // Uses exact, case-sensitive string equality; a null mac matches no device.
            if (device.getAddress().equals(mac)) {
                return device;
            }
        }
        return null;
    }

    public void updateSynchroInfo(int loadedFile) {
        // Reloads the row first so the write below keeps fields changed in the database since the
        // last load, then stamps the time as day.month.year hours:minutes, sets the sync flag to 1
        // and saves.
        systemInfo = systemInfoDAO.find(0);
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        systemInfo.setLastSynchronization(simpleDateFormat.format(date));
        systemInfo.setSync(1);
        systemInfo.setDataLoadedFromFile(loadedFile);
        systemInfoDAO.update(systemInfo);
    }

    public void goToLogin(Activity activity) {
        Intent intent = new Intent(activity, LogInActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the existing task, so the login screen becomes
        // its only activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }


    public boolean areDataInDatabase() {
        // True only when the sync flag is non-zero and a last-synchronization text is set, which
        // is what updateSynchroInfo writes.
        return systemInfo.getSync() != 0 && !systemInfo.getLastSynchronization().equals("");
    }

    public boolean haveLicense() {
        return systemInfo.getHaveLiecense() == 1;
    }

    public boolean isAutoSyncWhenDocked() {
        return systemInfo.getAutoSyncWhenDocked() == 1;
    }

    public UniqueColumnValueGenerator getColumnValueGenerator() {
        return columnValueGenerator;
    }


    public static boolean isDeviceWithAutoSync() {
        String deviceName = Build.DEVICE;
        if (deviceName == null)
            return false;

        // Only the listed models qualify by name; any other model, TC53E included, qualifies only
        // through the autoSync setting list.
        return deviceName.equals(ZEBRA) || deviceName.equals(ZEBRA_TC52) || deviceName.equals(ZEBRA_TC57)
                || deviceName.equals(ZEBRA_MC33) || deviceName.equals(ZEBRA_MC3300X) || deviceName.equals(ZEBRA_TC53) || deviceName.equals(ZEBRA_TC53_E_RFID)
                || deviceName.equals(ZEBRA_TC520K) || isDeviceInAutoSyncSettings(deviceName);
    }

    public boolean isAutoSynchronizable() {
        // The logging call runs each check, so each one is evaluated a second time in the return.
        LOGGER.debug("is auto syncable? {} {} {} {}", isDeviceWithAutoSync(), isAutoSyncWhenDocked(),
                !isSyncServiceScheduled(), isSyncServiceNotRunning());
        return isDeviceWithAutoSync() && isAutoSyncWhenDocked() && !isSyncServiceScheduled() && isSyncServiceNotRunning();
    }

    /**
     * Check is device name taken from Build was founded in list of names got in autoSync server settings.
     *
     * @param deviceName for found device
     * @return true if device name taken from Build was founded in list of names got in autoSync server settings, else false
     */
    private static boolean isDeviceInAutoSyncSettings(String deviceName) {
        if (autoSync == null)
            return false;

        // Entries are trimmed before an exact, case-sensitive compare, so autoSync "A1, B2"
        // matches device "B2" but not "b2".
        String[] devices = autoSync.split(",");
        for (String s : devices) {
            if (deviceName.equals(s.trim()))
                return true;
        }
        return false;
    }

    private boolean isSyncServiceNotRunning() {
        boolean isSyncServiceRunning = SynchronizeService.isRunning();
        LOGGER.debug("SYNC SERVICE - Synchronize service {}", isSyncServiceRunning ? "already running" : "NOT running");
        return !isSyncServiceRunning;
    }

    public static void redirectToMainActivity(Context context) {
        LOGGER.debug("Redirecting to main activity");
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, MainMenuActivity.class);
        // Starting an activity from the application context needs NEW_TASK; CLEAR_TASK also clears
        // the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        appContext.startActivity(intent);
    }

    public static void startTimer(Context context) {
        timerActive = true;

        // Arms the first alarm one minute ahead.
        rescheduleTimer(context);
        if (!isSyncServiceScheduled()) {
            Handler handler = new Handler(Looper.getMainLooper());
            // After 10 000 ms the sync starts unless disableSyncStart has set the counter to -2 in
            // the meantime. stopTimer sets -1, which does not stop this start.
            handler.postDelayed(() -> setStartSyncServiceImmediatly(context), 10000);
        }
    }

    private static void rescheduleTimer(Context context) {
        if (timerActive) {
            AlarmManager alarm = (AlarmManager) context.getSystemService(ALARM_SERVICE);
            // The alarm fires once, 60 000 ms from now, and wakes the device even in idle mode;
            // repetition comes from re-arming on each tick.
            alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + 1000 * 60, getAlarmIntent(context));
        }
    }

    public static void stopTimer() {
        // An alarm that is already armed is not cancelled and still fires once, but with the flag
        // false it is not re-armed.
        timerActive = false;
        resetSyncStart();
    }

    public static boolean canStartSyncServiceOnTick(Context context) {
        Log.i("TIME", "RECEIVED TICKER - ACTUAL: " + ticksToStart);
        LOGGER.error("RECEIVED TICKER - ACTUAL: {}", ticksToStart);
        // Only positive values count down; -1 and -2 stay unchanged, so the method returns false
        // for them.
        if (ticksToStart > 0) {
            ticksToStart--;
        }
        rescheduleTimer(context);
        // True exactly once per countdown, because the counter drops to -1 right away. Example:
        // after resetAutoSynchTimer sets 10, the tenth call moves 1 to 0 and returns true, about
        // ten minutes later with one-minute alarms.
        if (ticksToStart == 0) {
            ticksToStart = -1;
            return true;
        }
        return false;
    }

    public static void setStartSyncServiceImmediatly(Context context) {
        // Only the disabled state -2 blocks the start; -1 or a running countdown still starts the
        // service.
        if (ticksToStart != -2) {
            setSyncType(1);
            SynchronizeService.startService(context, false);
        }
    }

    public static void resetAutoSynchTimer() {
        if(timerActive) {
            // While the timer runs, each reset restarts a full ten-tick countdown.
            ticksToStart = 10;
        }else {
            resetSyncStart();
        }
    }

    public static void resetSyncStart() {
        ticksToStart = -1;
    }

    public static void disableSyncStart() {
        // With -2, isSyncServiceScheduled is false and canStartSyncServiceOnTick never counts
        // down. Only resetSyncStart, resetAutoSynchTimer or setTicksToStart leave this state.
        ticksToStart = -2;
    }

    public static boolean isSyncServiceScheduled() {
        // A counter of 0 counts as scheduled, so startTimer posts no extra delayed start in that
        // state.
        return ticksToStart >= 0;
    }

    private static PendingIntent getAlarmIntent(Context context) {
        // The same request code and explicit intent give an equal PendingIntent on every call, so
        // each new exact alarm replaces the earlier one. FLAG_IMMUTABLE meets the mutability flag
        // that newer Android versions require.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, TimeTickReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public enum BLUETOOTH_STATE {
        ON, OFF, CONNECTED
    }

    public static boolean isMC33xZebra() {
        // Unlike isDeviceWithAutoSync, this reads Build.DEVICE without a null check.
        return Build.DEVICE.equals(ZEBRA_MC33) || Build.DEVICE.equals(ZEBRA_MC3300X);
    }

    public static boolean isTC53eRFIDZebra() {
        return Build.DEVICE.equals(ZEBRA_TC53_E_RFID) || Build.DEVICE.equals(ZEBRA_TC53_E);
    }

    public void recreateMainActivity() {
        // Has no effect while the app is paused, because foregroundActivity is null then.
        if(foregroundActivity instanceof MainMenuActivity) {
            foregroundActivity.recreate();
        }
    }

    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        foregroundActivity = activity;
        logActivity("created", activity);
    }

    public void onActivityStarted(@NonNull Activity activity) {
        foregroundActivity = activity;
        logActivity("started", activity);
    }

    public void onActivityResumed(@NonNull Activity activity) {
        foregroundActivity = activity;
        logActivity("resumed", activity);
    }

    public void onActivityPaused(@NonNull Activity activity) {
        // Cleared without any check; the next activity's created, started or resumed callback sets
        // it again.
        foregroundActivity = null;
        logActivity("paused", activity);
    }

    public void onActivityStopped(@NonNull Activity activity) {
        // Compares classes, not instances. When one activity opens another, the old one usually
        // stops after the new one has resumed, so only a match of the same class clears the new
        // value.
        if (foregroundActivity != null && activity.getClass().equals(foregroundActivity.getClass())) {
            foregroundActivity = null;
        }
        logActivity("stopped", activity);
    }

    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle saveInstanceState) {
        
    }

    public void onActivityDestroyed(@NonNull Activity activity) {
        if (foregroundActivity != null && activity.getClass().equals(foregroundActivity.getClass())) {
            foregroundActivity = null;
        }
        logActivity("destroyed", activity);
    }

    private void logActivity(String state, Activity activity) {
        Log.d("DRW", activity.getLocalClassName() + " " + state);
    }

    public ExternalScannerService getExternalScannerService() {
        return externalScannerService;
    }

    public boolean isLoggedIn() {
        return this.loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
        if (loggedIn) {
            // Logging in reloads the rights for the user stored in SystemInfo; logging out keeps
            // the previous checker.
            rightsChecker = RightsChecker.load(this, (int) systemInfo.getLoggedUserId(), systemInfo.getLoggedUserUsername());
        }
    }

    public void copyPreferencesToSystemInfo(SharedPreferences preferences) {
        systemInfo.setServerAddress(preferences.getString("ServerAddress",""));
        // A stored port of 0 is saved as null rather than 0.
        systemInfo.setServerPort(preferences.getInt("ServerPort", 0) != 0 ? preferences.getInt("ServerPort", 0) : null);
        systemInfo.setUsePetscan(preferences.getInt("UsePetscan", 0));
        systemInfo.setUseRFIDScanner(preferences.getBoolean("RFIDScanner", false));
        systemInfo.setUseScanner(preferences.getInt("UseScanner", 0));
        // The sync key is decrypted only when the preference holds a value; otherwise an empty key
        // is stored.
        systemInfo.setSyncKey(!Objects.equals(preferences.getString("SyncKey", ""), "") ? HashUtils.decrypt(preferences.getString("SyncKey", "")) : "");
        systemInfo.setAdditionalDeviceFields(preferences.getInt("AdditionalDeviceFields", 0));
        // This sets the docked auto-sync flag that isAutoSyncWhenDocked reads, not the static
        // device-name list.
        systemInfo.setAutoSyncWhenDocked(preferences.getInt("AutoSync", 0));
        systemInfo.setIntervalWarning(preferences.getString("IntervalWarning", ""));
        // An empty preference keeps the existing MAC instead of clearing it.
        if (!Objects.equals(preferences.getString("BluetoothAddress", ""), "")) {
            systemInfo.setBluetoothDeviceMAC(preferences.getString("BluetoothAddress", ""));
        }
        if (systemInfo.getUsePetscan() == 0) {
            // Turning PetScan off drops any open PetScan connection before the settings are saved.
            getExternalScannerService().disconnectPetScan();
        }
        systemInfo.setAuftragStandortUUID(preferences.getString("auftragStandortUUID", null));
        systemInfo.setIntervalPermaStan(preferences.getBoolean("permaStan", false));
        systemInfo.setIntervalPermaStanUUID(preferences.getString("permaStanUUID", ""));
        // Persists every field copied above in a single update.
        getSystemInfoDAO().update(systemInfo);
    }

    public boolean isParsedJsonSettings() {
        return parsedJsonSettings;
    }

    public void setParsedJsonSettings(boolean parsedJsonSettings) {
        this.parsedJsonSettings = parsedJsonSettings;
    }

    public boolean isRfidConnected() {
        return isRfidConnected;
    }

    public void setRfidConnected(boolean rfidConnected) {
        isRfidConnected = rfidConnected;
    }

    public static int getSyncType() {
        return syncType;
    }

    public static void setSyncType(int syncType) {
        GalnenorApp.syncType = syncType;
    }

    public static void setTicksToStart(int ticksToStartTest) {
        // Sets the countdown directly, bypassing timerActive. A value of 0 makes the next
        // canStartSyncServiceOnTick call return true without counting down.
        GalnenorApp.ticksToStart = ticksToStartTest;
    }

    public RightsChecker getRightsChecker() {
        return rightsChecker;
    }

}
