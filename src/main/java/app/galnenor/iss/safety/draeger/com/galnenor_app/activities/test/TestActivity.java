/*
 * Drives the screen on which a user records a test of one device and then saves it. onCreate
 * builds a TestViewModel from the start intent and fills each section from it: device data, the
 * interval table, test sets, places, a spare parts table, a services table, defects, photos and
 * the note. The parts and services sections share one flow: a key is typed, picked or scanned,
 * matched against the rows already shown, then counted, priced and clamped to stock. Saving runs
 * in this order: check required fields, get a signature if the test occasion needs one, check
 * stock, ask whether intervals move, then save through SaveTestEvent. After saving, the screen
 * prints a label or returns to the device or route card screen.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.LaufkarteActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.SaveChangesAskable;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.DeviceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.EditRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.EditsManager;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.StandortRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.mangel.MangelActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.TestSetWrapper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.DatePickerEditText;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.DecimalEditText;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.PhotoViewManager;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.ScannerButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.StandortsGroupLayout;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.TestSetComponent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.TimePickerEditText;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.mangel.MangelTable;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DevicePartAndServiceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DevicePartsDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceServicesDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.LaufkarteDeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.DevicePartAndService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.LaufkarteDevice;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Mangel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MenuOption;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrpWart;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrufSign;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Test;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.TestValue;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.CancelChangesDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.InfoDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.SignatureDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.YesNoDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.events.SaveTestEvent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PrintUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.UpdateSetByParentUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Besides being the activity, it supplies the isDirty, showDialog, onBackButtonPressed and
 * onUpButtonPressed overrides, which decide how leaving the screen asks about unsaved changes.
 */
public class TestActivity extends Activity implements SaveChangesAskable {

    /**
     * Special request codes given to the parts, services and place scanner buttons;
     * onActivityResult matches on them to route a scanned value to the right input.
     */
    private static final int DEVICE_PART_BARCODE_REQUEST = 789789789;
    private static final int DEVICE_SERVICE_BARCODE_REQUEST = 789789788;
    private static final int PLACE_BARCODE_REQUEST_CODE = 987654123;

    /**
     * Intent extra key from which every scan result in onActivityResult is read.
     */
    private static final String SCAN_RESULT = "SCAN_RESULT";
    /**
     * The broadcast action of the signature dialog; the PrufSign comes in its "prufSign" extra.
     */
    private static final String PRUF_SIGN_INTENT = "prufSignFilter";

    /**
     * Read in onCreate and used throughout for system settings, rights checks and DAO
     * construction.
     */
    private GalnenorApp app;
    /**
     * Computed once in onCreate; when true, stock-tracked items (getBtLa() > 0) may never be
     * booked beyond their getBestand() count.
     */
    private boolean negativeCountNotAllowed;

    private EditText barcode;
    private EditText rfid;
    private EditText noteEdit;
    private EditText aktBetrKm;
    private DecimalEditText aktBetrH;
    private DatePickerEditText aktDate;

    private CheckBox functionalCh;
    /**
     * Set only when the user confirms "functional" although test values contain errors;
     * checkRequiredFields then refuses to save while the note is empty.
     */
    private boolean noteRequired;
    /**
     * Becomes true in printLabel after a successful save; the save menu item ignores clicks from
     * then on, and redirectToLaufkarteActivity uses it to mark the route card entry as finished.
     */
    private boolean isSaved;
    /**
     * Read from the start intent, and it can be replaced by the extra of a result with code 2002;
     * it decides whether leaving goes back to the device screen or to the route card screen.
     */
    private boolean startedFromLaufkarte;

    private TestViewModel viewModel;

    /**
     * One component per test set, in display order; date changes and saving walk this list, so it
     * must be filled by initSets before either can happen.
     */
    private ArrayList<TestSetComponent> testSetsComponents;

    private AutoCompleteTextView devicePartKeyAutoCompleteTextView;
    private TableLayout devicePartsTable;

    private AutoCompleteTextView deviceServiceKeyAutoCompleteTextView;
    private TableLayout deviceServiceTable;

    private PhotoViewManager photoViewManager;
    private MangelTable mangelTable;
    private SharedPreferences preferences;

    private TimePickerEditText time;
    private DatePickerEditText date;

    /**
     * Rows of both the parts table and the services table together, so checkNegativeCount sees
     * every booked item; rows are added when created and removed by their delete button.
     */
    private List<TestDevicePartAndServiceTableRow> devicePartAndServiceTableRows = new ArrayList<>();

    private StandortsGroupLayout standortsGroupLayout;
    /**
     * Edit rows of the place section; their dirty state drives the section header and decides
     * whether save updates the device's place.
     */
    private EditsManager edits;

    /**
     * Receives the signature result broadcast that onCreate registers and onDestroy unregisters.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stores the signature before retrying the save checks, so checkSave and later saves
            // see a non-null PrufSign and the signature dialog is not opened again.
            viewModel.setPrufSign(IntentCompatEx.getSerializableExtra(intent, "prufSign", PrufSign.class));
            checkSave();
        }
    };

    /**
     * Positive button of the "note required" dialog: scrolls the form so the note field is at the
     * top and puts the cursor in it.
     */
    private final DialogInterface.OnClickListener scrollToNoteListener = (dialog, which) -> {
        findViewById(R.id.test_scroll_view).scrollTo(0, noteEdit.getTop());
        noteEdit.requestFocus();
    };

    /**
     * Positive button of the "incomplete test values" dialog: opens the test value screen, which
     * should jump straight to the first incomplete entry.
     */
    private final DialogInterface.OnClickListener openIncompleteTestValueListener = (dialog, which) -> redirectToTestValues(true);

    /**
     * Set-up order matters: the view model must exist before any view is filled, the
     * operating-hour fields must be found before intervals are loaded, and the sets, places, parts
     * and defects need the loaded device.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (GalnenorApp) getApplication();
        setContentView(R.layout.activity_test_activity);

        Intent currentIntent = getIntent();

        // Must run first, since every later step reads the device, test occasion or intervals from
        // the view model.
        initViewModel();

        // Registered for the whole lifetime of the activity, because the signature dialog may
        // answer at any time after the save item is pressed.
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        bm.registerReceiver(mReceiver, new IntentFilter(PRUF_SIGN_INTENT));

        startedFromLaufkarte = getIntent().getBooleanExtra("startedFromLaufkarte", false);

        // Boolean.TRUE/FALSE.equals treats a null setting as not set: the stock rule applies only
        // when booking is explicitly enabled and negative counts are explicitly disallowed.
        negativeCountNotAllowed =
                Boolean.TRUE.equals(app.getSystemInfo().getEtPruefungBuchen()) &&
                        Boolean.FALSE.equals(app.getSystemInfo().getSparePartsNegativeCountAllowed());

        aktBetrKm = findViewById(R.id.aktBetr_km);
        aktBetrH = findViewById(R.id.aktBetr_h);
        noteEdit = findViewById(R.id.note_edittext);
        // The same "local_settings" file also holds the resolved-defects filter and the print
        // switch read in printLabel.
        preferences = getSharedPreferences("local_settings", Context.MODE_PRIVATE);

        // Runs before loadPrpWarts, so the test date the intervals depend on is already set when
        // they are first calculated.
        initTimeAndDate();

        // Intervals are first calculated here from the current km and hour readings; init() then
        // draws them through loadIntervals.
        viewModel.loadPrpWarts(aktBetrKm.getText().toString(), aktBetrH.getValueOfDouble());

        // init() also builds the test value list, which the check at the end of onCreate reads.
        init();
        // Test set components take their intervals from the readings above, so this has to come
        // after loadPrpWarts.
        initSets();

        initPlaces();

        // Parts and services must be created before any scan result arrives, since
        // onActivityResult writes into their autocomplete fields.
        initDevicePartsAndServices();
        initMangels();

        // The note from the intent is passed through the view model, which decides the final text
        // shown.
        fillNote(currentIntent.getStringExtra("note"));

        // If test values exist, go straight to the test value screen
        if (!viewModel.getTestValueList().isEmpty()) {
            redirectToTestValues(false);
        }
    }

    /**
     * Builds the view model from the application and loads the test state from the start intent.
     */
    private void initViewModel() {
        viewModel = new TestViewModel(app);
        viewModel.init(getIntent(), getBaseContext());
    }

    /**
     * Adds a title row to the sets layout whenever the set name changes, then one component per
     * set.
     */
    private void initSets() {
        testSetsComponents = new ArrayList<>();
        LayoutInflater layoutInflater = LayoutInflater.from(getBaseContext());
        LinearLayout testSetGroupLayout = findViewById(R.id.sets_layout);

        // Starts empty so the first set always gets a title, unless its name is itself empty.
        String prevSetDescription = "";
        for (TestSetWrapper testSetWrapper : viewModel.getTestSets()) {
            // Grouping compares only with the previous set, so titles merge only for sets next to
            // each other: names A, A, B, A give titles A, B, A.
            if (!prevSetDescription.equals(testSetWrapper.getMatSet().getBezeichnung())) {
                this.addTestSetName(layoutInflater, testSetGroupLayout, testSetWrapper.getMatSet().getBezeichnung());
                prevSetDescription = testSetWrapper.getMatSet().getBezeichnung();
            }
            // Every set gets a component, whether or not a title row was added before it.
            this.addTestSetComponent(layoutInflater, testSetGroupLayout, testSetWrapper);
        }
    }

    /**
     * Inflates one title row with the given set name and appends it to the sets layout.
     */
    private void addTestSetName(final LayoutInflater layoutInflater, final LinearLayout testSetGroupLayout, String testSetName) {
        LinearLayout setTest = (LinearLayout) layoutInflater.inflate(R.layout.set_title_row, null, false);
        TextView setTestTextView = setTest.findViewById(R.id.set_title);
        setTestTextView.setText(testSetName);
        testSetGroupLayout.addView(setTest);
    }

    /**
     * Each component is set up with the current readings before it is added, so its intervals show
     * the values valid at the screen's start.
     */
    private void addTestSetComponent(final LayoutInflater layoutInflater, final LinearLayout testSetGroupLayout, TestSetWrapper testSetWrapper) {
        LinearLayout setTest = (LinearLayout) layoutInflater.inflate(R.layout.test_set_group, null, false);
        TestSetComponent tsc = new TestSetComponent(app, this, setTest, testSetWrapper);
        // Uses the km text and the hour value as they are now; later date changes refresh all
        // components through viewModel.updateTestSets.
        tsc.updatePrpWarts(viewModel.getTh(), viewModel.getTest(), aktBetrKm.getText().toString(), aktBetrH.getValueOfDouble());
        tsc.updateTestIntervals();
        testSetsComponents.add(tsc);
        testSetGroupLayout.addView(setTest);
    }

    /**
     * The place group uses seven levels, matching the seven place rows filled in
     * checkDeviceIsPlace.
     */
    private void initPlaces() {
        LinearLayout placesLayout = findViewById(R.id.standort_group_layout);
        // Read-only flags and the remaining arguments configure StandortsGroupLayout for this
        // device; the level count is 7.
        standortsGroupLayout = new StandortsGroupLayout(this, placesLayout, this.viewModel.getDevice(), null, null, false, true, 7, false);
        edits = standortsGroupLayout.getEditsManager();
        // Only StandortRow edits get the listener, so only their changes update the "new place"
        // header.
        for (EditRow edit : edits.getEdits()) {
            if (edit instanceof StandortRow) {
                ((StandortRow) edit).addChangeListener(this::changePlacesHeader);
            }
        }
        // Scans from the place scanner come back with PLACE_BARCODE_REQUEST_CODE, which
        // onActivityResult routes into the place barcode field.
        standortsGroupLayout.getStandortBarcode().setSpecialRequestCode(PLACE_BARCODE_REQUEST_CODE);

        // Place with back reference (foreign key) to device
        checkDeviceIsPlace();
    }

    /**
     * If some place points back to this device through a foreign key, all seven place rows are
     * filled from that place.
     */
    private void checkDeviceIsPlace() {
        PlaceHelper placeHelper = new PlaceHelper(app);
        // Looks up the place by the device's number; null means no place refers to this device and
        // the rows stay as they were built.
        Place place = placeHelper.searchPlaceByDevice(this.viewModel.getDevice().getLfdNr());
        if (place != null) {
            standortsGroupLayout.getPlace1().setComponentsForPlace(placeHelper, place);
            standortsGroupLayout.getPlace2().setComponentsForPlace(placeHelper, place);
            standortsGroupLayout.getPlace3().setComponentsForPlace(placeHelper, place);
            standortsGroupLayout.getPlace4().setComponentsForPlace(placeHelper, place);
            standortsGroupLayout.getPlace5().setComponentsForPlace(placeHelper, place);
            standortsGroupLayout.getPlace6().setComponentsForPlace(placeHelper, place);
            standortsGroupLayout.getPlace7().setComponentsForPlace(placeHelper, place);
        }
    }

    /**
     * Shows the upper-case "new place" title while any edit is dirty, and the "no change" title
     * once edits are back to clean.
     */
    private void changePlacesHeader() {
        if (edits.isDirty()) {
            ((TextView)findViewById(R.id.places_title)).setText(getString(R.string.new_palce).toUpperCase());
        } else {
            ((TextView)findViewById(R.id.places_title)).setText(getString(R.string.place_no_change));
        }
    }

    /**
     * Wires one autocomplete field to one table: its dropdown offers every definition from the
     * DAO, and keys or picks add rows to the given list and table.
     */
    private void initDevicePartsAndServicesComponents(DevicePartAndServiceDAO devicePartAndServiceDAO,
                                                      AutoCompleteTextView autoCompleteTextView, List<DevicePartAndService> devicePartAndServices,
                                                      TableLayout devicePartAndServiceTableLayout) {
        // The definitions only feed the dropdown; typed keys are looked up again in the DAO itself
        // by the key listener.
        List<DevicePartAndService> devicePartAndServiceDefinitions =
                viewModel.getDevicePartsAndServiceDefinitions((devicePartAndServiceDAO));
        ArrayAdapter<DevicePartAndService> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, devicePartAndServiceDefinitions);

        autoCompleteTextView.setAdapter(adapter);

        // The dropdown opens as soon as the field gains focus, so all definitions can be browsed
        // before anything is typed.
        autoCompleteTextView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                autoCompleteTextView.showDropDown();
            }
        });
        // A click on an already focused field gets no focus change, so clicks open the dropdown
        // too unless it is already showing.
        autoCompleteTextView.setOnClickListener(view -> {
            if (!autoCompleteTextView.isPopupShowing()) {
                autoCompleteTextView.showDropDown();
            }
        });

        // Two input paths feed the same list: typed or scanned keys through the key listener, and
        // dropdown picks through the item click listener.
        initAutoCompleteOnKeyListener(devicePartAndServiceDAO, autoCompleteTextView, devicePartAndServices,
                devicePartAndServiceTableLayout);
        initAutoCompleteOnItemClickListener(autoCompleteTextView, devicePartAndServices, devicePartAndServiceTableLayout);
    }

    /**
     * Treats Enter, Tab or D-pad centre as "key complete": looks up the typed key and books the
     * item found.
     */
    private void initAutoCompleteOnKeyListener(DevicePartAndServiceDAO devicePartAndServiceDAO,
                                               AutoCompleteTextView autoCompleteTextView, List<DevicePartAndService> devicePartAndServices,
                                               TableLayout devicePartAndServiceTableLayout) {
        autoCompleteTextView.setOnKeyListener((view, keyCode, keyEvent) -> {
            // Only the key-down event is handled, so one press is not processed twice on key-up.
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                        keyCode == KeyEvent.KEYCODE_TAB ||
                        keyCode == KeyEvent.KEYCODE_ENTER) {

                    // Keys are upper-cased before lookup, so "ab12" and "AB12" find the same
                    // definition.
                    DevicePartAndService foundDevicePartAndService =
                            devicePartAndServiceDAO.findByKey(autoCompleteTextView.getText().toString().toUpperCase());

                    // A miss shows the key that was not found and plays the fail tone; nothing is
                    // added.
                    if (foundDevicePartAndService != null) {
                        processFoundDevicePartAndService(foundDevicePartAndService, devicePartAndServices,
                                devicePartAndServiceTableLayout);
                    } else {
                        Toaster.show(TestActivity.this, getString(R.string.search_data_not_found,
                                autoCompleteTextView.getText().toString()));
                        Player.play(Tones.FAIL, this);
                    }

                    // The field is cleared and the event consumed in both cases, ready for the
                    // next scan.
                    autoCompleteTextView.setText("");
                    return true;
                }
            }
            // Other keys pass through so ordinary typing keeps working.
            return false;
        });
    }

    /**
     * Books one more unit of an item entered by key: raises the count of a matching row, or adds a
     * new row with the item.
     */
    private void processFoundDevicePartAndService(DevicePartAndService foundDevicePartAndService,
                                                  List<DevicePartAndService> devicePartAndServices,
                                                  TableLayout devicePartAndServiceTableLayout) {
        // Matching is by part id plus stock number (getBtLa) as defined in getPositionInTheList.
        int foundPosition = this.getPositionInTheList(foundDevicePartAndService, devicePartAndServices);

        if (foundPosition != -1) {
            DevicePartAndService devicePartAndServiceToUpdate = devicePartAndServices.get(foundPosition);

            // Same stock number, or a lookup without one (btLa 0), counts as the same item: a row
            // showing 2 becomes 3.
            if ((devicePartAndServiceToUpdate.getBtLa() == foundDevicePartAndService.getBtLa() || foundDevicePartAndService.getBtLa() == 0)) {
                foundDevicePartAndService = devicePartAndServiceToUpdate;
                foundDevicePartAndService.setValue(foundDevicePartAndService.getValue() + 1);
            } else {
                // A different stock number replaces the listed item in place and restarts its
                // count at 1, so the row now refers to the new object.
                devicePartAndServices.remove(foundPosition);
                devicePartAndServices.add(foundPosition, foundDevicePartAndService);
                foundDevicePartAndService.setValue(1);
            }
            // Under the stock rule a stock-tracked item with no stock is set to 0, and a count
            // above stock is cut to the stock: bestand 2 with count 3 gives 2.
            if (negativeCountNotAllowed && foundDevicePartAndService.getBtLa() > 0 && foundDevicePartAndService.getBestand() <= 0) {
                foundDevicePartAndService.setValue(0);
            } else if (negativeCountNotAllowed && foundDevicePartAndService.getBtLa() > 0 &&
                    foundDevicePartAndService.getBestand() < foundDevicePartAndService.getValue()) {
                foundDevicePartAndService.setValue(foundDevicePartAndService.getBestand());
            }
            // The row price is the unit price times the count, for example 3 × 2.5 = 7.5.
            double price = foundDevicePartAndService.getEPrice();
            foundDevicePartAndService.setPrice(foundDevicePartAndService.getValue() * price);
            updateValueInTable(foundPosition, foundDevicePartAndService, devicePartAndServiceTableLayout);
        } else {
            // A new item keeps the count it came with from the DAO; the row is created, added to
            // both the table and the shared row list, and the table is made visible.
            devicePartAndServices.add(foundDevicePartAndService);
            TableRow devicePartTableRow = createDevicePartRow(foundDevicePartAndService,
                    devicePartAndServiceTableLayout, devicePartAndServices);
            devicePartAndServiceTableLayout.addView(devicePartTableRow);
            devicePartAndServiceTableRows.add((TestDevicePartAndServiceTableRow) devicePartTableRow);
            devicePartAndServiceTableLayout.setVisibility(View.VISIBLE);
        }
        Player.play(Tones.OK, this);
    }

    private void initAutoCompleteOnItemClickListener(AutoCompleteTextView autoCompleteTextView,
                                                     List<DevicePartAndService> devicePartAndServices,
                                                     TableLayout devicePartAndServiceTableLayout) {
        // Dropdown picks follow the same matching as typed keys but have their own update rules.
        autoCompleteTextView.setOnItemClickListener((adapterView, view, pos, id) -> {
            DevicePartAndService devicePartAndService =
                    (DevicePartAndService) autoCompleteTextView.getAdapter().getItem(pos);
            // The picked object comes from the adapter, which holds the DAO definitions.
            int foundPosition = getPositionInTheList(devicePartAndService, devicePartAndServices);

            if (foundPosition != -1) {
                DevicePartAndService updatedDevicePart = devicePartAndServices.get(foundPosition);

                // A pick with a different, non-zero stock number takes over the row and carries
                // the old count plus one: a row at 2 becomes the new item with 3.
                if (updatedDevicePart.getBtLa() != devicePartAndService.getBtLa() && devicePartAndService.getBtLa() != 0) {
                    devicePartAndService.setValue(updatedDevicePart.getValue() + 1);
                    devicePartAndServices.set(foundPosition, devicePartAndService);
                    updatedDevicePart = devicePartAndService;
                } else {
                    // Otherwise the listed item itself is incremented.
                    updatedDevicePart.setValue(updatedDevicePart.getValue() + 1);
                }
                // Price follows the new count at the unit price.
                updatedDevicePart.setPrice(updatedDevicePart.getValue() * updatedDevicePart.getEPrice());

                updateValueInTable(foundPosition, updatedDevicePart, devicePartAndServiceTableLayout);
            } else {
                // A new pick always starts at one unit, whatever count the definition object held.
                devicePartAndService.setValue(1.0);
                devicePartAndServices.add(devicePartAndService);
                TableRow devicePartTableRow = createDevicePartRow(devicePartAndService,
                        devicePartAndServiceTableLayout, devicePartAndServices);
                devicePartAndServiceTableLayout.addView(devicePartTableRow);
                devicePartAndServiceTableRows.add((TestDevicePartAndServiceTableRow) devicePartTableRow);
                devicePartAndServiceTableLayout.setVisibility(View.VISIBLE);
            }
            autoCompleteTextView.setText("");
        });
    }

    /**
     * Refreshes an existing table row after its item changed, rebinding the row to the item and
     * rewriting its count and price.
     */
    private void updateValueInTable(int foundPosition, DevicePartAndService updatedDevicePart,
                                    TableLayout devicePartAndServiceTableLayout) {
        // The table child is foundPosition + 1, so list entry i is expected at child i + 1, with
        // one extra child at the front of the table.
        TestDevicePartAndServiceTableRow updatedDevicePartTableRow =
                (TestDevicePartAndServiceTableRow) devicePartAndServiceTableLayout.getChildAt(foundPosition + 1);
        updatedDevicePartTableRow.setDevicePartAndService(updatedDevicePart);
        DecimalEditText valueDecimalEditText = updatedDevicePartTableRow.findViewById(R.id.value);
        valueDecimalEditText.setTextWithDouble(updatedDevicePart.getValue());
        DecimalEditText priceDecimalEditText = updatedDevicePartTableRow.findViewById(R.id.price);
        priceDecimalEditText.setTextWithDouble(updatedDevicePart.getPrice());
    }

    /**
     * Sets up the parts section and then the services section the same way, each with its own
     * table, scanner request code and DAO.
     */
    private void initDevicePartsAndServices() {
        List<DevicePartAndService> devicePartsList = this.viewModel.getDevicePartsList();
        devicePartsTable = findViewById(R.id.devicePartsTable);

        // An empty list hides the table until the first item is added, which makes it visible
        // again.
        if (devicePartsList.isEmpty()) {
            devicePartsTable.setVisibility(View.GONE);
        } else {
            this.loadDevicePartsAndServicesTable(devicePartsList, devicePartsTable);
        }

        ((ScannerButton) findViewById(R.id.devicePartsScannerButton)).setSpecialRequestCode(DEVICE_PART_BARCODE_REQUEST);
        devicePartKeyAutoCompleteTextView = findViewById(R.id.devicePartKeyAutoCompleteTextView);
        // The list passed here is the one the listeners add to and remove from, so the table and
        // list stay in step.
        this.initDevicePartsAndServicesComponents(new DevicePartsDAO(this.app), devicePartKeyAutoCompleteTextView, devicePartsList, devicePartsTable);

        // Services follow the same flow as parts, with their own list, table and DAO.
        List<DevicePartAndService> deviceServicesList = this.viewModel.getDeviceServicesList();
        deviceServiceTable = findViewById(R.id.deviceServicesTable);

        if (deviceServicesList.isEmpty()) {
            deviceServiceTable.setVisibility(View.GONE);
        } else {
            this.loadDevicePartsAndServicesTable(deviceServicesList, deviceServiceTable);
        }

        ((ScannerButton) findViewById(R.id.deviceServiceScannerButton)).setSpecialRequestCode(DEVICE_SERVICE_BARCODE_REQUEST);
        deviceServiceKeyAutoCompleteTextView = findViewById(R.id.deviceServiceKeyAutoCompleteTextView);
        this.initDevicePartsAndServicesComponents(new DeviceServicesDAO(this.app), deviceServiceKeyAutoCompleteTextView, deviceServicesList, deviceServiceTable);
    }

    /**
     * Finds the list index of the entry matching the given item, or -1 if there is none.
     */
    private int getPositionInTheList(DevicePartAndService foundDevicePartAndService,
                                     List<DevicePartAndService> devicePartAndServices) {
        for (int pos = 0; pos < devicePartAndServices.size(); pos++) {
            DevicePartAndService devicePart = devicePartAndServices.get(pos);
            // Part ids must match and stock numbers must be equal; as an exception, an untouched
            // entry without a stock number (count 0, btLa 0) also matches a found item that has
            // one.
            if (devicePart.getPartId() == foundDevicePartAndService.getPartId() &&
                    ((devicePart.getValue() == 0 && foundDevicePartAndService.getBtLa() > 0 && devicePart.getBtLa() == 0) ||
                            devicePart.getBtLa() == foundDevicePartAndService.getBtLa())) {
                return pos;
            }
        }

        // -1 tells the callers to add a new row instead of updating one.
        return -1;
    }

    /**
     * The defect section appears only when the system version is at least 3 and the user may read
     * defects for the device's module.
     */
    private void initMangels() {
        // Without both conditions the label and add button are hidden and mangelTable stays null;
        // save then sends an empty defect list.
        if (((this.app.getSystemInfo().getVersion() >= 3) &&
                app.getRightsChecker().hasRight(this.viewModel.getDevice().getModulId(), RightsEnums.ModuleRight.MANGEL_READ))) {
            LinearLayout mangelLayout = findViewById(R.id.mangel_table);
            boolean showResolved = this.initMangelCheckbox();
            // The table is built read-only when the user lacks the change right, and starts with
            // the saved filter state.
            this.mangelTable = new MangelTable(this, this.viewModel.getDevice(),
                    !this.app.getRightsChecker().hasRight(this.viewModel.getDevice().getModulId(), RightsEnums.ModuleRight.MANGEL_CHANGE),
                    showResolved);
            mangelLayout.addView(mangelTable);

            // Creating defects needs its own right; without it the add button is hidden even
            // though the table shows.
            if (this.app.getRightsChecker().hasRight(this.viewModel.getDevice().getModulId(), RightsEnums.ModuleRight.MANGEL_CREATE)) {
                initAddMangelButton();
            } else {
                findViewById(R.id.addMangelButton).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.mangelSectionLabel).setVisibility(View.GONE);
            findViewById(R.id.addMangelButton).setVisibility(View.GONE);
        }
    }

    /**
     * Restores the stored "hideResolvedMangels" flag into the checkbox and returns it for building
     * the defect table.
     */
    private boolean initMangelCheckbox() {
        // Default true when nothing was stored yet.
        boolean showResolved = preferences.getBoolean("hideResolvedMangels", true);
        CheckBox checkBox = findViewById(R.id.hideResolvedMangelsCheckbox);
        checkBox.setVisibility(View.VISIBLE);
        checkBox.setChecked(showResolved);
        // Each toggle is stored and refills the table at once, so the choice survives this screen.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = getSharedPreferences("local_settings",
                    Context.MODE_PRIVATE).edit();
            editor.putBoolean("hideResolvedMangels", isChecked);
            // commit writes synchronously before the table is refilled.
            editor.commit();
            // The table is created only after this listener is attached, so it must exist before
            // the user can toggle.
            mangelTable.refillMangels(isChecked);
        });
        return showResolved;
    }

    /**
     * Opens the defect editor for this device; the new defect comes back in onActivityResult under
     * the same request code.
     */
    private void initAddMangelButton() {
        Button button = findViewById(R.id.addMangelButton);
        button.setOnClickListener(view -> {
            Intent intent = new Intent(TestActivity.this, MangelActivity.class);
            intent.putExtra("device", viewModel.getDevice());
            startActivityForResult(intent, 963852741);
        });
    }

    /**
     * Fills the read-only device fields and sets up the interval table, test values, functional
     * checkbox, readings and photo buttons.
     */
    private void init() {
        EditText geraetenr = findViewById(R.id.deviceGeraetenr);
        geraetenr.setText(viewModel.getDevice().getGeraetenr());

        barcode = findViewById(R.id.deviceBarcode);
        barcode.setText(this.viewModel.getDevice().getBarcode());

        // The RFID label and field appear only when RFID use is explicitly enabled; otherwise rfid
        // stays null.
        if (Boolean.TRUE.equals(app.getSystemInfo().getUseRFID())) {
            TextView barcodeTxt = findViewById(R.id.barcode_text);
            barcodeTxt.setText(getString(R.string.barcode));
            TextView rfidTxt = findViewById(R.id.rfid_text);
            rfidTxt.setVisibility(View.VISIBLE);

            rfid = findViewById(R.id.deviceRFID);
            rfid.setVisibility(View.VISIBLE);
            rfid.setText(viewModel.getDevice().getRFID());
        }

        EditText types = findViewById(R.id.deviceType);
        types.setText(viewModel.getDevice().getTyp().getBezeich());

        EditText prufanlass = findViewById(R.id.choosenPrufanlass);
        prufanlass.setText(viewModel.getPrufanlass().getBezeich());

        // Draws the intervals calculated in onCreate by loadPrpWarts.
        this.loadIntervals();

        // Must run before the button set-up below and before the test value check at the end of
        // onCreate, both of which read this list.
        viewModel.initTestValueList();

        // The button is hidden when the device has no test values.
        initAddTestValuesButton(viewModel.getTestValueList());

        initFunctionalCheckbox();

        aktDate = findViewById(R.id.intervalDate);

        // Shows the km reading only for modules that record kilometres; it stays hidden otherwise.
        initAkt();

        initCameraButton();
        initGalleryButton();
        photoViewManager = new PhotoViewManager(this);

        // A fresh screen starts unsaved, so the save item is active.
        isSaved = false;
    }

    /**
     * Fills time and date with the current moment and recalculates everything date-dependent when
     * the date changes.
     */
    private void initTimeAndDate() {
        time = findViewById(R.id.time);
        // The current time is set here; the date below is also set to today.
        time.setTime(new Date(), true);

        date = findViewById(R.id.date);
        date.setDate(new Date());
        // The watcher is added after setDate, so setting the initial date does not trigger a
        // second recalculation.
        date.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Order matters: the test date is stored first, since the interval and set updates
                // use it.
                viewModel.getTest().setDatum(DateUtils.getDateString(date.getDate()));
                viewModel.updatePrpWarts(aktBetrKm.getText().toString(), aktBetrH.getValueOfDouble());
                loadIntervals();

                viewModel.updateTestSets(testSetsComponents, aktBetrKm.getText().toString(), aktBetrH.getValueOfDouble());
            }
        });
    }

    /**
     * Rebuilds the interval table from scratch: clears it, adds the header, then one row per
     * PrpWart.
     */
    private void loadIntervals() {
        TableLayout intervalsTable = findViewById(R.id.intervalTable);
        // Clearing first prevents duplicate rows when the date changes several times.
        intervalsTable.removeAllViews();
        intervalsTable.setStretchAllColumns(true);
        intervalsTable.addView(createIntervalTableHeader());

        for (PrpWart prpWart : viewModel.getPrpWarts()) {
            intervalsTable.addView(createIntervalTableRow(prpWart));
        }
    }

    /**
     * Header row with three black columns: name, last date and next date.
     */
    private TableRow createIntervalTableHeader() {
        TableRow headerRow = new TableRow(this);
        headerRow.setBackgroundColor(Color.WHITE);

        TextView currentNameCol = createTextColumn(this.getString(R.string.device_test_table_name_header),
                R.style.testIntervallTableColumn1, false,
                false, Color.BLACK);
        TextView dateCol = createTextColumn(this.getString(R.string.device_test_table_date_header),
                R.style.testIntervallTableColumn2, false,
                false, Color.BLACK);
        TextView nextCol = createTextColumn(this.getString(R.string.device_test_table_naechste_header),
                R.style.testIntervallTableColumn3, false,
                false, Color.BLACK);

        headerRow.addView(currentNameCol);
        headerRow.addView(dateCol);
        headerRow.addView(nextCol);

        return headerRow;
    }

    /**
     * One interval row; a next date the view model rates as not valid gets bold highlight-coloured
     * text, otherwise black text on white.
     */
    private TableRow createIntervalTableRow(PrpWart prpWart) {
        TableRow bodyRow = new TableRow(this);

        TextView currentNameCol;
        TextView dateCol;
        TextView nextCol;

        // In highlighted rows isBold is true, so createTextColumn never greys them, even when the
        // test occasion changed them.
        if (viewModel.isNotValid(prpWart.getNaechste())) {
            int highlightColor = Color.rgb(255, 181, 46);
            currentNameCol = createTextColumn(prpWart.getBezeich(),
                    R.style.testIntervallTableColumn1, prpWart.isChangedByPrufanlass(),
                    true, highlightColor);
            dateCol = createTextColumn(DateConverter.getLocalFormattedDate(prpWart.getLetzte(), this),
                    R.style.testIntervallTableColumn2, prpWart.isChangedByPrufanlass(),
                    true, highlightColor);
            nextCol = createTextColumn(DateConverter.getLocalFormattedDate(prpWart.getNaechste(), this),
                    R.style.testIntervallTableColumn3, prpWart.isChangedByPrufanlass(),
                    true, highlightColor);


            bodyRow.addView(currentNameCol);
            bodyRow.addView(dateCol);
            bodyRow.addView(nextCol);
        } else {
            // Valid rows get an explicit white background; rows changed by the test occasion show
            // in light grey.
            bodyRow.setBackgroundColor(Color.WHITE);

            currentNameCol = createTextColumn(prpWart.getBezeich(),
                    R.style.testIntervallTableColumn1, prpWart.isChangedByPrufanlass(),
                    false, Color.BLACK);
            dateCol = createTextColumn(DateConverter.getLocalFormattedDate(prpWart.getLetzte(), this),
                    R.style.testIntervallTableColumn2, prpWart.isChangedByPrufanlass(),
                    false, Color.BLACK);
            nextCol = createTextColumn(DateConverter.getLocalFormattedDate(prpWart.getNaechste(), this),
                    R.style.testIntervallTableColumn3, prpWart.isChangedByPrufanlass(),
                    false, Color.BLACK);

            bodyRow.addView(currentNameCol);
            bodyRow.addView(dateCol);
            bodyRow.addView(nextCol);
        }

        return bodyRow;
    }

    /**
     * Creates a styled text cell; grey wins for changed, non-bold cells, and bold cells keep the
     * colour given.
     */
    private TextView createTextColumn(String textContent, int textStyle, boolean isChanged,
                                      boolean isBold, int color) {
        TextView textView = new TextView(new ContextThemeWrapper(this, textStyle));
        textView.setText(textContent);
        textView.setTextColor(color);

        // The grey overrides the colour set just above.
        if (isChanged && !isBold) {
            textView.setTextColor(Color.parseColor("#C5C5C5"));
        }
        if (isBold) {
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        }

        return textView;
    }

    /**
     * Hides the test values button when the list is empty; otherwise it opens the test value
     * screen at its first entry.
     */
    private void initAddTestValuesButton(List<TestValue> testValues) {
        Button addValues = findViewById(R.id.addTestValuesButton);
        if (testValues.isEmpty()) {
            addValues.setVisibility(View.GONE);
        } else {
            addValues.setOnClickListener(view -> redirectToTestValues(false));
        }
    }

    /**
     * Opens the test value screen; with openIncomplete true it should skip to the first incomplete
     * value.
     */
    private void redirectToTestValues(boolean openIncomplete) {
        Intent intent = new Intent(this, TestValueActivity.class);
        intent.putExtra("testValueIndex", 0);
        intent.putExtra("deviceId", viewModel.getDevice().getLfdNr());
        intent.putExtra("prufanlass", viewModel.getPrufanlass().getBezeich());
        // The result always comes back under the same request code and is handled whatever the
        // result code.
        intent.putExtra("skipToIncomplete", openIncomplete);

        startActivityForResult(intent, 966952877);
    }

    /**
     * Adds one row per listed item to the table and records each row in the shared row list.
     */
    private void loadDevicePartsAndServicesTable(List<DevicePartAndService> devicePartAndServices,
                                                 TableLayout devicePartAndServiceLayout) {
        if (devicePartAndServices.isEmpty()) {
            devicePartsTable.setVisibility(View.GONE);
        }

        // Rows are added in list order, which keeps list index i at table child i + 1, as
        // updateValueInTable expects.
        for (final DevicePartAndService devicePartAndService : devicePartAndServices) {
            TableRow devicePartTableRow = createDevicePartRow(devicePartAndService,
                    devicePartAndServiceLayout,
                    devicePartAndServices);

            devicePartAndServiceLayout.addView(devicePartTableRow);
            devicePartAndServiceTableRows.add((TestDevicePartAndServiceTableRow) devicePartTableRow);
        }
    }

    /**
     * Builds one editable row bound to the item: name, count, unit, price and delete button.
     */
    private TableRow createDevicePartRow(final DevicePartAndService devicePartAndService,
                                         final TableLayout devicePartsTableLayout,
                                         final List<DevicePartAndService> devicePartAndServices) {
        // The row holds its own reference to the item, and later updates may swap it, so listeners
        // below read it from the row rather than the parameter.
        TestDevicePartAndServiceTableRow devicePartTableRow = inflateRow(devicePartAndService);

        EditText nameEditText = devicePartTableRow.findViewById(R.id.name);
        nameEditText.setText(devicePartAndService.getBezeich());

        // The start price uses this item's unit price and the value resolved below.
        final double price = devicePartAndService.getEPrice();
        // Under the stock rule an item with no stock starts at 0, even if it carried a count.
        double value = resolveInitialValue(devicePartAndService);

        final DecimalEditText value_edit = devicePartTableRow.findViewById(R.id.value);
        value_edit.setTextWithDouble(value);
        final DecimalEditText price_edit = devicePartTableRow.findViewById(R.id.price);

        // Keeps the bound item's count in step with each edit, before the field loses focus.
        value_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Empty or unparseable input counts as 0 rather than keeping the last number.
                final String editableTrim = editable != null ? editable.toString().trim() : "";

                double value = 0.0;

                // NumberFormatException is swallowed, so typing a partial number such as "-"
                // stores 0 for the moment.
                try {
                    value = Double.parseDouble(editableTrim);
                } catch (NumberFormatException e) {
                }

                // Writes to the row's current item, which may differ from the one the row was
                // built with.
                devicePartTableRow.getDevicePartAndService().setValue(value);
            }
        });

        // On leaving the field, clamp the count to the stock and update the price
        value_edit.setOnFocusChangeListener((v, hasFocus) -> {
            // On leaving the field the count is checked against stock under the stock rule and the
            // price is recalculated.
            if (!hasFocus) {
                DevicePartAndService current = devicePartTableRow.getDevicePartAndService();
                double newValue = 0.0;
                try {
                    newValue = value_edit.getValueOfDouble();
                } catch (NumberFormatException e) {
                }
                double updatedPrice = newValue * current.getEPrice();
                // Only stock-tracked items are clamped: count 4 with stock 3 becomes 3, and with
                // negative stock it becomes 0 because of Math.max.
                if (negativeCountNotAllowed && current.getBtLa() > 0 && newValue > current.getBestand()) {
                    newValue = Math.max(0, current.getBestand());
                    updatedPrice = newValue * current.getEPrice();
                    value_edit.setTextWithDouble(newValue);
                }
                // The final, possibly clamped count is stored and the price field shows count
                // times unit price, for example 3 × 2.5 = 7.5.
                current.setValue(newValue);
                price_edit.setTextWithDouble(updatedPrice);
            }
        });

        // The unit field offers the view model's unit options; the stored unit is shown as text.
        AutoCompleteTextView unitEditText = devicePartTableRow.findViewById(R.id.unit);

        ArrayAdapter<MenuOption> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, viewModel.getUnitMenuOptions());
        unitEditText.setAdapter(adapter);
        unitEditText.setText(devicePartAndService.getUnit());
        // Threshold 0 lets the dropdown open with an empty field, which the focus listener below
        // relies on.
        unitEditText.setThreshold(0);
        unitEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                unitEditText.showDropDown();
            }
        });

        // The start price is the resolved start count times the unit price.
        price_edit.setTextWithDouble(value * price);

        View deleteButton = devicePartTableRow.findViewById(R.id.deleteButton);
        // Deleting removes the row's current item from the list, the row from the table and the
        // row from the shared row list, so later stock checks ignore it.
        deleteButton.setOnClickListener(view -> {
            TestDevicePartAndServiceTableRow testDevicePartAndServiceTableRow =
                    (TestDevicePartAndServiceTableRow) view.getParent();
            DevicePartAndService devicePartAndService1 = testDevicePartAndServiceTableRow.getDevicePartAndService();
            // The index is found with the same matching as for adding.
            devicePartAndServices.remove(getPositionInTheList(devicePartAndService1, devicePartAndServices));
            devicePartsTableLayout.removeView(testDevicePartAndServiceTableRow);
            devicePartAndServiceTableRows.remove(testDevicePartAndServiceTableRow);
        });

        return devicePartTableRow;
    }

    /**
     * Inflates the row layout and binds the item to it before any field is filled.
     */
    private TestDevicePartAndServiceTableRow inflateRow(DevicePartAndService devicePartAndService) {
        TestDevicePartAndServiceTableRow row = (TestDevicePartAndServiceTableRow)
                getLayoutInflater().inflate(R.layout.test_device_parts_table_row, null);
        row.setDevicePartAndService(devicePartAndService);
        return row;
    }

    /**
     * Example: stock rule on, btLa 5, stock 0 gives 0; with stock 2 the stored count is returned
     * unchanged.
     */
    private double resolveInitialValue(DevicePartAndService devicePartAndService) {
        if (negativeCountNotAllowed && devicePartAndService.getBtLa() > 0 && devicePartAndService.getBestand() <= 0) {
            return 0;
        } else {
            return devicePartAndService.getValue();
        }
    }

    /**
     * Checking the box while test values show errors asks for confirmation; every other change
     * clears the note requirement.
     */
    private void initFunctionalCheckbox() {
        functionalCh = findViewById(R.id.functionalCheckbox);

        // The confirmation dialog's "no" button unchecks the box, which calls this listener again
        // and takes the else branch.
        functionalCh.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b && viewModel.isTestValueError()) {
                showConfirmFunctionalDialog();
            } else {
                noteRequired = false;
            }
        });
    }

    /**
     * Warns that test errors exist; "yes" keeps functional checked and makes a note mandatory,
     * "no" unchecks it.
     */
    private void showConfirmFunctionalDialog() {
        // Unchecking resets noteRequired, so a note is no longer demanded.
        DialogInterface.OnClickListener negativeListener = (dialogInterface, i) -> {
            functionalCh.setChecked(false);
            noteRequired = false;
        };
        // The box is already checked, so setChecked(true) raises no new change event and
        // noteRequired stays true.
        DialogInterface.OnClickListener positiveListener = (dialogInterface, i) -> {
            functionalCh.setChecked(true);
            noteRequired = true;
        };

        new YesNoDialog(this, positiveListener, negativeListener,
                getString(R.string.warning_dialog_title),
                getConfirmFunctionalText(),
                R.string.positive,
                R.string.negative
        ).show();
    }

    /**
     * Only sets the km field and its label visible; they are never hidden here.
     */
    private void initAkt() {
        if (viewModel.getDevice().getModul().isWithKm()) {
            findViewById(R.id.aktBetr_km).setVisibility(View.VISIBLE);
            findViewById(R.id.aktBetr_km_label).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The three warning texts are joined with single spaces.
     */
    private String getConfirmFunctionalText() {
        return getString(R.string.test_errors_exists) + " " +
                getString(R.string.do_functional_test) + " " +
                getString(R.string.must_fill_comment);
    }

    /**
     * Shows the note the view model derives from the given intent note.
     */
    private void fillNote(String note) {
        noteEdit.setText(viewModel.getNote(note));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.test_activity, menu);
        return true;
    }

    /**
     * The home (up) item goes through onUpButtonPressed, which may ask about unsaved changes;
     * other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            return onUpButtonPressed();
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The save listener is attached every time the menu is prepared, so it always refers to the
     * current activity state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Saving starts only when not yet saved and the required fields pass checkRequiredFields.
        menu.findItem(R.id.action_save).setOnMenuItemClickListener(item -> {
            if (!isSaved && checkRequiredFields()) {
                // A test occasion with sign flag 1 needs a signature; the dialog's broadcast
                // result reaches mReceiver, which stores it and calls checkSave.
                if (viewModel.getPrufanlass().getSign() == 1 && viewModel.getPrufSign() == null) {
                    new SignatureDialog(this, app, app.getSystemInfo().getLoggedUserUsername()).showDialog(viewModel.getPrufanlass(), 0);
                } else {
                    checkSave();
                }
            }
            // Returning false does not consume the click, so it can still go on to
            // onOptionsItemSelected.
            return false;
        });

        return true;
    }

    /**
     * Central save gate: either continues to saving or explains why saving is blocked.
     */
    private void checkSave() {
        final List<DevicePartAndService> negativeCountItems = checkNegativeCount();
        // Saving needs both the view model's date and time check and no item booked beyond its
        // stock.
        if (viewModel.canSave(date, time) && negativeCountItems.isEmpty()) {
            // If the test is not marked functional the user chooses whether intervals move; a
            // functional test always saves with updated intervals.
            if (!functionalCh.isChecked()) {
                showIntervalDialog();
            } else {
                save(true);
            }
        } else if (!viewModel.areMandatoryFieldsFilled(date, time)) {
            // Points the user at the first empty mandatory field, date before time.
            if (date.getTextString() == null) {
                Toaster.show(this, getString(R.string.dateOfTest) + " " + getString(R.string.edit_is_empty_toast));
                date.requestFocus();
            } else if (time.getTextString() == null) {
                Toaster.show(this, getString(R.string.timeOfTest) + " " + getString(R.string.edit_is_empty_toast));
                time.requestFocus();
            }
            Player.play(Tones.FAIL, this);
        } else {
            // Fields are filled, so the block comes from stock overruns or from the view model
            // refusing the save.
            if (!negativeCountItems.isEmpty()) {
                showNegativeCountErrorToast(negativeCountItems);
            } else {
                Toaster.show(this, getString(R.string.cannot_add_device_to_list));
            }
            Player.play(Tones.FAIL, this);
        }
    }

    /**
     * Lists every item booked beyond stock, one " - name" line each, in a long custom toast near
     * the top.
     */
    private void showNegativeCountErrorToast(List<DevicePartAndService> negativeCountItems) {
        StringBuilder errorMessage = new StringBuilder(getString(R.string.negative_count_is_not_allowed)).append("\n\n");
        for (DevicePartAndService item : negativeCountItems) {
            errorMessage.append(" - ").append(item.getBezeich()).append("\n");
        }

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast_layout, null);
        TextView toastMessage = layout.findViewById(R.id.text);
        toastMessage.setText(errorMessage.toString().trim());

        final Toast customToast = new Toast(getApplicationContext());
        customToast.setDuration(Toast.LENGTH_LONG);
        customToast.setView(layout);
        // Top centre with a 14 pixel vertical offset.
        customToast.setGravity(Gravity.TOP |
                Gravity.CENTER_HORIZONTAL, 0, 14);
        customToast.show();
    }

    /**
     * Collects booked items beyond stock from all rows of both tables; returns an empty list when
     * the stock rule is off.
     */
    private List<DevicePartAndService> checkNegativeCount() {
        List<DevicePartAndService> negativeCountParts = new LinkedList<>();
        if (negativeCountNotAllowed) {
            for (TestDevicePartAndServiceTableRow row : devicePartAndServiceTableRows) {
                DevicePartAndService devicePart = row.getDevicePartAndService();
                // Only stock-tracked items with a positive count exceeding stock count: count 3
                // with stock 2 is listed, and count 0 never is.
                if (devicePart.getBtLa() > 0 && devicePart.getValue() > 0 &&
                        devicePart.getValue() > devicePart.getBestand()) {
                    negativeCountParts.add(devicePart);
                }
            }
        }
        return negativeCountParts;
    }

    /**
     * Checks run in order and stop at the first failure: incomplete test values first, then a
     * missing required note.
     */
    private boolean checkRequiredFields() {
        // The dialog's OK opens the test value screen at the incomplete entry.
        if (viewModel.someTestValueIsIncomplete()) {
            showRequiredFieldsDialog(this.openIncompleteTestValueListener, getString(R.string.fill_required_fields), null);
            return false;
        } else if (noteRequired && (noteEdit.getText().toString() == null || noteEdit.getText().toString().isEmpty())) {
            // A note containing only spaces counts as filled, since only emptiness is tested.
            showRequiredFieldsDialog(scrollToNoteListener, getString(R.string.fill_required_fields),
                    getString(R.string.fill_comment));
            return false;
        } else {
            return true;
        }
    }

    private void showRequiredFieldsDialog(DialogInterface.OnClickListener positiveListener,
                                          String title, String message) {
        InfoDialog infoDialog = new InfoDialog(this, positiveListener, title, message, R.string.ok);
        infoDialog.show();
    }

    /**
     * "Yes" saves and moves the intervals, "No" saves without moving them, and "Cancel" closes
     * without saving.
     */
    private void showIntervalDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Information")
                .setMessage(R.string.test_interval_dialog)
                .setPositiveButton(R.string.positive, (dialog, which) -> {
                    save(true);
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.negative, (dialog, which) -> {
                    save(false);
                    dialog.dismiss();
                })
                .setNeutralButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Saves the test, its sets and any place change, then reports success and calls printLabel; a
     * future date stops everything before the success message.
     */
    private void save(boolean updateInterval) {
        SaveTestEvent saveTestEvent = new SaveTestEvent(this);
        try {
            // Stays empty when the defect section is not shown.
            List<Mangel> mangels = new LinkedList<>();
            if (mangelTable != null) {
                mangels = mangelTable.getMangels();
            }
            // SaveTestEvent receives this activity together with all form values.
            saveTestEvent.save(viewModel.getDevice(), aktDate.getTextString(),
                    aktBetrH.getText().toString(),
                    aktBetrKm.getText().toString(),
                    noteEdit.getText().toString(),
                    viewModel.getPrufanlass(),
                    photoViewManager, date.getTextString(), time.getTextString(), mangels,
                    viewModel.getPrufSign(), updateInterval, null, viewModel.getStandortUUID());
            // Sets need the Test just created by SaveTestEvent, so this must follow save().
            this.saveTestSets(saveTestEvent.getTest(), updateInterval);

            // Lets parent/child set relations be updated for this device after the test exists.
            new UpdateSetByParentUtil(app, this).updateSetComponentsIfPossible(this.viewModel.getDevice());

            // A place was created or its data changed: update the device's place
            if (edits.isDirty()) {
                PlaceHelper ph = new PlaceHelper(app);
                Place devicePlace = this.viewModel.getDevice().getPlace();
                Place ourPlace = ph.searchPlaceByDevice(this.viewModel.getDevice().getLfdNr());
                // The place is updated only when a place refers to this device and the device
                // already has a stored place (number above 0).
                if (devicePlace != null && devicePlace.getLfdNr() > 0 &&
                        ourPlace != null) {
                    // A null result means no place change needs announcing.
                    Place appPlace = ph.updateDevicePlace(ourPlace, devicePlace);
                    if (appPlace != null) {
                        // Announce the changed place so screens showing it can update
                        Intent intent = new Intent("newPlaceIntent");
                        intent.putExtra("placeLevel", appPlace.getLevel());
                        intent.putExtra("placeId", appPlace.getLfdNr());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    }
                }
            }
        } catch (DateIsInTheFutureException e) {
            // On a future date nothing after the failing point runs: no success message, no print,
            // and isSaved stays false so the user can correct and retry.
            Toaster.show(this, getString(R.string.date_cannot_be_in_the_future));
            return;
        }
        // Reached only when no DateIsInTheFutureException was thrown.
        Toaster.show(this, getString(R.string.test_successfuly_created_toast));
        printLabel();
    }

    /**
     * Marks the test saved, then prints a label if printing is enabled, or else leaves the screen.
     */
    private void printLabel() {
        // Must be set before the redirects, because redirectToLaufkarteActivity marks the route
        // card entry finished only when isSaved is true.
        this.isSaved = true;

        // With printing on, PrintUtils is given startedFromLaufkarte and this screen is not left
        // here.
        if (preferences.getBoolean("enablePrint", false)) {
            new PrintUtils(viewModel.getDevice()).printLabelForTest(this, viewModel.getPrufanlass(), startedFromLaufkarte);
        } else if (!startedFromLaufkarte) {
            // Without printing, the screen returns to where it was started from.
            redirectToDeviceActivity();
        } else {
            redirectToLaufkarteActivity();
        }
    }

    /**
     * Each set component saves against the new test with the current readings and the interval
     * choice.
     */
    private void saveTestSets(Test test, boolean updateInterval) {
        for (TestSetComponent testSetComponent : testSetsComponents) {
            testSetComponent.save(viewModel.getTh(), test, aktBetrKm.getText().toString(), aktBetrH.getValueOfDouble(), updateInterval);
        }
    }

    /**
     * Public so another object holding this activity can store the test values under the new test
     * id.
     */
    public void saveTestValues(int testId) {
        this.viewModel.saveTestValues(testId);
    }

    /**
     * Stores parts and then services for the given test id, each from its own table with its own
     * DAO.
     */
    public void saveDevicePartsAndServices(int testId) {
        this.viewModel.saveDevicePartsAndServices(testId, this.devicePartsTable,
                new DevicePartsDAO((GalnenorApp) getApplication()));
        this.viewModel.saveDevicePartsAndServices(testId, this.deviceServiceTable,
                new DeviceServicesDAO((GalnenorApp) getApplication()));
    }

    /**
     * Routes the system back key through the same change-confirmation path as the up button.
     */
    @Override
    @Deprecated
    public void onBackPressed() {
        onBackButtonPressed();
    }

    /**
     * Ends the screen with RESULT_OK so the calling screen sees a completed test.
     */
    public void redirectToDeviceActivity() {
        Intent intent = new Intent(TestActivity.this, DeviceActivity.class);
        intent.putExtra("_id", viewModel.getDevice().getLfdNr());
        // The result is set before finish so the caller receives it.
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Returns to the route card screen, first marking this device's entry finished when the test
     * was saved.
     */
    public void redirectToLaufkarteActivity() {
        Intent intent = new Intent(TestActivity.this, LaufkarteActivity.class);
        // Unsaved exits leave the route card entry unchanged.
        if (isSaved) {
            LaufkarteDeviceDAO laufkarteDeviceDAO = new LaufkarteDeviceDAO(app);
            LaufkarteDevice laufkarteDevice = laufkarteDeviceDAO.find(viewModel.getDevice().getLfdNr());
            // The entry is marked finished (1) and takes over the device's current function state.
            laufkarteDevice.setFinished(1);
            laufkarteDevice.setFunktion(this.viewModel.getDevice().getFunktion());
            laufkarteDeviceDAO.update(laufkarteDevice);
        }

        // Starts the route card screen anew, then closes this one.
        startActivity(intent);
        finish();
    }


    /**
     * Hides the camera button on MC33x Zebra devices; elsewhere it opens the camera through the
     * photo manager.
     */
    private void initCameraButton() {
        Button cameraBtn = findViewById(R.id.camera);
        if (GalnenorApp.isMC33xZebra()) {
            cameraBtn.setVisibility(View.GONE);
        } else {
            cameraBtn.setOnClickListener(view -> this.photoViewManager.openCamera());
        }
    }

    /**
     * Opens a system chooser for any image; the picked image returns under request code 147852380.
     */
    private void initGalleryButton() {
        Button galleryBtn = findViewById(R.id.gallery);
        galleryBtn.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // The chooser lets the user pick which app supplies the picture.
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 147852380);
        });
    }

    /**
     * Dispatches every returned result by request code; most branches act only on RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Adds the captured image for this code to the photo manager.
        if (requestCode == 147852369 && resultCode == RESULT_OK) {
            this.photoViewManager.addCapturedImage();
        } else if (requestCode == 278978989 && resultCode == RESULT_OK) {
            // Puts the scanned value into the barcode field with the cursor at its end.
            String result = intent.getStringExtra(SCAN_RESULT);
            barcode.setText(result);
            barcode.setSelection(barcode.getText().length());
            barcode.requestFocus();
        } else if (requestCode == 999999661 && resultCode == RESULT_OK) {
            String result = intent.getStringExtra(SCAN_RESULT);
            rfid.setText(result);
            rfid.setSelection(rfid.getText().length());
            rfid.requestFocus();
        } else if (requestCode == DEVICE_PART_BARCODE_REQUEST && resultCode == RESULT_OK) {
            String result = intent.getStringExtra(SCAN_RESULT);
            // Focus is set first so the synthetic Enter below reaches this field's key listener,
            // which looks the key up and books it.
            devicePartKeyAutoCompleteTextView.requestFocus();
            devicePartKeyAutoCompleteTextView.setText(result);
            // Only a key-down is sent, which is the only action the key listener handles.
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        } else if (requestCode == DEVICE_SERVICE_BARCODE_REQUEST && resultCode == RESULT_OK) {
            String result = intent.getStringExtra(SCAN_RESULT);
            deviceServiceKeyAutoCompleteTextView.requestFocus();
            deviceServiceKeyAutoCompleteTextView.setText(result);
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        } else if (requestCode == PLACE_BARCODE_REQUEST_CODE && resultCode == RESULT_OK) {
            String result = intent.getStringExtra(SCAN_RESULT);
            // The same focus-then-Enter pattern lets the place barcode field process the scan as
            // if typed.
            standortsGroupLayout.getStandortBarcode().focus();
            standortsGroupLayout.getStandortBarcode().setText(result);
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        } else if (requestCode == 963852741 && resultCode == RESULT_OK) {
            // A defect returned by the defect editor is passed to the table, if the table exists.
            Mangel mangel = IntentCompatEx.getSerializableExtra(intent, "mangel", Mangel.class);
            if (mangelTable != null && mangel != null) {
                mangelTable.updateByState(mangel);
            }
        } else if (requestCode == 966952877) {
            // Handled for any result code, so the view model can update state such as the
            // functional checkbox after the test value screen.
            this.viewModel.processTestValueActivityRequestCode(resultCode, functionalCh);
        } else if (requestCode == 147852380 && resultCode == RESULT_OK && intent != null) {
            // Gallery results also need data; the selected image URI is added through the content
            // resolver.
            this.photoViewManager.addGalleryImage(intent.getData(), this.getContentResolver());
        } else if (requestCode == 2002 && resultCode == RESULT_OK) {
            // The extra may update where to return; without an intent the stored value is kept.
            if (intent != null) {
                startedFromLaufkarte = intent.getBooleanExtra("startedFromLaufkarte", false);
            }
            // Afterwards the screen is left the same way printLabel does without printing.
            if (!startedFromLaufkarte) {
                redirectToDeviceActivity();
            } else {
                redirectToLaufkarteActivity();
            }
        }
    }

    /**
     * With unsaved changes a cancel-changes dialog asks first; leaving means finishing to the
     * previous screen or returning to the route card.
     */
    @Override
    public void onBackButtonPressed() {
        // isDirty decides whether the confirmation dialog is shown.
        if (isDirty()) {
            showDialog((dialogInterface, i) -> {
                if (!startedFromLaufkarte) {
                    // Switch to DeviceActivity
                    super.finish();
                } else {
                    // Switch back to LaufkarteActivity
                    redirectToLaufkarteActivity();
                }
            }, null);
        } else {
            if (!startedFromLaufkarte) {
                // Switch to DeviceActivity
                super.finish();
            } else {
                // Switch back to LaufkarteActivity
                redirectToLaufkarteActivity();
            }
        }
    }

    /**
     * Like the back key, but returns true so the up item counts as handled.
     */
    @Override
    public boolean onUpButtonPressed() {
        if (isDirty()) {
            showDialog((dialogInterface, i) -> {
                if (!startedFromLaufkarte) {
                    // Switch to DeviceActivity
                    super.finish();
                } else {
                    // Switch back to LaufkarteActivity
                    redirectToLaufkarteActivity();
                }
            }, null);
        } else {
            if (!startedFromLaufkarte) {
                // Setting of returned result.This Activity was started with startActivityForResult()
                this.setResult(767776769);
                finish();
            } else {
                // Switch back to LaufkarteActivity
                redirectToLaufkarteActivity();
            }
        }
        return true;
    }

    /**
     * The first listener runs when the user confirms discarding; the second is passed as given,
     * null here.
     */
    @Override
    public void showDialog(DialogInterface.OnClickListener buttonFunction1, DialogInterface.OnClickListener buttonFunction2) {
        CancelChangesDialog dialog = new CancelChangesDialog(this, buttonFunction1, buttonFunction2);
        dialog.show();
    }

    /**
     * Unregisters the signature receiver registered in onCreate, so no broadcast reaches a
     * destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        bm.unregisterReceiver(mReceiver);
    }

    /**
     * Gives other objects holding this activity access to the same view model instance.
     */
    public TestViewModel getViewModel() {
        return viewModel;
    }

    /**
     * The value returned here decides whether back and up show the cancel-changes dialog.
     */
    @Override
    public boolean isDirty() {
        return true; // Always treated as changed
    }
}
