/*
 * Provides a screen for editing a SettingsBestandeFilter: up to seven place levels, a from/to date
 * range, a cascading Modul, Art and Typ choice, and one of four stock-level options. onCreate
 * reads the previous filter from the "filter" intent extra and uses it to fill every widget.
 * Saving copies the widgets into a new filter and starts BestandeActivity with it. Going back
 * compares the widgets with the previous filter to decide whether to ask before discarding
 * changes. While the screen is in the foreground, barcodes from the external scanner and from a
 * scan result are turned into place selections.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.bestande.BestandeActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.EditsManager;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.MATAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.DatePickerClearDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.StandortsGroupLayout;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Art;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Modul;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SettingsBestandeFilter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Typ;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.CancelChangesDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Registers itself with the app's ExternalScannerService between onResume and onPause, so
 * handleScannerData only receives scans while this screen is in front.
 */
public class SettingsBestandeActivity extends Activity implements ExternalScannerService.ExternalScannerDataHandler {

    private GalnenorApp app;

    private PlaceHelper placeHelper;

    /**
     * Taken from the place layout in initPlaces; isDirty asks it first whether any place field
     * changed.
     */
    private EditsManager edits;

    /**
     * Shared by both date fields: each picker opens at the last date picked in either field, or at
     * today if none has been picked.
     */
    private final Calendar myCalendar = Calendar.getInstance();

    private EditText dateFrom, dateTo;

    private RadioButton mindestRadioButton, meldeRadioButton, sollRadioButton, alleRadioButton;

    private Spinner modulSpinner, artSpinner, typeSpinner;

    private LinearLayout artWrapper, typeWrapper;

    private TextView artLabel, typeLabel;

    private MATAdapter modulAdapter, artAdapter, typeAdapter;

    private StandortsGroupLayout standortsGroupLayout;

    private DateFormat dateFormat;

    /**
     * Starts empty and is filled only by onSave, just before it is sent to BestandeActivity.
     */
    private SettingsBestandeFilter settingsBestandeFilter;

    /**
     * The filter the screen was opened with. It seeds the widgets and is the baseline for every
     * dirty check, and back navigation sends it on unchanged.
     */
    private SettingsBestandeFilter previousSettingsBestandeFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_bestande);
        app = (GalnenorApp) getApplication();
        placeHelper = new PlaceHelper(app);
        // If the extra is missing, an empty filter is used, so the init methods can call its
        // getters without null checks on the filter itself.
        if (IntentCompatEx.getSerializableExtra(getIntent(),"filter",SettingsBestandeFilter.class) != null) {
            previousSettingsBestandeFilter = IntentCompatEx.getSerializableExtra(getIntent(),"filter",SettingsBestandeFilter.class);
        } else {
            previousSettingsBestandeFilter = new SettingsBestandeFilter();
        }

        // The caller sets this flag; it also changes where back navigation goes in onBackPressed.
        if (getIntent().getBooleanExtra("limitReached", false))
        {
            Toaster.show(this, getString(R.string.query_limit_reached));
        }

        settingsBestandeFilter = new SettingsBestandeFilter();
        dateFormat = DateUtils.getDateFormat(getApplicationContext());
        // The order matters: initPreviousFilterSettings needs the radio buttons found by
        // initButtons, and initButtonsListeners runs last so that checkAlleButton can check "alle"
        // when the previous filter set no option.
        initPlaces();
        initEdits();
        initSpinners();
        initButtons();
        // load filter values from previous filter settings
        initPreviousFilterSettings();
        initButtonsListeners();
    }

    private void initPlaces() {
        // A throwaway Device carries the previous filter's seven places into StandortsGroupLayout,
        // which takes its initial places from a Device.
        Device device = new Device();
        device.setPlace1(previousSettingsBestandeFilter.getPlace1());
        device.setPlace2(previousSettingsBestandeFilter.getPlace2());
        device.setPlace3(previousSettingsBestandeFilter.getPlace3());
        device.setPlace4(previousSettingsBestandeFilter.getPlace4());
        device.setPlace5(previousSettingsBestandeFilter.getPlace5());
        device.setPlace6(previousSettingsBestandeFilter.getPlace6());
        device.setPlace7(previousSettingsBestandeFilter.getPlace7());
        standortsGroupLayout = new StandortsGroupLayout(this, (LinearLayout) findViewById(R.id.standort_group_layout), device, null, null, false, true, 7, false);

        edits = standortsGroupLayout.getEditsManager();
    }

    private void initEdits() {
        dateFrom = (EditText) findViewById(R.id.date_from);
        if(previousSettingsBestandeFilter.getDateFrom() != null) {
            dateFrom.setText(DateConverter.getLocalFormattedDate(previousSettingsBestandeFilter.getDateFrom(), this));
        }
        initDatePicker(dateFrom);

        dateTo = (EditText) findViewById(R.id.date_to);
        if(previousSettingsBestandeFilter.getDateTo() != null) {
            dateTo.setText(DateConverter.getLocalFormattedDate(previousSettingsBestandeFilter.getDateTo(), this));
        }
        initDatePicker(dateTo);
    }

    private void initDatePicker(final EditText dateEdit) {
        dateEdit.setOnClickListener(view -> showDatePicker(dateEdit));
    }

    /**
     * monthOfYear and Calendar.MONTH are both zero-based, so the picker values go into the
     * calendar without an offset. The isShown check skips the callback when the picker view is not
     * on screen.
     */
    private DatePickerDialog.OnDateSetListener getDateListener(EditText dateEdit) {
        return (view, year, monthOfYear, dayOfMonth) -> {
            if (view.isShown()) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                dateEdit.setText(dateFormat.format(myCalendar.getTime()));
            }
        };
    }

    /**
     * The neutral button is rewired after show(), because dialog buttons exist only once the
     * dialog is shown. It empties the field, and onSave later reads that empty text as the date.
     */
    private void showDatePicker(EditText dateEdit) {
        DatePickerClearDialog dialog = new DatePickerClearDialog(SettingsBestandeActivity.this,
                getDateListener(dateEdit),
                myCalendar.get(Calendar.YEAR),
                myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
        //clear button functionality
        dialog.getButton(DatePickerDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
            dateEdit.setText("");
            dialog.cancel();
        });
        //cancel button
        dialog.getButton(DatePickerDialog.BUTTON_NEGATIVE).setOnClickListener(v -> {
            dialog.cancel();
        });

    }

    private void initButtons() {
        mindestRadioButton = (RadioButton) findViewById(R.id.mindest_radio);
        meldeRadioButton = (RadioButton) findViewById(R.id.melde_radio);
        sollRadioButton = (RadioButton) findViewById(R.id.soll_radio);
        alleRadioButton = (RadioButton) findViewById(R.id.alle_radio);
    }

    /**
     * The four buttons are not in a mutually exclusive group, so each listener clears the other
     * three by hand. A RadioButton click has already set checked before the listener runs, so the
     * selected flag records the state before the click and lets a second click on the same button
     * uncheck it.
     */
    private void initButtonsListeners() {
        checkAlleButton();
        // Example: with mindest selected, clicking mindest unchecks it and the rest, no button is
        // checked, and checkAlleButton then checks alle. Because of this, clicking alle while it
        // is selected leaves it checked.
        mindestRadioButton.setOnClickListener(v -> {
            if(mindestRadioButton.isSelected()){
                mindestRadioButton.setChecked(false);
                mindestRadioButton.setSelected(false);
            }
            else{
                mindestRadioButton.setChecked(true);
                mindestRadioButton.setSelected(true);
            }
            meldeRadioButton.setChecked(false);
            meldeRadioButton.setSelected(false);
            sollRadioButton.setChecked(false);
            sollRadioButton.setSelected(false);
            alleRadioButton.setChecked(false);
            alleRadioButton.setSelected(false);
            checkAlleButton();
        });
        meldeRadioButton.setOnClickListener(v -> {
            if(meldeRadioButton.isSelected()){
                meldeRadioButton.setChecked(false);
                meldeRadioButton.setSelected(false);
            }
            else{
                meldeRadioButton.setChecked(true);
                meldeRadioButton.setSelected(true);
            }
            mindestRadioButton.setChecked(false);
            mindestRadioButton.setSelected(false);
            sollRadioButton.setChecked(false);
            sollRadioButton.setSelected(false);
            alleRadioButton.setChecked(false);
            alleRadioButton.setSelected(false);
            checkAlleButton();
        });
        sollRadioButton.setOnClickListener(v -> {
            if(sollRadioButton.isSelected()){
                sollRadioButton.setChecked(false);
                sollRadioButton.setSelected(false);
            }
            else{
                sollRadioButton.setChecked(true);
                sollRadioButton.setSelected(true);
            }
            mindestRadioButton.setChecked(false);
            mindestRadioButton.setSelected(false);
            meldeRadioButton.setChecked(false);
            meldeRadioButton.setSelected(false);
            alleRadioButton.setChecked(false);
            alleRadioButton.setSelected(false);
            checkAlleButton();
        });
        alleRadioButton.setOnClickListener(v -> {
            if(alleRadioButton.isSelected()){
                alleRadioButton.setChecked(false);
                alleRadioButton.setSelected(false);
            }
            else{
                alleRadioButton.setChecked(true);
                alleRadioButton.setSelected(true);
            }
            mindestRadioButton.setChecked(false);
            mindestRadioButton.setSelected(false);
            meldeRadioButton.setChecked(false);
            meldeRadioButton.setSelected(false);
            sollRadioButton.setChecked(false);
            sollRadioButton.setSelected(false);
            checkAlleButton();
        });
    }

    /**
     * Keeps the rule that at least one option is always checked by falling back to "alle".
     */
    private void checkAlleButton(){
        if(!mindestRadioButton.isChecked() && !meldeRadioButton.isChecked() && !sollRadioButton.isChecked() && !alleRadioButton.isChecked()){
            alleRadioButton.setSelected(true);
            alleRadioButton.setChecked(true);
        }
    }

    private void initSpinners() {
        initModulSpinner();
        artWrapper = (LinearLayout) findViewById(R.id.art_wrapper);
        artLabel = (TextView) findViewById(R.id.art_label);
        initArtSpinner();
        typeWrapper = (LinearLayout) findViewById(R.id.typ_wrapper);
        typeLabel = (TextView) findViewById(R.id.typ_label);
        initTypeSpinner();
    }

    /**
     * The Art row is shown only for a real Modul (LfdNr above 0) that has Arts. Otherwise the row
     * is hidden and the Art filter is cleared.
     */
    private void initModulSpinner() {
        modulSpinner = (Spinner) findViewById(R.id.modul_spinner);
        modulAdapter = new MATAdapter(this);
        modulAdapter.loadModulesForBestandeSettings();
        modulSpinner.setAdapter(modulAdapter);
        // The previous Modul is found by its name in the loaded list, so the spinner restores it
        // by text and not by object identity.
        if (previousSettingsBestandeFilter.getModulFilter() != null) {
            modulSpinner.setSelection(modulAdapter.getIdOf(previousSettingsBestandeFilter.getModulFilter().getBezeich()));
        }

        modulSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Modul selectedModul = (Modul) modulSpinner.getItemAtPosition(position);
                if (selectedModul.getLfdNr() > 0) {
                    if(modulAdapter.hasArts(selectedModul)) {
                        artWrapper.setVisibility(View.VISIBLE);
                        artLabel.setVisibility(View.VISIBLE);
                        // The Art list is reloaded on every Modul change. If the previous filter
                        // had an Art, it is looked up by name in the new list; otherwise the first
                        // entry is selected.
                        artAdapter.loadArts(selectedModul);
                        if (previousSettingsBestandeFilter.getArtFilter() != null) {
                            artSpinner.setSelection(artAdapter.getIdOf(previousSettingsBestandeFilter.getArtFilter().getBezeich()));
                        }
                        else{
                            artSpinner.setSelection(0);
                        }
                    } else {
                        settingsBestandeFilter.setArtFilter(null);
                        artWrapper.setVisibility(View.GONE);
                        artLabel.setVisibility(View.GONE);
                    }
                } else {
                    settingsBestandeFilter.setArtFilter(null);
                    artWrapper.setVisibility(View.GONE);
                    artLabel.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Starts with an empty adapter; the Modul listener fills it once a Modul is chosen, so nothing
     * is loaded here.
     */
    private void initArtSpinner() {
        artSpinner = (Spinner) findViewById(R.id.art_spinner);
        artAdapter = new MATAdapter(this);
        //DO NOT LOAD ARTS HERE

        artSpinner.setAdapter(artAdapter);
        artSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Works like the Modul listener one level down: a real Art with Types shows and
                // fills the Typ row and reselects the previous Typ by name. Any other Art hides
                // the row.
                Art selectedArt = (Art) artSpinner.getItemAtPosition(position);
                if(selectedArt.getLfdNr() > 0) {
                    if (artAdapter.hasTypes(selectedArt)) {
                        typeWrapper.setVisibility(View.VISIBLE);
                        typeLabel.setVisibility(View.VISIBLE);
                        typeAdapter.loadTypes(selectedArt);
                        if (previousSettingsBestandeFilter.getTypFilter() != null) {
                            typeSpinner.setSelection(typeAdapter.getIdOf(previousSettingsBestandeFilter.getTypFilter().getBezeich()));
                        }
                        else{
                            typeSpinner.setSelection(0);
                        }
                    } else {
                        typeWrapper.setVisibility(View.GONE);
                        typeLabel.setVisibility(View.GONE);
                    }
                } else {
                    typeWrapper.setVisibility(View.GONE);
                    typeLabel.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Filled only by the Art listener. Its selection listener does nothing, because the chosen Typ
     * is read directly in onSave.
     */
    private void initTypeSpinner() {
        typeSpinner = (Spinner) findViewById(R.id.typ_spinner);
        typeAdapter = new MATAdapter(this);
        // DO NOT LOAD TYPES HERE
        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Only the first true option is restored, checked in the order alle, mindest, melde, soll. If
     * none is true, no button is checked here and checkAlleButton later falls back to alle.
     */
    private void initPreviousFilterSettings() {
        if(previousSettingsBestandeFilter.isAlleOption()){
            alleRadioButton.setChecked(true);
            alleRadioButton.setSelected(true);
        }
        else if(previousSettingsBestandeFilter.isMindestOption()){
            mindestRadioButton.setChecked(true);
            mindestRadioButton.setSelected(true);
        }
        else if(previousSettingsBestandeFilter.isMeldeOption()){
            meldeRadioButton.setChecked(true);
            meldeRadioButton.setSelected(true);
        }
        else if(previousSettingsBestandeFilter.isSollOption()){
            sollRadioButton.setChecked(true);
            sollRadioButton.setSelected(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_common_test, menu);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    /**
     * Save builds the new filter and opens BestandeActivity with it. Home closes this screen
     * without sending any filter.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_save) {
            onSave();
            Intent intent = new Intent(SettingsBestandeActivity.this, BestandeActivity.class);
            intent.putExtra("filter",settingsBestandeFilter);
            startActivity(intent);
            return true;
        }
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies the widgets into settingsBestandeFilter. Dates go from display format to database
     * format, and places come from the layout's seven levels.
     */
    private void onSave() {
        settingsBestandeFilter.setDateFrom(DateConverter.getDbFormattedDate(dateFrom.getText().toString(), this));
        settingsBestandeFilter.setDateTo(DateConverter.getDbFormattedDate(dateTo.getText().toString(), this));
        settingsBestandeFilter.setPlace1(standortsGroupLayout.getPlace1Object());
        settingsBestandeFilter.setPlace2(standortsGroupLayout.getPlace2Object());
        settingsBestandeFilter.setPlace3(standortsGroupLayout.getPlace3Object());
        settingsBestandeFilter.setPlace4(standortsGroupLayout.getPlace4Object());
        settingsBestandeFilter.setPlace5(standortsGroupLayout.getPlace5Object());
        settingsBestandeFilter.setPlace6(standortsGroupLayout.getPlace6Object());
        settingsBestandeFilter.setPlace7(standortsGroupLayout.getPlace7Object());
        // The selected Modul is stored as is, even an entry with LfdNr 0 or below.
        settingsBestandeFilter.setModulFilter((Modul) modulSpinner.getSelectedItem());
        Art art = (Art) artSpinner.getSelectedItem();
        // An Art with LfdNr 0 or below, an empty list or a hidden Art row is saved as no Art filter.
        if(art!=null && art.getLfdNr()>0 && artWrapper.getVisibility() == View.VISIBLE)
            settingsBestandeFilter.setArtFilter((Art) artSpinner.getSelectedItem());
        else
            settingsBestandeFilter.setArtFilter(null);
        Typ type = (Typ) typeSpinner.getSelectedItem();
        // A Typ is stored only when both the Art and Typ rows are visible. This way a Typ left
        // behind from an earlier Art, or under a hidden Art row, is not saved.
        if(type!=null && type.getLfdNr()>0 && artWrapper.getVisibility() == View.VISIBLE && typeWrapper.getVisibility() == View.VISIBLE)
            settingsBestandeFilter.setTypFilter((Typ) typeSpinner.getSelectedItem());
        else
            settingsBestandeFilter.setTypFilter(null);

        // All four flags are written from the current check state, so at most one of them is true
        // after the listeners' handling.
        settingsBestandeFilter.setMeldeOption(meldeRadioButton.isChecked());
        settingsBestandeFilter.setMindestOption(mindestRadioButton.isChecked());
        settingsBestandeFilter.setSollOption(sollRadioButton.isChecked());
        settingsBestandeFilter.setAlleOption(alleRadioButton.isChecked());
    }

    /**
     * Checks places first, then Modul, Art, Typ, dates and options, and stops at the first change
     * it finds.
     */
    public boolean isDirty() {
        if (edits.isDirty()) { return true; }
        if (isModulDirty()) { return true; }
        if (isArtDirty()) { return true; }
        if (isTypDirty()) { return true; }
        if (isDateFromDirty()) { return true; }
        if (isDateToDirty()) { return true; }
        return isOptionDirty();
    }

    /**
     * Compares display texts, with a null on either side taken as "". Example: if the previous
     * filter had no Modul and the spinner shows an entry with non-empty text, this reports dirty.
     */
    private boolean isModulDirty() {
        String selectedModulText = "";
        if(modulSpinner.getSelectedItem() != null)
            selectedModulText = modulSpinner.getSelectedItem().toString();
        String prevModulText = "";
        if(previousSettingsBestandeFilter.getModulFilter() != null)
            prevModulText = previousSettingsBestandeFilter.getModulFilter().toString();
        return !selectedModulText.equals(prevModulText);
    }
    private boolean isArtDirty() {
        String selectedArtText = "";
        if(artSpinner.getSelectedItem() != null)
            selectedArtText = artSpinner.getSelectedItem().toString();
        String prevArtText = "";
        if(previousSettingsBestandeFilter.getArtFilter() != null)
            prevArtText = previousSettingsBestandeFilter.getArtFilter().toString();
        return !selectedArtText.equals(prevArtText);
    }
    private boolean isTypDirty() {
        String selectedTypText = "";
        if(typeSpinner.getSelectedItem() != null)
            selectedTypText = typeSpinner.getSelectedItem().toString();
        String prevTypText = "";
        if(previousSettingsBestandeFilter.getTypFilter() != null)
            prevTypText = previousSettingsBestandeFilter.getTypFilter().toString();
        return !selectedTypText.equals(prevTypText);
    }
    /**
     * With no previous date, any text in the field counts as a change. Otherwise the field text is
     * converted to database format and compared with the stored date string.
     */
    private boolean isDateFromDirty() {
        if(previousSettingsBestandeFilter.getDateFrom() == null)
            return !dateFrom.getText().toString().isEmpty();
        return !previousSettingsBestandeFilter.getDateFrom().equals(DateConverter.getDbFormattedDate(dateFrom.getText().toString(), this));
    }
    private boolean isDateToDirty() {
        if(previousSettingsBestandeFilter.getDateTo() == null)
            return !dateTo.getText().toString().isEmpty();
        return !previousSettingsBestandeFilter.getDateTo().equals(DateConverter.getDbFormattedDate(dateTo.getText().toString(), this));
    }
    /**
     * Reports dirty when melde, mindest or soll is checked now differently from the previous
     * filter. The "alle" button is not compared.
     */
    private boolean isOptionDirty() {
        return previousSettingsBestandeFilter.isMeldeOption() != meldeRadioButton.isChecked() ||
                previousSettingsBestandeFilter.isMindestOption() != mindestRadioButton.isChecked() ||
                previousSettingsBestandeFilter.isSollOption() != sollRadioButton.isChecked();
    }

    /**
     * Paired with onPause so the scanner service never holds this activity while it is in the
     * background.
     */
    @Override
    protected void onResume() {
        super.onResume();
        app.getExternalScannerService().registerExternalScanner(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.getExternalScannerService().unregisterExternalScanner(this);
    }

    /**
     * Both branches lead to the same place. If limitReached was set, the user goes to the main
     * activity; otherwise to BestandeActivity with the unchanged previous filter.
     */
    @Override
    @Deprecated
    public void onBackPressed() {
        if (isDirty()) {
            DialogInterface.OnClickListener onConfirm = (dialog, which) -> {
                if (getIntent().getBooleanExtra("limitReached",false)) {
                    GalnenorApp.redirectToMainActivity(SettingsBestandeActivity.this);
                } else {
                    Intent intent = new Intent(SettingsBestandeActivity.this, BestandeActivity.class);
                    intent.putExtra("filter", previousSettingsBestandeFilter);
                    startActivity(intent);
                }
            };
            // Passing null for the second listener means dismissing the dialog only closes it and
            // the user stays on this screen.
            new CancelChangesDialog(this, onConfirm, null).show();
        } else if (getIntent().getBooleanExtra("limitReached",false)) {
            GalnenorApp.redirectToMainActivity(SettingsBestandeActivity.this);
        } else {
            Intent intent = new Intent(SettingsBestandeActivity.this, BestandeActivity.class);
            intent.putExtra("filter", previousSettingsBestandeFilter);
            startActivity(intent);
        }
    }

    /**
     * Uses only the first scanned string, upper-cased, and searches place levels 1 to 7 in order.
     * Example: if the barcode exists at levels 3 and 5, the level 3 place is added. A barcode
     * found at no level is ignored.
     */
    @Override
    public void handleScannerData(List<String> data) {
        if (data.isEmpty()) {
            return;
        }
        String scan = data.get(0).toUpperCase();
        Place place = null;
        for (int i = 1; i <= 7; i++) {
            place = placeHelper.getPlaceDAO(i).findByBarcode(scan);
            if (place != null) {
                break;
            }
        }
        if (place != null) {
            standortsGroupLayout.addPlace(place);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // result of an external barcode scan: put it into the place barcode field and confirm with enter
        if (requestCode == 278978989 && resultCode == Activity.RESULT_OK) {
            final String scanResult = data.getStringExtra("SCAN_RESULT");
            standortsGroupLayout.getStandortBarcode().setText(scanResult);
            standortsGroupLayout.getStandortBarcode().focus();

            // Only a key-down Enter is dispatched. It goes to the barcode field, which got focus
            // just before, so the focus call must come first.
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        }
    }
}
