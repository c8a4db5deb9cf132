/*
 * Lets the user narrow a set of devices by location, module, art and test occasion, then opens
 * LaufkarteActivity with that choice. A place comes from the StandortsGroupLayout rows through
 * onSpinnerSelectionChanged, or from a scanned barcode through handleScannerData. Either path
 * loads the art and module adapters for that place. Choosing an art or a module fills the test
 * spinner with Prufanlass entries. It also enables the test and location radios according to the
 * module's rights. checkContinueButton gates the continue button. Its click asks CriteriaViewModel
 * to store a Laufkarte, starts LaufkarteActivity with extras and closes this screen.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.criteria;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.LaufkarteActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.EditsManager;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.MATAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.StandortRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.StandortsGroupLayout;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrufanlassDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Art;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Modul;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Prufanlass;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.SpinnerManager;

import java.util.LinkedList;
import java.util.List;

/**
 * <h1>CriteriaActivity</h1>
 * <p>
 * Class for selecting creteria for the laufkarteactivity
 * <p>
 */
public class CriteriaActivity extends Activity implements ExternalScannerService.ExternalScannerDataHandler, SpinnerManager {

    /**
     * Neither code is passed to startActivityForResult; each goes to LaufkarteActivity as the
     * "requestCode" extra, telling it whether a test or a location swap was chosen.
     */
    private static final int PRUFANLASS_REQUEST_CODE = 6433651;
    private static final int LOCATION_SWAP_REQUEST_CODE = 6433652;
    private Spinner modulSpinner;
    private Spinner artSpinner;
    private Spinner testSpinner;
    private StandortsGroupLayout standortsGroupLayout;
    private EditsManager edits;
    private GalnenorApp app;
    private List<Prufanlass> prufanlassList = new LinkedList<>();
    private LinearLayout testWrapper;
    private LinearLayout artWrapper;
    private LinearLayout modulWrapper;
    private RadioButton testRadio;
    private RadioButton locationRadio;
    private Button continueButton;
    private MATAdapter artAdapter;
    private MATAdapter modulAdapter;
    /**
     * Level of the last place that had a real selection; a cleared selection only resets the
     * module, art and test state when it happens at this same level.
     */
    private int lastSelectedPlaceLevel;
    /**
     * Place the art and module lists were last loaded for; the module listener reloads arts
     * against it.
     */
    private Place lastSelectedPlace;
    private PrufanlassDAO prufanlassDAO;
    private PlaceHelper placeHelper;
    private CriteriaViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_criteria);

        app = (GalnenorApp) getApplication();
        placeHelper = new PlaceHelper(app);
        prufanlassDAO = new PrufanlassDAO(app);
        testWrapper = findViewById(R.id.test_wrapper);
        viewModel = new CriteriaViewModel(app);

        // initButtons must run before initRadioButtons, because initRadioButtons attaches
        // listeners to the radios that initButtons looks up.
        initSpinners();
        initPlaces();
        initButtons();
        initRadioButtons();
    }

    /**
     * Initializes the autocompleted edittext fields for the places of the device
     */
    private void initPlaces() {
        Device device = new Device();
        LinearLayout standortLayout = findViewById(R.id.standort_group_layout);
        // The 7 passed here is the same value that handleScannerData uses as its highest place
        // level.
        standortsGroupLayout = new StandortsGroupLayout(this, standortLayout, device, null, this, false, true, 7, false);
        edits = standortsGroupLayout.getEditsManager();
        initChangeListeners();
        initChangeListeners();
    }

    private void initChangeListeners() {
        for (StandortRow standortRow : standortsGroupLayout.getAllPlaces()) {
            // Any edit in any place row resets module, art and test to position 0, so choices made
            // for a previous place are not kept.
            standortRow.addChangeListener(() -> {
                modulSpinner.setSelection(0);
                artSpinner.setSelection(0);
                testSpinner.setSelection(0);
            });
        }
    }

    private void hideModuleArt() {
        modulWrapper.setVisibility(View.GONE);
        artWrapper.setVisibility(View.GONE);
    }

    private void showModuleArt() {
        modulWrapper.setVisibility(View.VISIBLE);
        artWrapper.setVisibility(View.VISIBLE);
    }

    private void clearPrufanlassList() {
        prufanlassList.clear();
        // The test spinner has no adapter until an art or module first loads tests, so null is
        // possible here.
        ArrayAdapter<Prufanlass> adapter = (ArrayAdapter<Prufanlass>) testSpinner.getAdapter();
        if (adapter != null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
        // With no tests loaded, both modes are disabled and the continue button is turned off, so
        // nothing can be submitted.
        testRadio.setEnabled(false);
        locationRadio.setEnabled(false);
        testWrapper.setVisibility(View.GONE);
        continueButton.setEnabled(false);
    }

    /**
     * Initialize the different spinners for the pruefanlass,art,module
     */
    private void initSpinners() {
        initArtSpinner();
        initModulSpinner();
        initTestSpinner();
    }

    /**
     * Adds a Place from a Scanner or Database entry
     *
     * @param place Place from the database
     */
    private void addPlace(Place place) {
        if (place != null) {
            showModulSpinner(place);
            standortsGroupLayout.addPlace(place);
        }
    }

    private void showModulSpinner(Place place) {
        Modul selectedModule = (Modul) modulSpinner.getSelectedItem();
        // Uses 0 as the module number when the module spinner has nothing selected.
        artAdapter.loadArtsByPlaceAndModule(place, selectedModule != null ? selectedModule.getLfdNr() : 0);
        lastSelectedPlace = place;
        // More than one entry means the place has at least one art beyond position 0; only then is
        // the module and art choice shown.
        if (artAdapter.getCount() > 1) {
            modulAdapter.loadModules(place);
            showModuleArt();
        } else {
            hideModuleArt();
        }

    }

    /**
     * Initializes the ArtSpinner and its listeners
     */
    private void initArtSpinner() {
        artSpinner = findViewById(R.id.art_spinner);
        artAdapter = new MATAdapter(this);
        artSpinner.setAdapter(artAdapter);
        artWrapper = findViewById(R.id.art_wrapper);
        artSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Art art = (Art) artSpinner.getItemAtPosition(position);

                // Only an art with lfdNr above 0 counts as chosen; otherwise tests fall back to
                // the selected module, or are cleared when the module is not a real one either.
                if (art != null && art.getLfdNr() > 0) {
                    Modul modul = (Modul) modulSpinner.getSelectedItem();
                    // When the module is still unset, it is taken from the art, so the pair stays
                    // consistent.
                    if (modul == null || modul.getLfdNr() < 1) {
                        selectModul(art.getModulId());
                    }
                    prufanlassList = prufanlassDAO.findByArtAndRight(art.getLfdNr());
                    // A fresh Prufanlass is put at index 0 as the no-choice entry, so the spinner
                    // does not start on a real test.
                    prufanlassList.add(0, new Prufanlass());
                    ArrayAdapter<Prufanlass> adapter = new ArrayAdapter<>(CriteriaActivity.this, R.layout.simple_spinner_item, prufanlassList);
                    testSpinner.setAdapter(adapter);
                    // A size of 2 means there is exactly one real test after the no-choice entry,
                    // so that test is selected for the user.
                    if (prufanlassList.size() == 2) {
                        testSpinner.setSelection(1);
                    }
                    // Rights are checked against the art's module, not against whatever the module
                    // spinner shows.
                    enableRadioButtons(art.getModulId());
                    checkContinueButton();
                } else if (modulSpinner.getSelectedItem() != null) {
                    Modul modul = (Modul) modulSpinner.getSelectedItem();
                    if (modul.getLfdNr() > 0) {
                        selectFromModul(modul);
                    } else {
                        clearPrufanlassList();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void selectModul(int modulId) {
        // Selects the entry whose lfdNr equals modulId; the loop does not break, so the last match
        // wins.
        for (int position = 0; position < modulSpinner.getCount(); position++) {
            Modul modul = (Modul) modulSpinner.getItemAtPosition(position);
            if (modul.getLfdNr() == modulId) {
                modulSpinner.setSelection(position);
            }
        }
    }

    /**
     * Initializes the Modulspinner and its listeners
     */
    private void initModulSpinner() {
        modulWrapper = findViewById(R.id.modul_wrapper);
        modulSpinner = findViewById(R.id.modul_spinner);
        modulAdapter = new MATAdapter(this);
        modulSpinner.setAdapter(modulAdapter);
        modulSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Modul modul = (Modul) modulSpinner.getItemAtPosition(position);

                // For a real module, arts are reloaded and reset to position 0 when the current
                // art belongs to another module. Tests come from the module only while no real art
                // is chosen.
                if (modul.getLfdNr() > 0) {
                    Art art = (Art) artSpinner.getSelectedItem();
                    // The art read here is the selection from before any reload below, so the
                    // lfdNr check on it uses the old art.
                    if (modulAdapter.hasArts(modul) && art.getModulId() != modul.getLfdNr()) {
                        artAdapter.loadArtsByPlaceAndModule(lastSelectedPlace, modul.getLfdNr());
                        artSpinner.setSelection(0);
                    }
                    if (art.getLfdNr() <= 0) {
                        selectFromModul(modul);
                    }
                } else {
                    // A non-real module reloads arts for the last place, using that entry's own
                    // lfdNr as the module filter. Tests are cleared only if no real art remains
                    // selected.
                    artAdapter.loadArtsByPlaceAndModule(lastSelectedPlace, modul.getLfdNr());
                    Art art = (Art) artSpinner.getSelectedItem();
                    if (art == null || art.getLfdNr() <= 0) {
                        clearPrufanlassList();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void selectFromModul(Modul modul) {
        // Same flow as the art branch of the art listener, but tests are looked up by module:
        // no-choice entry first, then auto-selection when exactly one test exists.
        prufanlassList = prufanlassDAO.findByModulAndRight(modul.getLfdNr());
        prufanlassList.add(0, new Prufanlass());
        ArrayAdapter<Prufanlass> adapter = new ArrayAdapter<>(CriteriaActivity.this, R.layout.simple_spinner_item, prufanlassList);
        testSpinner.setAdapter(adapter);
        if (prufanlassList.size() == 2) {
            testSpinner.setSelection(1);
        }
        enableRadioButtons(modul.getLfdNr());
        checkContinueButton();
    }

    private void enableRadioButtons(int modulId) {
        // The test mode needs the module's TEST right and at least one real test beyond the
        // no-choice entry. The location mode needs only the LOCATION_SWAP right.
        testRadio.setEnabled(app.getRightsChecker().hasRight(modulId, RightsEnums.ModuleRight.TEST) && prufanlassList.size() > 1);
        locationRadio.setEnabled(app.getRightsChecker().hasRight(modulId, RightsEnums.ModuleRight.LOCATION_SWAP));
        if (testRadio.isChecked() && testRadio.isEnabled()) {
            testWrapper.setVisibility(View.VISIBLE);
        }
        if (!testRadio.isEnabled()) {
            testWrapper.setVisibility(View.GONE);
        }
        checkCorrectRadioButton();
    }

    /**
     * If the checked radio has just been disabled while the other one is enabled, the check moves
     * to the enabled one. This keeps a usable mode selected.
     */
    private void checkCorrectRadioButton() {
        if (testRadio.isEnabled() && !locationRadio.isEnabled() && locationRadio.isChecked()) {
            testRadio.setChecked(true);
        } else if (!testRadio.isEnabled() && locationRadio.isEnabled() && testRadio.isChecked()) {
            locationRadio.setChecked(true);
        }
    }

    private void checkContinueButton() {
        // && binds tighter than ||. Continue is enabled when the test radio is enabled and checked
        // with a real test selected (lfdNr above 0), or when the location radio is enabled and
        // checked.
        continueButton.setEnabled(testRadio.isEnabled() && testRadio.isChecked() && testSpinner.getSelectedItem() != null
                && ((Prufanlass) testSpinner.getSelectedItem()).getLfdNr() > 0
                || locationRadio.isEnabled() && locationRadio.isChecked());
    }

    private void initTestSpinner() {
        testSpinner = findViewById(R.id.prufunlass_spinner);
        testSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Continue is set from the radios together with the selected test.
                checkContinueButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Initializes the continue Button and its listeners
     */
    private void initButtons() {
        continueButton = findViewById(R.id.next_button);
        testRadio = findViewById(R.id.radio_test);
        locationRadio = findViewById(R.id.radio_location);
        // The none, lead and due radios are only read when the card is saved; they choose which
        // devices go onto it.
        RadioButton noneRadio = findViewById(R.id.none_radio);
        RadioButton leadRadio = findViewById(R.id.lead_radio);
        RadioButton dueRadio = findViewById(R.id.due_radio);
        continueButton.setOnClickListener(v -> {
            Art art = (Art) artSpinner.getSelectedItem();
            Modul modul = (Modul) modulSpinner.getSelectedItem();
            // At least one of module or art must be a real entry (lfdNr above 0), otherwise the
            // click does nothing.
            if (!hasValidSelection(modul, art))
                return;

            Intent intent = new Intent(CriteriaActivity.this, LaufkarteActivity.class);

            // The place sent on is the last place row, in edit order, that holds a real place; it
            // is null when none does.
            Place lastPlace = viewModel.findLastPlace(edits);

            intent.putExtra("artId", art != null ? art.getLfdNr() : 0);
            intent.putExtra("modulId", modul != null ? modul.getLfdNr() : 0);
            intent.putExtra("place", lastPlace);
            // The test path stores the card and also passes the chosen Prufanlass. If neither this
            // check nor the location radio holds, nothing is saved or started.
            if (testRadio.isChecked() && testSpinner.getSelectedItem() != null && ((Prufanlass) testSpinner.getSelectedItem()).getLfdNr() > 0) {
                viewModel.saveLaufkarte(modul, art, lastPlace, testRadio, testSpinner, noneRadio, leadRadio, dueRadio);
                intent.putExtra("prufanlass", (Prufanlass) testSpinner.getSelectedItem());
                intent.putExtra("requestCode", PRUFANLASS_REQUEST_CODE);
                this.startActivity(intent);
                // Finishing removes this screen, so going back from LaufkarteActivity skips the
                // criteria selection.
                finish();
            } else if (locationRadio.isChecked()) {
                viewModel.saveLaufkarte(modul, art, lastPlace, testRadio, testSpinner, noneRadio, leadRadio, dueRadio);
                intent.putExtra("requestCode", LOCATION_SWAP_REQUEST_CODE);
                this.startActivity(intent);
                finish();
            }
        });
    }

    private boolean hasValidSelection(Modul modul, Art art) {
        return modul != null && modul.getLfdNr() > 0 || art != null && art.getLfdNr() > 0;
    }

    private void initRadioButtons() {
        // Only the test mode shows the test spinner; choosing location hides it again.
        testRadio.setOnClickListener(v -> {
            if (testRadio.isChecked()) {
                checkContinueButton();
                testWrapper.setVisibility(View.VISIBLE);
            } else {
                testWrapper.setVisibility(View.GONE);
            }
        });

        locationRadio.setOnClickListener(v -> {
            if (locationRadio.isChecked()) {
                checkContinueButton();
                testWrapper.setVisibility(View.GONE);
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated; the only effect is the up arrow, which onOptionsItemSelected
        // handles with finish().
        getActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is paired with onPause, so scans reach this screen only while it is in the
        // foreground.
        app.getExternalScannerService().registerExternalScanner(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.getExternalScannerService().unregisterExternalScanner(this);
    }

    @Override
    public void handleScannerData(List<String> newData) {
        if (!newData.isEmpty()) {
            // Only the first scanned value is used, upper-cased before the barcode lookup.
            String scanResult = newData.get(0);
            scanResult = scanResult.toUpperCase();

            Place place = null;

            // Levels are searched from 1 up to 7, and the first level whose DAO knows the barcode
            // wins. For example, a barcode found at level 2 is never looked up at levels 3 to 7.
            for (int level = 1; level <= 7; level++) {
                place = placeHelper.getPlaceDAO(level).findByBarcode(scanResult);
                if (place != null)
                    break;
            }

            if (place != null) {
                addPlace(place);
            }
        }
    }

    @Override
    public void onSpinnerSelectionChanged(int spinnerID, Place place) {
        // A place with lfdNr above 0 is a real selection. Otherwise the entry is treated as
        // cleared, and a clear only acts at the level last selected.
        if (place != null && place.getLfdNr() > 0) {
            Modul selectedModule = (Modul) modulSpinner.getSelectedItem();
            // The adapter is emptied before loading, so arts of the previous place do not remain.
            artAdapter.clear();
            artAdapter.loadArtsByPlaceAndModule(place, selectedModule != null ? selectedModule.getLfdNr() : 0);
            lastSelectedPlace = place;

            if (artAdapter.getCount() >= 2) {
                modulAdapter.loadModules(place);
                showModuleArt();
            }

            // A count of 2 means exactly one art after position 0, so it is selected directly. Its
            // listener then loads the tests.
            if (artAdapter.getCount() == 2) {
                artSpinner.setSelection(1);
            }
            this.lastSelectedPlaceLevel = place.getLevel();
        } else if (place != null && lastSelectedPlaceLevel == place.getLevel()) {
            hideModuleArt();
            clearPrufanlassList();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful result puts the "SCAN_RESULT" barcode into the layout's barcode field and
        // focuses it before sending an Enter key-down. The key event therefore reaches the field
        // that was just filled.
        if (requestCode == 278978989) {
            if (resultCode == RESULT_OK) {
                String barcode = data.getStringExtra("SCAN_RESULT");
                standortsGroupLayout.getStandortBarcode().setText(barcode);
                standortsGroupLayout.getStandortBarcode().focus();
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            }
        }
    }
}
