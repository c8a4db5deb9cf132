/*
 * Builds one bulk-edit form for all devices selected in CommonChooseActivity: rows grouped under
 * place, material and further sections are registered with an EditsManager whose target is a blank
 * Device, and on save the manager's commonSave gets the view model's device list. The activity
 * serves as its own LifecycleOwner and ViewModelStoreOwner, so it can create CommonChangeViewModel
 * and observe its dysfunctional LiveData. Places can be typed, picked from suggestions, sent by an
 * external scanner or returned by a scan activity, and every route ends in addPlace, which fills
 * the row for the place's level. Permission flags from the view model decide which rows are built
 * at all.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.commonChange;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelStore;
import android.arch.lifecycle.ViewModelStoreOwner;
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
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.CommonChooseActivity;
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
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place1;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place2;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place3;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place4;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place5;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place6;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place7;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.LongProcessingCommand;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.LongProcessingTask;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.List;

/**
 * Implements ExternalScannerDataHandler so scanner input arrives in handleScannerData; lifecycle
 * and view model store are provided by hand because Activity itself offers neither.
 */
public class CommonChangeActivity extends Activity implements ExternalScannerService.ExternalScannerDataHandler, LifecycleOwner, ViewModelStoreOwner {

    private GalnenorApp app;
    /**
     * Returned by getLifecycle; the LiveData observer in setupObservers follows the states marked
     * on it, and LiveData only delivers to observers whose owner is STARTED or RESUMED.
     */
    private LifecycleRegistry lifecycleRegistry;

    /**
     * Created with each activity instance, so the view model obtained from it lives as long as
     * this activity object.
     */
    private ViewModelStore viewModelStore = new ViewModelStore();
    private CommonChangeViewModel viewModel;

    /**
     * Blank target handed to EditsManager; onOptionsItemSelected reads its place for the check
     * before saving.
     */
    private Device device;
    private EditsManager edits;

    private PlaceHelper placeHelper;
    private LayoutInflater layoutInflater;

    /**
     * One row per place level; addPlace routes a Place1 to place1, a Place2 to place2 and so on up
     * to Place7.
     */
    private EditRow place1;
    private EditRow place2;
    private EditRow place3;
    private EditRow place4;
    private EditRow place5;
    private EditRow place6;
    private EditRow place7;

    /**
     * These rows are built only when no selected device is limited to place changes; with
     * place-only rights they stay null.
     */
    private EditRow aktstand;
    /**
     * The two discard rows additionally need every selected device to have the discard right.
     */
    private EditRow ausgemustertAm;
    private EditRow ausgemusterungsgrund;
    private EditRow functional;
    private EditRow owner;
    private EditRow altOwner;
    private EditRow besitzerka;
    private EditRow producer;
    private EditRow lieferan;
    private EditRow produced;
    private EditRow liferd;

    /**
     * Text row whose Searcher component turns a typed or scanned code into a Place.
     */
    private EditRow searcher;

    protected LinearLayout standortGroup;
    protected LinearLayout matGroup;
    protected LinearLayout weitereGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before addGroup runs, because addGroup looks up
        // R.id.device_layout.
        setContentView(R.layout.activity_common_change);

        layoutInflater = LayoutInflater.from(getBaseContext());

        app = (GalnenorApp) getApplication();
        placeHelper = new PlaceHelper(app);

        // Order matters: the registry must exist before observe is called, and the view model must
        // exist before observers are set up and before initEdits reads its flags and devices.
        initLifeCycle();
        initViewModel();
        setupObservers();
        initEdits();
    }

    private void initLifeCycle() {
        lifecycleRegistry = new LifecycleRegistry(this);
        // STARTED is marked already in onCreate, so the observer added in setupObservers is active
        // immediately and can receive values while initEdits runs.
        lifecycleRegistry.markState(Lifecycle.State.CREATED);
        lifecycleRegistry.markState(Lifecycle.State.STARTED);
    }

    private void initViewModel() {
        // The provider returns the instance already in this store for the class, or has the
        // factory create one with the app.
        viewModel = new ViewModelProvider(viewModelStore, new CommonChangeViewModelFactory(app)).get(CommonChangeViewModel.class);
        // The devices to edit come from the static selectedDevices of CommonChooseActivity.
        viewModel.init(CommonChooseActivity.selectedDevices);
    }

    private void setupObservers() {
        viewModel.getDysfunctionalLiveData().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean dysfunctional) {
                // The LiveData value can be null; unboxing it into setDysfunctional's boolean
                // parameter would throw a NullPointerException.
                if (dysfunctional != null) {
                    setDysfunctional(dysfunctional);
                }
            }
        });
    }

    private void initEdits() {
        // Each flag is true as soon as one of the selected devices matches, so a single restricted
        // device restricts the form for all.
        boolean hasRightOnlyForPlaceChange = viewModel.isOneOfDevicesHasRightOnlyForPlaceChange();
        boolean hasNotRightForDiscard = viewModel.isOneOfDevicesHasNotRightForDiscard();

        TextView countValue = findViewById(R.id.deviceCountValue);
        // The empty string concatenation turns the device count into text, e.g. 3 becomes "3".
        countValue.setText(viewModel.getDevices().size() + "");

        device = new Device();
        edits = new EditsManager(this, device);

        standortGroup = addGroup(getString(R.string.standort));

        // Each place row gets its level number, 1 to 7, and starts with an empty value.
        place1 = edits.add(new StandortRow(this, standortGroup, 1, edits).add(getString(R.string.place1), ""));
        place2 = edits.add(new StandortRow(this, standortGroup, 2, edits).add(getString(R.string.place2), ""));
        place3 = edits.add(new StandortRow(this, standortGroup, 3, edits).add(getString(R.string.place3), ""));
        place4 = edits.add(new StandortRow(this, standortGroup, 4, edits).add(getString(R.string.place4), ""));
        place5 = edits.add(new StandortRow(this, standortGroup, 5, edits).add(getString(R.string.place5), ""));
        place6 = edits.add(new StandortRow(this, standortGroup, 6, edits).add(getString(R.string.place6), ""));
        place7 = edits.add(new StandortRow(this, standortGroup, 7, edits).add(getString(R.string.place7), ""));

        searcher = edits.add(new SearcherRow(this, standortGroup, edits).add(getString(R.string.place_barcode_search_label), ""));

        // initSearcher casts searcher to SearcherRow, so it must run after the search row is
        // created.
        initSearcher();

        viewModel.checkDevicesArePlaces((StandortRow) place1, (StandortRow) place2, (StandortRow) place3, (StandortRow) place4, (StandortRow) place5, (StandortRow) place6, (StandortRow) place7);

        // Inside this block hasRightOnlyForPlaceChange is always false, so the flag passed to each
        // row below is false, and the and-expression for the discard rows is false as well.
        if (!hasRightOnlyForPlaceChange) {
            // Spinner rows start at index 0 of their string array.
            aktstand = edits.add(new NoChangeSpinnerRow(this, standortGroup, hasRightOnlyForPlaceChange, edits, R.array.aktstand).add(getString(R.string.aktstand_label), 0));

            matGroup = addGroup(getString(R.string.mat));
            weitereGroup = addGroup(getString(R.string.weitere));

            // Discard rows exist only if every device has the discard right; otherwise both fields
            // and their getters return null.
            if (!hasNotRightForDiscard) {
                ausgemustertAm = edits.add(new DateRow(this, matGroup, hasRightOnlyForPlaceChange && hasNotRightForDiscard, false, edits).add(getString(R.string.ausgemust_label), ""));
                ausgemusterungsgrund = edits.add(new NewMenuRow(this, matGroup, hasRightOnlyForPlaceChange && hasNotRightForDiscard, false, edits, MenuName.AUSMUSTERUNGSGRUND).add(getString(R.string.ausgegrund_label), ""));

                // The listener setup casts both discard rows, so it has to follow their creation.
                addDiscardListener();

                viewModel.checkAreDevicesDiscarded();
            }

            // setDysfunctional drives this row's spinner once the view model reports a value.
            functional = edits.add(new NoChangeSpinnerRow(this, matGroup, hasRightOnlyForPlaceChange, edits, R.array.functional).add(getString(R.string.device_functional_checkbox), 0));

            owner = edits.add(new NewMenuRow(this, weitereGroup, hasRightOnlyForPlaceChange, false, edits, MenuName.BESITZER).add(getString(R.string.owner), ""));
            besitzerka = edits.add(new NewMenuRow(this, weitereGroup, hasRightOnlyForPlaceChange, false, edits, MenuName.KATEGORIE).add(getString(R.string.besitzerka_label), ""));
            producer = edits.add(new NewMenuRow(this, weitereGroup, hasRightOnlyForPlaceChange, false, edits, MenuName.HERSTELLER).add(getString(R.string.producer), ""));
            lieferan = edits.add(new NewMenuRow(this, weitereGroup, hasRightOnlyForPlaceChange, false, edits, MenuName.LIEFERANT).add(getString(R.string.lieferant_label), ""));
            altOwner = edits.add(new NewMenuRow(this, weitereGroup, hasRightOnlyForPlaceChange, false, edits, MenuName.EIGENTUMER).add(getString(R.string.alt_owner), ""));
            produced = edits.add(new DateRow(this, weitereGroup, hasRightOnlyForPlaceChange, false, edits).add(getString(R.string.produced), ""));
            liferd = edits.add(new DateRow(this, weitereGroup, hasRightOnlyForPlaceChange, false, edits).add(getString(R.string.lieferd_label), ""));
        }
    }

    private void addDiscardListener() {
        TextWatcher removedDateListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change to the discard date text re-runs the discard check.
                checkDiscard();
            }
        };

        ((ClassicRow) ausgemustertAm).addTextChangedListener(removedDateListener);
        ((NewMenuRow) ausgemusterungsgrund).setCheckDiscard(true);
    }

    /**
     * Hands both discard rows to the view model; triggered after each edit of the discard date.
     */
    public void checkDiscard() {
        viewModel.checkDiscard(ausgemusterungsgrund, ausgemustertAm);
    }

    /**
     * true selects entry 1 of R.array.functional and locks the spinner; false selects entry 0 and
     * unlocks it.
     */
    private void setDysfunctional(boolean dysfunctional) {
        Spinner spinner = ((NoChangeSpinnerRow) functional).getSpinner();

        if (dysfunctional) {
            spinner.setSelection(1);

            ((NoChangeSpinnerRow) functional).enableSpinner(false);
        } else {
            spinner.setSelection(0);

            ((NoChangeSpinnerRow) functional).enableSpinner(true);
        }
    }

    private void initSearcher() {
        final SearcherRow searcherRow = ((SearcherRow) this.searcher);
        final Searcher searcherComponent = searcherRow.getSearcher();

        searcherComponent.setKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so the matching ACTION_UP does not start a second
                // search.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_TAB:
                        case KeyEvent.KEYCODE_ENTER:
                            // Input is upper-cased before lookup, so "ab12" is searched as "AB12";
                            // both outcomes clear the field for the next entry.
                            Place foundPlace = searcherComponent.searchPlace(searcher.getText().toString().toUpperCase());
                            if (foundPlace != null) {
                                addPlace(foundPlace);
                                searcher.setText("");
                            } else {
                                Toaster.show(CommonChangeActivity.this, getString(R.string.search_data_not_found, searcher.getText().toString()));
                                Player.play(Tones.FAIL, CommonChangeActivity.this);
                                searcher.setText("");
                            }

                            // Consuming DPAD_CENTER, TAB and ENTER keeps them from moving focus or
                            // inserting text; other keys return false and reach the text field
                            // normally.
                            return true;
                    }
                }

                return false;
            }
        });

        searcherComponent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The suggestion adapter's items are cast to Place and applied like a typed match.
                Place foundPlace = (Place) searcherComponent.getAdapter().getItem(position);
                addPlace(foundPlace);

                searcher.setText("");
            }
        });

        // Focus starts in the search field so typed or wedge-scanned input goes to it directly.
        searcher.focus();
    }

    private LinearLayout addGroup(String name) {
        // Inflated without a parent and then appended manually, so groups appear in call order:
        // place, material, further.
        LinearLayout group = (LinearLayout) layoutInflater.inflate(R.layout.deviceinfo_group, null, false);

        TextView title = group.findViewById(R.id.deviceInfoSectionHeader);
        title.setText(name);

        LinearLayout deviceLayout = this.findViewById(R.id.device_layout);
        deviceLayout.addView(group);

        return group;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.common_change, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            // Saving happens only if the place check over all selected devices passes; the item is
            // consumed either way.
            if (placeHelper.checkDevicesBySelectedPlace(this, viewModel.getDevices(), device.getPlace())) {
                save();
            }

            return true;
        } else if (id == android.R.id.home) {
            // Leaving via the home button reports result code 222, the same as back; a completed
            // save reports 111.
            setResult(222);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void save() {
        // commonSave runs before updatePlaces inside doInBackgroung; toast, result and finish are
        // kept in onPostExecute.
        LongProcessingTask.execute(CommonChangeActivity.this, getString(R.string.please_wait), new LongProcessingCommand() {
            @Override
            public void doInBackgroung() {
                edits.commonSave(viewModel.getDevices());
                viewModel.updatePlaces();
            }

            @Override
            public void onPostExecute() {
                // The selection held by CommonChooseActivity is emptied once the change has been
                // saved.
                CommonChooseActivity.clearData();

                Toaster.show(CommonChangeActivity.this, getString(R.string.successful_commom_change_toast));

                // getCallingActivity is non-null only when started for a result; without a caller
                // nobody would receive 111, so the main activity is opened instead.
                if (getCallingActivity() != null) setResult(111);
                else GalnenorApp.redirectToMainActivity(CommonChangeActivity.this);

                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The result code is set before finishing so the caller sees 222 for a back press.
        setResult(222);
        finish();
        super.onBackPressed();
    }

    @Override
    public void handleScannerData(List<String> barcode) {
        // An empty list is ignored and only the first code is used.
        if (!barcode.isEmpty()) {
            String scannedCode = barcode.get(0);

            // A failed search yields null, which addPlace turns into false and the fail tone;
            // unlike the key path, the search field is not touched.
            if (addPlace(((SearcherRow) this.searcher).getSearcher().searchPlace(scannedCode.toUpperCase()))) {
                Player.play(Tones.OK, this);
            } else {
                Toaster.show(CommonChangeActivity.this, getString(R.string.search_data_not_found, scannedCode));
                Player.play(Tones.FAIL, this);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code 278978989 with RESULT_OK is handled; the scanned text goes into
        // the search field.
        if (requestCode == 278978989 && resultCode == RESULT_OK) {
            String searchData = data.getStringExtra("SCAN_RESULT");

            searcher.setText(searchData);
            // The ENTER down event is dispatched to the focused view, so when the search field has
            // focus it runs through the key listener's lookup.
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        }
    }

    /**
     * Returns false only for null; a non-null Place that is none of Place1 to Place7 sets no row
     * but still returns true.
     */
    private boolean addPlace(Place place) {
        if (place != null) {
            if (place instanceof Place1) ((StandortRow) place1).setPlace(place);
            else if (place instanceof Place2) ((StandortRow) place2).setPlace(place);
            else if (place instanceof Place3) ((StandortRow) place3).setPlace(place);
            else if (place instanceof Place4) ((StandortRow) place4).setPlace(place);
            else if (place instanceof Place5) ((StandortRow) place5).setPlace(place);
            else if (place instanceof Place6) ((StandortRow) place6).setPlace(place);
            else if (place instanceof Place7) ((StandortRow) place7).setPlace(place);

            return true;
        }

        return false;
    }

    /**
     * Getters for rows outside the place group can return null, depending on the permission flags
     * read in initEdits.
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

    @Override
    protected void onResume() {
        super.onResume();

        // Marked after super.onResume so the registry moves from STARTED, set in onCreate, to
        // RESUMED.
        lifecycleRegistry.markState(Lifecycle.State.RESUMED);
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @Override
    public ViewModelStore getViewModelStore() {
        // Always the store created with this instance, which ViewModelProvider in initViewModel
        // also uses.
        return viewModelStore;
    }
}
