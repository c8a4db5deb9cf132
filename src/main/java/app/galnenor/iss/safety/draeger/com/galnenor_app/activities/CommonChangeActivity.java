/*
 * Builds a bulk-edit screen that applies one set of entered values to every device in
 * CommonChooseActivity.selectedDevices. onCreate derives two permission flags from the selection,
 * and initEdits then inflates grouped rows registered with an EditsManager around a blank Device:
 * seven location levels, a place searcher and, unless a device is limited to place changes, the
 * remaining rows. A place found by typing, list click, external scanner or scan result goes
 * through addPlace into the row for its level. A reason plus a discard date on or before today
 * locks the functional spinner and prefixes identifiers of devices not already discarded. Saving
 * writes on a background task and then clears the shared selection.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.ClassicRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.DateRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.EditRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.EditsManager;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.NewMenuRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.NoChangeSpinnerRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.SearcherRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.StandortRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MenuName;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ModuleRightEnum;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place1;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place2;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place3;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place4;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place5;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place6;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place7;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.LongProcessingCommand;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.LongProcessingTask;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Implementing ExternalScannerDataHandler lets scanned codes arrive through handleScannerData as
 * well as through the search field.
 */
public class CommonChangeActivity extends Activity implements ExternalScannerService.ExternalScannerDataHandler {

    /**
     * Group layouts created by addGroup; matGroup and weitereGroup stay null when any device may
     * only have its place changed.
     */
    protected LinearLayout weitereGroup;
    protected LinearLayout matGroup;
    protected LinearLayout standortGroup;
    /**
     * The rows after searcher are created only in initEdits' unrestricted branch, and the two
     * discard rows only when every device has the discard right, so any of them can be null.
     */
    private EditRow                place1, place2, place3, place4, place5, place6, place7, aktstand, ausgemustertAm, ausgemusterungsgrund, functional, owner, besitzerka, producer, lieferan, liferd, produced, searcher, altOwner;
    private PlaceHelper            placeHelper;
    /**
     * Places already linked to a selected device, collected once by checkDevicesArePlaces and
     * rewritten by updatePlaces after saving.
     */
    private List<Place>            placesForDevices           = new LinkedList<Place>();
    /**
     * The same list object as CommonChooseActivity.selectedDevices, so prefix edits change the
     * shared devices directly.
     */
    private ArrayList<Device>      devices;
    private EditsManager           edits;
    private GalnenorApp         app;
    private CommonChooseActivity   commonChooseActivity;
    private LayoutInflater         layoutInflater;
    /**
     * Both flags are set when any single device qualifies and are never reset.
     */
    private boolean                oneOfDevicesHasRightOnlyForPlaceChange;
    private boolean                oneOfDevicesHasNotRightForDiscard;
    /**
     * True while discard prefixes are applied to the devices; it guards removal so prefixes are
     * stripped once per application.
     */
    private boolean                addedPrefixes;
    /**
     * Blank template whose fields collect the entered values; its getPlace() is checked before
     * saving.
     */
    private Device device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_change);
        layoutInflater = LayoutInflater.from(getBaseContext());

        app = (GalnenorApp) getApplication();
        placeHelper = new PlaceHelper(app);
        commonChooseActivity = new CommonChooseActivity();
        devices = CommonChooseActivity.selectedDevices;
        // A device sets the place-only flag when it lacks CHANGE but has PLACE_CHANGE, so a device
        // with neither right leaves it unset. Example: one device with CHANGE and AUSMUSTERN plus
        // one with only PLACE_CHANGE sets both flags, and only location rows are shown.
        for (Device device : devices) {
            if (!app.getModuleRightsController().hasRightOnModulAndRight(device.getModulId(), ModuleRightEnum.CHANGE))
                if (app.getModuleRightsController().hasRightOnModulAndRight(device.getModulId(), ModuleRightEnum.PLACE_CHANGE))
                    oneOfDevicesHasRightOnlyForPlaceChange = true;
            if (!app.getModuleRightsController().hasRightOnModulAndRight(device.getModulId(), ModuleRightEnum.AUSMUSTERN))
                oneOfDevicesHasNotRightForDiscard = true;
        }
        // Runs after the loop because initEdits reads both finished flags to choose which rows to
        // build.
        initEdits();
    }

    private void initEdits() {
        ((TextView) findViewById(R.id.deviceCountValue)).setText("" + devices.size());
        device = new Device();
        edits = new EditsManager(this, device);
        standortGroup = addGroup(getString(R.string.standort));
        // Each location row gets its level number 1 to 7 and the shared manager; creation order is
        // the order on screen.
        place1 = edits.add(new StandortRow(this, standortGroup, 1, edits).add(getString(R.string.place1), ""));
        place2 = edits.add(new StandortRow(this, standortGroup, 2, edits).add(getString(R.string.place2), ""));
        place3 = edits.add(new StandortRow(this, standortGroup, 3, edits).add(getString(R.string.place3), ""));
        place4 = edits.add(new StandortRow(this, standortGroup, 4, edits).add(getString(R.string.place4), ""));
        place5 = edits.add(new StandortRow(this, standortGroup, 5, edits).add(getString(R.string.place5), ""));
        place6 = edits.add(new StandortRow(this, standortGroup, 6, edits).add(getString(R.string.place6), ""));
        place7 = edits.add(new StandortRow(this, standortGroup, 7, edits).add(getString(R.string.place7), ""));
        searcher = edits.add(new SearcherRow(this, standortGroup, edits).add(getString(R.string.place_barcode_search_label), ""));
        // initSearcher needs the searcher row, and checkDevicesArePlaces casts place1 to place7,
        // so both must follow the rows' creation.
        initSearcher();
        checkDevicesArePlaces();
        if (!oneOfDevicesHasRightOnlyForPlaceChange) {
            aktstand = edits.add(new NoChangeSpinnerRow(this, standortGroup, oneOfDevicesHasRightOnlyForPlaceChange, edits, R.array.aktstand).add(getString(R.string.aktstand_label), 0));
            matGroup = addGroup(getString(R.string.mat));
            weitereGroup = addGroup(getString(R.string.weitere));
            // addDiscardListener casts the two discard rows, so it must follow them;
            // checkAreDevicesDiscarded marks already discarded devices before any prefixing can
            // happen.
            if (!oneOfDevicesHasNotRightForDiscard){
                ausgemustertAm = edits.add(new DateRow(this, matGroup, oneOfDevicesHasRightOnlyForPlaceChange && oneOfDevicesHasNotRightForDiscard, false, edits).add(getString(R.string.ausgemust_label), ""));
                ausgemusterungsgrund = edits.add(new NewMenuRow(this, matGroup, oneOfDevicesHasRightOnlyForPlaceChange && oneOfDevicesHasNotRightForDiscard, false, edits, MenuName.AUSMUSTERUNGSGRUND).add(getString(R.string.ausgegrund_label), ""));
                addDiscardListener();
                checkAreDevicesDiscarded();
            }
            // setDysfunctional reads this row, so checkDiscard can work only once it exists.
            functional = edits.add(new NoChangeSpinnerRow(this, matGroup, oneOfDevicesHasRightOnlyForPlaceChange, edits, R.array.functional).add(getString(R.string.device_functional_checkbox), 0));

            owner = edits.add(new NewMenuRow(this, weitereGroup, oneOfDevicesHasRightOnlyForPlaceChange, false, edits, MenuName.BESITZER).add(getString(R.string.owner), ""));
            besitzerka = edits.add(new NewMenuRow(this, weitereGroup, oneOfDevicesHasRightOnlyForPlaceChange, false, edits, MenuName.KATEGORIE).add(getString(R.string.besitzerka_label), ""));
            producer = edits.add(new NewMenuRow(this, weitereGroup, oneOfDevicesHasRightOnlyForPlaceChange, false, edits, MenuName.HERSTELLER).add(getString(R.string.producer), ""));
            lieferan = edits.add(new NewMenuRow(this, weitereGroup, oneOfDevicesHasRightOnlyForPlaceChange, false, edits, MenuName.LIEFERANT).add(getString(R.string.lieferant_label), ""));
            altOwner = edits.add(new NewMenuRow(this, weitereGroup, oneOfDevicesHasRightOnlyForPlaceChange, false, edits, MenuName.EIGENTUMER).add(getString(R.string.alt_owner), ""));
            produced = edits.add(new DateRow(this, weitereGroup, oneOfDevicesHasRightOnlyForPlaceChange, false, edits).add(getString(R.string.produced), ""));
            liferd = edits.add(new DateRow(this, weitereGroup, oneOfDevicesHasRightOnlyForPlaceChange, false, edits).add(getString(R.string.lieferd_label), ""));
        }
    }

    /**
     * Marks a device discarded when its stored ausgemust date is non-empty and on or before today;
     * it never clears the mark. Marked devices are skipped by both prefix methods, so their
     * identifiers stay as stored.
     */
    private void checkAreDevicesDiscarded() {
        for (Device device : devices) {
            String deviceAusmust = device.getAusgemust();
            if (deviceAusmust != null && !deviceAusmust.isEmpty()) {
                if (DateUtils.isDateBeforeOrEqualsToday(DateConverter.extractDateFromDbDate(deviceAusmust)))
                    device.setDiscarded(true);
            }
        }
    }

    /**
     * Only afterTextChanged acts, re-checking the discard state after every edit of the date row;
     * the reason row is switched with setCheckDiscard instead of a watcher.
     */
    private void addDiscardListener() {
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
           }

            @Override
            public void afterTextChanged(Editable editable) {
                checkDiscard();
            }
        };
        ((ClassicRow) ausgemustertAm).addTextChangedListener(textWatcher);
        ((NewMenuRow) ausgemusterungsgrund).setCheckDiscard(true);
    }

    /**
     * Re-evaluates from scratch on each call, so changing the date from one past day to another
     * swaps the prefix instead of stacking a second one.
     */
    public void checkDiscard() {
        if (checkIsDiscarded()) {
            setDysfunctional(true);
            addDiscardPrefixes();
        } else {
            setDysfunctional(false);
            tryRemoveDiscardPrefixes();
        }
    }

    /**
     * Both the reason and the date must be non-null and non-empty, and the date must not be after
     * today. Example: a reason with an empty date, or a reason with tomorrow's date, gives false.
     */
    private boolean checkIsDiscarded(){
        if ((ausgemusterungsgrund.getText() != null
                && !ausgemusterungsgrund.getText().isEmpty())
                && (ausgemustertAm.getText() != null
                && !ausgemustertAm.getText().isEmpty())){
            if (DateUtils.isDateBeforeOrEqualsToday(DateConverter.extractDateFromDbDate(ausgemustertAm.getText()))){
                return true;
            }
        }
        return false;
    }

    /**
     * Selection 1 or 0 indexes the R.array.functional entries; the spinner is locked while
     * discarded and unlocked otherwise.
     */
    private void setDysfunctional(boolean check){
        Spinner spinner = ((NoChangeSpinnerRow)functional).getSpinner();
        if (check){
            spinner.setSelection(1);
            ((NoChangeSpinnerRow)functional).enableSpinner(false);
        } else {
            spinner.setSelection(0);
            ((NoChangeSpinnerRow)functional).enableSpinner(true);
        }
    }

    /**
     * Removing first strips prefixes built from an earlier date before new ones are added; the
     * flag is set before the loop so the next removal knows there is something to strip.
     */
    private void addDiscardPrefixes(){
        tryRemoveDiscardPrefixes();
        addedPrefixes = true;
        for (Device device : devices) {
            if (!device.isDiscarded())
                addDiscardPrefixToDevice(device);
        }
    }

    /**
     * The prefix comes from the configured discard prefix and the entered date via
     * decodePrefixDate. Each of the three identifiers gets it only when its switch is on and the
     * value is non-empty; null or empty values stay as they are.
     */
    private void addDiscardPrefixToDevice(Device device){
        if (app.getSystemInfo().getUseDiscardPrefixIdent() && device.getGeraetenr() != null && !device.getGeraetenr().isEmpty())
            device.setGeraetenr(DateConverter.decodePrefixDate(app.getSystemInfo().getDiscardPrefix(), ausgemustertAm.getText()) + device.getGeraetenr());
        if (app.getSystemInfo().getUseDiscardPrefixBarcode() && device.getBarcode() != null && !device.getBarcode().isEmpty())
            device.setBarcode(DateConverter.decodePrefixDate(app.getSystemInfo().getDiscardPrefix(), ausgemustertAm.getText()) + device.getBarcode());
        if (app.getSystemInfo().getUseDiscardPrefixRfid() && device.getRFID() != null && !device.getRFID().isEmpty())
            device.setRFID(DateConverter.decodePrefixDate(app.getSystemInfo().getDiscardPrefix(), ausgemustertAm.getText()) + device.getRFID());
    }

    /**
     * Runs only after addDiscardPrefixes has set the flag. It strips each identifier whose prefix
     * switch is on, for each device not discarded on entry, then clears the flag.
     */
    private void tryRemoveDiscardPrefixes(){
        if (addedPrefixes) {
            String s;
            for (Device device : devices) {
                if (!device.isDiscarded()){
                    if (app.getSystemInfo().getUseDiscardPrefixIdent()) {
                        s = device.getGeraetenr();
                        // A null identifier comes back unchanged from
                        // getStringWithoutDiscardPrefix.
                        device.setGeraetenr(getStringWithoutDiscardPrefix(s));
                    }
                    if (app.getSystemInfo().getUseDiscardPrefixBarcode()) {
                        s = device.getBarcode();
                        device.setBarcode(getStringWithoutDiscardPrefix(s));
                    }
                    if (app.getSystemInfo().getUseDiscardPrefixRfid()) {
                        s = device.getRFID();
                        device.setRFID(getStringWithoutDiscardPrefix(s));
                    }
                }
            }
            addedPrefixes = false;
        }
    }

    /**
     * Strips a discard prefix from one identifier; null passes through unchanged. The configured
     * prefix may hold ${YYYY}, ${MM} and ${DD}, which become digit patterns, so "${YYYY}${MM}_"
     * turns into \d{4}\d{2}_ and "123456_ABC" comes back as "ABC". With placeholders, the rest of
     * the prefix is used as regex text as it stands; without them, the prefix is matched literally
     * at the start.
     */
    private String getStringWithoutDiscardPrefix(String string){
        if (string != null) {
            String discardPrefix = app.getSystemInfo().getDiscardPrefix();
            String regex = discardPrefix.replace("${YYYY}", "\\d{4}");
            regex = regex.replace("${MM}", "\\d{2}");
            regex = regex.replace("${DD}", "\\d{2}");
            if (Objects.equals(regex, discardPrefix)){
                // The length test leaves an identifier equal to or shorter than the prefix
                // unchanged. Example: prefix "X_" strips "X_123" to "123" but keeps "X_".
                if (string.length() > discardPrefix.length() && string.startsWith(discardPrefix))
                    string = string.substring(discardPrefix.length());
            } else {
                if (!Objects.equals(regex, ""))
                    string = string.replaceFirst(regex, "");
            }
        }
        return string;
    }

    /**
     * Key handling reacts only on key-down of DPAD_CENTER, TAB or ENTER and consumes those keys
     * whether or not a place is found; other keys and key-ups return false, so normal typing still
     * reaches the field. The text is upper-cased before searching, so "ab12" is looked up as
     * "AB12". Either way the field is emptied.
     */
    private void initSearcher() {
        final Searcher searcherComponent = ((SearcherRow) searcher).getSearcher();
        searcherComponent.setKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_TAB || keyCode == KeyEvent.KEYCODE_ENTER) {
                        Place place = searcherComponent.searchPlace(searcher.getText().toString().toUpperCase());
                        if (place != null) {
                            addPlace(place);
                            searcher.setText("");
                        } else {
                            Toaster.show(CommonChangeActivity.this, getString(R.string.search_data_not_found, searcher.getText().toString()));
                            Player.play(Tones.FAIL, CommonChangeActivity.this);
                            searcher.setText("");
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        // A suggestion picked from the list is taken straight from the adapter, skipping the text
        // search.
        searcherComponent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Place place = (Place)searcherComponent.getAdapter().getItem(position);
                addPlace(place);
                searcher.setText("");
            }
        });
        // The search field starts with focus.
        searcher.focus();
    }

    /**
     * A device without a linked place is skipped; the level rows get the place list only when at
     * least one place was found.
     */
    private void checkDevicesArePlaces() {
        for (Device device : devices) {
            Place place = placeHelper.searchPlaceByDevice(device.getId());
            if (place != null) {
                placesForDevices.add(place);
            }
        }
        if (!placesForDevices.isEmpty()) { //falls ein gerät in einem standort / place zugeordnet ist speichern wir diesen standort / place sprich: Place
            ((StandortRow) place1).setComponentsForPlace(placeHelper, placesForDevices);
            ((StandortRow) place2).setComponentsForPlace(placeHelper, placesForDevices);
            ((StandortRow) place3).setComponentsForPlace(placeHelper, placesForDevices);
            ((StandortRow) place4).setComponentsForPlace(placeHelper, placesForDevices);
            ((StandortRow) place5).setComponentsForPlace(placeHelper, placesForDevices);
            ((StandortRow) place6).setComponentsForPlace(placeHelper, placesForDevices);
            ((StandortRow) place7).setComponentsForPlace(placeHelper, placesForDevices);
        }
    }

    /**
     * Inflates with no parent and then appends the group to device_layout, so groups appear in the
     * order they are added.
     */
    private LinearLayout addGroup(String groupName) {
        LinearLayout group = (LinearLayout) layoutInflater.inflate(R.layout.deviceinfo_group, null, false);
        ((TextView) group.findViewById(R.id.deviceInfoSectionHeader)).setText(groupName);
        LinearLayout deviceLayout = (LinearLayout) findViewById(R.id.device_layout);
        deviceLayout.addView(group);
        return group;
    }

    @Override
    public boolean onCreateOptionsMenu(
            Menu menu) {                                                         // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.common_change, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Saving proceeds only when checkDevicesBySelectedPlace accepts the template's place;
        // otherwise the screen stays open. Either way the item counts as handled.
        if (id == R.id.action_save) {
            if (placeHelper.checkDevicesBySelectedPlace(this, devices, device.getPlace())) {
                save();
            }
            return true;
        }
        if (id == android.R.id.home) {
            // Leaving via the home button returns result code 222 without saving.
            setResult(222);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The writes run in doInBackgroung: commonSave applies the entered values to every device,
     * then updatePlaces. onPostExecute clears the shared selection and either returns result 111
     * to a caller that expects a result or redirects to the main activity.
     */
    private void save() {
        LongProcessingTask.execute(this, getString(R.string.please_wait), new LongProcessingCommand() {
            @Override
            public void doInBackgroung() {
                edits.commonSave(devices);
                updatePlaces();
            }

            @Override
            public void onPostExecute() {
                CommonChooseActivity.clearData();
                Toaster.show(CommonChangeActivity.this, getString(R.string.successful_commom_change_toast));
                if (getCallingActivity() != null)
                    setResult(111);
                else
                    GalnenorApp.redirectToMainActivity(CommonChangeActivity.this);
                finish();
            }
        });
    }

    /**
     * For each stored place, every device whose getLfdNr() equals the place's device id has the
     * place rewritten with that device's getPlace(), read after commonSave has run.
     */
    private void updatePlaces() {
        if (!placesForDevices.isEmpty()) {
            for (Place place : placesForDevices) {
                for (Device device : devices) {
                    if (place.getDeviceId() == device.getLfdNr()) {
                        placeHelper.updateDevicePlace(place, device.getPlace());
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        setResult(222);
        finish();
        super.onBackPressed();
    }

    @Override
    public void handleScannerData(List<String> data) {
        if (!data.isEmpty()) {
            if (addPlace(((SearcherRow) searcher).getSearcher().searchPlace(data.get(0).toUpperCase()))) {
                Player.play(Tones.OK, this);
            } else {
                Toaster.show(this, getString(R.string.search_data_not_found, data.get(0)));
                Player.play(Tones.FAIL, this);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A matching request code with RESULT_OK puts SCAN_RESULT into the search field. The
        // synthetic ENTER key-down then reaches the searcher's key listener while that field has
        // focus, so the search runs the same way as a typed entry.
        if (requestCode == 278978989 && resultCode == RESULT_OK) {
            String contents = data.getStringExtra("SCAN_RESULT");
            searcher.setText(contents);
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        }
    }

    /**
     * The concrete subclass picks the row for its level. Any non-null place returns true,
     * including one of none of the seven subclasses, which changes no row; only null returns
     * false.
     */
    private boolean addPlace(Place place) {
        if (place != null) {
            if (place instanceof Place1) {
                ((StandortRow) place1).setPlace(place);
            } else if (place instanceof Place2) {
                ((StandortRow) place2).setPlace(place);
            } else if (place instanceof Place3) {
                ((StandortRow) place3).setPlace(place);
            } else if (place instanceof Place4) {
                ((StandortRow) place4).setPlace(place);
            } else if (place instanceof Place5) {
                ((StandortRow) place5).setPlace(place);
            } else if (place instanceof Place6) {
                ((StandortRow) place6).setPlace(place);
            } else if (place instanceof Place7) {
                ((StandortRow) place7).setPlace(place);
            }
            return true;
        }
        return false;
    }

    /**
     * These getters return the rows built in initEdits; those outside the location group are null
     * when their branch was not taken.
     */
    public EditRow getPlace1() {
        return place1;
    }

    public EditRow getPlace2() {
        return place2;
    }

    public EditRow getPlace3() {
        return place3;
    }

    public EditRow getPlace4() {
        return place4;
    }

    public EditRow getPlace5() {
        return place5;
    }

    public EditRow getPlace6() {
        return place6;
    }

    public EditRow getPlace7() {
        return place7;
    }

    public EditRow getAktstand() {
        return aktstand;
    }

    public EditRow getAusgemustertAm() {
        return ausgemustertAm;
    }

    public EditRow getAusgemusterungsgrund() {
        return ausgemusterungsgrund;
    }

    public EditRow getFunctional() {
        return functional;
    }

    public EditRow getOwner() {
        return owner;
    }

    public EditRow getBesitzerka() {
        return besitzerka;
    }

    public EditRow getAltOwner() {
        return altOwner;
    }

    public EditRow getProducer() {
        return producer;
    }

    public EditRow getLieferan() {
        return lieferan;
    }

    public EditRow getProduced() {
        return produced;
    }

    public EditRow getLiferd() {
        return liferd;
    }

    public EditRow getSearcher() {
        return searcher;
    }
}
