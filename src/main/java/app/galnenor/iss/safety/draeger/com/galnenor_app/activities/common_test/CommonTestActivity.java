/*
 * Records one test for a group of devices that the intent describes, collecting date, time, a
 * functional flag, a note and the device location before saving. It extends a plain Activity, so
 * it supplies its own lifecycle registry and view-model store for the view model and its LiveData.
 * Saving starts from the menu: if a signature is needed and missing, the signature dialog opens,
 * and a local broadcast later re-enters the same check. That check validates places, may ask
 * whether to update intervals, and then saves on a background task. A successful save returns to
 * the main activity with result 111.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_test;

import android.app.Activity;
import android.app.AlertDialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelStore;
import android.arch.lifecycle.ViewModelStoreOwner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.test.DateIsInTheFutureException;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.NoteAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.DatePickerEditText;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.StandortsGroupLayout;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.TimePickerEditText;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Prufanlass;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.SignatureDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.events.SaveTestEvent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.LongProcessingCommand;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.LongProcessingTask;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.StringConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.UpdateSetByParentUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements both owner interfaces itself, because a plain Activity provides neither a lifecycle
 * nor a view-model store.
 */
public class CommonTestActivity extends Activity implements LifecycleOwner, ViewModelStoreOwner {

    private GalnenorApp app;

    private LifecycleRegistry lifecycleRegistry;
    /**
     * Belongs to this activity instance, so the view model obtained from it lives with this
     * instance.
     */
    private final ViewModelStore viewModelStore = new ViewModelStore();
    private CommonTestViewModel viewModel;

    private DatePickerEditText date;

    private TimePickerEditText time;
    private CheckBox functionalCh;
    private EditText note;
    private StandortsGroupLayout standortsGroupLayout;

    private String selectedPrufanlass;

    /**
     * Stays false until a "prufSignFilter" broadcast sets it, and is then passed to the view
     * model's save.
     */
    private boolean doSign;

    private Spinner noteSpinner;

    private PlaceHelper placeHelper;

    private SignatureDialog signatureDialog;

    private static final int PLACE_BARCODE_REQUEST_CODE = 987654123;

    /**
     * Handles the "prufSignFilter" broadcast: reads doSign, which defaults to false when the extra
     * is absent, then continues with the same place check and save path as an unsigned save.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            doSign = intent.getBooleanExtra("doSign", false);
            checkSave();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_test);

        app = ((GalnenorApp) this.getApplication());

        note = (EditText) findViewById(R.id.note_edittext);
        noteSpinner = (Spinner) findViewById(R.id.note_spinner);
        placeHelper = new PlaceHelper(app);

        selectedPrufanlass = getIntent().getStringExtra("prufanlass");

        // The dialog is tied to the logged-in user's username at creation, so a user change while
        // this screen is open is not reflected.
        signatureDialog = new SignatureDialog(this, app, app.getSystemInfo().getLoggedUserUsername());

        // Order matters: the registry must exist before observe uses getLifecycle, and the view
        // model must be built and initialised from the intent before observers and the init
        // methods read its devices and notes.
        initLifeCycle();
        initViewModel();
        setupObservers();

        // Registered here and unregistered in onDestroy, so the receiver is active for the
        // activity's whole life.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("prufSignFilter"));

        initCount();
        initPrufanlass();
        initPlaces();
        initTimeAndDate();
        initCheckbox();
        initNoteSpinner();
    }

    private void initLifeCycle() {
        lifecycleRegistry = new LifecycleRegistry(this);
        // Moving to STARTED is needed because LiveData only delivers values to observers whose
        // lifecycle is at least STARTED; without it the note observer would never fire.
        lifecycleRegistry.markState(Lifecycle.State.CREATED);
        lifecycleRegistry.markState(Lifecycle.State.STARTED);
    }

    private void initViewModel() {
        viewModel = new ViewModelProvider(viewModelStore, new CommonTestViewModelFactory(app))
                .get(CommonTestViewModel.class);

        viewModel.init(getIntent());
    }

    private void setupObservers() {
        // A null note is ignored, so whatever text is already in the field stays.
        viewModel.getNote().observe(this, note -> {
            if(note != null) {
                this.note.setText(note);
            }
        });
    }

    private void initCount() {
        ((TextView) findViewById(R.id.deviceCountValue)).setText("" + viewModel.getDevices().size());
    }

    private void initPrufanlass() {
        ((TextView) findViewById(R.id.prufanlass_text_view)).setText(selectedPrufanlass);
    }

    private void initPlaces() {

        LinearLayout l = (LinearLayout) findViewById(R.id.standort_group_layout);
        // Builds the location input bound to the view model's device-with-selected-places object,
        // then narrows its choices to the devices' own places.
        standortsGroupLayout = new StandortsGroupLayout(this, l, viewModel.getDeviceWithSelectedPlaces(), null, null, false, true, 7, false);
        checkDevicesArePlaces();
    }

    /**
     * Looks up a place for each device by its lfdNr and skips devices that have none. If no device
     * has a place, the seven place fields keep their defaults; otherwise all seven receive the
     * same list.
     */
    private void checkDevicesArePlaces() {
        List<Place> places = new ArrayList<>();
        for (Device d : viewModel.getDevices()) {
            Place p = placeHelper.searchPlaceByDevice(d.getLfdNr());
            if (p != null) {
                places.add(p);

            }
        }
        if (!places.isEmpty()) {
            standortsGroupLayout.getPlace1().setComponentsForPlace(placeHelper, places);
            standortsGroupLayout.getPlace2().setComponentsForPlace(placeHelper, places);
            standortsGroupLayout.getPlace3().setComponentsForPlace(placeHelper, places);
            standortsGroupLayout.getPlace4().setComponentsForPlace(placeHelper, places);
            standortsGroupLayout.getPlace5().setComponentsForPlace(placeHelper, places);
            standortsGroupLayout.getPlace6().setComponentsForPlace(placeHelper, places);
            standortsGroupLayout.getPlace7().setComponentsForPlace(placeHelper, places);
        }
    }

    private void initTimeAndDate() {
        this.time = (TimePickerEditText) findViewById(R.id.time);
        // Date and time both start at the current moment.
        this.time.setTime(new Date(), true);
        this.date = (DatePickerEditText) findViewById(R.id.date);
        this.date.setDate(new Date());
    }

    private void initCheckbox() {
        functionalCh = (CheckBox) findViewById(R.id.functionalCheckbox);
    }

    private void initNoteSpinner() {
        // The spinner and its label are shown only for more than one test with notes, but the
        // adapter and listener are attached either way.
        if (viewModel.getTestsWithNotes().size() > 1) {
            noteSpinner.setVisibility(View.VISIBLE);
            findViewById(R.id.note_dropdown_label).setVisibility(View.VISIBLE);
        }
        NoteAdapter adapter = new NoteAdapter(this, app, viewModel.getTestsWithNotes());
        noteSpinner.setAdapter(adapter);
        noteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Replaces the note field with the chosen test's note rather than appending to it;
                // the builder starts empty, so only that note ends up in the field.
                Prufanlass prufanlass = (Prufanlass) noteSpinner.getSelectedItem();
                StringBuilder noteText = new StringBuilder();
                StringConverter.addTextWithSeparatorToBuilder(noteText, prufanlass.getNote(), "\n");
                note.setText(noteText.toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.common_test, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save) {
            // Opens the signature dialog only when a signature is required and none is held yet;
            // otherwise it saves through the usual checks. The save item then falls through to
            // super for its return value.
            if (viewModel.isSignatureNeeded() && viewModel.getPrufSign() == null) {
                signatureDialog.showCommonTestDialog();
            } else {
                checkSave();
            }
        } else if (id == android.R.id.home) {
            // Leaving by the home button reports result 222 and consumes the event.
            setResult(222);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Positive saves and updates intervals, negative saves without updating them, and neutral
     * closes without saving.
     */
    private void showIntervalDialog() {
        new AlertDialog.Builder(this).setTitle("Information")
                .setMessage(R.string.test_interval_dialog)
                .setPositiveButton(R.string.positive, (d, i) -> {
                    saveAsync(true);
                    d.dismiss();
                }).setNegativeButton(R.string.negative, (d, i) -> {
            saveAsync(false);
            d.dismiss();
        }).setNeutralButton(R.string.cancel, (d, i) -> {
            d.dismiss();
        })
                .show();
    }

    private void saveAsync(boolean updateIntervals) {
        // Runs save off the main thread behind a wait message. The error flag is written in the
        // background and read in onPostExecute. Only DateIsInTheFutureException is caught; it
        // produces a toast and leaves the screen open, so the date can be corrected.
        LongProcessingTask.execute(CommonTestActivity.this, getString(R.string.please_wait), new LongProcessingCommand() {

            private boolean error = false;

            @Override
            public void doInBackgroung() {
                try {
                    save(updateIntervals);
                } catch (DateIsInTheFutureException e) {
                    error = true;
                }
            }

            @Override
            public void onPostExecute() {
                if(error) {
                    Toaster.show(CommonTestActivity.this, getString(R.string.date_cannot_be_in_the_future));
                } else {
                    Toaster.show(CommonTestActivity.this, getString(R.string.test_successfuly_created_toast));
                    GalnenorApp.redirectToMainActivity(CommonTestActivity.this);
                    // Success is reported as 111 after redirecting to the main activity.
                    setResult(111);
                    finish();
                }
            }
        });

    }

    private void save(boolean updateIntervals) throws DateIsInTheFutureException {
        // A fresh event and update helper are created for each save, and the view model reads the
        // note, date and time straight from the passed views.
        SaveTestEvent event = new SaveTestEvent(this);
        UpdateSetByParentUtil updateSetUtil = new UpdateSetByParentUtil(app, this);

        viewModel.save(updateIntervals, event, doSign, signatureDialog, note, date, time, updateSetUtil);
    }

    private void checkSave() {
        // Stops silently unless the place helper accepts the devices against the selected place. A
        // checked functional box saves with interval update without asking; an unchecked one asks
        // first.
        boolean doSave = this.placeHelper.checkDevicesBySelectedPlace(this, viewModel.getDevices(), viewModel.getDeviceWithSelectedPlaces().getPlace());
        if (doSave) {
            if (!functionalCh.isChecked()) {
                showIntervalDialog();
            } else {
                saveAsync(true);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == PLACE_BARCODE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            String scannedBarcode = intent.getStringExtra("SCAN_RESULT");
            // Puts the scanned code into the location barcode field, focuses it, and dispatches an
            // Enter key-down, so the code is handled as if typed and confirmed.
            standortsGroupLayout.getStandortBarcode().setText(scannedBarcode);
            standortsGroupLayout.getStandortBarcode().focus();
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Completes the manual lifecycle; the registry is marked only when the activity is created
        // and when it resumes.
        lifecycleRegistry.markState(Lifecycle.State.RESUMED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @Override
    public ViewModelStore getViewModelStore() {
        return viewModelStore;
    }

    public CommonTestViewModel getViewModel() {
        return viewModel;
    }
}
