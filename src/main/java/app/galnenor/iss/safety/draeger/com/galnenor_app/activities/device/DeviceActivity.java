/*
 * Shows one device record as a scrollable form of grouped rows, lets a user with the right module
 * rights edit and save it, and launches tests, location swaps, tag location and label printing.
 * onCreate loads the device from the intent, reads rights and local settings, then
 * prepareDeviceView builds groups, rows registered with EditsManager, cautions, places, defects
 * and photos in the order they appear on screen. Row edits, photo changes and interval changes
 * together make the screen dirty; save and saveChangesQuestion persist them in one fixed sequence
 * before leaving or restarting. Scanner input is accepted between onResume and onPause, and key
 * presses outside text fields can pick a test by its short name.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.LocateTagActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.LocationSwapActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.SaveChangesAskable;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.test.ChooseTestActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.PhotoViewManager;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.StandortsGroupLayout;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.mangel.MangelTable;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DocumentDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrufanlassDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Document;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Mangel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Modul;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MenuName;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Prufanlass;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.CancelChangesDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.receivers.BluetoothBroadcastReceiver;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DeviceActivityUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IconsUtil;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PrintUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.SetUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.UpdateSetByParentUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as both the save-or-discard host (isDirty, showDialog, back and up handling) and the
 * receiver of external scanner results (handleScannerData).
 */
public class DeviceActivity extends Activity implements SaveChangesAskable, ExternalScannerService.ExternalScannerDataHandler {

    /**
     * A RESULT_OK result with this code is routed to selectHiddenEdits, which reveals the rows the
     * user ticked.
     */
    public static final int SELECT_HIDDEN_EDITS_REQUEST = 123;
    /**
     * Extra key under which the Device is passed to ChooseTestActivity and LocationSwapActivity.
     */
    public static final String DEVICE_INTENT = "device";
    /**
     * Extra key carrying the bezeich of a Prufanlass matched by a key press, so the test screen
     * can open with it preselected.
     */
    public static final String PRE_SELECTED_PRUFANLASS_INTENT = "preSelectedPrufanlass";
    /**
     * Set as the special request code of the RFID row; a RESULT_OK result with it writes the
     * scanned text into rfid instead of barcode.
     */
    public static final int RFID_REQUEST_CODE = 999999661;

    /**
     * Kept so save() can finish and start the activity again with the same extras, rebuilding the
     * whole form.
     */
    private Intent originalIntent;
    private LayoutInflater layoutInflater;
    private BluetoothBroadcastReceiver bluetoothReceiver;
    private LinearLayout deviceActivityLayout;
    protected LinearLayout additionalFieldsGroup;
    protected LinearLayout standortGroup;
    protected LinearLayout identifikationGroup;
    protected IntervalLayoutGroup intervalLayoutGroup;
    protected LinearLayout matGroup;
    protected LinearLayout weitereGroup;
    protected LinearLayout mangelGroup;
    private MangelTable mangelTable;
    protected StandortsGroupLayout standortsGroupLayout;
    protected LinearLayout bemerkungGroup;
    protected LinearLayout editedGroup;
    protected LinearLayout sizeGroup;
    /**
     * Flips to true on the first scroll so addPhotos runs at most once per activity instance.
     */
    private boolean photoLoaded;
    private PhotoViewManager photoViewManager;
    /**
     * Single background thread for the document query in addPhotos; onDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    protected LinearLayout functionalWithMangelsCaution;
    protected LinearLayout nonFunctionalCaution;
    protected LinearLayout wiedervorlageCaution;

    /**
     * Discard state computed once while building the form; passed to addDiscardPrefixes so it
     * knows the starting state.
     */
    private boolean isDiscarded;
    /**
     * Remembers the result of the last prefix add or remove, and is fed back into
     * tryRemoveDiscardPrefixes on the next change.
     */
    private boolean addedPrefixes;
    protected EditRow geraeteNr;
    protected EditRow barcode;
    protected EditRow serienNr;
    protected EditRow inventarNr;
    protected EditRow datum;
    protected EditRow aktBetrH;
    protected EditRow aktBetrKm;
    protected EditRow aktstand;
    /**
     * Only created for the clothes module; null otherwise.
     */
    protected EditRow eigenSchaften;
    protected EditRow modul;
    protected EditRow art;
    protected EditRow type;
    protected EditRow ausgemustertAm;
    protected EditRow ausgemusterungsgrund;
    protected EditRow functional;
    protected EditRow owner;
    protected EditRow besitzerka;
    protected EditRow producer;
    protected EditRow lieferan;
    protected EditRow altOwner;
    protected EditRow produced;
    protected EditRow liferd;
    protected EditRow acceptedOn;
    protected EditRow inServiceOn;
    protected EditRow warrantyEndsOn;
    protected EditRow wiedervorlage;
    protected EditRow note;
    protected EditRow edited;
    protected EditRow editedby;
    /**
     * Only created when the system uses RFID; stays null otherwise, and every later use sits
     * behind the same getUseRFID check.
     */
    protected EditRow rfid;
    /**
     * Only created when the module number is "600"; null otherwise.
     */
    protected EditRow kennzeichen;

    private SetUtils setUtils;
    private PlaceHelper placeHelper;
    private PrufanlassDAO prufanlassDAO;
    private Place devicePlace;
    private Device device;

    private EditsManager edits;
    private GalnenorApp app;
    private DeviceActivityUtils deviceActivityUtils;

    /**
     * Guards the one-time Enter handling on the second place spinner in dispatchKeyEvent.
     */
    private boolean firstRender = true;

    /**
     * All rights below are read once in initRights for the device's module and never refreshed
     * while the screen is open.
     */
    private boolean hasLicense;
    private boolean hasChangeRight;
    private boolean hasTestRight;
    private boolean hasMangelReadRight;
    private boolean hasMangelChangeRight;
    private boolean hasMangelCreateRight;
    private boolean hasLocationSwapRight;
    private boolean hasPlaceChangeRight;
    private boolean hasDiscardRight;
    /**
     * Number of place levels from system info, handed to StandortsGroupLayout.
     */
    private int availablePlaceLevels;

    private SharedPreferences sharedPref;
    /**
     * Read from the "IntervalsEditable" local setting, default false; passed to
     * IntervalLayoutGroup, the dirty check and saveIntervals.
     */
    private boolean intervalsEditable;
    /**
     * Filled by intervalLayoutGroup.loadIntervals and read later by the dirty check and by
     * saveIntervals, so the map is the shared state of the interval rows.
     */
    private final Map<Integer, LinearLayout> intervalsMap = new HashMap<>();
    /**
     * Per-row visibility keyed by row variable name, loaded from the "EditsMap" JSON setting;
     * stays empty when nothing is stored, which disables checkSettingsVisibility.
     */
    private HashMap<String, Boolean> editsSettingsMap = new HashMap<>();

    /**
     * A RESULT_OK result with this code fills the standort barcode field and then triggers an
     * Enter key event.
     */
    private static final int PLACE_BARCODE_REQUEST_CODE = 987654123;

    /**
     * Extra key that carries the scanned text in activity results.
     */
    private static final String SCAN_RESULT = "SCAN_RESULT";

    /**
     * Down time of the last key press handled as a test shortcut; -1 until the first one, so the
     * down and up events of one press are not handled twice.
     */
    private long lastScanDownTime = -1;
    private DeviceButtonsManager deviceButtonsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the device must be loaded before initRights reads its module, the
        // rights and inflater must exist before DeviceButtonsManager is built, and the settings
        // map and interval flag must be read before prepareDeviceView uses them.
        super.onCreate(savedInstanceState);

        app = (GalnenorApp) getApplication();
        setUtils = new SetUtils(app);
        placeHelper = new PlaceHelper(app);
        setContentView(R.layout.activity_device);

        layoutInflater = LayoutInflater.from(getBaseContext());
        deviceActivityLayout = findViewById(R.id.activity_device_layout);
        originalIntent = getIntent();
        initDevice();
        deviceActivityUtils = new DeviceActivityUtils(app);
        hasLicense = app.haveLicense();
        initRights();
        photoViewManager = new PhotoViewManager(this);
        sharedPref = getSharedPreferences("local_settings", MODE_PRIVATE);
        intervalsEditable = sharedPref.getBoolean("IntervalsEditable", false);
        deviceButtonsManager = new DeviceButtonsManager(app, device, this, layoutInflater, hasChangeRight, deviceActivityLayout, deviceActivityUtils);
        initSavedEditsSettings();
        availablePlaceLevels = app.getSystemInfo().getPlaceLevels();
        prepareDeviceView();
        prufanlassDAO = new PrufanlassDAO(((GalnenorApp) getApplication()));
    }

    /**
     * Prefers a serialized Device under the "Object" extra; otherwise looks it up by the "_id" int
     * extra, which defaults to 0 when absent.
     */
    private void initDevice() {
        DeviceDAO deviceDAO = new DeviceDAO(app);
        Device deviceFromIntent = IntentCompatEx.getSerializableExtra(originalIntent, "Object", Device.class);
        if (deviceFromIntent != null) {
            this.device = deviceFromIntent;
        } else {
            this.device = deviceDAO.find(originalIntent.getIntExtra("_id", 0));
        }
    }

    /**
     * Each flag asks the app's rights checker about one module right for the device's module id.
     */
    private void initRights() {
        hasChangeRight = app.getRightsChecker().hasRight(device.getModulId(), RightsEnums.ModuleRight.CHANGE);
        hasTestRight = app.getRightsChecker().hasRight(device.getModulId(), RightsEnums.ModuleRight.TEST);
        hasMangelReadRight = app.getRightsChecker().hasRight(device.getModulId(), RightsEnums.ModuleRight.MANGEL_READ);
        hasMangelChangeRight = app.getRightsChecker().hasRight(device.getModulId(), RightsEnums.ModuleRight.MANGEL_CHANGE);
        hasMangelCreateRight = app.getRightsChecker().hasRight(device.getModulId(), RightsEnums.ModuleRight.MANGEL_CREATE);
        hasLocationSwapRight = app.getRightsChecker().hasRight(device.getModulId(), RightsEnums.ModuleRight.LOCATION_SWAP);
        hasPlaceChangeRight = app.getRightsChecker().hasRight(device.getModulId(), RightsEnums.ModuleRight.PLACE_CHANGE);
        hasDiscardRight = app.getRightsChecker().hasRight(device.getModulId(), RightsEnums.ModuleRight.AUSMUSTERN);
    }

    /**
     * Registration happens on every resume and is undone in onPause, so scans only reach this
     * screen while it is in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ExternalScannerService externalScannerService = app.getExternalScannerService();
        bluetoothReceiver = externalScannerService.createAndRegisterBluetoothReceiver(this);
        externalScannerService.registerExternalScanner(this);
        // Forces onPrepareOptionsMenu to run again so menu visibility reflects the current state.
        invalidateOptionsMenu();
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume; the receiver must be unregistered before the
        // scanner is released.
        unregisterReceiver(bluetoothReceiver);
        app.getExternalScannerService().unregisterExternalScanner(this);
        super.onPause();
    }

    private void initSavedEditsSettings() {
        // An empty stored value makes Gson return null, in which case the empty default map is
        // kept.
        final String editsMapstringValue = sharedPref.getString("EditsMap", "");
        final Gson gson = new Gson();
        HashMap<String, Boolean> editsMap = gson.fromJson(editsMapstringValue, new TypeToken<HashMap<String, Boolean>>() {}.getType());
        if (editsMap != null) {
            this.editsSettingsMap = editsMap;
        }
    }

    /**
     * Each addGroup, addCaution and addView call appends to the main layout, so the call order
     * here is the on-screen order; groups must exist before rows are added into them.
     */
    private void prepareDeviceView() {
        // The EditsManager must exist first because every row takes it and is registered with it.
        edits = new EditsManager(this, device);
        identifikationGroup = addGroup(getString(R.string.identifikation));
        addAusgemust();
        functionalWithMangelsCaution = addFunctionalWithMangelsCaution(getString(R.string.device_functional_with_mangels));
        nonFunctionalCaution = addFunctionalCaution(getString(R.string.device_non_functional));
        wiedervorlageCaution = addWiedervorlageCaution(getString(R.string.again));
        intervalLayoutGroup = new IntervalLayoutGroup(this, device, deviceActivityUtils, intervalsEditable, layoutInflater);
        deviceActivityLayout.addView(intervalLayoutGroup.getContent());
        // Fills intervalsMap, which later feeds the dirty check and the save.
        intervalLayoutGroup.loadIntervals(intervalsMap);
        standortGroup = addGroup(getString(R.string.standort));
        initPlaces();
        // Needs standortsGroupLayout, which initPlaces has just created.
        deviceButtonsManager.initStandortAndLoadDevicesButtons(standortsGroupLayout);
        // This row is added straight to the main layout, directly below the place group.
        aktstand = edits.add(new AktStandRow(this, deviceActivityLayout, true, edits).add(getString(R.string.aktstand_label), device.getAktstand()));
        initAttachedPerson();
        matGroup = addGroup(getString(R.string.mat));
        weitereGroup = addGroup(getString(R.string.weitere));
        // May add the defect group between the further-data and note groups, depending on server
        // version and rights.
        initMangels();
        bemerkungGroup = addGroup(getString(R.string.note));
        editedGroup = addGroup(getString(R.string.edited_group_label));
        additionalFieldsGroup = addGroup(getString(R.string.device_additional_fields_group_label));
        // The module number is stored as a string, so the clothes module constant is converted
        // with String.valueOf before comparing.
        if (Objects.equals(device.getModul().getIntNr(), String.valueOf(Modul.CLOTHES_MODUL_NR))) {
            sizeGroup = addGroup(getString(R.string.size));
        }

        geraeteNr = edits.add(new ClassicRow(this, identifikationGroup, false, true, true, edits).add(getString(R.string.number), device.getGeraetenr()));
        // With RFID on, barcode and RFID get separate rows; without it one combined row takes the
        // barcode value and rfid stays null.
        if (Boolean.TRUE.equals(app.getSystemInfo().getUseRFID())) {
            barcode = edits.add(new BarcodeRow(this, identifikationGroup, false, false, true, true, edits).add(getString(R.string.barcode), device.getBarcode()));
            rfid = edits.add(new BarcodeRow(this, identifikationGroup, false, false, true, true, edits).add(getString(R.string.rfid), device.getRFID()));
            ((BarcodeRow) rfid).setSpecialRequestCode(RFID_REQUEST_CODE);
        } else {
            barcode = edits.add(new BarcodeRow(this, identifikationGroup, false, false, true, true, edits).add(getString(R.string.barcode_rfid), device.getBarcode()));
        }
        serienNr = edits.add(new ClassicRow(this, identifikationGroup, false, false, edits).add(getString(R.string.serial_number_label), device.getSeriennr(), "seriennr"));
        inventarNr = edits.add(new ClassicRow(this, identifikationGroup, false, false, edits).add(getString(R.string.inventory_number_label), device.getInventarnr(), "inventarnr"));
        if ("600".equals(device.getModul().getIntNr())) {
            kennzeichen = edits.add(new ClassicRow(this, identifikationGroup, false, false, true, true, edits).add(getString(R.string.kennzeichen), device.getKennzeichen()));
        }
        // Date, operating hours and kilometres go into the interval group's content rather than a
        // group of their own.
        datum = edits.add(new DateRow(this, intervalLayoutGroup.getContent(), false, false, edits).add(getString(R.string.interval_date_label), device.getLauflD(), "laufl_d"));
        datum.setUpUsability();
        aktBetrH = edits.add(new DecimalRow(this, intervalLayoutGroup.getContent(), false, false, edits).add(getString(R.string.akt_betr_h_label), device.getAktBetrH(), "akt_betr_h"));
        // This row is built first, switched to numeric input, and only then registered with the
        // EditsManager on the next lines.
        aktBetrKm = (new ClassicRow(this, intervalLayoutGroup.getContent(), false, false, edits).add(getString(R.string.akt_betr_km_label),  device.getAktKm(), "akt_betr_km"));
        ((ClassicRow) aktBetrKm).setNumberEdit();
        aktBetrKm = edits.add(aktBetrKm);
        // Runs after the three interval rows exist because areIntervalEditsEmpty reads their text.
        intervalLayoutGroup.checkIntervalGroupVisibility(editsSettingsMap, areIntervalEditsEmpty());
        modul = edits.add(new ClassicRow(this, matGroup, true, true, edits).add(getString(R.string.modul), device.getModul().getBezeich()));
        art = edits.add(new ClassicRow(this, matGroup, true, true, edits).add(getString(R.string.art), device.getArt().getBezeich()));
        type = edits.add(new ClassicRow(this, matGroup, true, true, edits).add(getString(R.string.type), device.getTyp().getBezeich()));
        // The discard date and reason rows get the negated discard right as their first flag, so
        // their state follows that right.
        ausgemustertAm = edits.add(new DateRow(this, matGroup, !hasDiscardRight, false, edits).add(getString(R.string.ausgemust_label), device.getAusgemust(), "ausgemust"));
        ausgemustertAm.setUpUsability();
        ausgemusterungsgrund = edits.add(new MenuRow(this, matGroup, !hasDiscardRight, false, edits, MenuName.AUSMUSTERUNGSGRUND).add(getString(R.string.ausgegrund_label), device.getAusgegrund(), "ausgegrund"));
        // Checked when getFunktion() is 1; any other value leaves it unchecked.
        functional = edits.add(new CheckboxRow(this, matGroup, !(hasLicense && hasChangeRight), edits).add(getString(R.string.device_functional_checkbox), device.getFunktion() == 1));

        // Computed after the discard date row exists; setDysfunctional then forces the functional
        // box off for a discarded device, and the listener is attached only afterwards so this
        // initial setup does not trigger checkDiscard.
        isDiscarded = deviceActivityUtils.checkIsDiscarded(ausgemustertAm);
        setDysfunctional(isDiscarded);
        addDiscardListener();

        owner = edits.add(new NewMenuRow(this, weitereGroup, false, false, edits, MenuName.BESITZER).add(getString(R.string.owner), device.getBesitzer(), "besitzer"));
        besitzerka = edits.add(new NewMenuRow(this, weitereGroup, false, false, edits, MenuName.KATEGORIE).add(getString(R.string.besitzerka_label), device.getBesitzerka(), "besitzerka"));
        producer = edits.add(new NewMenuRow(this, weitereGroup, false, false, edits, MenuName.HERSTELLER).add(getString(R.string.producer), device.getHerstell(), "herstell"));
        lieferan = edits.add(new NewMenuRow(this, weitereGroup, false, false, edits, MenuName.LIEFERANT).add(getString(R.string.lieferant_label), device.getLieferan(), "lieferan"));
        altOwner = edits.add(new NewMenuRow(this, weitereGroup, false, false, edits, MenuName.EIGENTUMER).add(getString(R.string.alt_owner), device.getEigentue(), "eigentue"));
        produced = edits.add(new DateRow(this, weitereGroup, false, false, edits).add(getString(R.string.produced), device.getHerstelld(), "herstelld"));
        produced.setUpUsability();
        liferd = edits.add(new DateRow(this, weitereGroup, false, false, edits).add(getString(R.string.lieferd_label), device.getLieferd(), "lieferd"));
        liferd.setUpUsability();
        acceptedOn = edits.add(new DateRow(this, weitereGroup, false, false, edits).add(getString(R.string.accepted_on), device.getAbgenommen(), "abgenommen"));
        inServiceOn = edits.add(new DateRow(this, weitereGroup, false, false, edits).add(getString(R.string.in_service_on), device.getIndienst(), "indienst"));
        warrantyEndsOn = edits.add(new DateRow(this, weitereGroup, false, false, edits).add(getString(R.string.warranty_ends_on), device.getGarantie(), "garantie"));
        wiedervorlage = edits.add(new CheckboxRow(this, bemerkungGroup, !(hasLicense && hasChangeRight), edits).add(getString(R.string.device_wiedervorlage_checkbox), device.getWiedervorlage() == 1));
        note = edits.add(new MultilineRow(this, bemerkungGroup, false, false, edits).add(getString(R.string.note), device.getBemerkung(), "bemerkung"));
        // Joins the formatted date and the time with a space, so a null date with time "10:15"
        // gives " 10:15"; when both are null the result is reset to an empty string.
        String modi = (device.getModiD() == null ? "" : DateConverter.getLocalFormattedDate(device.getModiD(), this)) + " " +
                (device.getModiZ() == null ? "" : device.getModiZ());
        if (device.getModiD() == null && device.getModiZ() == null) {
            modi = "";
        }
        edited = edits.add(new ClassicRow(this, editedGroup, true, false, edits).add(getString(R.string.edited), modi));
        editedby = edits.add(new ClassicRow(this, editedGroup, true, false, edits).add(getString(R.string.edited_by), device.getBearbeiter()));
        if (Objects.equals(device.getModul().getIntNr(), String.valueOf(Modul.CLOTHES_MODUL_NR))) {
            eigenSchaften = edits.add(new ClassicRow(this, sizeGroup, true, false, edits).add(getString(R.string.size), device.getEigenSchaften()));
        }
        // Runs after all rows above are registered so the saved visibility settings reach each of
        // them.
        initSettingsVisibility();

        // Needs standortsGroupLayout; fills the place levels when the device is itself a place.
        checkDeviceIsPlace();
        deviceButtonsManager.initHiddenFieldsButton(edits);
        initPhotos();
        checkStanodrtButtonVisibility();
        initCautions();
        // Runs last and adds any extra rows into the additional fields group.
        checkAdditionalFieldsVisibility();
    }

    /**
     * initAdditionalEdits returns whether it added rows; the group is hidden when there were none.
     */
    private void checkAdditionalFieldsVisibility() {
        boolean hasAdditionalFields = deviceActivityUtils.initAdditionalEdits(edits, additionalFieldsGroup, this, device);
        if (!hasAdditionalFields) {
            additionalFieldsGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the place button when all place fields are empty.
     */
    private void checkStanodrtButtonVisibility() {
        if (deviceActivityUtils.areStandordtsEmpty(standortsGroupLayout)) {
            deviceButtonsManager.getStandortButton().setVisibility(View.GONE);
        }
    }

    /**
     * Rows marked alwaysShow are skipped.
     */
    private void initSettingsVisibility() {
        for (EditRow editRow : edits.getEdits()) {
            if (!editRow.isAlwaysShow()) {
                checkSettingsVisibility(editRow);
            }
        }
    }

    /**
     * The place fields are editable, and their clear button is shown, only on a main device with
     * change or place-change right; disabled and clearButtonVisible are always opposite.
     */
    private void initPlaces() {
        final boolean mainDevice = isMainDevice();
        final boolean disabled = !hasChangeOrPlaceChangeRight() || !mainDevice;
        final boolean clearButtonVisible = hasChangeOrPlaceChangeRight() && mainDevice;
        standortsGroupLayout = new StandortsGroupLayout(this, standortGroup, device, edits, null, disabled, clearButtonVisible, availablePlaceLevels, false);
    }

    /**
     * True only when date, hours and kilometres are all empty strings and the device has no tests.
     */
    private boolean areIntervalEditsEmpty() {
        return "".equals(datum.getText()) && "".equals(aktBetrH.getText())
                && "".equals(aktBetrKm.getText()) && device.getTestList().isEmpty();
    }

    /**
     * A device is main when it is not part of a set (root id null) or is the root itself; with
     * root id 42, device 42 is main and device 17 is not.
     */
    private boolean isMainDevice() {
        Integer rootDeviceId = setUtils.getRootDeviceId(device);
        return rootDeviceId == null || rootDeviceId.intValue() == device.getLfdNr();
    }

    /**
     * The change right alone suffices; the place-change right counts only for a main device.
     */
    private boolean hasChangeOrPlaceChangeRight() {
        return hasChangeRight || (hasPlaceChangeRight && isMainDevice());
    }

    /**
     * Acts only on rows that are currently hidden, not alwaysShow and have a saved entry; true
     * makes them visible, false keeps them gone, so a visible row is never hidden here.
     */
    private void checkSettingsVisibility(EditRow editRow) {
        if (!editsSettingsMap.isEmpty()
                && !editRow.isAlwaysShow()
                && !editRow.isVisible()
                && editsSettingsMap.get(editRow.getVariableName()) != null) {
            editRow.setVisibility(Boolean.TRUE.equals(editsSettingsMap.get(editRow.getVariableName())) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only afterTextChanged reacts, rechecking the discard state whenever the discard date text
     * changes.
     */
    private void addDiscardListener() {
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // This method intentionally left empty.
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // This method intentionally left empty.
            }

            @Override
            public void afterTextChanged(Editable editable) {
                checkDiscard();
            }
        };
        ((ClassicRow) ausgemustertAm).addTextChangedListener(textWatcher);
    }

    /**
     * A set discard date forces the device non-functional and adds discard prefixes to the number,
     * barcode and RFID rows; clearing it re-enables the box and removes prefixes only if they were
     * added before.
     */
    private void checkDiscard() {
        if(deviceActivityUtils.checkIsDiscarded(ausgemustertAm)) {
            setDysfunctional(true);
            addedPrefixes = deviceActivityUtils.addDiscardPrefixes(isDiscarded, geraeteNr, barcode, rfid, ausgemustertAm);
        } else {
            setDysfunctional(false);
            addedPrefixes = deviceActivityUtils.tryRemoveDiscardPrefixes(addedPrefixes, geraeteNr, barcode, rfid);
        }
    }

    /**
     * true unchecks and disables the functional box; false enables it and lets the row reapply its
     * own usability setup.
     */
    private void setDysfunctional(boolean disabled) {
        CheckBox checkBox = ((CheckboxRow) functional).getCheckBox();

        if(disabled) {
            checkBox.setChecked(false);
            checkBox.setEnabled(false);
        } else {
            checkBox.setEnabled(true);
            functional.setUpUsability();
        }
    }

    /**
     * If the device is itself registered as a place, all seven place levels are filled from that
     * place.
     */
    private void checkDeviceIsPlace() {
        devicePlace = placeHelper.searchPlaceByDevice(device.getLfdNr());
        if (devicePlace != null) {
            standortsGroupLayout.getPlace1().setComponentsForPlace(placeHelper, devicePlace);
            standortsGroupLayout.getPlace2().setComponentsForPlace(placeHelper, devicePlace);
            standortsGroupLayout.getPlace3().setComponentsForPlace(placeHelper, devicePlace);
            standortsGroupLayout.getPlace4().setComponentsForPlace(placeHelper, devicePlace);
            standortsGroupLayout.getPlace5().setComponentsForPlace(placeHelper, devicePlace);
            standortsGroupLayout.getPlace6().setComponentsForPlace(placeHelper, devicePlace);
            standortsGroupLayout.getPlace7().setComponentsForPlace(placeHelper, devicePlace);
        }
    }

    /**
     * Defects appear only on server version 3 or later and with the read right; the table is
     * read-only without the change right, and the add button needs the create right.
     */
    private void initMangels() {
        int serverVersion = app.getSystemInfo().getVersion();
        if (serverVersion >= 3) {
            if (hasMangelReadRight) {
                mangelGroup = addGroup(getString(R.string.mangel));
                boolean hideResolvedMangels = initMangelCheckbox();
                mangelTable = new MangelTable(this, device, !hasMangelChangeRight, hideResolvedMangels);
                mangelGroup.addView(mangelTable);
                if (hasMangelCreateRight) {
                    deviceButtonsManager.initAddMangelButton(mangelGroup);
                }
            }
        }
    }

    /**
     * Defaults to hiding resolved defects; each toggle is stored at once with commit and refills
     * the table. mangelTable is assigned after this returns, but the listener fires only on user
     * interaction, after it exists.
     */
    private boolean initMangelCheckbox() {
        boolean hideResolvedMangels = sharedPref.getBoolean("hideResolvedMangels", true);
        CheckboxRow checkboxRow = (CheckboxRow) new CheckboxRow(this, mangelGroup, false, edits)
                .add(getString(R.string.hide_resolved_mangels), hideResolvedMangels);
        CheckBox checkBox = checkboxRow.getCheckBox();
        checkBox.setOnCheckedChangeListener((compoundButton, b) -> {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPref.edit();
            sharedPreferencesEditor.putBoolean("hideResolvedMangels", b);
            sharedPreferencesEditor.commit();
            mangelTable.refillMangels(b);
        });
        return hideResolvedMangels;
    }

    /**
     * Groups are inflated without a parent and appended, so they appear in call order.
     */
    private LinearLayout addGroup(String header) {
        LinearLayout groupLayout = (LinearLayout) layoutInflater.inflate(R.layout.deviceinfo_group, null, false);
        TextView groupHeader = groupLayout.findViewById(R.id.deviceInfoSectionHeader);
        groupHeader.setText(header);
        deviceActivityLayout.addView(groupLayout);
        return groupLayout;
    }

    /**
     * The row is inflated before the check but only added when an attached person is set.
     */
    private void initAttachedPerson() {
        LinearLayout attachedPersonView = (LinearLayout) getLayoutInflater().inflate(R.layout.attached_person_row, null);
        if (device.getAttachedPerson() == null || device.getAttachedPerson().isEmpty()) {
            return;
        }
        EditText attachedPersonEdit = attachedPersonView.findViewById(R.id.attached_person_edit);
        attachedPersonEdit.setText(device.getAttachedPerson());
        deviceButtonsManager.initOpenPersonButton(attachedPersonView);
        deviceActivityLayout.addView(attachedPersonView);
    }

    /**
     * The add-photo and gallery controls are shown only with the change right.
     */
    private void initPhotos() {
        LinearLayout photoLayout = (LinearLayout) layoutInflater.inflate(R.layout.photo_component, null, false);
        deviceActivityLayout.addView(photoLayout);
        photoViewManager.initLayout();
        if (hasChangeRight) {
            View addPhotoLayout = findViewById(R.id.add_photo_layout);
            addPhotoLayout.setVisibility(View.VISIBLE);
            deviceButtonsManager.initAddPhotoButton(photoLayout, photoViewManager);
            deviceButtonsManager.initGalleryButton(photoLayout);
        }

        // Photos are loaded lazily on the first scroll
        ScrollView scrollView = (ScrollView) findViewById(R.id.device_scroll_view);
        // The scroll listener fires on every scroll; the flag limits loading to the first one.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if (!photoLoaded) {
                photoLoaded = true;
                addPhotos();
            }
        });
    }

    /**
     * The document query runs on the executor thread and the views are updated back on the UI
     * thread, skipped when the activity is finishing or destroyed by then.
     */
    private void addPhotos() {
        executor.execute(() -> {
            final DocumentDAO documentDAO = new DocumentDAO(this.app);
            final List<Document> documents = documentDAO.findForDevice(device.getLfdNr());
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                for (final Document document : documents) {
                    photoViewManager.addOriginImage(document, hasChangeRight);
                }
            });
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; cancelled or failed results are ignored for all
        // request codes.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_HIDDEN_EDITS_REQUEST) {
                selectHiddenEdits(data);
            } else if (requestCode == 278978989) {
                // A result with this request code writes the scan into the barcode row.
                setAndFocusEditRow(data, barcode);
            } else if (requestCode == RFID_REQUEST_CODE) {
                setAndFocusEditRow(data, rfid);
            } else if (requestCode == PLACE_BARCODE_REQUEST_CODE) {
                setAndFocusEditRow(data, standortsGroupLayout.getStandortBarcode());
                // Immediately trigger the barcode search
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            } else if (requestCode == 963852741) {
                // The edited defect is stored, shown in the table, merged into the device's list
                // and the caution recomputed, because that caution depends on the list.
                Mangel updatedMangel = IntentCompatEx.getSerializableExtra(data, "mangel", Mangel.class);
                if (updatedMangel != null) {
                    deviceActivityUtils.updateMangel(updatedMangel);
                    mangelTable.update(updatedMangel);
                    updateMangelsOnDevice(updatedMangel, device);
                    initFunctionalWithMangelsCaution();
                }
            } else if (requestCode == 147852369) {
                // A result with this request code adds the captured camera image.
                photoViewManager.addCapturedImage(hasChangeRight);
            } else if (requestCode == 147852380 && data != null) {
                // A result with this request code adds the picked gallery image, only when data is
                // present.
                photoViewManager.addGalleryImage(data.getData(), getContentResolver());
            }
        }
    }

    /**
     * Replaces the entry equal to the updated defect per Mangel.equals, or appends it when none
     * matches.
     */
    private void updateMangelsOnDevice(Mangel updatedMangel, Device device) {
        int index = device.getMangelList().indexOf(updatedMangel);
        if (index != -1) {
            device.getMangelList().set(index, updatedMangel);
        } else {
            device.getMangelList().add(updatedMangel);
        }
    }

    /**
     * If any interval row was ticked, the interval group is shown first because those rows live
     * inside it.
     */
    private void selectHiddenEdits(Intent data) {
        ArrayList<String> checkedItems = data.getStringArrayListExtra("checkedItems");
        if (checkedItems.contains(getString(R.string.interval_date_label)) || checkedItems.contains(getString(R.string.akt_betr_h_label))
                || checkedItems.contains(getString(R.string.akt_betr_km_label))) {
            intervalLayoutGroup.getContent().setVisibility(View.VISIBLE);
        }
        edits.showSelectedHiddenEdits(checkedItems, additionalFieldsGroup, this);
    }

    /**
     * Writes the SCAN_RESULT text into the row and moves focus there.
     */
    private void setAndFocusEditRow(Intent data, EditRow editRow) {
        editRow.setText(data.getStringExtra(
                SCAN_RESULT));
        editRow.focus();
    }

    /**
     * The three caution builders differ only in the icon set on the shared caution layout.
     */
    private LinearLayout addFunctionalCaution(String text) {
        LinearLayout cautionLayout = addCaution(text);
        IconsUtil.setIcon(cautionLayout, R.id.caution_icon, R.drawable.ico_ena_status_repair);
        return cautionLayout;
    }

    private LinearLayout addFunctionalWithMangelsCaution(String text) {
        LinearLayout cautionLayout = addCaution(text);
        IconsUtil.setIcon(cautionLayout, R.id.caution_icon, R.drawable.ico_dis_status_repair);
        return cautionLayout;
    }

    private LinearLayout addWiedervorlageCaution(String text) {
        LinearLayout cautionLayout = addCaution(text);
        IconsUtil.setIcon(cautionLayout, R.id.caution_icon, R.drawable.ico_ena_warning);
        return cautionLayout;
    }

    /**
     * Appended to the main layout at call time, so the caution's position follows the call order
     * in prepareDeviceView.
     */
    private LinearLayout addCaution(String text) {
        LinearLayout cautionLayout = (LinearLayout) layoutInflater.inflate(R.layout.deviceinfo_caution, null, false);
        TextView cautionText = cautionLayout.findViewById(R.id.deviceinfo_caution_text);
        cautionText.setText(text);
        deviceActivityLayout.addView(cautionLayout);
        return cautionLayout;
    }

    /**
     * The banner is shown only when the device has a discard date on or before now; a future date
     * builds it but never adds it. Tapping it scrolls to the material group and focuses the
     * discard date row.
     */
    private void addAusgemust() {
        if (device.isAusgemust()) {
            LinearLayout outOfOrderLayout = (LinearLayout) layoutInflater.inflate(R.layout.ausgemust_row, null, false);
            TextView outOfOrderDate = outOfOrderLayout.findViewById(R.id.out_of_order_date);
            outOfOrderDate.setText(DateConverter.getLocalFormattedDate(device.getAusgemust(), this));
            TextView outOfOrderReason = outOfOrderLayout.findViewById(R.id.out_of_order_reason);
            outOfOrderReason.setText(device.getAusgegrund());
            outOfOrderLayout.setOnClickListener(v -> {
                ScrollView scrollView = findViewById(R.id.device_scroll_view);
                scrollView.scrollTo(0, matGroup.getTop());
                ausgemustertAm.focus();
            });

            // Only show if the device is currently discarded
            Date discardDate = DateConverter.extractDateFromDbDate(device.getAusgemust());
            Date now = new Date();
            if (discardDate != null && discardDate.compareTo(now) <= 0) {
                deviceActivityLayout.addView(outOfOrderLayout);
            }
        }
    }

    /**
     * The non-functional caution shows when getFunktion() is not 1 and the follow-up caution when
     * getWiedervorlage() is 1; tapping the latter scrolls to the note only if a note exists.
     */
    public void initCautions() {
        nonFunctionalCaution.setVisibility(device.getFunktion() == 1 ? View.GONE : View.VISIBLE);
        wiedervorlageCaution.setVisibility(device.getWiedervorlage() == 1 ? View.VISIBLE : View.GONE);

        if (!"".equals(device.getBemerkung()) && device.getBemerkung() != null) {
            wiedervorlageCaution.setOnClickListener(v -> {
                ScrollView scrollView = findViewById(R.id.device_scroll_view);
                scrollView.scrollTo(0, bemerkungGroup.getTop());
            });
        }
        initFunctionalWithMangelsCaution();
    }

    /**
     * Shown only while the device reports being functional with defects not done.
     */
    private void initFunctionalWithMangelsCaution() {
        if (device.isDeviceFunctionalWithNonDoneMangels()) {
            functionalWithMangelsCaution.setVisibility(View.VISIBLE);
        } else {
            functionalWithMangelsCaution.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.device, menu);
        return true;
    }

    /**
     * Visibility and click listeners are set again on every preparation, so changed rights or
     * settings take effect after invalidateOptionsMenu; the listeners return false.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.action_save).setVisible(hasLicense && hasChangeOrPlaceChangeRight()).setOnMenuItemClickListener(
                (item) -> {
                    save();
                    return false;
                });
        menu.findItem(R.id.action_locate_tag).setVisible(app.getSystemInfo().getUseRFIDScanner()).setOnMenuItemClickListener(
                item -> {
                    redirectToLocateTag();
                    return false;
                }
        );
        menu.findItem(R.id.action_prufung).setVisible(hasLicense && hasTestRight).setOnMenuItemClickListener(
                item -> {
                    test();
                    return false;
                }
        );
        menu.findItem(R.id.action_location_swap).setVisible(hasLicense && hasLocationSwapRight && isMainDevice()).setOnMenuItemClickListener(
                item -> {
                    swapLocation();
                    return false;
                }
        );
        // Printing needs a license and a non-empty "printTemplateDevice" setting.
        menu.findItem(R.id.action_print).setVisible(hasLicense && !Objects.equals(sharedPref.getString("printTemplateDevice", ""), "")).setOnMenuItemClickListener(
                item -> {
                    new PrintUtils(device).printLabelForDevice(this);
                    return false;
                }
        );

        return true;
    }

    /**
     * Without the supported handheld it only shows a message; otherwise the RFID text in RFID
     * mode, else the barcode text, is passed as "localizedTag".
     */
    private void redirectToLocateTag() {
        if (!GalnenorApp.isMC33xZebra()) {
            Toaster.show(this, getString(R.string.cannot_locate));
        } else {
            Intent intent = new Intent(this, LocateTagActivity.class);
            if (Boolean.TRUE.equals(app.getSystemInfo().getUseRFID())) {
                intent.putExtra("localizedTag", rfid.getText());
            } else {
                intent.putExtra("localizedTag", barcode.getText());
            }
            startActivity(intent);
        }
    }

    /**
     * Needs a license and pending changes, and the place must accept the device; only when
     * edits.update() succeeds are extra fields, photos, intervals, place and set parts saved, then
     * the screen restarts to show the stored state.
     */
    private void save() {
        if (app.haveLicense() && isDirty()) {
            if (placeHelper.canAddDeviceToPlace(device, device.getPlace())) {
                edits.save();
                if (edits.update()) {
                    edits.saveAdditionalFields();
                    deviceActivityUtils.savePhotos(photoViewManager, device);
                    deviceActivityUtils.saveIntervals(intervalsEditable, intervalsMap, device);
                    updatePlace();
                    updateSetParts();
                    finish();
                    startActivity(originalIntent);
                }
            } else {
                Toaster.show(this, getString(R.string.cannot_add_device_to_list));
                Player.play(Tones.FAIL, this);
            }
        }
    }

    /**
     * Only applies when the device is itself a place: up to server version 3 its barcode is copied
     * too, the place takes the device number as name, is moved under the device's place, and a
     * local "newPlaceIntent" broadcast announces its level and id.
     */
    private void updatePlace() {
        if (devicePlace != null) {
            if (app.getSystemInfo().getVersion() <= 3) {
                devicePlace.setIdBarcode(device.getBarcode());
            }
            devicePlace.setBezeich(device.getGeraetenr());
            placeHelper.getPlaceDAO(devicePlace.getLevel()).update(devicePlace);
            devicePlace = placeHelper.updateDevicePlace(devicePlace, device.getPlace());
            Intent intent = new Intent("newPlaceIntent");
            intent.putExtra("placeLevel", devicePlace.getLevel());
            intent.putExtra("placeId", devicePlace.getLfdNr());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Passes the saved device to the set helper so its set components can be updated.
     */
    private void updateSetParts() {
        UpdateSetByParentUtil updateSetByParentUtil = new UpdateSetByParentUtil(this.app, this);
        updateSetByParentUtil.updateSetComponentsIfPossible(device);
    }

    /**
     * Passes the device and lets saveChangesQuestion decide whether to ask about unsaved changes
     * first.
     */
    private void test() {
        Intent intent = new Intent(this, ChooseTestActivity.class);
        intent.putExtra(DEVICE_INTENT, device);
        saveChangesQuestion(intent);
    }

    private void swapLocation() {
        Intent intent = new Intent(this, LocationSwapActivity.class);
        intent.putExtra(DEVICE_INTENT, device);
        saveChangesQuestion(intent);
    }

    /**
     * With no pending changes the target starts at once and this screen closes.
     */
    private void saveChangesQuestion(Intent intent) {
        if (isDirty()) {
            // The first handler leaves without saving. The second saves the rows, extra fields,
            // photos, intervals, place and set parts and leaves only if the update succeeded.
            showDialog((dialog, which) -> {
                startActivity(intent);
                finish();
            }, (dialog, which) -> {
                // Same checks and save order as save(); on failure the screen stays open and the
                // target is not started.
                if (placeHelper.canAddDeviceToPlace(device, device.getPlace())) {
                    edits.save();
                    if (edits.update()) {
                        edits.saveAdditionalFields();
                        deviceActivityUtils.savePhotos(photoViewManager, device);
                        deviceActivityUtils.saveIntervals(intervalsEditable, intervalsMap, device);
                        updatePlace();
                        updateSetParts();
                        startActivity(intent);
                        finish();
                    }
                } else {
                    Toaster.show(this, getString(R.string.cannot_add_device_to_list));
                    Player.play(Tones.FAIL, this);
                }
            });
        } else {
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button is routed through the unsaved-changes check.
        if (item.getItemId() == android.R.id.home) {
            return onUpButtonPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    @Deprecated
    public void onBackPressed() {
        // Delegates to onBackButtonPressed so back and up share the unsaved-changes handling.
        onBackButtonPressed();
    }

    @Override
    public boolean isDirty() {
        // Dirty if any row, any photo or any editable interval changed.
        return edits.isDirty()
               || photoViewManager.isDirty()
               || deviceActivityUtils.intervalsAreDirty(intervalsEditable, intervalsMap, device);
    }

    @Override
    public void onBackButtonPressed() {
        // When dirty, the dialog's first handler closes without saving and no save handler is
        // offered.
        if (isDirty()) {
            showDialog((dialog, which) -> DeviceActivity.super.finish(), null);
        } else {
            super.finish();
        }
    }

    @Override
    public boolean onUpButtonPressed() {
        if (isDirty()) {
            showDialog((dialog, which) -> super.finish(), null);
        } else {
            super.finish();
        }

        // Returns true so the up event counts as handled.
        return true;
    }

    @Override
    public void showDialog(final DialogInterface.OnClickListener backButtonHandler, final DialogInterface.OnClickListener cancelHandler) {
        CancelChangesDialog cancelChangesDialog = new CancelChangesDialog(this, backButtonHandler, cancelHandler);
        cancelChangesDialog.show();
    }

    /**
     * Public refresh of the cautions and the edited-at and edited-by rows from the device's
     * current values, using the same date and time format as prepareDeviceView.
     */
    public void update() {
        initCautions();
        String modi = (device.getModiD() == null ? "" : DateConverter.getLocalFormattedDate(device.getModiD(), this)) + " " +
                (device.getModiZ() == null ? "" : device.getModiZ());
        if (device.getModiD() == null && device.getModiZ() == null) {
            modi = "";
        }
        edited.setText(modi);
        editedby.setText(device.getBearbeiter());
    }

    /**
     * Only the first scan is used; it fills the RFID row in RFID mode, otherwise the barcode row.
     */
    @Override
    public void handleScannerData(List<String> scans) {
        if (!scans.isEmpty()) {
            if (Boolean.TRUE.equals(app.getSystemInfo().getUseRFID())) {
                rfid.setText(scans.get(0));
            } else {
                barcode.setText(scans.get(0));
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Test shortcut: applies only when focus is not in a text field, the user has the test
        // right and the key code is unknown, as for raw characters.
        View currentFocus = this.getCurrentFocus();
        if ((currentFocus == null || !(currentFocus instanceof EditText)) && hasTestRight && event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) {
            String testchar = null;
            // Multi-character events are trimmed and upper-cased; a single key gives one
            // upper-cased character, so 'a' becomes "A".
            if (event.getAction() == KeyEvent.ACTION_MULTIPLE && event.getCharacters() != null) {
                testchar = event.getCharacters().trim().toUpperCase();
            } else {
                // A repeated down time means the same key press was already handled, so it is
                // skipped.
                if (event.getDownTime() != lastScanDownTime) {
                    int unicodeChar = event.getUnicodeChar();
                    if (unicodeChar != 0) {
                        testchar = String.valueOf((char) unicodeChar).toUpperCase();
                    }
                }
            }
            if (testchar != null && !testchar.isEmpty()) {
                // Recorded before the lookup so the matching up event is ignored.
                lastScanDownTime = event.getDownTime();
                // Looks up the test by short name within the device's module, type and subtype; a
                // match opens the test screen with it preselected, otherwise a not-found message
                // names the character.
                Prufanlass prufanlass = prufanlassDAO.findByBezeichAndMAT(testchar,
                        device.getModulId(), device.getArtId(), device.getTypId(), true);
                if (prufanlass != null) {
                    Intent intent = new Intent(this, ChooseTestActivity.class);
                    intent.putExtra(DEVICE_INTENT, device);
                    intent.putExtra(PRE_SELECTED_PRUFANLASS_INTENT, prufanlass.getBezeich());
                    saveChangesQuestion(intent);
                } else {
                    Toaster.show(this, getString(R.string.test_not_found, testchar));
                }
                // The event is consumed whether or not a test was found.
                return true;
            }
        }
        // Tab key presses outside of edit fields are ignored
        if (event.getKeyCode() == KeyEvent.KEYCODE_TAB && (currentFocus == null || !(currentFocus instanceof EditText))) {
            return true;
        }
        // Only once per activity: an Enter while the second place spinner has focus clears that
        // focus, moves it to the main layout and is consumed.
        if (firstRender && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && currentFocus == standortsGroupLayout.getPlace2().getSpinner()) {
            standortsGroupLayout.getPlace2().clearFocus();
            View view = this.findViewById(R.id.main_layout);
            view.requestFocus();
            firstRender = false;
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        // shutdownNow stops a pending photo query; a result already posted is dropped by the
        // isDestroyed check in addPhotos.
        super.onDestroy();
        executor.shutdownNow();
    }
}
