/*
 * Builds a filter screen for the intervals list from an IntervalsFilter passed in the "filter"
 * extra. The screen has a place group, a multi-select module spinner, and an art spinner and a
 * type spinner that depend on the module. Picking exactly one concrete module shows and loads the
 * art spinner, and a concrete art shows and loads the type spinner. Any other choice hides them
 * and clears the matching fields of the filter being built. Save copies places, modules, art and
 * type into a fresh IntervalsFilter, stores the permanent-place flag and the last place's UUID in
 * shared preferences and system info, then reopens IntervalleActivity with that filter. Back
 * compares the screen with the incoming filter, asks before discarding changes and returns the
 * incoming filter unchanged, while scanner barcodes received between onResume and onPause add the
 * matching place to the group.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.EditsManager;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.MATAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.intervalle.IntervalleActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.spinneradapters.MATCheckboxAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.StandortsGroupLayout;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Art;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.IntervalsFilter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Modul;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SystemInfo;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Typ;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.CancelChangesDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.FileUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings Screen for Intervalls
 */
public class SettingsIntervalsActivity extends Activity implements ExternalScannerService.ExternalScannerDataHandler{

    /**
     * Keys in the "local_settings" preferences: whether the last place is kept permanently, and
     * that place's UUID.
     */
    private static final String PERMA_STAN = "permaStan";
    private static final String PERMA_STAN_UUID = "permaStanUUID";

    private StandortsGroupLayout standortsGroupLayout;

    private MATCheckboxAdapter modulAdapter;
    private MATAdapter artAdapter;
    private MATAdapter typeAdapter;

    private Spinner modulSpinner;
    private Spinner artSpinner;
    private Spinner typeSpinner;

    private LinearLayout artWrapper;
    private TextView artLabel;
    private LinearLayout typeWrapper;
    private TextView typeLabel;

    private CheckBox permaStan;

    /**
     * currentSettings starts empty and is filled by onSave, apart from the module listener setting
     * art and type to null. previousSettings is the incoming filter: it preselects the widgets, is
     * the baseline for isDirty and is sent back unchanged on back.
     */
    private IntervalsFilter currentSettings;
    private IntervalsFilter previousSettings;

    private GalnenorApp app;
    private PlaceHelper placeHelper;

    private SharedPreferences preferences;

    /**
     * Edit tracker of the place group; its answer is the first check in isDirty.
     */
    private EditsManager edits;

    /**
     * While true, the module spinner's next onItemSelected call is ignored once. preSelectModul
     * sets it to false when the incoming filter has modules, so that first callback runs and can
     * show the art spinner for a single preselected module.
     */
    private boolean isFirstModulSelection = true;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_intervals);

        //init filterData
        if (IntentCompatEx.getSerializableExtra(getIntent(), "filter", IntervalsFilter.class) != null) {
            // With no filter extra, an empty IntervalsFilter is used, so later code calls its
            // getters without checking previousSettings for null.
            previousSettings = IntentCompatEx.getSerializableExtra(getIntent(), "filter", IntervalsFilter.class);
        } else {
            previousSettings = new IntervalsFilter();
        }

        app = (GalnenorApp) getApplication();
        currentSettings = new IntervalsFilter();

        // placeHelper must exist before initPrefs, which uses it to resolve the stored place UUID.
        // initPrefs also runs before initPlaces, so any place it sets on previousSettings is in
        // place before the place group is built.
        placeHelper = new PlaceHelper(app);

        //load persisted permaStan settings
        initPrefs();

        // initialize places section of the layout
        initPlaces();

        //create and fill spinners (modul, art, type, )
        initSpinners();

    }

    private void initPlaces() {
        // The Device only carries the seven place levels of the incoming filter into
        // StandortsGroupLayout, which prefills its inputs from it.
        Device device = new Device();
        device.setPlace1(previousSettings.getPlace1());
        device.setPlace2(previousSettings.getPlace2());
        device.setPlace3(previousSettings.getPlace3());
        device.setPlace4(previousSettings.getPlace4());
        device.setPlace5(previousSettings.getPlace5());
        device.setPlace6(previousSettings.getPlace6());
        device.setPlace7(previousSettings.getPlace7());

        LinearLayout group = (LinearLayout) findViewById(R.id.standort_group_layout);
        standortsGroupLayout = new StandortsGroupLayout(this, group, device,
                null,null, false, true, 7, false);
        // The group's EditsManager is kept so that isDirty can ask whether any place input
        // changed.
        edits = standortsGroupLayout.getEditsManager();

    }

    private void initSpinners() {
        initModulSpinner();

        // The art and type wrappers and labels are looked up here, before any spinner callback can
        // run, because both listeners toggle their visibility.
        artWrapper = (LinearLayout) findViewById(R.id.art_wrapper);
        artLabel = (TextView) findViewById(R.id.art_label);
        initArtSpinner();

        typeWrapper = (LinearLayout) findViewById(R.id.typ_wrapper);
        typeLabel = (TextView) findViewById(R.id.typ_label);
        initTypeSpinner();
    }

    private void initPrefs() {
        preferences = this.getSharedPreferences("local_settings", Context.MODE_PRIVATE);
        permaStan = (CheckBox) findViewById(R.id.perma_stan_check);
        // The saved permaStan flag, or false when nothing was ever saved.
        boolean permanentPlaceUUID = preferences.getBoolean(PERMA_STAN, false);

        permaStan.setChecked(permanentPlaceUUID);

        if (permanentPlaceUUID){
            // When the flag is on, the place stored under PERMA_STAN_UUID is looked up and set on
            // previousSettings. This overrides the place that came with the intent.
            previousSettings.setPlace(placeHelper.findPlaceByUUID(preferences.getString(PERMA_STAN_UUID, "")));
        }
    }

    /**
     * Initialize the {@link MATCheckboxAdapter} for the modul Spinner.
     * The only difference between this and {@link MATAdapter} is the fact
     * that this spinner makes it possible to choose several modules instead
     * of just one. Other than that, creating it is basically the same
     */
    private void initModulSpinner() {
        modulSpinner = (Spinner) findViewById(R.id.modul_spinner);
        modulAdapter = new MATCheckboxAdapter(this);
        modulAdapter.loadAllModulesAndAddButton();
        modulSpinner.setAdapter(modulAdapter);
        modulAdapter.setSpinner(modulSpinner);

        //if modul filter exists, select
        preSelectModul();

        modulSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(isFirstModulSelection) {
                    isFirstModulSelection = false;
                    return;
                }

                // The position is mapped back to a Modul. The adapter allows several checked
                // modules, so the tapped row alone does not decide; the size check below also
                // reads getSelectedModules.
                Modul selectedModul = (Modul) modulSpinner.getItemAtPosition(position);

                //only load Art if exact Modul is selected, not none or all
                if (selectedModul.getLfdNr() > 0 && modulAdapter.getSelectedModules().size() == 1) {
                    if (modulAdapter.hasArts(selectedModul)) {
                        artWrapper.setVisibility(View.VISIBLE);
                        artLabel.setVisibility(View.VISIBLE);
                        artAdapter.loadArts(selectedModul);

                        //if art filter exists, select
                        if (previousSettings.getArt() != null) {
                            // The previous art is restored by its Bezeich, which getIdOf turns
                            // into a spinner position. With no previous art, row 0 is selected.
                            artSpinner.setSelection(artAdapter.getIdOf(previousSettings.getArt().getBezeich()));
                        }else{
                            artSpinner.setSelection(0);
                        }
                    } else {
                        // The module has no arts, so the art filter is cleared and the art row is
                        // hidden.
                        currentSettings.setArt(null);
                        artWrapper.setVisibility(View.GONE);
                        artLabel.setVisibility(View.GONE);
                    }
                } else {
                    // Any choice other than exactly one concrete module removes both art and type
                    // from the new filter and hides both rows.
                    currentSettings.setArt(null);
                    currentSettings.setTyp(null);
                    artWrapper.setVisibility(View.GONE);
                    artLabel.setVisibility(View.GONE);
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
     * Restores the module choice from the incoming filter. One module selects its row by Bezeich;
     * several select row 0 and are all marked as checked in the adapter. In both cases the first
     * listener callback is no longer skipped. A null or empty list leaves the spinner and the flag
     * untouched.
     */
    private void preSelectModul() {
        List<Modul> modules = previousSettings.getModules();

        if (modules == null) {
            modules = new ArrayList<>();
        }

        if (modules.size() == 1) {
            modulSpinner.setSelection(modulAdapter.getIdOf(modules.get(0).getBezeich()));
            modulAdapter.setSelectedModules(modules);
            isFirstModulSelection = false;
        } else if (modules.size() > 1) {
            modulSpinner.setSelection(0);
            modulAdapter.setSelectedModules(modules);
            isFirstModulSelection = false;
        }
    }

    private void initArtSpinner (){
        artSpinner = (Spinner) findViewById(R.id.art_spinner);
        artAdapter = new MATAdapter(this);
        artSpinner.setAdapter(artAdapter);
        artSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Art selectedArt = (Art) artSpinner.getItemAtPosition(position);

                // A concrete art with types shows and loads the type spinner and restores the
                // previous type by Bezeich, else row 0. Otherwise the type row is hidden. Unlike
                // the module listener, nothing is cleared from currentSettings here; onSave reads
                // art and type from the spinners.
                if (selectedArt.getLfdNr() > 0) {
                    if(artAdapter.hasTypes(selectedArt)){
                        typeWrapper.setVisibility(View.VISIBLE);
                        typeLabel.setVisibility(View.VISIBLE);
                        typeAdapter.loadTypes(selectedArt);

                        //if type filter exists, select
                        if (previousSettings.getTyp() != null){
                            typeSpinner.setSelection(typeAdapter.getIdOf(previousSettings.getTyp().getBezeich()));
                        }else {
                            typeSpinner.setSelection(0);
                        }
                    }else{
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

    private void initTypeSpinner (){
        typeSpinner = (Spinner) findViewById(R.id.typ_spinner);
        typeAdapter = new MATAdapter(this);
        typeSpinner.setAdapter(typeAdapter);
        // The chosen type is read straight from the spinner in onSave, so a selection needs no
        // handling here.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_common_test, menu);
        // The up arrow arrives as android.R.id.home in onOptionsItemSelected.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_save:
                // onSave must fill currentSettings before it goes into the intent.
                // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing
                // IntervalleActivity instead of stacking another copy.
                onSave();
                Intent save = new Intent(this, IntervalleActivity.class);
                save.putExtra("filter", currentSettings);
                save.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(save);
                finish();
                return true;
            case android.R.id.home:
                // Up closes without saving and without the unsaved-changes prompt that back shows.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Saves the {@link IntervalsFilter} created by choosing the
     * filter options in this screen, so other screens can load
     * with those settings by default
     */
    private void onSave (){
        // The place levels come from the group layout, not from previousSettings, so place edits
        // made on this screen are saved.
        currentSettings.setPlace1(standortsGroupLayout.getPlace1Object());
        currentSettings.setPlace2(standortsGroupLayout.getPlace2Object());
        currentSettings.setPlace3(standortsGroupLayout.getPlace3Object());
        currentSettings.setPlace4(standortsGroupLayout.getPlace4Object());
        currentSettings.setPlace5(standortsGroupLayout.getPlace5Object());
        currentSettings.setPlace6(standortsGroupLayout.getPlace6Object());
        currentSettings.setPlace7(standortsGroupLayout.getPlace7Object());

        currentSettings.setLastPlace(standortsGroupLayout.getLastPlace());

        currentSettings.setModules(modulAdapter.getSelectedModules());

        Art selectedArt = (Art) artSpinner.getSelectedItem();

        //only save Art if exact Modul is selected, not none or all
        if (currentSettings.getModules().size() == 1){

            if (selectedArt != null && selectedArt.getLfdNr() > 0 && artWrapper.getVisibility() == View.VISIBLE){
                currentSettings.setArt((Art) artSpinner.getSelectedItem());

                Typ selectedType = (Typ) typeSpinner.getSelectedItem();

                if (selectedType != null && selectedType.getLfdNr() > 0){
                    currentSettings.setTyp((Typ) typeSpinner.getSelectedItem());
                } else {
                    currentSettings.setTyp(null);
                }
            } else {
                currentSettings.setArt(null);
            }
        }

        SystemInfo info = app.getSystemInfo();
        // The permanent-place flag is written both to system info, which is stored through its
        // DAO, and to shared preferences.
        info.setIntervalPermaStan(permaStan.isChecked());

        SharedPreferences.Editor editor = preferences.edit();

        // persist permaStan
        editor.putBoolean(PERMA_STAN, permaStan.isChecked());

        // The last place's UUID is kept only when the flag is on and a last place exists.
        // Otherwise null is stored in both places, and a null putString removes the preference
        // key.
        if (permaStan.isChecked() && currentSettings.getLastPlace() != null) {
            info.setIntervalPermaStanUUID(currentSettings.getLastPlace().getUUID());
            editor.putString(PERMA_STAN_UUID, currentSettings.getLastPlace().getUUID());
        } else {
            info.setIntervalPermaStanUUID(null);
            editor.putString(PERMA_STAN_UUID, null);
        }
        app.getSystemInfoDAO().update(info);
        // commit writes synchronously, so the JSON backup made on the next line reads preferences
        // that already hold the new values.
        editor.commit();
        FileUtils.copySharedPrefsToJson(FileUtils.getSettingsBackupFile(), preferences);
    }

    /**
     * Checks if the current Intervals settings have been edited
     * @return True if settings have been modified, false if not
     */
    public boolean isDirty () {
        //start with detecting new places because here EditsManager does most of the work
        boolean isDirty = edits.isDirty();

        //detect new Modul
        if (!isDirty && previousSettings.getModules() != null){
            // Each later check runs only while nothing has been found, so the order is places,
            // then modules, then art, then type. The first change found decides the result.
            isDirty = isModulSpinnerDirty();
        } else if (!isDirty) {
            // Without an incoming module list, any selected module counts as a change.
            isDirty = !modulAdapter.getSelectedModules().isEmpty();
        }

        //detect new Art
        if (!isDirty){
            if (previousArtIsNullAndSpinnerSelected()){
                // With no previous art, a selected art whose text is not empty counts as a change.
                // If neither a previous art nor a selection exists, the screen stays clean.
                isDirty = !artSpinner.getSelectedItem().toString().isEmpty();
            } else if (artSpinner.getSelectedItem() != null) {
                // This branch is reached only when a previous art exists. The two arts are
                // compared by their toString text.
                isDirty = !previousSettings.getArt().toString().equals(artSpinner.getSelectedItem().toString());
            }
        }

        //detect new Typ
        if (!isDirty){
            if (previousTypeIsNullAndSpinnerSelected()){
                // Same rule as for art: with no previous type, any selected type with non-empty
                // text counts as a change.
                isDirty = !typeSpinner.getSelectedItem().toString().isEmpty();
            } else if (typeSpinner.getSelectedItem() != null) {
                // A previous type exists here, and it is compared with the selection by toString
                // text.
                isDirty = !previousSettings.getTyp().toString().equals(typeSpinner.getSelectedItem().toString());
            }
        }

        return isDirty;
    }

    /**
     * Detect changes of the modulSpinner. Takes into account that the Spinner works
     * like a checkbox and has special characteristics.
     * @return true if filter has been modified, false if not
     */
    private boolean isModulSpinnerDirty() {
        //previous and selected list have different sizes
        if (previousSettings.getModules().size() != modulAdapter.getSelectedModules().size()) {
            // Example: previous [A, B] and selected [A] differ in size, so the result is true.
            return true;
        }

        //both lists are the same size, but entries are different
        for (Modul m: previousSettings.getModules()) {
            // Example: previous [A, B] and selected [A, C] have the same size, but B is missing,
            // so the result is true. Membership uses Modul's equals.
            if (!modulAdapter.getSelectedModules().contains(m)) {
                return true;
            }
        }

        //both lists are the same size and have no new entries
        return false;
    }

    /**
     * previous Typ is null, but spinner has selected a new Typ
     */
    private boolean previousTypeIsNullAndSpinnerSelected() {
        return previousSettings.getTyp() == null && typeSpinner.getSelectedItem() != null;
    }

    /**
     * previous Art is null, but spinner has selected a new Art
     */
    private boolean previousArtIsNullAndSpinnerSelected() {
        return previousSettings.getArt() == null && artSpinner.getSelectedItem() != null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The scanner is registered in onResume and unregistered in onPause, so handleScannerData
        // only reaches this screen while it is in the foreground.
        app.getExternalScannerService().registerExternalScanner(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.getExternalScannerService().unregisterExternalScanner(this);
    }

    @Override
    @Deprecated
    public void onBackPressed() {
        // In both branches the intervals screen gets the unchanged incoming filter; edits survive
        // only through save. When the screen is dirty, leaving waits for the dialog's yes button.
        if(isDirty()) {
            DialogInterface.OnClickListener yesButton = (dialog, which) -> {
                Intent intervals = new Intent(SettingsIntervalsActivity.this, IntervalleActivity.class);
                intervals.putExtra("filter", previousSettings);
                intervals.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intervals);
                finish();
            };
            new CancelChangesDialog(this, yesButton, null).show();
        } else {
            Intent intervals = new Intent(SettingsIntervalsActivity.this, IntervalleActivity.class);
            intervals.putExtra("filter", previousSettings);
            intervals.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intervals);
            finish();
        }
    }

    @Override
    public void handleScannerData(List<String> barcodes) {
        if(!barcodes.isEmpty()){
            // Only the first barcode is used, in upper case. Place levels 1 to 7 are searched in
            // order and the first hit wins. Example: a barcode found at levels 2 and 5 adds the
            // level-2 place; no hit adds nothing.
            String barcode = barcodes.get(0).toUpperCase();

            Place place = null;
            for(int i = 1; i <= 7; i++){
                place = placeHelper.getPlaceDAO(i).findByBarcode(barcode);

                if(place != null){
                    break;
                }
            }

            if(place != null) {
                standortsGroupLayout.addPlace(place);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // result of the barcode scan
        if (requestCode == 278978989) {
            // For this request code with RESULT_OK, the "SCAN_RESULT" text goes into the place
            // barcode field and the field gets focus. An Enter key-down is then dispatched through
            // the activity so the focused field receives it.
            if (resultCode == RESULT_OK) {
                String contents = data.getStringExtra("SCAN_RESULT");
                standortsGroupLayout.getStandortBarcode().setText(contents);
                standortsGroupLayout.getStandortBarcode().focus();

                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            }
        }
    }

}
