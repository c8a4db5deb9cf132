/*
 * Records one common test for every device chosen on the previous screen, with a shared location,
 * note, date, time and optional signature, and shows a dialog to sign when a device needs it.
 * Setup reads the chosen devices from the static selection in CommonChooseActivity and the test
 * reason from the intent, then builds the location rows, note dropdown and date and time pickers.
 * Saving flows from the menu through the signature dialog or straight to checkSave, then through
 * an optional interval dialog to saveAsync. In the background, save writes one test per standalone
 * or root device and copies it to the other members of that device's set.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.EditRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.EditsManager;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.SearcherRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.StandortRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.test.DateIsInTheFutureException;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.NoteAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.DatePickerEditText;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.TimePickerEditText;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DevicePartsDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceServicesDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrufanlassDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.TestValueDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.DevicePartAndService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MatSet;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place1;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place2;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place3;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place4;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place5;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place6;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place7;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrpWart;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrufSign;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Prufanlass;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Test;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.TestValue;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.SignatureDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.events.SaveTestEvent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.LongProcessingCommand;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.LongProcessingTask;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.SetUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.StringConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.TestHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.UpdateSetByParentUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class CommonTestActivity extends Activity {

    private GalnenorApp app;

    /**
     * Taken from the static selection in CommonChooseActivity rather than from the intent, so it
     * must be filled before this screen starts; initCount reads its size at once.
     */
    private ArrayList<Device> devices;

    private EditText note;

    private DatePickerEditText date;
    private TimePickerEditText time;
    private CheckBox functionalCh;

    /**
     * Seven location levels, each bound to a StandortRow that writes its choice into
     * deviceWithSelectedPlaces through the shared EditsManager.
     */
    private EditRow place1, place2, place3, place4, place5, place6, place7;
    private EditRow standortBarcode;
    private SignatureDialog signatureDialog;
    /**
     * Set from the signature broadcast; when true, save creates a signature for each root device
     * it writes.
     */
    private boolean doSign;
    /**
     * Once a signature exists, the save button skips the signature dialog and goes straight to
     * checkSave.
     */
    private PrufSign prufSign;
    private PrufanlassDAO prufanlassDAO;
    private String selectedPrufanlass;
    private String ausmustGrund;
    private SetUtils setUtils;
    private UpdateSetByParentUtil updateSetByParentUtil;
    private TestHelper testHelper;
    private PlaceHelper placeHelper;

    /**
     * Holder device that only collects the location chosen on screen; save copies its place onto
     * every device it writes.
     */
    private Device deviceWithSelectedPlaces;

    /**
     * Filled by initSignDevices with each device whose test reason has the sign flag set to 1.
     */
    private List<Device> devicesWithSigning = new LinkedList<>();

    private Spinner noteSpinner;
    /**
     * Distinct test reasons that carry a non-empty note, unique by lfdNr, which back the note
     * dropdown.
     */
    private List<Prufanlass> testsWithNotes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_test);
        app = (GalnenorApp) getApplication();
        setUtils = new SetUtils(app);
        updateSetByParentUtil = new UpdateSetByParentUtil(app, this);
        testHelper = new TestHelper(app);
        this.devices = CommonChooseActivity.selectedDevices;
        note = (EditText) findViewById(R.id.note_edittext);
        noteSpinner = (Spinner) findViewById(R.id.note_spinner);
        deviceWithSelectedPlaces = new Device();
        placeHelper = new PlaceHelper(app);

        // The test reason name picked earlier; getPrufanlass combines it with each device's
        // module, art and type ids to find that device's reason record.
        selectedPrufanlass = getIntent().getStringExtra("prufanlass");
        ausmustGrund = getIntent().getStringExtra("ausmustGrund");
        prufanlassDAO = new PrufanlassDAO(app);
        signatureDialog = new SignatureDialog(this, app, app.getSystemInfo().getLoggedUserUsername());

        // The receiver is a field initialiser, so it already exists here; the matching unregister
        // is in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                new IntentFilter("prufSignFilter"));
        // Order matters: initSearcher inside initPlaces needs the barcode row just created, and
        // initNoteSpinner needs the list that fillNote fills.
        initCount();
        initPrufanlass();
        initPlaces();
        initSignDevices();
        initTimeAndDate();
        initCheckbox();
        fillNote();
        initNoteSpinner();
    }

    private void initCount() {
        TextView tw = (TextView)findViewById(R.id.deviceCountValue);
        tw.setText(""+devices.size());
    }

    private void initPrufanlass() {
        TextView textView = (TextView) findViewById(R.id.prufanlass_text_view);
        textView.setText(selectedPrufanlass);
    }

    private void initPlaces() {
        EditsManager editsManager = new EditsManager(this,deviceWithSelectedPlaces);

        LinearLayout layout = (LinearLayout) findViewById(R.id.standort_group_layout);

        // Each row gets its level number 1 to 7, which lines up with the Place1 to Place7 branches
        // in addPlace.
        place1 = editsManager.add(new StandortRow(this,layout,1,editsManager)
           .add(getString(R.string.place1),""));
        place2 = editsManager.add(new StandortRow(this,layout,2,editsManager)
                .add(getString(R.string.place2),""));
        place3 = editsManager.add(new StandortRow(this,layout,3,editsManager)
                .add(getString(R.string.place3),""));
        place4 = editsManager.add(new StandortRow(this,layout,4,editsManager)
                .add(getString(R.string.place4),""));
        place5 = editsManager.add(new StandortRow(this,layout,5,editsManager)
                .add(getString(R.string.place5),""));
        place6 = editsManager.add(new StandortRow(this,layout,6,editsManager)
                .add(getString(R.string.place6),""));
        place7 = editsManager.add(new StandortRow(this,layout,7,editsManager)
                .add(getString(R.string.place7),""));

        // The barcode row sits below the seven levels and resolves a scanned or typed code into
        // one Place.
        standortBarcode = editsManager.add(new SearcherRow(this, layout, editsManager)
                .add(getString(R.string.place_barcode_label), ""));
        initSearcher();
    }

    private void initSearcher() {
        ((SearcherRow) standortBarcode).setSpecialRequestCode(PLACE_BARCODE_REQUEST_CODE);
        final Searcher searcherComponent = ((SearcherRow) standortBarcode).getSearcher();
        searcherComponent.setKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key down counts, so one press runs a single search; centre, tab and enter
                // all trigger it.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                        || (keyCode == KeyEvent.KEYCODE_TAB)
                        || (keyCode == KeyEvent.KEYCODE_ENTER))) {
                    // Input is upper-cased before the search; a typed "ab12" is looked up as
                    // "AB12".
                    Place place = searcherComponent.searchPlace(standortBarcode.getText().toString().toUpperCase());
                    if(place!=null) {
                        showPlaces();
                        addPlace(place);
                        standortBarcode.setText("");
                    }else{
                        // On no match the user gets a toast naming the code plus a fail tone, and
                        // the field is cleared in both branches so the next scan starts empty.
                        Toaster.show(CommonTestActivity.this,getString(R.string.search_data_not_found,standortBarcode.getText().toString()));
                        Player.play(Tones.FAIL, CommonTestActivity.this);
                        standortBarcode.setText("");
                    }
                    // Returning true consumes the key, so enter or tab does not also move focus or
                    // add a line.
                    return true;
                }
                return false;
            }
        });
        searcherComponent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // A pick from the dropdown list takes the same path as a successful typed search.
                Place place = (Place) searcherComponent.getAdapter().getItem(position);
                showPlaces();
                addPlace(place);
                standortBarcode.setText("");
            }
        });

    }

    /**
     * Makes all seven level rows visible so the place that addPlace sets can be seen.
     */
    private void showPlaces() {
        place1.getContent().setVisibility(View.VISIBLE);
        place2.getContent().setVisibility(View.VISIBLE);
        place3.getContent().setVisibility(View.VISIBLE);
        place4.getContent().setVisibility(View.VISIBLE);
        place5.getContent().setVisibility(View.VISIBLE);
        place6.getContent().setVisibility(View.VISIBLE);
        place7.getContent().setVisibility(View.VISIBLE);
    }


    /**
     * Sends the place to the row of its own level by its subclass; a non-null place that matches
     * none of the seven subclasses still returns true with no row changed.
     */
    private boolean addPlace(Place place){
        if(place!=null) {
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

    private void initTimeAndDate() {
        time = (TimePickerEditText) findViewById(R.id.time);
        // Date and time both start at the current moment; save later rejects a date in the future.
        time.setTime(new Date(),true);
        date = (DatePickerEditText) findViewById(R.id.date);
        date.setDate(new Date());
    }

    private void initCheckbox(){
        functionalCh = (CheckBox)findViewById(R.id.functionalCheckbox);
    }

    private void fillNote() {
        // The note box starts with the first device's note and later notes are not appended; a
        // note only counts while the builder is still empty.
        StringBuilder noteTxt = new StringBuilder();
        for (Device device : devices) {
            final Prufanlass prufanlass = getPrufanlass(device);
            if (prufanlass != null && noteTxt.toString().equals("")) {
                StringConverter.addTextWithSeparatorToBuilder(noteTxt, prufanlass.getNote(), "\n");
            }
            // With three devices that share a reason with lfdNr 5 and note "x", only one entry is
            // added, since checkIfUnique rejects the second and third.
            if (prufanlass != null && prufanlass.getNote() != null &&
                    !Objects.equals(prufanlass.getNote(), "") && checkIfUnique(prufanlass.getLfdNr())) {
                testsWithNotes.add(prufanlass);
            }
        }

        note.setText(noteTxt.toString());
    }

    /**
     * Linear scan of the reasons collected so far, comparing lfdNr only.
     */
    private boolean checkIfUnique(int lfdNr) {
        for (Prufanlass p : testsWithNotes) {
            if (p.getLfdNr() == lfdNr) {
                return false;
            }
        }
        return true;
    }

    private void initNoteSpinner() {
        // The dropdown and its label are shown only when two or more distinct notes exist; with
        // one or none the prefilled text is enough.
        if(testsWithNotes.size()>1) {
            noteSpinner.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.note_dropdown_label)).setVisibility(View.VISIBLE);
        }
        NoteAdapter adapter = new NoteAdapter(this, app, testsWithNotes);
        noteSpinner.setAdapter(adapter);
        noteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Picking a reason replaces the whole note text with that reason's note, dropping
                // any edits made before.
                final Prufanlass p = (Prufanlass) noteSpinner.getSelectedItem();
                StringBuilder noteBuilder = new StringBuilder();
                StringConverter.addTextWithSeparatorToBuilder(noteBuilder, p.getNote(), "\n");
                note.setText(noteBuilder.toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.common_test, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save) {
            // The dialog is shown only when a signature is needed and none exists yet; after
            // signing, the broadcast to mReceiver continues with checkSave.
            if (isSignatureNeeded() && prufSign == null) {
                signatureDialog.showCommonTestDialog();
            } else {
                checkSave();
            }
        } else if (id == android.R.id.home) {
            // Result 222 marks leaving without saving; saveAsync sets 111 after a successful save.
            setResult(222);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns at the first device whose test reason has sign flag 1.
     */
    private boolean isSignatureNeeded() {
        for (Device d : devices) {
            if (getPrufanlass(d).getSign() == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shown when the test is not marked functional: Yes saves with doUpdate true, No saves with
     * doUpdate false, and Cancel saves nothing.
     */
    private void showIntervalDialog() {
        new AlertDialog.Builder(this).
                setTitle("Information").
                setMessage(R.string.test_interval_dialog).
                setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveAsync(true);
                        dialog.dismiss();
                    }
                }).
                setNegativeButton(R.string.negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveAsync(false);
                        dialog.dismiss();
                    }
                }).
                setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * The save runs off the UI thread behind a wait message; the only failure handled here is a
     * date in the future, which keeps the screen open.
     */
    private void saveAsync(final boolean doUpdate) {
        LongProcessingTask.execute(this, getString(R.string.please_wait), new LongProcessingCommand() {

            // Set in the background step and read in onPostExecute to choose between the error
            // toast and the success path.
            private boolean error;

            @Override
            public void doInBackgroung() {
                try {
                    save(doUpdate);
                } catch (DateIsInTheFutureException ex) {
                    error = true;
                }
            }

            @Override
            public void onPostExecute() {
                if (error) {
                    Toaster.show(CommonTestActivity.this, getString(R.string.date_cannot_be_in_the_future));
                } else {
                    Toaster.show(CommonTestActivity.this, getString(R.string.test_successfuly_created_toast));
                    // On success the main screen opens, result 111 is set and this screen
                    // finishes.
                    GalnenorApp.redirectToMainActivity(CommonTestActivity.this);
                    setResult(111);
                    finish();
                }
            }
        });
    }

    private void save(boolean doUpdate) throws DateIsInTheFutureException {
        SaveTestEvent event = new SaveTestEvent(this);
        for (Device device : devices) {
            // save test for root device
            Integer setId = setUtils.getRootDeviceId(device);
            // Set members that are not the root are skipped here, since saveSetDevices writes
            // their tests from the root.
            if (setId == null || setId == device.getId()) {
                if (doSign) {
                    // A new signature is built for each root device from its own test reason,
                    // overwriting the previous one in the field.
                    prufSign = signatureDialog.createSignatureForCommontTest(getPrufanlass(device));
                }
                // The position UUID is computed from the device's stored place ids before the next
                // line replaces its place with the one chosen on screen.
                String positionUUID = placeHelper.getLowestPlaceUUID(
                        device.getPlace1Id(),
                        device.getPlace2Id(),
                        device.getPlace3Id(),
                        device.getPlace4Id(),
                        device.getPlace5Id(),
                        device.getPlace6Id(),
                        device.getPlace7Id());
                device.setPlace(deviceWithSelectedPlaces.getPlace());
                // Every device gets the same note, date and time; the date and time are turned
                // into strings from the pickers.
                event.save(device, "", "",
                        "", note.getText().toString(), getPrufanlass(device), null, DateUtils.getDateString(date.getDate()),
                        DateUtils.getTimeString(time.getTime()), prufSign, doUpdate, ausmustGrund, positionUUID);

                // save test for set
                if (setId != null) {
                    // Needs the test just stored by event.save, because the set rows are linked to
                    // event.getTest().
                    saveSetDevices(device, event, doUpdate);
                }
                updateSetByParentUtil.updateSetComponentsIfPossible(device);
            }
        }
    }

    /**
     * Members with a null parent id in the set are skipped; each remaining member gets a set test
     * row, updated intervals and copies of its reason's test values, parts and services, all tied
     * to the root test's lfdNr.
     */
    private void saveSetDevices(Device device, SaveTestEvent event, boolean doUpdate) {
        for (Device setDevice : setUtils.findSetForRootDevice(device.getId())) {
            if (setDevice.getParentIdInSet() != null) {
                MatSet set = setUtils.getMatSetForDevice(setDevice);
                setUtils.saveTestSet(event.getTest().getLfdNr(), setDevice.getParentIdInSet(), setDevice, getPrufanlass(setDevice).getBezeich(), set);
                updateIntervals(setDevice, event.getTest(), doUpdate);
                saveTestValues(event.getTest().getLfdNr(), getPrufanlass(setDevice).getLfdNr());
                saveDevicePartsAndServices(event.getTest().getLfdNr(), getPrufanlass(setDevice).getLfdNr());
            }
        }
    }

    // Functional tests (or an explicit interval update) advance the intervals; otherwise mark them as nonfunctional
    private void updateIntervals(Device setDevice, Test test, boolean doUpdate) {
        // The intervals are changed in memory first, then inserted, and only then passed to
        // updatePrsWarts, so that update sees the changed values.
        List<PrpWart> prpWarts = testHelper.loadPrpWarts(setDevice);
        // With doUpdate true the intervals advance even when the test is not marked functional,
        // which is what the Yes button in the interval dialog asks for.
        if (test.getFunktionstuchtig() == 1 || doUpdate) {
            testHelper.updatePrpWarts(prpWarts, setDevice, test.getLfdNr(), getPrufanlass(setDevice).getLfdNr(), test.getDatum(), "", 0.0);
        } else {
            testHelper.updatePrpWartsForNonfunctionalTest(prpWarts, test.getLfdNr());
        }
        testHelper.insertPrpWarts(prpWarts);
        testHelper.updatePrsWarts(setDevice, prpWarts);
    }

    private void checkSave() {
        // The place check must pass before anything else; when it fails nothing is saved and no
        // dialog appears.
        if (placeHelper.checkDevicesBySelectedPlace(this, devices, deviceWithSelectedPlaces.getPlace())) {
            if (!functionalCh.isChecked()) {
                showIntervalDialog();
            } else {
                // A functional test always saves with doUpdate true, without asking.
                saveAsync(true);
            }
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // doSign defaults to false when the broadcast carries no such extra.
            doSign = intent.getBooleanExtra("doSign", false);
            checkSave();
        }
    };

    /**
     * Queried again on each call, so one device may be looked up several times during setup and
     * save.
     */
    private Prufanlass getPrufanlass(Device device) {
        return prufanlassDAO.findByBezeichAndMAT(selectedPrufanlass, device.getModulId(),
                device.getArtId(), device.getTypId(), false);
    }

    /**
     * Copies the parts and services templates of a test reason onto the given test by setting its
     * id and inserting each row; with no templates nothing is written.
     */
    public void saveDevicePartsAndServices(int testId, int prufanlassLfdNr) {
        DevicePartsDAO devicePartsDao = new DevicePartsDAO(app);
        List<DevicePartAndService> parts = devicePartsDao.findByPrufanlass(prufanlassLfdNr);
        for (DevicePartAndService p : parts) {
            p.setTestId(testId);
            devicePartsDao.insert(p);
        }
        DeviceServicesDAO deviceServicesDao = new DeviceServicesDAO(app);
        List<DevicePartAndService> services = deviceServicesDao.findByPrufanlass(prufanlassLfdNr);
        for (DevicePartAndService p : services) {
            p.setTestId(testId);
            deviceServicesDao.insert(p);
        }
    }

    /**
     * Copies the test values templated for a test reason onto the given test in the same way.
     */
    public void saveTestValues(int testId, int prufanlassLfdNr) {
        TestValueDAO testValueDao = new TestValueDAO(app);
        List<TestValue> values = testValueDao.findByPrufanlass(prufanlassLfdNr);
        for (TestValue val : values) {
            val.setTestId(testId);
            testValueDao.insert(val);
        }
    }

    private void initSignDevices() {
        for (Device d : devices) {
            if (getPrufanlass(d).getSign() == 1) {
                devicesWithSigning.add(d);
            }
        }
    }

    /**
     * Request code passed to the barcode row's scanner and checked in onActivityResult.
     */
    private static final int PLACE_BARCODE_REQUEST_CODE = 987654123;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled scans are ignored.
        if (requestCode == PLACE_BARCODE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            String contents = data.getStringExtra("SCAN_RESULT");
            standortBarcode.setText(contents);
            // The field takes focus first so the synthetic enter below reaches the searcher's key
            // listener and runs the same search as a typed code.
            standortBarcode.focus();
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so no broadcasts arrive after this screen is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }
}
