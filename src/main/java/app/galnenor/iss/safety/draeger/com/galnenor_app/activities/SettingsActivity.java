/*
 * Shows and edits the device's connection, scanner and workflow settings, and saves them when
 * asked. onCreate loads values from the application's shared SystemInfo and from the private
 * "local_settings" preferences into widgets, keeping each starting value in an origin field so
 * that isDirty can tell whether anything changed. saveSettings checks the sync key, writes back to
 * SystemInfo, the SystemInfo DAO and the preferences, then copies the preferences to a JSON backup
 * file. The connection test runs on a single background thread and posts its toast back to the
 * main looper. A broadcast receiver registered in onResume and removed in onPause forwards
 * Bluetooth connection and adapter-state broadcasts to the application as events.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.BluetoothDeviceListAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.ReturnReasonsAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.AutoCompleteDropDown;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.LocationSelectComponent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.NumberSeekBar;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ReturnReasonDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ReturnReason;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SystemInfo;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.CancelChangesDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.events.BluetoothConnectionCreatedEvent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.events.BluetoothConnectionLostEvent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.events.BluetoothStateChangedEvent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.SyncKeyException;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.FileUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.HashUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements SaveChangesAskable: back and up navigation go through isDirty, and showDialog asks
 * the user before unsaved edits are dropped.
 */
public class SettingsActivity extends Activity implements SaveChangesAskable {

    private static final Logger LOGGER = LoggerFactory.getLogger(SettingsActivity.class);

    /**
     * Preference key for the intervals checkbox; saveSettings writes the same key as the literal
     * "IntervalsEditable", so the two must stay equal.
     */
    public final static String SETTINGS_INETRVALS_EDITABLE = "IntervalsEditable";
    public final static String SETTINGS_RFID_ANTENNA_POWER = "RfidAntennaPower";

    /**
     * Key handed to LocationSelectComponent, which uses it for the file where the fixed place is
     * saved.
     */
    public final static String SETTINGS_FIXED_LOCATION_FILE = "fixedLocationFileS";
    /**
     * Preference key holding the full text of the chosen return reason; the key is removed when no
     * reason is chosen.
     */
    public static final String OPERATION_RETURN_REASON = "operation_return_reason";

    private SharedPreferences preferences;
    private GalnenorApp galnenorApp;
    private EditText addresText;
    private EditText portText;
    private EditText syncKey;
    /**
     * Each origin field holds a widget's value as loaded in onCreate; isDirty compares the current
     * widget state against these.
     */
    private String originAddress;
    private String originPort;
    private String originSyncKey;
    private CheckBox useScanner;
    private CheckBox usePetScan;
    private BluetoothDevice originBluetoothDevice;
    private CheckBox useRFIDScanner;
    private boolean originUseScanner;
    private boolean originUsePetScan;
    private boolean originUseRFIDScanner;
    private CheckBox additionalDeviceFields;
    private boolean originAdditionalDeviceFields;
    private CheckBox autoSyncWhenDockedCheckbox;
    private boolean originAutoSyncWhenDockedCheckbox;
    private EditText intervalWarningEdit;
    private Spinner bluetoothDeviceSpinner;
    private SettingsActivityBroadcastReceiver receiver;
    private Button testButton;
    /**
     * True when the logged user id is 0 or the user has the ADMIN module right; it decides which
     * widgets are enabled and whether the save action is shown.
     */
    private boolean hasRights;
    private CheckBox intervalsEditableCheckBox;
    private boolean originIntervalsEditable;
    private LocationSelectComponent fixedPlaceComponent;
    private CheckBox groupCheckBox;
    private boolean originGroup;
    private CheckBox ruckgabeCheckbox;
    private CheckBox wareneingangCheckbox;
    /**
     * Stays null unless SystemInfo version is 3 or higher, so every use checks for null first.
     */
    private CheckBox requireSignatureCheckbox;
    private NumberSeekBar rfidAntennaPowerSeekBar;
    private int originRfidAntennaPower;
    private AutoCompleteDropDown reasonAutocomplete;
    /**
     * Loaded from ReturnReasonDAO; when it has more than one entry, a blank ReturnReason is
     * inserted at index 0 so the user can pick "none".
     */
    private List<ReturnReason> returnReasons;
    /**
     * The reason resolved from the stored text, a dropdown click or a commit key;
     * saveFixedReturnReason replaces it with the dropdown's retrieveObject result.
     */
    private ReturnReason fixedReturnReason;
    private String originIntervalWarning;
    private boolean originRuckgabe;
    private boolean originWareneingang;
    private boolean originRequireSignature;
    private String originReasonText;
    /**
     * One worker thread, so connection checks run one after another; onDestroy shuts it down.
     */
    private final ExecutorService executor =
            Executors.newSingleThreadExecutor();
    /**
     * Posts background results back to the main thread, where widgets and toasts must be used.
     */
    private final Handler uiHandler =
            new Handler(Looper.getMainLooper());
    private final View.OnClickListener testListener = view -> checkConnection();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        galnenorApp = (GalnenorApp) getApplication();
        setContentView(R.layout.activity_settings);
        SystemInfo systemInfo = galnenorApp.getSystemInfo();
        preferences = getSharedPreferences("local_settings",
                Context.MODE_PRIVATE);

        //Find all compontentes in layout
        originAddress = systemInfo.getServerAddress();
        // Widget setup order matters: listeners and later init methods read fields assigned here,
        // and setEnabledComponents at the end needs every widget to exist.
        addresText = (EditText) findViewById(R.id.serv_addres);
        addresText.setText(originAddress);
        portText = (EditText) findViewById(R.id.serv_port);
        // A missing port shows as an empty field, and originPort is "" so that an unchanged empty
        // field does not count as dirty.
        originPort = systemInfo.getServerPort() != null ? systemInfo.getServerPort().toString() : "";
        portText.setText(originPort);
        syncKey = findViewById(R.id.syncKey);
        originSyncKey = systemInfo.getSyncKey() != null ? systemInfo.getSyncKey() : "";
        syncKey.setText(originSyncKey);

        usePetScan = (CheckBox) findViewById(R.id.usePetscanCheckBox);
        usePetScan.setChecked((systemInfo.getUsePetscan() == 1) ? true : false);
        originUsePetScan = usePetScan.isChecked();
        // The listener is attached after the initial setChecked, so loading the stored value does
        // not trigger the Bluetooth enable request.
        initPetScanListener(systemInfo);

        useRFIDScanner = findViewById(R.id.useRFIDScannerCheckBox);
        useRFIDScanner.setChecked(systemInfo.getUseRFIDScanner());
        originUseRFIDScanner = useRFIDScanner.isChecked();
        initRfidScannerListener();

        // Must come after useRFIDScanner is checked, because the seek bar's visibility is chosen
        // from that checkbox.
        initRfidAntennaPowerSeekBar();

        intervalWarningEdit = (EditText) findViewById(R.id.interval_notification_input);
        intervalWarningEdit.setText(systemInfo.getIntervalWarning());
        // An empty stored interval shows as "0", and originIntervalWarning captures that "0",
        // which matches what saveSettings writes for an empty field.
        if (intervalWarningEdit.getText().toString().isEmpty()) {
            intervalWarningEdit.setText("0");
        }
        originIntervalWarning = intervalWarningEdit.getText().toString();
        useScanner = (CheckBox) findViewById(R.id.useScannerCheckBox);
        useScanner.setChecked((systemInfo.getUseScanner() == 1) ? true : false);
        originUseScanner = useScanner.isChecked();
        bluetoothDeviceSpinner = findViewById(R.id.bluetooth_device_spinner);

        BluetoothDeviceListAdapter bluetoothDeviceListAdapter =
                new BluetoothDeviceListAdapter(this, R.layout.bluetooth_device_list_row);
        bluetoothDeviceSpinner.setAdapter(bluetoothDeviceListAdapter);

        originBluetoothDevice = galnenorApp.getBluetoothDevice();
        if (originBluetoothDevice != null) {
            // Preselects the device already held by the application so the spinner opens on the
            // current choice.
            int devicePosition = bluetoothDeviceListAdapter.getPosition(originBluetoothDevice);
            bluetoothDeviceSpinner.setSelection(devicePosition);
        }

        bluetoothDeviceSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        BluetoothDevice bluetoothDevice = (BluetoothDevice) bluetoothDeviceSpinner.getItemAtPosition(i);
                        // A selection is pushed to the application and the scanner service starts
                        // only while Pet Scan or RFID is ticked; otherwise the choice is kept in
                        // the spinner until saveSettings stores it.
                        if (usePetScan.isChecked() || useRFIDScanner.isChecked()) {
                            galnenorApp.setBluetoothDevice(bluetoothDevice);
                            startBluetoothService(bluetoothDevice);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                }

        );

        // setEnabledComponents later sets this spinner's enabled state again from hasRights, and
        // that later value is the one in effect when onCreate ends.
        bluetoothDeviceSpinner.setEnabled(originUsePetScan);
        bluetoothDeviceSpinner.setOnTouchListener((v, event) -> {
            if (v.equals(bluetoothDeviceSpinner)) {
                // On ACTION_DOWN the adapter is re-initialised before the dropdown opens;
                // returning false lets the spinner still handle the touch and open.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    bluetoothDeviceListAdapter.init(SettingsActivity.this);
                }
            }
            return false;
        });


        additionalDeviceFields = (CheckBox)
                findViewById(R.id.additionalDeviceFieldsCheckBox);
        additionalDeviceFields.setChecked(
                (systemInfo.getAdditionalDeviceFields() == 1) ? true : false);
        originAdditionalDeviceFields = additionalDeviceFields.isChecked();

        autoSyncWhenDockedCheckbox = findViewById(R.id.autoSyncWhenDockedCheckbox);
        autoSyncWhenDockedCheckbox.setChecked(systemInfo.getAutoSyncWhenDocked() == 1);
        originAutoSyncWhenDockedCheckbox = autoSyncWhenDockedCheckbox.isChecked();
        // The auto-sync option is shown only on devices for which GalnenorApp.isDeviceWithAutoSync
        // returns true, but its value is loaded and saved either way.
        autoSyncWhenDockedCheckbox.setVisibility(GalnenorApp
                .isDeviceWithAutoSync() ? View.VISIBLE : View.GONE);

        initIntervalsEditableCheckBox();
        initGroupCheckBox();

        //Set click listener on testButton
        testButton = (Button) findViewById(R.id.testButton);
        testButton.setOnClickListener(this.testListener);

        hasRights = galnenorApp.getSystemInfo().getLoggedUserId() == 0
                || galnenorApp.getRightsChecker().hasRight(RightsEnums.ModuleRight.ADMIN);

        ruckgabeCheckbox = findViewById(R.id.ruckabe);

        // Defaults when the keys are absent: "tragezeitenRuckgabe" is true and
        // "wareneingangWarehouse" is false.
        ruckgabeCheckbox.setChecked(preferences.getBoolean("tragezeitenRuckgabe", true));
        wareneingangCheckbox = findViewById(R.id.wareneingang_checkbox);
        wareneingangCheckbox.setChecked(preferences.getBoolean("wareneingangWarehouse", false));
        originRuckgabe = ruckgabeCheckbox.isChecked();
        originWareneingang = wareneingangCheckbox.isChecked();

        // The delivery section appears only for SystemInfo version 3 or higher; the signature
        // setting defaults to true when unset.
        if (galnenorApp.getSystemInfo().getVersion() >= 3) {
            findViewById(R.id.delivery_wrapper).setVisibility(View.VISIBLE);
            requireSignatureCheckbox = findViewById(R.id.require_signature_checkbox);
            requireSignatureCheckbox.setChecked(
                    preferences.getBoolean("deliveryRequireSignature", true)
            );
            originRequireSignature = requireSignatureCheckbox.isChecked();
        }

        initChoosePlaceGroup();
        setEnabledComponents();
        initReturnReason();
        // Read after initReturnReason, because that call may fill the field with the stored
        // reason's text.
        originReasonText = reasonAutocomplete.getText().toString();
    }

    /**
     * Resolves the stored reason text to a loaded ReturnReason by comparing full texts. The loop
     * does not stop early, so if several reasons share that text the last one wins; if nothing
     * matches, fixedReturnReason stays null and the field starts empty.
     */
    private void initReturnReason() {
        loadReturnReasons();
        SharedPreferences settings = getSharedPreferences("local_settings", Context.MODE_PRIVATE);
        String reasonText = settings.getString(OPERATION_RETURN_REASON, null);
        if (reasonText != null) {
            for (ReturnReason reason : returnReasons) {
                if (Objects.equals(reason.getFullText(), reasonText)) {
                    fixedReturnReason = reason;
                }
            }
        }
        initListReasons();
    }

    private void initListReasons() {
        // With zero or one reason no blank entry is added, so a single reason cannot be cleared
        // from the list.
        if (returnReasons.size() > 1) {
            returnReasons.add(0, new ReturnReason());
        }
        reasonAutocomplete = findViewById(R.id.reason_autocomplete);
        ReturnReasonsAdapter returnReasonsAdapter = new ReturnReasonsAdapter(this,
                R.layout.return_reason_row, returnReasons);
        reasonAutocomplete.setAdapter(returnReasonsAdapter);
        if (fixedReturnReason != null) {
            // The field shows getText while the preference stores getFullText, so matching on load
            // uses the full text.
            reasonAutocomplete.setText(fixedReturnReason.getText());
        }
        reasonAutocomplete.setOnKeyListener((view, keyCode, event) -> {
            // Only key-down of Enter, Tab or D-pad centre resolves the typed text; returning true
            // consumes the key, so Tab does not also move focus.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }

            if (!isCommitKey(keyCode)) {
                return false;
            }

            commitReasonFromText(returnReasonsAdapter);
            return true;
        });

        // Picking from the dropdown stores the adapter's item at that position directly, without
        // any text matching.
        reasonAutocomplete.setOnItemClickListener((parent, view, position, id) ->
                fixedReturnReason = (ReturnReason) reasonAutocomplete.getAdapter().getItem(position));
    }

    /**
     * An empty field returns at once and leaves fixedReturnReason unchanged. A match sets it and
     * closes the dropdown. Typed text with no match clears it and shows a not-found toast with the
     * text.
     */
    private void commitReasonFromText(ReturnReasonsAdapter adapter) {
        String text = reasonAutocomplete.getText().toString();
        if (text.isEmpty()) {
            return;
        }

        ReturnReason reason = findReasonByText(adapter, text);
        if (reason != null) {
            fixedReturnReason = reason;
            reasonAutocomplete.dismissDropDown();
            return;
        }

        fixedReturnReason = null;
        Toaster.show(this, getString(R.string.search_data_not_found, text));
    }

    /**
     * The first adapter item whose toString equals the text, ignoring case, is returned; for
     * example "broken" matches an item shown as "Broken". The blank entry is skipped only if its
     * toString is never equal to non-empty text.
     */
    private ReturnReason findReasonByText(ReturnReasonsAdapter adapter, String text) {
        for (int i = 0; i < adapter.getCount(); i++) {
            ReturnReason reason = adapter.getItem(i);
            if (reason != null && text.equalsIgnoreCase(reason.toString())) {
                return reason;
            }
        }
        return null;
    }

    private void loadReturnReasons() {
        returnReasons = new ReturnReasonDAO(galnenorApp).findAll();
    }

    private void initRfidScannerListener() {
        // RFID and Pet Scan exclude each other: ticking RFID unticks Pet Scan, which fires the Pet
        // Scan listener and sets usePetscan to 0 on the shared SystemInfo right away. The seek bar
        // is shown only while RFID is ticked.
        useRFIDScanner.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                usePetScan.setChecked(false);
                rfidAntennaPowerSeekBar.setVisibility(View.VISIBLE);
            } else {
                rfidAntennaPowerSeekBar.setVisibility(View.GONE);
            }
        });
    }

    private void initPetScanListener(SystemInfo systemInfo) {
        // Ticking Pet Scan unticks RFID and asks the system to turn Bluetooth on; the answer
        // arrives in onActivityResult. Unticking sets usePetscan to 0 on the shared SystemInfo at
        // once, before any save.
        usePetScan.setOnCheckedChangeListener((buttonView, isChecked) -> {
            bluetoothDeviceSpinner.setEnabled(isChecked);
            if (isChecked) {
                useRFIDScanner.setChecked(false);
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // request code for enabling Bluetooth, handled in onActivityResult
                startActivityForResult(enableBtIntent, 2460);
            } else {
                systemInfo.setUsePetscan(0);
            }
        });
    }

    private void setEnabledComponents() {
        findViewById(R.id.textViewServAddress).setEnabled(hasRights);
        findViewById(R.id.textViewPort).setEnabled(hasRights);
        findViewById(R.id.syncKeyLabel).setEnabled(hasRights);
        findViewById(R.id.textViewBluetoothDevice).setEnabled(hasRights);
        addresText.setEnabled(hasRights);
        portText.setEnabled(hasRights);
        syncKey.setEnabled(hasRights);
        usePetScan.setEnabled(hasRights);
        useRFIDScanner.setEnabled(hasRights);
        rfidAntennaPowerSeekBar.setEnabled(hasRights);
        useScanner.setEnabled(hasRights);
        bluetoothDeviceSpinner.setEnabled(hasRights);
        additionalDeviceFields.setEnabled(hasRights);
        autoSyncWhenDockedCheckbox.setEnabled(hasRights);
        intervalsEditableCheckBox.setEnabled(hasRights);
        groupCheckBox.setEnabled(hasRights);
        testButton.setEnabled(hasRights);
        // Without rights the soft keyboard is kept hidden, since all text fields except the return
        // reason are disabled.
        if (!hasRights) {
            getWindow().setSoftInputMode(WindowManager.
                    LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        ruckgabeCheckbox.setEnabled(hasRights);
        wareneingangCheckbox.setEnabled(hasRights);
        // The fixed location section needs both a logged user id above 0 and rights, the same
        // condition under which saveSettings saves the place.
        if (galnenorApp.getSystemInfo().getLoggedUserId() > 0 && hasRights) {
            findViewById(R.id.fixed_location_wrapper).setVisibility(View.VISIBLE);
        }

        if (requireSignatureCheckbox != null) {
            requireSignatureCheckbox.setEnabled(hasRights);
        }
    }

    private void initChoosePlaceGroup() {
        fixedPlaceComponent = new LocationSelectComponent(this,
                (LinearLayout) findViewById(R.id.fixed_place_layout),
                SETTINGS_FIXED_LOCATION_FILE);
    }

    /**
     * The stored antenna power defaults to 300 when the key is absent, and originRfidAntennaPower
     * keeps that start value for isDirty.
     */
    private void initRfidAntennaPowerSeekBar() {
        rfidAntennaPowerSeekBar = new NumberSeekBar(this,
                R.id.antenna_power_seek_bar, getString(R.string.field_strength),
                50, 300, 10);

        int currentValue = preferences.getInt(SETTINGS_RFID_ANTENNA_POWER, 300);
        originRfidAntennaPower = currentValue;
        rfidAntennaPowerSeekBar.setCurrentValue(currentValue);
        if (!useRFIDScanner.isChecked()) {
            rfidAntennaPowerSeekBar.setVisibility(View.GONE);
        }
    }

    private void initIntervalsEditableCheckBox() {
        intervalsEditableCheckBox = (CheckBox) findViewById(R.id.intervalsEditableCheckBox);
        boolean intervalsEditableValue = preferences.getBoolean(SETTINGS_INETRVALS_EDITABLE, false);
        originIntervalsEditable = intervalsEditableValue;
        intervalsEditableCheckBox.setChecked(intervalsEditableValue);
    }

    /**
     * The "artGroup" key defaults to false; saveSettings writes it back under the same literal.
     */
    private void initGroupCheckBox() {
        groupCheckBox = findViewById(R.id.group_devices_checkbox);
        boolean groupChecked = preferences.getBoolean("artGroup", false);
        originGroup = groupChecked;
        groupCheckBox.setChecked(groupChecked);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver is created and registered on every resume and unregistered on every
        // pause, so registrations stay paired across the lifecycle.
        registerIntentFilters();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // result of the request to enable Bluetooth
        if (requestCode == 2460) {
            if (resultCode == Activity.RESULT_OK) {
                // When Bluetooth was enabled, usePetscan becomes 1 on the shared SystemInfo before
                // any save, and the scanner service is started for the selected device before the
                // device list is refreshed.
                galnenorApp.setBluetoothState();
                galnenorApp.getSystemInfo().setUsePetscan(1);
                galnenorApp.getSystemInfo().setUsePetscan(1);
                if (bluetoothDeviceSpinner.getSelectedItem() != null) {
                    BluetoothDevice bluetoothDevice = (BluetoothDevice) bluetoothDeviceSpinner.getSelectedItem();
                    startBluetoothService(bluetoothDevice);
                    ((BluetoothDeviceListAdapter) bluetoothDeviceSpinner.getAdapter()).init(this);
                }
            } else {
                // A refusal unticks both scanner options; unticking Pet Scan fires its listener,
                // which disables the device spinner and sets usePetscan to 0.
                usePetScan.setChecked(false);
                useRFIDScanner.setChecked(false);
            }
        }
        // result of the QR code scan for the sync key
        if (requestCode == 278978989) {
            if (resultCode == Activity.RESULT_OK) {
                // The scanned text replaces the sync key, and the cursor moves to its end so the
                // user can check or extend it.
                String contents = data.getStringExtra("SCAN_RESULT");
                syncKey.setText(contents);
                syncKey.setSelection(syncKey.getText().length());
                syncKey.requestFocus();
            }
        }
    }

    /**
     * Delegates to the application's external scanner service, passing this activity as the
     * context.
     */
    public void startBluetoothService(BluetoothDevice bluetoothDevice) {
        galnenorApp.getExternalScannerService().startBluetoothService(this, bluetoothDevice);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem saveButton = menu.findItem(R.id.action_save);
        // Users without rights never see the save action, so saveSettings is only reachable with
        // rights.
        saveButton.setVisible(hasRights);
        return true;
    }

    private String getFullAddress() {
        return "https://" + getServerAddress().trim() + ":" + portText.getText().toString();
    }

    /**
     * Whitespace-only input counts as empty, although saveSettings stores the untrimmed text.
     */
    private boolean isSyncKeyValid() {
        String syncKeyValue = syncKey.getText().toString().trim();
        return !syncKeyValue.isEmpty();
    }

    /**
     * Shared by save and the connection test, so neither runs without a sync key; on failure a
     * toast appears and the field takes focus.
     */
    private boolean validateAndFocusSyncKey() {
        if (!isSyncKeyValid()) {
            Toaster.show(SettingsActivity.this, getString(R.string.synckey_required));
            syncKey.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Returns false only when the sync key is missing, leaving the screen open; on true the caller
     * moves to the main activity.
     */
    private boolean saveSettings() {
        if (!validateAndFocusSyncKey()) {
            return false;
        }
        //Server address, Port, Pet Scan checkbox, Useralert Warning
        SystemInfo systemInfo = galnenorApp.getSystemInfo();
        try {
            // A port that does not parse, including an empty field, is stored as null in
            // SystemInfo and as 0 in the preferences.
            int port = Integer.parseInt(portText.getText().toString());
            systemInfo.setServerPort(port);
        } catch (NumberFormatException nfe) {
            systemInfo.setServerPort(null);
        }
        systemInfo.setServerAddress(getServerAddress().trim());
        systemInfo.setUsePetscan(getCheckboxIntValue(usePetScan));
        systemInfo.setUseRFIDScanner(useRFIDScanner.isChecked());
        systemInfo.setUseScanner(getCheckboxIntValue(useScanner));

        systemInfo.setSyncKey(syncKey.getText().toString());
        systemInfo.setAdditionalDeviceFields(getCheckboxIntValue(additionalDeviceFields));
        systemInfo.setAutoSyncWhenDocked(getCheckboxIntValue(autoSyncWhenDockedCheckbox));


        systemInfo.setIntervalWarning(intervalWarningEdit.getText().toString().isEmpty() ? "0"
                : intervalWarningEdit.getText().toString());
        // The selected device becomes the application's device even if neither Bluetooth scanner
        // option is ticked; null is stored when nothing is selected.
        galnenorApp.setBluetoothDevice((BluetoothDevice) bluetoothDeviceSpinner.getSelectedItem());

        //Changes have to persist in DB
        galnenorApp.getSystemInfoDAO().update(systemInfo);
        disconnectPetScan(systemInfo);
        SharedPreferences.Editor settingsEdit = preferences.edit();
        settingsEdit.putInt(SETTINGS_RFID_ANTENNA_POWER, rfidAntennaPowerSeekBar.getCurrentValue());
        settingsEdit.putInt("ServerPort",
                systemInfo.getServerPort() != null ? systemInfo.getServerPort() : 0);
        settingsEdit.putInt("UsePetscan", getCheckboxIntValue(usePetScan));
        settingsEdit.putInt("UseScanner", getCheckboxIntValue(useScanner));
        settingsEdit.putInt("AdditionalDeviceFields",
                getCheckboxIntValue(additionalDeviceFields));
        settingsEdit.putInt("AutoSync",
                getCheckboxIntValue(autoSyncWhenDockedCheckbox));
        settingsEdit.putBoolean("IntervalsEditable", intervalsEditableCheckBox.isChecked());
        settingsEdit.putBoolean("RFIDScanner", useRFIDScanner.isChecked());

        settingsEdit.putString("ServerAddress", getServerAddress().trim());
        // The preferences hold the sync key passed through HashUtils.encrypt, while SystemInfo
        // keeps the text as typed; an empty key is stored as "".
        settingsEdit.putString("SyncKey",
                !syncKey.getText().toString().isEmpty() ?
                        HashUtils.encrypt(syncKey.getText().toString()) : "");
        settingsEdit.putString("IntervalWarning", intervalWarningEdit.getText().toString());
        settingsEdit.putString("BluetoothAddress",
                ((BluetoothDevice) bluetoothDeviceSpinner.getSelectedItem()) != null
                        ? ((BluetoothDevice) bluetoothDeviceSpinner.getSelectedItem()).getAddress()
                        : "");

        settingsEdit.putBoolean("artGroup", groupCheckBox.isChecked());
        settingsEdit.putBoolean("tragezeitenRuckgabe", ruckgabeCheckbox.isChecked());
        settingsEdit.putBoolean("wareneingangWarehouse", wareneingangCheckbox.isChecked());
        // Only the stored return reason depends on the dropdown's retrieveObject, not on the text
        // in the field.
        saveFixedReturnReason(settingsEdit);
        if (requireSignatureCheckbox != null) {
            settingsEdit.putBoolean("deliveryRequireSignature", requireSignatureCheckbox.isChecked());
        }

        if (hasRights && systemInfo.getLoggedUserId() > 0) {
            // The fixed place is written to its own file only when the user has rights and the
            // logged user id is above 0.
            fixedPlaceComponent.savePlaceToLocalFile();
        }
        // commit writes synchronously, so the JSON backup made next reads the values just saved.
        settingsEdit.commit();
        FileUtils.copySharedPrefsToJson(FileUtils.getSettingsBackupFile(), preferences);
        return true;
    }

    /**
     * Putting null removes the key from the preferences, so initReturnReason finds no reason next
     * time.
     */
    private void saveFixedReturnReason(SharedPreferences.Editor settingsEdit) {
        fixedReturnReason = (ReturnReason) reasonAutocomplete.retrieveObject();
        if (fixedReturnReason != null) {
            settingsEdit.putString(OPERATION_RETURN_REASON, fixedReturnReason.getFullText());
        } else {
            settingsEdit.putString(OPERATION_RETURN_REASON, null);
        }
    }

    /**
     * Converts a checkbox to the 1/0 integer flags that SystemInfo and the preferences use,
     * matching the == 1 checks in onCreate.
     */
    private int getCheckboxIntValue(CheckBox checkBox) {
        return checkBox.isChecked() ? 1 : 0;
    }

    private void disconnectPetScan(SystemInfo systemInfo) {
        // Runs after SystemInfo has been updated from the checkbox, so an unticked Pet Scan closes
        // any existing Pet Scan connection on save.
        if (systemInfo.getUsePetscan() == 0) {
            galnenorApp.getExternalScannerService().disconnectPetScan();
        }
    }

    private String getServerAddress() {
        String serverAddress = addresText.getText().toString();
        if (serverAddress.length() > 6 && serverAddress.startsWith("http://")) {
            serverAddress = serverAddress.substring(7);
        }
        return serverAddress;
    }

    /**
     * Returns 1 when the downloader reports the address reachable with the typed sync key, and 0
     * when it is not or when a bad URL or any other exception occurs. A SyncKeyException is
     * rethrown with only its message so that the caller can show it.
     */
    public int verifyConnection() throws SyncKeyException {
        boolean reachable = false;
        try {
            reachable = galnenorApp.getDownloader()
                    .isAddressReachable(getFullAddress(), syncKey.getText().toString());
        } catch (IllegalArgumentException e) {
            LOGGER.error("Bad URL", e);
        } catch (SyncKeyException e) {
            throw new SyncKeyException(e.getMessage());
        } catch (Exception e) {
            LOGGER.error("Exception", e);
        }
        return reachable ? 1 : 0;
    }

    /**
     * The sync key is checked on the main thread before any work is queued. The background task
     * maps the outcome to 1 (reachable), 2 (sync key error, with the message) or 0 (anything
     * else), then posts a toast for that code to the main thread.
     */
    private void checkConnection() {
        if (!validateAndFocusSyncKey()) {
            return;
        }
        executor.execute(() -> {
            int result = 0;
            String errorMessage = "";
            try {
                result = verifyConnection();
            } catch (SyncKeyException e) {
                LOGGER.error(e.getMessage());
                result = 2;
                errorMessage = e.getMessage();
            } catch (Exception ignore) {
            }
            int finalResult = result;
            String finalErrorMessage = errorMessage;
            uiHandler.post(() -> {
                // The activity may have closed while the check ran; no toast is shown for a
                // finishing or destroyed activity.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (finalResult == 1) {
                    Toaster.show(SettingsActivity.this,
                            getText(R.string.addr_found).toString());
                } else if (finalResult == 2) {
                    Toaster.show(SettingsActivity.this, finalErrorMessage);
                } else {
                    Toaster.show(SettingsActivity.this,
                            getText(R.string.addr_not_found).toString());
                }
            });
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up navigation returns whether the discard dialog was shown.
            return onUpButtonPressed();
        } else if (id == R.id.action_save) {
            if (saveSettings()) {
                GalnenorApp.redirectToMainActivity(this);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean isDirty() {
        // Each entry is true when a widget differs from its loaded value; for example, a port
        // loaded as null shows "", so an untouched empty field gives false.
        List<Boolean> conditions = new ArrayList<>(Arrays.asList(
                !addresText.getText().toString().equals(originAddress),
                !portText.getText().toString().equals(originPort),
                !syncKey.getText().toString().equals(originSyncKey),
                usePetScan.isChecked() != originUsePetScan,
                useRFIDScanner.isChecked() != originUseRFIDScanner,
                useScanner.isChecked() != originUseScanner,
                additionalDeviceFields.isChecked() != originAdditionalDeviceFields,
                autoSyncWhenDockedCheckbox.isChecked() != originAutoSyncWhenDockedCheckbox,
                intervalsEditableCheckBox.isChecked() != originIntervalsEditable,
                groupCheckBox.isChecked() != originGroup,
                !intervalWarningEdit.getText().toString().equals(originIntervalWarning),
                ruckgabeCheckbox.isChecked() != originRuckgabe,
                wareneingangCheckbox.isChecked() != originWareneingang,
                !reasonAutocomplete.getText().toString().equals(originReasonText)));
        // The signature setting is compared only when the delivery section exists.
        if (requireSignatureCheckbox != null) {
            conditions.add(requireSignatureCheckbox.isChecked() != originRequireSignature);
        }
        BluetoothDevice bluetoothDevice = (BluetoothDevice) bluetoothDeviceSpinner.getSelectedItem();
        // An empty selection counts as unchanged, so a device that vanished from the list does not
        // mark the screen dirty.
        conditions.add(bluetoothDevice != null ? !bluetoothDevice.equals(originBluetoothDevice) : false);

        // Antenna power counts only while RFID is ticked, so moving the hidden seek bar is
        // ignored.
        if (useRFIDScanner.isChecked()) {
            conditions.add(rfidAntennaPowerSeekBar.getCurrentValue() != originRfidAntennaPower);
        }

        for (boolean condition : conditions) {
            if (Boolean.TRUE.equals(condition)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBackButtonPressed() {
        if (isDirty()) {
            // Confirming the dialog finishes the activity without saving; a null cancel listener
            // leaves the screen open.
            showDialog((dialog, which) -> SettingsActivity.super.finish(),
                    null);
        } else {
            SettingsActivity.super.finish();
        }
    }

    @Override
    public boolean onUpButtonPressed() {
        boolean isDirty = isDirty();
        if (isDirty) {
            // Confirming goes to the main activity, dropping the changes.
            showDialog((dialog, which) -> GalnenorApp.redirectToMainActivity(SettingsActivity.this),
                    null);
        }
        return isDirty;
    }

    @Override
    public void onBackPressed() {
        onBackButtonPressed();
    }

    @Override
    public void showDialog(DialogInterface.OnClickListener onClickForConfirmListener,
                           DialogInterface.OnClickListener onClickForCancelListener) {
        new CancelChangesDialog(this, onClickForConfirmListener,
                onClickForCancelListener).show();
    }

    private void registerIntentFilters() {
        receiver = new SettingsActivityBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        // The two custom actions come from the scanner connection side; the third is the system's
        // Bluetooth adapter state change.
        filter.addAction("CONNECTION_LOST");
        filter.addAction("CONNECTION_CREATED");
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // From API 33 the receiver is registered as not exported, so only broadcasts from within
        // the app or the system reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running connection check; its result is then dropped by the
        // isDestroyed check in the posted task.
        executor.shutdownNow();
    }

    private boolean isCommitKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_TAB;
    }

    private final class SettingsActivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action is turned into the matching event carrying this activity and handed to
            // the application's processEvent; other actions are ignored.
            if (intent.getAction().equals("CONNECTION_CREATED")) {
                GalnenorApp application =
                        ((GalnenorApp) SettingsActivity.this.getApplication());
                application.processEvent(new BluetoothConnectionCreatedEvent(SettingsActivity.this));
            } else if (intent.getAction().equals("CONNECTION_LOST")) {
                GalnenorApp application =
                        ((GalnenorApp) SettingsActivity.this.getApplication());
                application.processEvent(new BluetoothConnectionLostEvent(SettingsActivity.this));
            } else if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                GalnenorApp application =
                        ((GalnenorApp) SettingsActivity.this.getApplication());
                application.processEvent(new BluetoothStateChangedEvent(SettingsActivity.this));
            }
        }
    }
}
