/*
 * Lets the user pick a location, an equipment type and either a test reason or a location swap,
 * then builds a route card (Laufkarte) and opens LaufkarteActivity. A location reaches the seven
 * level rows in three ways: picking it in a row's spinner (via onSpinnerSelectionChanged), typing
 * or choosing it in the barcode search row, or scanning it with the external scanner. Each way
 * funnels into addPlace or onSpinnerSelectionChanged, which reload the type list for that place
 * and update lastSelectedPlace. Selecting a type loads its test reasons and sets the radio
 * buttons. Each time the type, test reason or radios change, checkContinueButton re-evaluates
 * whether continue is allowed. On continue, saveLaufkarte stores the card and the devices that
 * pass the due filter before the next screen starts.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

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
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.EditRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.EditsManager;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.MATAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.SearcherRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.StandortRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.AdapterChangeListener;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.LaufkarteDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.LaufkarteDeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsWartDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrufanlassDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Art;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Laufkarte;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Modul;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ModuleRightEnum;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place1;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place2;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place3;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place4;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place5;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place6;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place7;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrsWart;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Prufanlass;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.SpinnerManager;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.LinkedList;
import java.util.List;

/**
 * Implements the scanner handler so handleScannerData receives scans while the screen is resumed,
 * and SpinnerManager so each StandortRow reports its spinner changes to onSpinnerSelectionChanged.
 */
public class CriteriaActivity extends Activity implements ExternalScannerService.ExternalScannerDataHandler, SpinnerManager {

    /**
     * Both request codes travel only as the "requestCode" extra to LaufkarteActivity, telling it
     * whether the card was made for a location swap or a test.
     */
    private static final int LOCATION_SWAP_REQUEST_CODE = 6433652;
    private static final int PRUFANLASS_REQUEST_CODE = 6433651;
    private GalnenorApp app;

    private PrufanlassDAO prufanlassDAO;

    private LinearLayout modulWrapper;
    private Spinner modulSpinner;
    private MATAdapter modulAdapter;

    private LinearLayout artWrapper;
    private Spinner artSpinner;
    private MATAdapter artAdapter;

    private Spinner testSpinner;
    private LinearLayout testWrapper;

    private RadioButton testRadio;
    private RadioButton locationRadio;
    private RadioButton keineRadio;
    private RadioButton vorlRadio;
    private RadioButton falligRadio;

    private Button continueButton;

    private EditRow place1;
    private EditRow place2;
    private EditRow place3;
    private EditRow place4;
    private EditRow place5;
    private EditRow place6;
    private EditRow place7;
    private EditRow standortBarcode;

    private EditsManager edits;

    private PlaceHelper placeHelper;
    /**
     * Place whose types are currently listed; the module spinner listener reloads types for it
     * when the module changes.
     */
    private Place lastSelectedPlace;
    /**
     * Level of the last place with a positive lfdNr; a later empty selection clears the type list
     * only if it comes from this same level.
     */
    private int lastSelectedPlaceLevel = 0;


    /**
     * Test reasons for the selected type with an empty entry at index 0, so a size above 1 means
     * at least one real reason exists.
     */
    private List<Prufanlass> prufanlassList = new LinkedList<Prufanlass>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_criteria);

        app = (GalnenorApp) getApplication();
        placeHelper = new PlaceHelper(app);

        prufanlassDAO = new PrufanlassDAO(app);
        testWrapper = (LinearLayout) findViewById(R.id.test_wrapper);

        // Spinners are created before the place rows, because the row change listeners and the
        // place callbacks read the spinner fields.
        initSpinners();
        initPlaces();

        initButtons();
    }


    /**
     * Builds the seven level rows from an empty Device, numbering them 1 to 7 and passing this
     * activity as their SpinnerManager, then adds the barcode search row last; findLastPlace walks
     * these rows in the order EditsManager returns them.
     */
    private void initPlaces() {
        Device device = new Device();

        edits = new EditsManager(this, device);

        LinearLayout placeWrapper = (LinearLayout) findViewById(R.id.standort_group_layout);

        place1 = edits.add(new StandortRow(this, placeWrapper, 1, false, true, edits, this).add(getString(R.string.place1), device.getPlace1Name(), device.getPlace1()));
        place2 = edits.add(new StandortRow(this, placeWrapper, 2, false, true, edits, this).add(getString(R.string.place2), device.getPlace2Name(), device.getPlace2()));
        place3 = edits.add(new StandortRow(this, placeWrapper, 3, false, true, edits, this).add(getString(R.string.place3), device.getPlace3Name(), device.getPlace3()));
        place4 = edits.add(new StandortRow(this, placeWrapper, 4, false, true, edits, this).add(getString(R.string.place4), device.getPlace4Name(), device.getPlace4()));
        place5 = edits.add(new StandortRow(this, placeWrapper, 5, false, true, edits, this).add(getString(R.string.place5), device.getPlace5Name(), device.getPlace5()));
        place6 = edits.add(new StandortRow(this, placeWrapper, 6, false, true, edits, this).add(getString(R.string.place6), device.getPlace6Name(), device.getPlace6()));
        place7 = edits.add(new StandortRow(this, placeWrapper, 7, false, true, edits, this).add(getString(R.string.place7), device.getPlace7Name(), device.getPlace7()));

        standortBarcode = edits.add(new SearcherRow(this, placeWrapper, edits).add(getString(R.string.place_barcode_label), ""));

        initChangeListeners();
        initSearcher();
    }

    /**
     * A change reported by any level row resets module, type and test reason to position 0, so a
     * selection made for the old location doesn't carry over to the new one.
     */
    private void initChangeListeners() {
        place1.addChangeListener(new AdapterChangeListener() {
            @Override
            public void countChanged() {
                modulSpinner.setSelection(0);
                artSpinner.setSelection(0);
                testSpinner.setSelection(0);
            }
        });

        place2.addChangeListener(new AdapterChangeListener() {
            @Override
            public void countChanged() {
                modulSpinner.setSelection(0);
                artSpinner.setSelection(0);
                testSpinner.setSelection(0);
            }
        });
        place3.addChangeListener(new AdapterChangeListener() {
            @Override
            public void countChanged() {
                modulSpinner.setSelection(0);
                artSpinner.setSelection(0);
                testSpinner.setSelection(0);
            }
        });
        place4.addChangeListener(new AdapterChangeListener() {
            @Override
            public void countChanged() {
                modulSpinner.setSelection(0);
                artSpinner.setSelection(0);
                testSpinner.setSelection(0);
            }
        });

        place5.addChangeListener(new AdapterChangeListener() {
            @Override
            public void countChanged() {
                modulSpinner.setSelection(0);
                artSpinner.setSelection(0);
                testSpinner.setSelection(0);
            }
        });
        place6.addChangeListener(new AdapterChangeListener() {
            @Override
            public void countChanged() {
                modulSpinner.setSelection(0);
                artSpinner.setSelection(0);
                testSpinner.setSelection(0);
            }
        });
        place7.addChangeListener(new AdapterChangeListener() {
            @Override
            public void countChanged() {
                modulSpinner.setSelection(0);
                artSpinner.setSelection(0);
                testSpinner.setSelection(0);
            }
        });
    }

    private void initSpinners() {
        initArtSpinner();
        initModulSpinner();
        initTestSpinner();
    }

    /**
     * Enter, Tab or D-pad center on key-down looks up the uppercased field text; a hit shows all
     * level rows and places the result, a miss shows a toast and plays the fail tone. The field is
     * cleared either way, and returning true consumes the key so it isn't handled again.
     */
    private void initSearcher() {
        final Searcher searcherComponent = ((SearcherRow) standortBarcode).getSearcher();
        searcherComponent.setKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_TAB || keyCode == KeyEvent.KEYCODE_ENTER) {
                        Place place = searcherComponent.searchPlace(standortBarcode.getText().toString().toUpperCase());
                        if (place != null) {
                            showPlaces();
                            addPlace(place);
                            standortBarcode.setText("");
                        } else {
                            // The message reads the field text before the following line clears
                            // it, so this order must stay.
                            Toaster.show(CriteriaActivity.this, getString(R.string.search_data_not_found, standortBarcode.getText()));
                            Player.play(Tones.FAIL, CriteriaActivity.this);
                            standortBarcode.setText("");
                        }

                        return true;
                    }
                }
                return false;
            }
        });

        // Choosing a suggestion from the search list does the same as a found barcode, but takes
        // the Place directly from the adapter without a lookup.
        searcherComponent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Place place = (Place) searcherComponent.getAdapter().getItem(position);
                showPlaces();
                addPlace(place);
                standortBarcode.setText("");
            }
        });
    }

    /**
     * All seven rows are made visible because a searched place may belong to any level.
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
     * Reloads the type list for the place, filtered by the selected module or by 0 when none is
     * selected, then shows the module and type rows only if the adapter holds more than one entry.
     * The place's subclass picks which level row receives it. Returns false only for a null place.
     */
    private boolean addPlace(Place newPlace) {
        boolean added = false;
        if (newPlace != null) {
            Modul modul = (Modul) modulSpinner.getSelectedItem();
            artAdapter.loadArtsByPlaceAndModule(newPlace, modul != null ? modul.getLfdNr() : 0);
            lastSelectedPlace = newPlace;

            if (artAdapter.getCount() > 1) {
                modulAdapter.loadModules(newPlace);
                showModuleArt();
            } else {
                hideModuleArt();
            }
            // A Place that is none of Place1 to Place7 still becomes lastSelectedPlace and returns
            // true, but fills no row.
            if (newPlace instanceof Place1) {
                ((StandortRow) place1).setPlace(newPlace);
            } else if (newPlace instanceof Place2) {
                ((StandortRow) place2).setPlace(newPlace);
            } else if (newPlace instanceof Place3) {
                ((StandortRow) place3).setPlace(newPlace);
            } else if (newPlace instanceof Place4) {
                ((StandortRow) place4).setPlace(newPlace);
            } else if (newPlace instanceof Place5) {
                ((StandortRow) place5).setPlace(newPlace);
            } else if (newPlace instanceof Place6) {
                ((StandortRow) place6).setPlace(newPlace);
            } else if (newPlace instanceof Place7) {
                ((StandortRow) place7).setPlace(newPlace);
            }
            added = true;


        }

        return added;
    }

    private void hideModuleArt() {
        modulWrapper.setVisibility(View.GONE);
        artWrapper.setVisibility(View.GONE);
    }

    private void showModuleArt() {
        modulWrapper.setVisibility(View.VISIBLE);
        artWrapper.setVisibility(View.VISIBLE);
    }

    /**
     * Selecting a type with a positive lfdNr does four things. If no real module is chosen yet, it
     * selects the type's own module. It then loads the type's test reasons, with an empty entry in
     * front, and auto-selects the reason when exactly one exists; for example, one reason gives a
     * list size of 2 and selects index 1. Last, it refreshes the radios and the continue button.
     * Entries without a positive lfdNr change nothing.
     */
    private void initArtSpinner() {
        artSpinner = (Spinner) findViewById(R.id.art_spinner);
        artAdapter = new MATAdapter(this);
        artSpinner.setAdapter(artAdapter);

        artWrapper = (LinearLayout) findViewById(R.id.art_wrapper);
        artSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Art art = (Art) artSpinner.getItemAtPosition(position);
                if (art != null && art.getLfdNr() > 0) {
                    Modul modul = (Modul) modulSpinner.getSelectedItem();
                    if (modul == null || modul.getLfdNr() < 1) {
                        // The module chosen here is the type's own, so the module listener's id
                        // comparison matches and it does not reload the type list.
                        selectModul(art.getModulId());
                    }
                    prufanlassList = prufanlassDAO.findByArtAndRight(art.getLfdNr());
                    // empty entry first, meaning "nothing selected"
                    prufanlassList.add(0, new Prufanlass());
                    ArrayAdapter<Prufanlass> spinnerArrayAdapter = new ArrayAdapter<Prufanlass>(CriteriaActivity.this, R.layout.simple_spinner_item, prufanlassList);
                    testSpinner.setAdapter(spinnerArrayAdapter);
                    if (prufanlassList.size() == 2) {
                        testSpinner.setSelection(1);
                    }
                    enableRadioButtons(art);
                    checkContinueButton();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Scans every module entry and selects each one whose lfdNr matches, so the last match wins;
     * with no match the selection stays unchanged.
     */
    private void selectModul(int modulId) {

        for (int i = 0; i < modulSpinner.getCount(); i++) {
            Modul modul = (Modul) modulSpinner.getItemAtPosition(i);
            if (modul.getLfdNr() == modulId) {
                modulSpinner.setSelection(i);
            }
        }

    }

    /**
     * For a real module, the type list is reloaded and reset to position 0 only if the module has
     * types and the selected type belongs to a different module. An entry without a positive lfdNr
     * reloads the types unfiltered, with the same 0 that addPlace uses when no module is chosen.
     */
    private void initModulSpinner() {
        modulWrapper = (LinearLayout) findViewById(R.id.modul_wrapper);
        modulSpinner = (Spinner) findViewById(R.id.modul_spinner);
        modulAdapter = new MATAdapter(this);
        modulSpinner.setAdapter(modulAdapter);

        modulSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Modul modul = (Modul) modulSpinner.getItemAtPosition(position);
                if (modul.getLfdNr() > 0) {
                    Art art = (Art) artSpinner.getSelectedItem();
                    boolean hasArts = modulAdapter.hasArts(modul);
                    if (hasArts) {
                        if (art.getModulId() != modul.getLfdNr()) {
                            artAdapter.loadArtsByPlaceAndModule(lastSelectedPlace, modul.getLfdNr());
                            artSpinner.setSelection(0);
                        }
                    }

                } else {
                    artAdapter.loadArtsByPlaceAndModule(lastSelectedPlace, modul.getLfdNr());
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Test needs the TEST right on the type's module plus at least one real reason; location needs
     * the LOCATION_SWAP right. If the checked option becomes disabled while the other stays
     * enabled, the check moves over. For example, test checked but no reasons makes test disabled
     * and checks location. With both disabled, the checks stay as they are.
     */
    private void enableRadioButtons(Art art) {

        testRadio.setEnabled(app.getModuleRightsController().hasRightOnModulAndRight(art.getModulId(), ModuleRightEnum.TEST) && prufanlassList.size() > 1);
        locationRadio.setEnabled(app.getModuleRightsController().hasRightOnModulAndRight(art.getModulId(), ModuleRightEnum.LOCATION_SWAP));

        if (testRadio.isChecked() && testRadio.isEnabled()) {
            testWrapper.setVisibility(View.VISIBLE);
        }
        // The reason spinner is hidden whenever test is unavailable, even if test is still
        // checked.
        if (!testRadio.isEnabled()) {
            testWrapper.setVisibility(View.GONE);
        }

        if (testRadio.isEnabled() && !locationRadio.isEnabled() && locationRadio.isChecked()) {
            testRadio.setChecked(true);
        } else if (!testRadio.isEnabled() && locationRadio.isEnabled() && testRadio.isChecked()) {
            locationRadio.setChecked(true);
        }
    }

    /**
     * Continue is allowed on the test path only when test is enabled, checked and a reason with a
     * positive lfdNr is selected. On the location path it is allowed when location is enabled and
     * checked.
     */
    private void checkContinueButton() {
        continueButton.setEnabled((testRadio.isEnabled() && testRadio.isChecked() && (testSpinner.getSelectedItem() != null && ((Prufanlass) testSpinner.getSelectedItem()).getLfdNr() > 0)) || (locationRadio.isEnabled() && locationRadio.isChecked()));
    }

    private void initTestSpinner() {
        testSpinner = (Spinner) findViewById(R.id.prufunlass_spinner);
        testSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Prufanlass prufanlass = (Prufanlass) testSpinner.getItemAtPosition(position);
                // The empty entry at position 0 has no positive lfdNr, so it disables continue on
                // the test path.
                checkContinueButton();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Continue does nothing unless a type with a positive lfdNr is selected. The test branch is
     * tried first and needs a real reason; otherwise a checked location radio is used. Both
     * branches save the card before starting LaufkarteActivity, then call finish so this screen is
     * not returned to. If neither branch applies, the prepared intent is dropped.
     */
    private void initButtons() {
        continueButton = (Button) findViewById(R.id.next_button);
        testRadio = (RadioButton) findViewById(R.id.radio_test);
        locationRadio = (RadioButton) findViewById(R.id.radio_location);

        keineRadio = (RadioButton) findViewById(R.id.none_radio);
        vorlRadio = (RadioButton) findViewById(R.id.lead_radio);
        falligRadio = (RadioButton) findViewById(R.id.due_radio);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (artSpinner.getSelectedItem() != null && ((Art) artSpinner.getSelectedItem()).getLfdNr() > 0) {
                    Intent intent = new Intent(CriteriaActivity.this, LaufkarteActivity.class);
                    intent.putExtra("artId", ((Art) artSpinner.getSelectedItem()).getLfdNr());
                    intent.putExtra("place", findLastPlace());

                    if (testRadio.isChecked() && testSpinner.getSelectedItem() != null && ((Prufanlass) testSpinner.getSelectedItem()).getLfdNr() > 0) {
                        // The card and its device rows are written before the next screen starts,
                        // because that screen is opened with the card already set on the
                        // application object.
                        saveLaufkarte(((Art) artSpinner.getSelectedItem()).getLfdNr(), findLastPlace());
                        intent.putExtra("prufanlass", (Prufanlass) testSpinner.getSelectedItem());
                        intent.putExtra("requestCode", PRUFANLASS_REQUEST_CODE);
                        startActivity(intent);
                        finish();
                    } else if (locationRadio.isChecked()) {
                        saveLaufkarte(((Art) artSpinner.getSelectedItem()).getLfdNr(), findLastPlace());
                        intent.putExtra("requestCode", LOCATION_SWAP_REQUEST_CODE);
                        startActivity(intent);
                        finish();
                    }


                }


            }
        });

        // Checking test re-evaluates continue and shows the reason spinner; the spinner is hidden
        // only when test ends up unchecked.
        testRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (testRadio.isChecked()) {
                    checkContinueButton();
                    testWrapper.setVisibility(View.VISIBLE);
                } else {
                    testWrapper.setVisibility(View.GONE);
                }
            }
        });

        locationRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing location hides the reason spinner, since a location swap needs no test
                // reason.
                if (locationRadio.isChecked()) {
                    checkContinueButton();
                    testWrapper.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Finds the devices of the type at the given place and inserts a card tagged with reason 1 for
     * test or 0 for location swap; a test id is set only on the test path. The card is inserted
     * and stored on the application object before any device rows, which link to it through its
     * lfdNr.
     */
    private void saveLaufkarte(int artId, Place lastPlace) {
        List<Device> deviceList = new DeviceDAO(app).findByArtAndStandort(artId, lastPlace);
        LaufkarteDAO laufkarteDAO = new LaufkarteDAO(app);

        Laufkarte laufkarte = new Laufkarte();
        // The card's lfdNr is the logged-in user id cast to int, and every device row below
        // references it.
        laufkarte.setLfdNr((int) app.getSystemInfo().getLoggedUserId());
        laufkarte.setReason(testRadio.isChecked() ? 1 : 0);
        if (testRadio.isChecked()) {
            laufkarte.setTestId(((Prufanlass) testSpinner.getSelectedItem()).getLfdNr());
        }

        laufkarteDAO.insert(laufkarte);
        app.setLaufkarte(laufkarte);

        LaufkarteDeviceDAO laufkarteDeviceDAO = new LaufkarteDeviceDAO(app);
        PrsWartDAO prsWartDAO = new PrsWartDAO(app);
        // no filter: every device; otherwise only devices with a warning or overdue interval
        for (Device device : deviceList) {
            // The full set is taken when "none" is checked and also when no filter radio is
            // checked at all.
            if (keineRadio.isChecked() || (!keineRadio.isChecked() && !vorlRadio.isChecked() &&
                    !falligRadio.isChecked())) {
                laufkarteDeviceDAO.insert(device, laufkarte.getLfdNr());
            } else if (vorlRadio.isChecked()) {
                // Loads the device's maintenance records and inserts the device once if any record
                // is in its warning window; break stops it from being inserted twice.
                device.setPrswartList(prsWartDAO.findByDeviceAndMAT(device), app.getSystemInfo().getIntervalWarning());

                for (PrsWart prsWart : device.getPrswartList()) {
                    if (prsWart.isWarning(app.getSystemInfo().getIntervalWarning())) {
                        laufkarteDeviceDAO.insert(device, laufkarte.getLfdNr());
                        break;
                    }
                }

            } else if (falligRadio.isChecked()) {
                // Same as the warning case, but a device qualifies only when one of its records
                // has a bad interval.
                device.setPrswartList(prsWartDAO.findByDeviceAndMAT(device), app.getSystemInfo().getIntervalWarning());

                for (PrsWart prsWart : device.getPrswartList()) {
                    if (prsWart.isBadInterval()) {
                        laufkarteDeviceDAO.insert(device, laufkarte.getLfdNr());
                        break;
                    }
                }
            }
        }


    }

    /**
     * Keeps the place of the last level row whose place has a positive lfdNr, so with rows in the
     * order added the deepest filled level wins. For example, levels 1 to 3 set and level 4 empty
     * return the level 3 place. Returns null when no row has one.
     */
    private Place findLastPlace() {
        Place place = null;

        for (EditRow row : edits.getEdits()) {
            if (row instanceof StandortRow) {
                if (((StandortRow) row).getPlace() != null && ((StandortRow) row).getPlace().getLfdNr() > 0) {
                    place = ((StandortRow) row).getPlace();
                }
            }
        }

        return place;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The up arrow is enabled here and mapped to back in onOptionsItemSelected.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration in onResume, paired with unregistering in onPause, limits scanner delivery
        // to while this screen is in the foreground.
        app.getExternalScannerService().registerExternalScanner(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.getExternalScannerService().unregisterExternalScanner(this);
    }

    /**
     * Only the first scanned value is used, uppercased and looked up at levels 1 to 7 in order,
     * where the first hit wins. Unlike a typed search, a miss gives no toast or tone, and neither
     * the row visibility nor the barcode field is changed.
     */
    @Override
    public void handleScannerData(List<String> scannedData) {
        if (!scannedData.isEmpty()) {
            String barcode = scannedData.get(0).toUpperCase();

            Place place = null;
            for (int level = 1; level <= 7; level++) {
                place = (Place) placeHelper.getPlaceDAO(level).findByBarcode(barcode);
                if (place != null) {
                    break;
                }
            }

            if (place != null) {
                addPlace(place);
            }
        }

    }

    /**
     * For a real place, the type list is cleared and reloaded. The module and type rows are shown
     * only with more than two entries, and index 1 is auto-selected with exactly two. The place's
     * level is also recorded. An empty selection clears and hides the types only if it comes from
     * the recorded level; for example, after picking at level 3, emptying level 3 clears them but
     * emptying level 2 does not.
     */
    @Override
    public void onSpinnerSelectionChanged(int level, Place place) {

        if (place != null && place.getLfdNr() > 0) {
            Modul modul = (Modul) modulSpinner.getSelectedItem();
            artAdapter.clear();
            artAdapter.loadArtsByPlaceAndModule(place, modul != null ? modul.getLfdNr() : 0);
            lastSelectedPlace = place;

            if (artAdapter.getCount() > 2) {
                modulAdapter.loadModules(place);
                showModuleArt();
            } else {
                hideModuleArt();
            }
            if (artAdapter.getCount() == 2) {
                artSpinner.setSelection(1);
            }
            lastSelectedPlaceLevel = place.getLevel();
        } else if (place != null && lastSelectedPlaceLevel == place.getLevel()) {
            artAdapter.clear();
            hideModuleArt();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // result of the barcode scan activity
        if (requestCode == 278978989 && resultCode == RESULT_OK) {
            String barcode = intent.getStringExtra("SCAN_RESULT");

            // The scanned value goes into the search field, which is then focused, so the
            // dispatched Enter key-down reaches the search key listener and runs the same lookup
            // as a typed barcode.
            standortBarcode.setText(barcode);
            standortBarcode.focus();
            KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
            dispatchKeyEvent(keyEvent);
        }

    }
}
