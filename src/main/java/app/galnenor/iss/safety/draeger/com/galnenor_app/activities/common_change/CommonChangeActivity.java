/*
 * Edits shared fields of all devices held in CommonChooseViewModel.selectedDevices in one pass.
 * The form rows bind to one blank Device through EditsManager. On save, PlaceHelper first checks
 * the place chosen on that Device; then a background task saves the edits for the selected devices
 * and updates places, after which the shared selection is cleared. The activity is its own
 * LifecycleOwner and ViewModelStoreOwner so that the view model's dysfunctional LiveData can drive
 * the functional spinner. Which rows appear depends on the devices' rights, and places can also be
 * added from scanner input.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_change;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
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
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_choose.CommonChooseViewModel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.ClassicRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.DateRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.EditRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.EditsManager;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.NewMenuRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.NoChangeSpinnerRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.SearcherRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.StandortsGroupLayout;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MenuName;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.LongProcessingCommand;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.LongProcessingTask;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.List;

public class CommonChangeActivity extends Activity implements ExternalScannerService.ExternalScannerDataHandler,
        LifecycleOwner, ViewModelStoreOwner {

    /**
     * Groups are appended to device_layout in the order standort, mat, weitere; mat and weitere
     * exist only when no device is limited to place changes.
     */
    protected LinearLayout standortGroup;
    protected LinearLayout matGroup;
    protected LinearLayout weitereGroup;
    private LayoutInflater inflater;
    private GalnenorApp app;
    /**
     * Holds the rows and the blank Device; each row is registered through edits.add, which returns
     * the row stored in the fields below.
     */
    private EditsManager edits;
    private EditRow searcher;
    private StandortsGroupLayout standortsGroupLayout;
    /**
     * Rows from here on are created in initEdits only when their group is shown and stay null
     * otherwise; the two discard rows additionally need every device to allow discarding.
     */
    private EditRow aktstand;
    private EditRow owner;
    private EditRow besitzerka;
    private EditRow altOwner;
    private EditRow producer;
    private EditRow lieferan;
    private EditRow produced;
    private EditRow liferd;
    private EditRow ausgemustertAm;
    private EditRow ausgemusterungsgrund;
    private EditRow functional;
    private Device device;
    private CommonChangeViewModel viewModel;
    private LifecycleRegistry lifecycleRegistry;
    /**
     * The store belongs to this activity instance, so the view model it holds is created anew with
     * each new instance of the activity.
     */
    private final ViewModelStore viewModelStore = new ViewModelStore();
    private PlaceHelper placeHelper;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_change);
        inflater = LayoutInflater.from(getBaseContext());
        app = ((GalnenorApp) getApplication());
        placeHelper = new PlaceHelper(app);
        initLifeCycle();
        initViewModel();
        setupObservers();

        initEdits();
    }

    /**
     * Marking CREATED then STARTED here, before setupObservers, makes observers registered with
     * this owner active at once, since LiveData delivers only to owners in at least the STARTED
     * state; RESUMED follows in onResume.
     */
    private void initLifeCycle() {
        lifecycleRegistry = new LifecycleRegistry(this);
        lifecycleRegistry.markState(Lifecycle.State.CREATED);
        lifecycleRegistry.markState(Lifecycle.State.STARTED);
    }

    private void initViewModel() {
        // The factory supplies the app to the view model; init takes the static device selection
        // from CommonChooseViewModel, which has to be filled before this screen starts.
        viewModel = new ViewModelProvider(viewModelStore, new CommonChangeViewModelFactory(app)).get(CommonChangeViewModel.class);
        viewModel.init(CommonChooseViewModel.selectedDevices);
    }

    private void setupObservers() {
        // A null value is ignored. True selects position 1 of the functional spinner and locks it;
        // false selects position 0 and unlocks it.
        viewModel.getDysfunctionalLiveData().observe(this, dysfunctional -> {
            if (dysfunctional != null) {
                setDysfunctional(dysfunctional);
            }
        });
    }

    private void initEdits() {

        // Both flags are read once and decide which rows get built; if any device is limited to
        // place changes, only the place rows and the barcode searcher are shown.
        boolean oneOfDevicesHasRightOnlyForPlaceChange = viewModel.isOneOfDevicesHasRightOnlyForPlaceChange();
        boolean oneOfDevicesHasNotRightForDiscard = viewModel.isOneOfDevicesHasNotRightForDiscard();

        TextView deviceCount = findViewById(R.id.deviceCountValue);
        // Shows how many selected devices the edits will be saved for.
        deviceCount.setText("" + viewModel.getDevices().size());

        // The blank Device collects the values entered in the rows; its place is later checked
        // against the selected devices before saving.
        device = new Device();
        edits = new EditsManager(this, device);

        standortGroup = addGroup(getString(R.string.standort));
        standortsGroupLayout = new StandortsGroupLayout(this, standortGroup, device, edits, null, false, true, 7, true);
        searcher = edits.add(new SearcherRow(this, standortGroup, edits)
                .add(getString(R.string.place_barcode_search_label), ""));

        // The layout's seven place rows are handed to the view model right after the layout is
        // created.
        viewModel.checkDevicesArePlaces(standortsGroupLayout.getPlace1(), standortsGroupLayout.getPlace2(),
                standortsGroupLayout.getPlace3(), standortsGroupLayout.getPlace4(),
                standortsGroupLayout.getPlace5(), standortsGroupLayout.getPlace6(),
                standortsGroupLayout.getPlace7());

        if (!oneOfDevicesHasRightOnlyForPlaceChange) {
            aktstand = edits.add(new NoChangeSpinnerRow(this, standortGroup, false, edits, R.array.aktstand)
                    .add(getString(R.string.aktstand_label), 0));

            matGroup = addGroup(getString(R.string.mat));
            weitereGroup = addGroup(getString(R.string.weitere));

            // The discard rows and their listener are built only if every selected device allows
            // discarding; checkAreDevicesDiscarded runs only after both rows exist.
            if (!oneOfDevicesHasNotRightForDiscard) {
                ausgemustertAm = edits.add(new DateRow(this, matGroup, false, false, edits)
                        .add(getString(R.string.ausgemust_label), ""));

                ausgemusterungsgrund = edits.add(new NewMenuRow(this, matGroup, false, false, edits, MenuName.AUSMUSTERUNGSGRUND)
                        .add(getString(R.string.ausgegrund_label), ""));

                addDiscardListener();
                viewModel.checkAreDevicesDiscarded();
            }

            functional = edits.add(new NoChangeSpinnerRow(this, matGroup, false, edits, R.array.functional)
                    .add(getString(R.string.device_functional_checkbox), 0));

            owner = edits.add(new NewMenuRow(this, weitereGroup, false, false, edits, MenuName.BESITZER)
                    .add(getString(R.string.owner), ""));
            besitzerka = edits.add(new NewMenuRow(this, weitereGroup, false, false, edits, MenuName.KATEGORIE)
                    .add(getString(R.string.besitzerka_label), ""));
            producer = edits.add(new NewMenuRow(this, weitereGroup, false, false, edits, MenuName.HERSTELLER)
                    .add(getString(R.string.producer), ""));
            lieferan = edits.add(new NewMenuRow(this, weitereGroup, false, false, edits, MenuName.LIEFERANT)
                    .add(getString(R.string.lieferant_label), ""));
            altOwner = edits.add(new NewMenuRow(this, weitereGroup, false, false, edits, MenuName.EIGENTUMER)
                    .add(getString(R.string.alt_owner), ""));

            produced = edits.add(new DateRow(this, weitereGroup, false, false, edits)
                    .add(getString(R.string.produced), ""));
            liferd = edits.add(new DateRow(this, weitereGroup, false, false, edits)
                    .add(getString(R.string.lieferd_label), ""));
        }
    }

    /**
     * Any text change on the discard date runs checkDiscard; only afterTextChanged is used, so the
     * check sees the final text. The reason row gets setCheckDiscard(true).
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
            public void afterTextChanged(Editable s) {
                checkDiscard();
            }
        };
        ((ClassicRow) ausgemustertAm).addTextChangedListener(textWatcher);
        ((NewMenuRow) ausgemusterungsgrund).setCheckDiscard(true);
    }

    /**
     * Passes both discard rows to the view model; both are null unless addDiscardListener's branch
     * in initEdits built them.
     */
    public void checkDiscard() {
        viewModel.checkDiscard(ausgemusterungsgrund, ausgemustertAm);
    }

    private void setDysfunctional(final boolean dysfunctional) {
        Spinner spinner = ((NoChangeSpinnerRow) functional).getSpinner();
        if (dysfunctional) {
            spinner.setSelection(1);
            ((NoChangeSpinnerRow) functional).enableSpinner(false);
        } else {
            spinner.setSelection(0);
            ((NoChangeSpinnerRow) functional).enableSpinner(true);
        }
    }

    /**
     * Inflates a group without a parent and appends it to device_layout, so groups appear in call
     * order; rows of the group are then added to the returned layout.
     */
    private LinearLayout addGroup(final String groupName) {
        LinearLayout group = (LinearLayout) inflater
                .inflate(R.layout.deviceinfo_group, null, false);
        TextView header = group.findViewById(R.id.deviceInfoSectionHeader);
        header.setText(groupName);
        ((LinearLayout) findViewById(R.id.device_layout)).addView(group);
        return group;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.common_change, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            // Saving goes ahead only when PlaceHelper accepts the chosen place for the selected
            // devices; otherwise the click is still consumed and the screen stays open.
            if (placeHelper.checkDevicesBySelectedPlace(this, viewModel.getDevices(), device.getPlace())) {
                save();
            }
            return true;
        }

        if (id == android.R.id.home) {
            // 222: returned without saving
            setResult(222);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void save() {
        // Runs under a wait message. The background part writes the edits before updating places,
        // and all UI work waits for onPostExecute.
        LongProcessingTask.execute(this, getString(R.string.please_wait), new LongProcessingCommand() {
            @Override
            public void doInBackgroung() {
                edits.commonSave(viewModel.getDevices());
                viewModel.updatePlaces();
            }

            @Override
            public void onPostExecute() {
                // Clears the static selection this screen was built from, only after the
                // background save has finished.
                CommonChooseViewModel.clearData();
                Toaster.show(CommonChangeActivity.this, getString(R.string.successful_commom_change_toast));

                // getCallingActivity is non-null only when this screen was started for a result,
                // so such a caller receives 111; otherwise the user is sent to the main activity.
                if (CommonChangeActivity.this.getCallingActivity() != null) {
                    // 111: changes were saved
                    CommonChangeActivity.this.setResult(111);
                } else {
                    GalnenorApp.redirectToMainActivity(CommonChangeActivity.this);
                }
                finish();
            }
        });
    }

    @Override
    @Deprecated
    public void onBackPressed() {
        // Back ends the screen with the same result code as the home button.
        setResult(222);
        finish();
        super.onBackPressed();
    }

    /**
     * Scanned values from the external scanner service are resolved to a place through the place
     * searcher and added to the standort layout. When addPlace refuses the place, a fail tone
     * plays and a toast names the raw scanned value.
     */
    @Override
    public void handleScannerData(final List<String> data) {
        // An empty scan is ignored. Only the first value is used, upper-cased.
        if (!data.isEmpty()) {
            Place place = ((SearcherRow) searcher).getSearcher().searchPlace(data.get(0).toUpperCase());

            if (standortsGroupLayout.addPlace(place)) {
                Player.play(Tones.OK, this);
            } else {
                Toaster.show(this, getString(R.string.search_data_not_found, data.get(0)));
                Player.play(Tones.FAIL, this);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the default scanner's request code is handled here. As on the choose-reason screen,
        // the ENTER key-down makes the focused searcher process the barcode.
        if (requestCode == 278978989) {
            if (resultCode == Activity.RESULT_OK) {
                String barcode = intent.getStringExtra("SCAN_RESULT");
                searcher.setText(barcode);
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            }
        }
    }

    public StandortsGroupLayout getStandortsGroupLayout() {
        return standortsGroupLayout;
    }

    /**
     * These getters return null for rows that initEdits did not build under the current rights.
     */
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
        // Moves this activity's own lifecycle to RESUMED, keeping observers registered in
        // setupObservers active.
        lifecycleRegistry.markState(Lifecycle.State.RESUMED);
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    /**
     * Returns the same store that initViewModel used to obtain the view model.
     */
    @Override
    public ViewModelStore getViewModelStore() {
        return viewModelStore;
    }
}
