/*
 * Serves as the main menu screen and the point where scanned codes are resolved. On creation it
 * loads the logged-in user from the stored id and builds the search field and menu buttons with
 * that user. It may start the auto-sync timer, then runs a permission chain that ends in restoring
 * settings, saving templates and reconfiguring logging. Resume and pause register and unregister
 * the Bluetooth and sync receivers and the external scanner handler as pairs, so scan data arrives
 * only while the screen is in the foreground. A scanned code is looked up first as a device and
 * then in seven place DAOs.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.place.PlaceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.buttons.MenuButtonsUtil;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AbstractDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.LaufkarteDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place1DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place2DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place3DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place4DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place5DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place6DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place7DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PlaceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.UserDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SearchableObjectInSearcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SystemInfo;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.User;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;
import app.galnenor.iss.safety.draeger.com.galnenor_app.events.ApplicationStartedEvent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.events.BluetoothButtonEvent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.events.LogoutEvent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.events.MainMenuSearchItemClickedEvent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.receivers.BluetoothBroadcastReceiver;
import app.galnenor.iss.safety.draeger.com.galnenor_app.receivers.SynchronizeServiceReceiver;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.FileUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.LogbackUtil;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main menu activity with search, menu buttons and options menu.
 */
public class MainMenuActivity extends Activity implements ExternalScannerService.ExternalScannerDataHandler {

    public static final String OBJECT = "Object";
    public static final String LOGOUT_CODE = ".ABMELD.";
    public static final int CHOOSE_UPDATE_FILE = 2458;
    /**
     * onActivityResult handles this request code by re-reading the Bluetooth state and refreshing
     * the menu, whatever the result code is.
     */
    public static final int BLUETOOTH_ACTIVATION_REQUESTED = 2460;

    private static final Logger LOGGER = LoggerFactory.getLogger(MainMenuActivity.class);
    /**
     * Matched in onRequestPermissionsResult; any other request code is ignored there.
     */
    private static final int PERMISSION_REQUEST_CODE = 1806;
    /**
     * Both settings intents in checkManageAllFilesPermission use this code, so either screen
     * returns to the same branch of onActivityResult.
     */
    private static final int REQUEST_CODE_MANAGE_ALL_FILES = 2296;


    /**
     * Search field that is given the logged user in onCreate and does device lookup for
     * handleScannerData; onActivityResult also writes scan text into it.
     */
    private Searcher autoCompleteTextView;
    /**
     * A new receiver is created on each resume and unregistered on pause, so this always holds the
     * instance from the most recent onResume.
     */
    private BluetoothBroadcastReceiver bluetoothReceiver;
    private SynchronizeServiceReceiver synchronizeServiceReceiver;
    private SharedPreferences preferences;
    private SystemInfo systemInfo;
    private MenuButtonsUtil menuButtonsUtil;

    protected GalnenorApp galnenorApp;

    /**
     * True only from the end of onCreate until the first onResume finishes, so the buttons built
     * in onCreate are not rebuilt on that first resume.
     */
    private boolean firstRender;
    /**
     * Resolved once in onCreate and null when no user id is stored; the logout menu entry and
     * initLaufkarte depend on it.
     */
    private User loggedUser;
    /**
     * Set by the first back press and cleared by a delayed task 2000 ms later; see onBackPressed.
     */
    private boolean doubleBackToExitPressedOnce;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        galnenorApp = (GalnenorApp) getApplicationContext();
        // The start event is dispatched before the layout, the user and the menu buttons are
        // loaded.
        galnenorApp.processEvent(new ApplicationStartedEvent(this));
        setContentView(R.layout.activity_main_menu);
        // May be null; the searcher and the button util receive it unchanged.
        loggedUser = getLoggedUser();
        autoCompleteTextView = (Searcher) findViewById(R.id.autoCompleteTextView);
        autoCompleteTextView.setLoggedUser(loggedUser);
        systemInfo = galnenorApp.getSystemInfo();
        // Private "local_settings" store shared with MenuButtonsUtil and checkPreviousSettings,
        // which may clear and refill it.
        preferences = getSharedPreferences("local_settings", Activity.MODE_PRIVATE);
        menuButtonsUtil = new MenuButtonsUtil(this, galnenorApp, preferences, loggedUser);
        menuButtonsUtil.initMenuButtons();

        // Keeps the soft keyboard hidden even though the search field takes focus on the next
        // line.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        autoCompleteTextView.requestFocus();

        // With the EXIT extra the activity finishes right after building its views, and the return
        // skips the Laufkarte, sync and permission steps.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }

        // initLaufkarte dereferences loggedUser, so it only runs when a user was found.
        if (loggedUser != null) {
            initLaufkarte();
        }

        // Order matters: the permission check comes last because its chain may open a system
        // settings screen and defer the remaining setup to onActivityResult.
        checkAutoSynch();
        setSyncStatus();
        checkPermissions();

        firstRender = true;
    }

    /**
     * Starts the auto-sync timer only when the active network is Ethernet with internet
     * capability, auto sync is enabled and no timer is running yet.
     */
    private void checkAutoSynch() {
        // check for internet
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each early return leaves the timer unstarted: no connectivity service, no active
        // network, or no capabilities for it.
        if (connectivityManager == null) return;

        Network network = connectivityManager.getActiveNetwork();
        if (network == null) return;

        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        if (capabilities == null) return;

        // A Wi-Fi or mobile network yields false here, so on those networks the timer is never
        // started from this screen.
        boolean isEthernet = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

        // check for auto sync
        if (galnenorApp.isAutoSynchronizable() && !GalnenorApp.timerActive && isEthernet) {
            GalnenorApp.startTimer(galnenorApp.getApplicationContext());
        }

    }

    /**
     * Syncs the local preferences with the settings backup file through three exclusive branches;
     * when a backup exists and was already parsed, none of them runs.
     */
    private void checkPreviousSettings() {
        File settingsBackupFile = FileUtils.getSettingsBackupFile();
        // First-time restore: the preferences are cleared, filled from the backup, copied into the
        // system info and the parsed flag set. If parsing throws, the error is only logged and the
        // flag stays false, so the next call tries again.
        if( settingsBackupFile.exists() && !galnenorApp.isParsedJsonSettings()){
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            try {
                FileUtils.parseBackedUpSettingsToPreferences(editor, settingsBackupFile);
                galnenorApp.copyPreferencesToSystemInfo(preferences);
                galnenorApp.setParsedJsonSettings(true);
            } catch (Exception e) {
                LOGGER.error("Error parsing settings backup", e);
            }
        } else if(!systemInfo.getServerAddress().isEmpty() && !settingsBackupFile.exists()){
            systemInfo.copySettingsToPreferences(preferences);
        } else if(!settingsBackupFile.exists()) {
            FileUtils.copySharedPrefsToJson(FileUtils.getSettingsBackupFile(), preferences);
        }

    }

    /**
     * A stored user id of 0 means nobody is logged in and null is returned; otherwise the long id
     * is narrowed to int for the DAO lookup and the find result is returned as is.
     */
    private User getLoggedUser() {
        User loggedUser = null;
        if (galnenorApp.getSystemInfo().getLoggedUserId() != 0L) {
            loggedUser = new UserDAO(galnenorApp).find((int) galnenorApp.getSystemInfo().getLoggedUserId());
        }
        return loggedUser;
    }

    /**
     * Reloads the cached Laufkarte when it is missing or its LfdNr differs from the user's key;
     * for example, cached LfdNr 5 with user 7 loads find(7). Requires a non-null loggedUser.
     */
    private void initLaufkarte() {
        // laufkarte might be null or belong to another user
        if (galnenorApp.getLaufkarte() == null || (galnenorApp.getLaufkarte().getLfdNr() != loggedUser.getPkUser())) {
            galnenorApp.setLaufkarte(new LaufkarteDAO(galnenorApp).find(loggedUser.getPkUser()));
        }
    }

    /**
     * Leaves the label untouched when no sync time is stored; otherwise shows the last_sync text,
     * a colon and the stored time. It runs on create and on every resume, so the label is
     * refreshed after returning to this screen.
     */
    private void setSyncStatus() {
        String lastSynchronization = galnenorApp.getSystemInfo().getLastSynchronization();
        if (lastSynchronization != null && !lastSynchronization.isEmpty()) {
            String text = getString(app.galnenor.iss.safety.draeger.com.galnenor_app.R.string.last_sync) + ": "
                    + galnenorApp.getSystemInfo().getLastSynchronization();

            TextView tv = (TextView) findViewById(app.galnenor.iss.safety.draeger.com.galnenor_app.R.id.synchronization_status);
            tv.setText(text);
        }
    }

    /**
     * Collects only the runtime permissions not yet granted. On API 28 with nothing granted the
     * list holds READ and WRITE external storage plus CAMERA. On API 31 and later it can hold
     * CAMERA and BLUETOOTH_CONNECT but no storage permissions.
     */
    private void checkPermissions() {
        // Request single permissions
        List<String> permissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT <= 28) {
            if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            // Check for WRITE_EXTERNAL_STORAGE
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }

        //new permission for scanning devices since android 12
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        }

        // A non-empty list means the chain continues in onRequestPermissionsResult; an empty one
        // goes straight on to the all-files check.
        if (!permissions.isEmpty()) {
            requestPermissions(permissions.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        } else {
            checkManageAllFilesPermission();
        }
    }

    /**
     * On API 30 and later without all-files access, opens the access screen for this package, and
     * the return defers the remaining steps to onActivityResult. Below API 30, or with access
     * already granted, the settings restore, template save and logger setup run here in that
     * order.
     */
    private void checkManageAllFilesPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    Uri uri = Uri.parse("package:" + getPackageName());
                    intent.setData(uri);
                    startActivityForResult(intent, REQUEST_CODE_MANAGE_ALL_FILES);
                } catch (Exception e) {
                    // Used when the package-specific settings intent cannot be started; it opens
                    // the general all-files access screen with the same request code.
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), REQUEST_CODE_MANAGE_ALL_FILES);
                }
                return;
            }
        }
        checkPreviousSettings();
        galnenorApp.saveTemplatesToDirectory(this);
        initLogger();
    }

    /**
     * One denied permission shows a toast and stops the chain, so the settings, template and
     * logger steps are not reached from here. An empty result array skips the loop and continues
     * to the all-files check.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    Toaster.show(this, "Please grant all required permissions");
                    return;
                }
            }
            checkManageAllFilesPermission();
        }
    }

    private void initLogger() {
        //LOGBACK
        LogbackUtil.reconfigureLogback();
        LogbackUtil.registerLogbackExceptionHandler();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered on every resume and unregistered in onPause; the service creates the receiver
        // and keeps no reference to it in this class.
        bluetoothReceiver = galnenorApp.getExternalScannerService().createAndRegisterBluetoothReceiver(this);

        registerSynchronizeServiceReceiver();
        // Rebuilds the options menu so the scanner icon and admin entries reflect any changes made
        // while this screen was in the background.
        invalidateOptionsMenu();
        setSyncStatus();
        galnenorApp.getExternalScannerService().initRfidReader(this);
        // register external scanner data handler on the resume state
        galnenorApp.getExternalScannerService().registerExternalScanner(this);

        // On every resume after the first, the buttons are rebuilt with their counter reset to 0.
        if (!firstRender) {
            menuButtonsUtil.setButtonCounter(0);
            menuButtonsUtil.initMenuButtons();
        }

        firstRender = false;
    }

    @Override
    protected void onPause() {
        // Unregisters exactly what onResume registered, so each resume-pause pair leaves no
        // receiver or scanner handler behind.
        super.onPause();
        unregisterReceiver(bluetoothReceiver);
        unregisterReceiver(synchronizeServiceReceiver);
        // unregister external scanner data handler on the pause state
        galnenorApp.getExternalScannerService().unregisterExternalScanner(this);
    }

    /**
     * Listens for six SynchronizeService actions. On API 33 and later the receiver is registered
     * as not exported, so other apps cannot deliver broadcasts to it.
     */
    private void registerSynchronizeServiceReceiver() {
        synchronizeServiceReceiver = new SynchronizeServiceReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService.ACTION_FINISHED");
        intentFilter.addAction("app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService.ACTION_UPDATE_MESSAGE");
        intentFilter.addAction("app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService.ACTION_CLOSE_DIALOG");
        intentFilter.addAction("app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService.ACTION_SHOW_DIALOG");
        intentFilter.addAction("app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService.ACTION_START_PROGRESS");
        intentFilter.addAction("app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService.ACTION_UPDATE_PROGRESS");

        // Android 13+: register with an explicit export flag
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(synchronizeServiceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(synchronizeServiceReceiver, intentFilter);
        }
    }

    /**
     * Enables logout only when a user is loaded and titles it as the action_logout text followed
     * by the user name in parentheses.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(app.galnenor.iss.safety.draeger.com.galnenor_app.R.menu.main_menu, menu);
        MenuItem logout = menu.findItem(R.id.action_logout);
        if (loggedUser != null) {
            logout.setEnabled(true);
            logout.setTitle(getString(R.string.action_logout) + " (" + loggedUser.getName() + ")");
        } else {
            logout.setEnabled(false);
        }
        getActionBar().setDisplayHomeAsUpEnabled(false);
        // Called directly so scanner visibility and admin entries are already applied when the
        // menu is first inflated.
        onPrepareOptionsMenu(menu);
        return true;
    }

    /**
     * Treats the item at index 0 as the scanner status icon, shown when Petscan is set to 1 or the
     * RFID scanner is enabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        GalnenorApp galnenorApp = (GalnenorApp) getApplication();
        menu.getItem(0).setVisible(galnenorApp.getSystemInfo().getUsePetscan() == 1 || galnenorApp.getSystemInfo().getUseRFIDScanner());
        // In RFID mode the icon shows the connection state, and the click listener returns true,
        // which consumes the click before onOptionsItemSelected sees it; the title is cleared.
        if (Boolean.TRUE.equals(galnenorApp.getSystemInfo().getUseRFIDScanner())) {
            if (galnenorApp.isRfidConnected()) {
                menu.getItem(0).setIcon(R.drawable.rfid_green);
            } else {
                menu.getItem(0).setIcon(R.drawable.rfid_dis);
            }
            menu.getItem(0).setOnMenuItemClickListener((item -> {
                return true;
            }));
            menu.getItem(0).setTitle("");
        } else {
            // Outside RFID mode the Bluetooth icon follows the state; a state other than ON, OFF
            // or CONNECTED leaves the current icon unchanged.
            switch (galnenorApp.getBluetoothState()) {
                case ON:
                    menu.getItem(0).setIcon(R.drawable.bluetooth_blue);
                    break;
                case OFF:
                    menu.getItem(0).setIcon(R.drawable.bluetooth);
                    break;
                case CONNECTED:
                    menu.getItem(0).setIcon(R.drawable.bluetooth_green);
                    break;
            }
        }
        // A single admin right check controls all six settings and editing entries.
        boolean hasAdminRight = galnenorApp.getRightsChecker().hasRight(RightsEnums.ModuleRight.ADMIN);
        menu.findItem(R.id.action_ausgabe_settings).setVisible(hasAdminRight);
        menu.findItem(R.id.action_ruckgabe_settings).setVisible(hasAdminRight);
        if (Boolean.TRUE.equals(galnenorApp.getSystemInfo().getRenameRueckgabe()))
            menu.findItem(R.id.action_ruckgabe_settings).setTitle(getString(R.string.title_activity_annahme_settings));

        menu.findItem(R.id.action_commoon_test_settings).setVisible(hasAdminRight);
        menu.findItem(R.id.action_device_edits_settings).setVisible(hasAdminRight);
        menu.findItem(R.id.action_edit_menu_buttons).setVisible(hasAdminRight);
        menu.findItem(R.id.action_print_settings).setVisible(hasAdminRight);

        return true;
    }

    /**
     * Handled items return true; the link item returns false when no browser can open it. The
     * device edits and print items start their screens and then fall through to the superclass
     * result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if (id == R.id.action_logout) {
            galnenorApp.processEvent(new LogoutEvent(this));
            startActivity(new Intent(this, LogInActivity.class));
            return true;
        } else if (id == R.id.action_synchronize) {
            // Sync type 0 is set before the service starts, so the service sees this value.
            GalnenorApp.setSyncType(0);
            SynchronizeService.startService(this, false);
            return true;
        } else if (id == R.id.action_bluetooth) {
            // A press while already connected does nothing but still counts as handled.
            if (galnenorApp.getBluetoothState() != GalnenorApp.BLUETOOTH_STATE.CONNECTED) {
                galnenorApp.processEvent(new BluetoothButtonEvent(this));
                galnenorApp.getExternalScannerService().tryConnectPetScanDevice(this);
            }
            return true;
        } else if (id == R.id.action_change_log) {
            startActivity(new Intent(this, ChangeLogActivity.class));
            return true;
        } else if (id == R.id.action_link) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.impressum_link_menu)));
            if (intent.resolveActivity(getPackageManager()) == null) {
                Toaster.show(this, getString(R.string.no_browser_error));
                return false;
            }
            startActivity(intent);
            return true;

        } else if (id == R.id.action_ausgabe_settings) {
            startActivity(new Intent(this, SettingsAusgabeActivity.class));
            return true;
        } else if (id == R.id.action_ruckgabe_settings) {
            startActivity(new Intent(this, SettingsRuckgabeActivity.class));
            return true;
        } else if (id == R.id.action_commoon_test_settings) {
            startActivity(new Intent(this, SettingsCommonTestActivity.class));
            return true;
        } else if (id == R.id.action_edit_menu_buttons) {
            Intent intent = new Intent(this, EditMenuActivity.class);
            // The button order is sent under "menuButtons"; the cast to Serializable fails at
            // runtime if the returned list type does not implement it.
            intent.putExtra("menuButtons", (Serializable) menuButtonsUtil.getButtonsOrder());
            startActivity(intent);
            return true;
        } else if (id == R.id.action_device_edits_settings) {
            startActivity(new Intent(this, SettingsDeviceEditsActivity.class));
        } else if (id == R.id.action_print_settings) {
            startActivity(new Intent(this, SettingsPrintActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This branch runs whatever the result code, so the Bluetooth state is re-read even after
        // a cancelled activation.
        if (requestCode == BLUETOOTH_ACTIVATION_REQUESTED) {
            galnenorApp.setBluetoothState();
            invalidateOptionsMenu();
        } else if (requestCode == 278978989 && resultCode == RESULT_OK) {
            String result = data.getStringExtra("SCAN_RESULT");
            autoCompleteTextView.setText(result);
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        } else if (requestCode == REQUEST_CODE_MANAGE_ALL_FILES) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    checkPreviousSettings();
                    galnenorApp.saveTemplatesToDirectory(this);
                    initLogger();
                } else {
                    Toaster.show(this, "All Files Access permission is required");
                }
            }
        }
    }

    /**
     * Never calls the superclass, so back never finishes this activity. A press at 0 ms shows the
     * hint, a second press before 2000 ms opens the home screen, and a press after that shows the
     * hint again.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        } else {
            this.doubleBackToExitPressedOnce = true;
            Toaster.show(this, getString(R.string.back_again));
            // The Handler binds to the main thread's looper, so the reset runs on the same thread
            // that reads the flag.
            new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
        }
    }

    /**
     * Ignores an empty list and uses only the first entry, upper-cased, so "ab12" is searched as
     * "AB12". A device match raises the click event with the OK tone, and place lookup runs only
     * when no device matched.
     */
    @Override
    public void handleScannerData(List<String> scan) {
        if (!scan.isEmpty()) {
            String searchedString = scan.get(0).toUpperCase();
            Device device = autoCompleteTextView.searchDevice(searchedString, true, true);

            if (device != null) {
                MainMenuSearchItemClickedEvent event = new MainMenuSearchItemClickedEvent(this, device);
                event.processEvent();
                Player.play(Tones.OK, this);
            } else {
                // When the multiple-devices dialog is open, the method returns without a toast or
                // a tone and no place lookup runs.
                if (autoCompleteTextView.isMultipleDevicesDialogShowing()) {
                    return;
                }
                GalnenorApp galnenorApp = (GalnenorApp) getApplication();
                Intent intent = new Intent();
                SearchableObjectInSearcher place = tryToFindPlace(galnenorApp, searchedString, intent);
                if (place != null) {
                    MainMenuSearchItemClickedEvent event = new MainMenuSearchItemClickedEvent(this, place);
                    event.processEvent();
                    Player.play(Tones.OK, this);
                    return;
                }
                // The failure toast includes the searched code and is followed by the FAIL tone.
                Toaster.show(this, getString(R.string.search_data_not_found, searchedString));
                Player.play(Tones.FAIL, this);
            }
        }
    }

    /**
     * searches the place by given code and returns it
     *
     * @param galnenorApp by this context the PlaceDAOs will be created
     * @param code           given code to search from
     * @param intent         intent that gets PlaceActivity set as target class when a place is found
     * @return found place or null
     */
    private SearchableObjectInSearcher tryToFindPlace(GalnenorApp galnenorApp, String code, Intent intent) {
        // The DAOs are queried in order from Place1DAO to Place7DAO and the first hit ends the
        // loop; for example, a hit in Place3DAO means Place4DAO to Place7DAO are never queried.
        SearchableObjectInSearcher place = null;
        List<PlaceDAO> daoList = Arrays.asList(new Place1DAO(galnenorApp), new Place2DAO(galnenorApp), new Place3DAO(galnenorApp),
                new Place4DAO(galnenorApp), new Place5DAO(galnenorApp), new Place6DAO(galnenorApp), new Place7DAO(galnenorApp));
        for (PlaceDAO placeDAO : daoList) {
            if (place != null) {
                intent.setClass(this, PlaceActivity.class);
                break;
            }
            place = tryToFind(placeDAO, code);
        }
        return place;
    }

    /**
     * gets the PlaceDAO and tries to find a place with given code
     * if place found, the place object will be returned
     * otherwise return null
     *
     * @param dao  PlaceDAO simple DAO for places
     * @param code String barcode or references the place is searched for
     * @return found SearchObject or null
     */
    private SearchableObjectInSearcher tryToFind(AbstractDAO<?> dao, String code) {
        // Any non-null result is cast, so a DAO returning an object that is not a
        // SearchableObjectInSearcher throws ClassCastException here.
        Object object = dao.findByBarcode(code);

        if (object == null) {
            return null;
        }

        return (SearchableObjectInSearcher) object;
    }
}
