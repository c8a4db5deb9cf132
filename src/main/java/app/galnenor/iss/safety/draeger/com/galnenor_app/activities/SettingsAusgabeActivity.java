/*
 * Builds a settings screen whose checkboxes, radio buttons and place components take their start
 * values from the private "local_settings" preferences. Each setting is kept twice: an origin copy
 * read at start and a new copy that the widget listeners change. onCreate wires the groups in a
 * fixed order, and the listeners then keep dependent layouts shown or hidden and keep at least one
 * of the two main modes on. Saving from the menu writes every new value and the regrouped abholer
 * list back to the preferences, lets the four place components save, and copies the preferences to
 * a backup file. Back and up navigation ask through a cancel dialog when any new value differs
 * from its origin or any component reports changes.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.SettingsItemWrapper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.LocationSelectComponent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.LocationSelectFavouriteComponent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.CancelChangesDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.FileUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each stored setting has an origin field filled during init and a new field changed only by
 * listeners. isDirty compares the pairs, and saveSettings writes only the new fields. When
 * ausgabeAnPersonAllowed is false, the per-person widgets are hidden and choose place is treated
 * as always on.
 */
public class SettingsAusgabeActivity extends Activity implements SaveChangesAskable {

    /**
     * Stored as an int under SETTINGS_AUSGABE_PER_PERSON_PLACE_OPTIONS. initRadioButton checks the
     * radio whose option equals the loaded value, and each radio listener writes its own constant
     * into newAusgabePerPersonPlaceOption. A stored value outside 0..2 leaves all three radios
     * unchecked and both place layouts hidden.
     */
    public static final int PLACE_OPTION_FIXED_PLACE = 0;
    public static final int PLACE_OPTION_NO_CHANGE = 1;
    public static final int PLACE_OPTION_CHOOSE_PLACE = 2;

    /**
     * Preference keys. The four ending in FILE are not read here; they are passed to the place
     * component constructors. The others hold the booleans and the int that saveSettings writes.
     */
    public static final String SETTINGS_ABHOLER_PLACE_SELECTION = "abholerSelectionSA";
    public static final String SETTINGS_CHOOSE_PLACE_SELECTION = "choosePlaceSelectionSA";
    public static final String SETTINGS_FIXED_LOCATION = "fixedLocationSA";
    public static final String SETTINGS_FIXED_LOCATION_FILE = "fixedLocationFileSA";
    public static final String SETTINGS_REQUEST_SIGNATURE = "requestSignatureSA";
    public static final String SETTINGS_AUSGABE_PER_PERSON_SELECTION = "ausgabePerPersonSelectionSA";
    public static final String SETTINGS_ABHOLER_PER_PERSON_SELECTION = "abholerPerPersonSelectionSA";
    public static final String SETTINGS_FAVOURITE_PLACES_FILE = "favouritePlacesSA";

    public static final String SETTINGS_AUSGABE_PER_PERSON_PLACE_OPTIONS = "ausgabePerPersonPlaceOptionsSA";
    public static final String SETTINGS_AUSGABE_PER_PERSON_FIXED_LOCATION_FILE = "ausgabePerPersonFixedLocationFileSA";
    public static final String SETTINGS_AUSGABE_PER_PERSON_FAVOURITE_LOCATION_FILE = "ausgabePerPersonFavouriteLocationFileSA";
    public static final String SETTINGS_AUSGABE_PER_PERSON_ALL_PLACES = "ausgabePerPersonAllPlacesSA";
    public static final String SETTINGS_AUSGABE_PER_PERSON_OPTION_NO_CHANGE = "ausgabePerPersonOptionNoChangeSA";


    /**
     * Handed to the two favourite components and matched against the result code in
     * onActivityResult. The two values must differ so that a returned place is added to the right
     * favourite list.
     */
    public static final int NEW_PLACE_ACTION_CHOOSE_PLACE = 987564325;
    public static final int NEW_PLACE_ACTION_AUSGABE_PER_PERSON = 987564327;

    private SharedPreferences preferences;

    private CheckBox choosePlaceCheckBox;
    private CheckBox abholerPlaceCheckBox;
    private CheckBox ausgabePerPersonCheckBox;
    private CheckBox abholerPerPersonCheckBox;
    private CheckBox fixedLocationCheckBox;

    private LinearLayout abholerLayout;
    private LinearLayout lastAbholersItemsLayout;
    private LocationSelectComponent fixedPlaceComponent;
    private LocationSelectComponent ausgabePerPersonFixedPlaceComponent;
    private LocationSelectFavouriteComponent favouritePlacesComponent;
    private LocationSelectFavouriteComponent ausgabePerPersonFavouritePlaceComponent;
    private LinearLayout ausgabePerPersonFixedPlaceLayout;
    private LinearLayout ausgabePerPersonChoosePlaceLayout;

    /**
     * Set to true on the first row removal and never cleared, so from then on the screen counts as
     * dirty even if the list looks the same.
     */
    private boolean changedLastAbholers;
    /**
     * Flat list of (place, name) wrappers, with the entries of each place kept together as loaded.
     * The remove icons' tags are positions in this list.
     */
    private List<SettingsItemWrapper> lastAbholers;
    /**
     * Places that lost at least one row. saveAbholers deletes the preference key of each such
     * place that has no rows left; repeated removals from one place collapse because this is a
     * set.
     */
    private Set<String> removedAbholersPlaces;

    /**
     * Values as read at start; isDirty compares each with its matching new field.
     */
    private boolean originChoosePlaceSelection;
    private boolean originAbholerPlaceSelection;
    private boolean originAusgabePerPersonSelection;
    private boolean originAbholerPerPersonSelection;
    private boolean originFixedLocation;
    private boolean originRequestSignature;

    /**
     * Current widget states, updated by the listeners and written by saveSettings.
     */
    private boolean newChoosePlaceSelection;
    private boolean newAbholerPlaceSelection;
    private boolean newFixedLocation;
    private boolean newRequestSignature;

    private boolean newAusgabePerPersonSelection;
    private boolean newAbholerPerPersonSelection;

    private int originAusgabePerPersonPlaceOption;
    private boolean originAllPlacesSelection;
    private boolean originOptionNoChangeSelection;

    private boolean newAllPlacesSelection;
    private boolean newOptionNoChangeSelection;
    private int newAusgabePerPersonPlaceOption;
    /**
     * True when the application reports a system version above 1. When it is false, the per-person
     * controls are hidden.
     */
    private boolean ausgabeAnPersonAllowed;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_ausgabe);

        preferences = getSharedPreferences("local_settings", MODE_PRIVATE);
        ausgabeAnPersonAllowed = ((GalnenorApp) getApplication()).getSystemInfo().getVersion() > 1;

        // Order matters here. initChoosePlaceGroup creates fixedLocationCheckBox, which
        // initActivateGroup later needs through visibleFixedPlaceForChoosePlace.
        initChoosePlaceGroup();
        initAbholerGroup();
        initAusgabePerPersonGroup();
        initActivateGroup();
    }

    private void initChoosePlaceGroup() {
        initFixedLocationCheckBox();
        fixedPlaceComponent = new LocationSelectComponent(this, (LinearLayout) findViewById(R.id.fixed_place_layout), SETTINGS_FIXED_LOCATION_FILE);
        // The favourite component also gets the result code that onActivityResult later uses to
        // add a returned place to it.
        favouritePlacesComponent = new LocationSelectFavouriteComponent(this, (LinearLayout) findViewById(R.id.layout_favourite_places), NEW_PLACE_ACTION_CHOOSE_PLACE, SETTINGS_FAVOURITE_PLACES_FILE);
    }

    private void initAbholerGroup() {
        initRequestSignatureAbholerCheckBox();
        initLastAbholersList();
        // Created after the list is filled. This works because the set is only used in row click
        // handlers and in saveAbholers.
        removedAbholersPlaces = new HashSet<>();
    }

    private void initActivateGroup() {
        initChoosePlaceCheckBox();
        initAusgabePerPersonCheckBox();

        abholerLayout = (LinearLayout) findViewById(R.id.layout_choose_abholer);
        initAbholerPlaceCheckBox();
        initAbholerPerPersonCheckBox();
        // Fallback when neither mode was stored as on: choose place is forced on. Setting the
        // origin too stops isDirty from counting this as a change. setChecked fires the listener
        // registered earlier, which sets newChoosePlaceSelection and shows the group. When
        // per-person is not allowed, the origin is already true, so this branch is skipped.
        if (!originChoosePlaceSelection && !originAusgabePerPersonSelection) {
            originChoosePlaceSelection = true;
            choosePlaceCheckBox.setChecked(true);
        }

    }

    private void initChoosePlaceCheckBox() {
        LinearLayout group = findViewById(R.id.layout_choose_place);
        choosePlaceCheckBox = findViewById(R.id.choose_place_checkBox);
        // The listener is attached after the initial setChecked, so loading the stored value does
        // not run it.
        if (ausgabeAnPersonAllowed) {
            originChoosePlaceSelection = preferences.getBoolean(SETTINGS_CHOOSE_PLACE_SELECTION, false);
            newChoosePlaceSelection = originChoosePlaceSelection;
            choosePlaceCheckBox.setChecked(originChoosePlaceSelection);
            setViewVisibility(group, originChoosePlaceSelection);
            choosePlaceCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                newChoosePlaceSelection = isChecked;
                setViewVisibility(group, isChecked);
                setViewVisibility(abholerPlaceCheckBox, isChecked);
                // The abholer layout shows when either mode is on together with its own abholer
                // option. For example, with choose place off but per-person and its abholer option
                // on, it stays visible.
                setViewVisibility(abholerLayout, (newAbholerPlaceSelection && newChoosePlaceSelection)
                        || (newAbholerPerPersonSelection && newAusgabePerPersonSelection));
                // Keeps at least one mode on. Unchecking choose place while per-person is off
                // checks per-person, and that checkbox's own listener then shows its group.
                if (!isChecked) {
                    if (!newAusgabePerPersonSelection) {
                        ausgabePerPersonCheckBox.setChecked(true);
                    }
                }
            });
        } else {
            // Without per-person mode, choose place is the only mode, so its group is always shown
            // and its checkbox is hidden.
            group.setVisibility(View.VISIBLE);
            choosePlaceCheckBox.setVisibility(View.GONE);
            originChoosePlaceSelection = true;
            newChoosePlaceSelection = true;
        }
    }

    private void initAusgabePerPersonCheckBox() {
        LinearLayout group = findViewById(R.id.layout_ausgabe_per_person);
        ausgabePerPersonCheckBox = findViewById(R.id.ausgabe_per_person_allow_checkBox);
        if (ausgabeAnPersonAllowed) {
            originAusgabePerPersonSelection = preferences.getBoolean(SETTINGS_AUSGABE_PER_PERSON_SELECTION, false);
            newAusgabePerPersonSelection = originAusgabePerPersonSelection;
            ausgabePerPersonCheckBox.setChecked(originAusgabePerPersonSelection);
            setViewVisibility(group, originAusgabePerPersonSelection);
            // Per-person mode and a fixed location for choose place exclude each other. If both
            // were stored as on, unchecking here runs the fixed-location listener, so
            // newFixedLocation becomes false and differs from its origin before the user touches
            // anything.
            visibleFixedPlaceForChoosePlace(!originAusgabePerPersonSelection);
            ausgabePerPersonCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                newAusgabePerPersonSelection = isChecked;
                setViewVisibility(group, isChecked);
                setViewVisibility(abholerPerPersonCheckBox, isChecked);
                setViewVisibility(abholerLayout, (newAbholerPlaceSelection && newChoosePlaceSelection) || (newAbholerPerPersonSelection && newAusgabePerPersonSelection));
                visibleFixedPlaceForChoosePlace(!isChecked);
                // Mirror of the choose place rule: turning per-person off while choose place is
                // off turns choose place back on.
                if (!isChecked) {
                    if (!newChoosePlaceSelection) {
                        choosePlaceCheckBox.setChecked(true);
                    }
                }
            });
        } else {
            // The fixed location checkbox keeps its layout visibility here, because
            // visibleFixedPlaceForChoosePlace is never called in this case.
            group.setVisibility(View.GONE);
            ausgabePerPersonCheckBox.setVisibility(View.GONE);
        }
    }

    /**
     * Unchecks before hiding, so a hidden fixed location cannot stay selected. setChecked(false)
     * also runs the fixed-location listener, which switches back to the favourites layout.
     */
    private void visibleFixedPlaceForChoosePlace(boolean isAllowed) {
        if(!isAllowed) {
            fixedLocationCheckBox.setChecked(false);
        }
        setViewVisibility(fixedLocationCheckBox, isAllowed);
    }

    private void initAbholerPlaceCheckBox() {
        abholerPlaceCheckBox = findViewById(R.id.abholer_allow_place_checkBox);
        originAbholerPlaceSelection = preferences.getBoolean(SETTINGS_ABHOLER_PLACE_SELECTION, false);
        newAbholerPlaceSelection = originAbholerPlaceSelection;
        abholerPlaceCheckBox.setChecked(originAbholerPlaceSelection);
        // Computed while originAbholerPerPersonSelection is still false.
        // initAbholerPerPersonCheckBox runs next and repeats this once the per-person origin is
        // loaded.
        setViewVisibility(abholerLayout, (originAbholerPlaceSelection && originChoosePlaceSelection)
                || (originAbholerPerPersonSelection && originAusgabePerPersonSelection));
        // The abholer place option belongs to choose place, so it is hidden when that mode starts
        // off.
        setViewVisibility(abholerPlaceCheckBox, originChoosePlaceSelection);

        abholerPlaceCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            newAbholerPlaceSelection = isChecked;
            setViewVisibility(abholerLayout, (newAbholerPlaceSelection && newChoosePlaceSelection)
                    || (newAbholerPerPersonSelection && newAusgabePerPersonSelection));
        });

        //reset layout margin
        if (!ausgabeAnPersonAllowed) {
            // Changes the existing params object in place. Nothing changes when the parent uses
            // params without margins.
            ViewGroup.LayoutParams layoutParams = abholerPlaceCheckBox.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin = 0;
            }
        }
    }

    private void initAbholerPerPersonCheckBox() {
        abholerPerPersonCheckBox = findViewById(R.id.abholer_allow_per_person_checkBox);
        if (ausgabeAnPersonAllowed) {
            originAbholerPerPersonSelection = preferences.getBoolean(SETTINGS_ABHOLER_PER_PERSON_SELECTION, false);
            newAbholerPerPersonSelection = originAbholerPerPersonSelection;
            abholerPerPersonCheckBox.setChecked(originAbholerPerPersonSelection);
            // Repeats the abholer layout visibility now that all four origin values are loaded.
            setViewVisibility(abholerLayout, (originAbholerPlaceSelection && originChoosePlaceSelection)
                    || (originAbholerPerPersonSelection && originAusgabePerPersonSelection));
            setViewVisibility(abholerPerPersonCheckBox, originAusgabePerPersonSelection);

            abholerPerPersonCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                newAbholerPerPersonSelection = isChecked;
                setViewVisibility(abholerLayout, (newAbholerPlaceSelection && newChoosePlaceSelection)
                        || (newAbholerPerPersonSelection && newAusgabePerPersonSelection));
            });
        } else {
            // Both the origin and the new per-person abholer value stay false, so this option
            // never makes the screen dirty.
            abholerPerPersonCheckBox.setVisibility(View.GONE);
        }
    }

    private void initFixedLocationCheckBox() {
        fixedLocationCheckBox = findViewById(R.id.use_fixed_location_CheckBox);
        final LinearLayout favouritePlacesLayout = findViewById(R.id.layout_favourite_places);
        final LinearLayout fixedPlaceLayout = findViewById(R.id.fixed_place_layout);

        originFixedLocation = preferences.getBoolean(SETTINGS_FIXED_LOCATION, false);
        newFixedLocation = originFixedLocation;
        fixedLocationCheckBox.setChecked(originFixedLocation);

        // Fixed location and favourites are alternatives: exactly one of the two layouts is
        // visible, both at start and after each toggle.
        setViewVisibility(favouritePlacesLayout, !originFixedLocation);
        setViewVisibility(fixedPlaceLayout, originFixedLocation);

        fixedLocationCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            newFixedLocation = isChecked;
            setViewVisibility(favouritePlacesLayout, !isChecked);
            setViewVisibility(fixedPlaceLayout, isChecked);
        });
    }

    private void initRequestSignatureAbholerCheckBox() {
        final CheckBox requestSignatureWhenEntryCheckBox = findViewById(R.id.request_signature_abholer_checkBox);
        originRequestSignature = preferences.getBoolean(SETTINGS_REQUEST_SIGNATURE, false);
        newRequestSignature = originRequestSignature;
        requestSignatureWhenEntryCheckBox.setChecked(originRequestSignature);
        requestSignatureWhenEntryCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> newRequestSignature = isChecked);
    }

    /**
     * Maps the flag to VISIBLE or GONE. GONE also frees the layout space, unlike INVISIBLE.
     */
    private void setViewVisibility(View view, boolean value) {
        if (value) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void initLastAbholersList() {
        loadLastAbholers();
        lastAbholersItemsLayout = findViewById(R.id.layout_abholer_items);
        fillLastAbholers();
    }

    /**
     * Rebuilds every row from lastAbholers on each call, so after a removal the row tags again
     * match the current list positions.
     */
    private void fillLastAbholers() {
        final LayoutInflater inflater = LayoutInflater.from(getBaseContext());
        lastAbholersItemsLayout.removeAllViews();

        int index = 0;
        LinearLayout row;
        SettingsItemWrapper actualItem;

        // Descriptions that already got a header in this pass. For example, rows (A,x),(A,y),(B,z)
        // show headers on x and z only. This relies on the entries of one place being adjacent, as
        // loadLastAbholers adds them.
        final HashSet<String> places = new HashSet<>();

        for (SettingsItemWrapper abholer : lastAbholers) {
            // Inflated without a parent, so the root layout attributes of the row are ignored and
            // addView applies default layout params.
            row = (LinearLayout) inflater.inflate(R.layout.settings_item_row, null, false);

            actualItem = abholer;
            // show the place header only for the first entry of each place
            if(!places.contains(actualItem.getDescription())) {
                places.add(actualItem.getDescription());
                row.findViewById(R.id.description_layout).setVisibility(View.VISIBLE);
                ((TextView) row.findViewById(R.id.description)).setText(actualItem.getDescription());
            } else {
                row.findViewById(R.id.description_layout).setVisibility(View.GONE);
            }
            ((TextView) row.findViewById(R.id.data)).setText((String) actualItem.getObject());

            final ImageView remove = (ImageView) row.findViewById(R.id.remove_icon);
            // The tag holds the list index. A click removes that entry, records its place for
            // saveAbholers and rebuilds the rows. For example, removing index 0 from
            // (A,x),(A,y),(B,z) leaves (A,y),(B,z), and A's header moves to y.
            remove.setTag(index);
            remove.setOnClickListener((View v) -> {
                final int ix = (int) v.getTag();
                removedAbholersPlaces.add(lastAbholers.get(ix).getDescription());
                lastAbholers.remove(ix);
                changedLastAbholers = true;
                fillLastAbholers();
            });

            lastAbholersItemsLayout.addView(row);
            index++;
        }
    }

    private void loadLastAbholers() {
        lastAbholers = new LinkedList<>();
        // Two-level storage: "lastAbholerPlaces" lists the place names, and each place name is
        // itself a key whose string set holds that place's names. Both are HashSets, so the
        // display order is undefined. The loaded sets are only read, never modified.
        Set<String> placeSet = preferences.getStringSet("lastAbholerPlaces", new HashSet<>());

        for (String place : placeSet) {
            Set<String> abholerSet = preferences.getStringSet(place, new HashSet<>());
            for (String abholer : abholerSet) {
                lastAbholers.add(new SettingsItemWrapper(place, abholer));
            }
        }
    }

    private void initAusgabePerPersonGroup() {
        initPlaceOptionsRadioButtons();
        initAusgabePerPersonFixedPlaceGroup();
        initAusgabePerPersonChoosePlaceGroup();
    }

    private void initPlaceOptionsRadioButtons() {
        // Defaults to the fixed place option when nothing has been stored.
        originAusgabePerPersonPlaceOption = preferences.getInt(SETTINGS_AUSGABE_PER_PERSON_PLACE_OPTIONS, PLACE_OPTION_FIXED_PLACE);
        newAusgabePerPersonPlaceOption = originAusgabePerPersonPlaceOption;

        initRadioButton(R.id.radio_fixed_place, PLACE_OPTION_FIXED_PLACE, createListenerForFixedPlace());
        initRadioButton(R.id.radio_no_change, PLACE_OPTION_NO_CHANGE, createListenerNoChangePlace());
        initRadioButton(R.id.radio_choose_place, PLACE_OPTION_CHOOSE_PLACE, createListenerForChoosePlace());
    }

    private void initRadioButton(int radioButtonId, int option, CompoundButton.OnCheckedChangeListener listener) {
        RadioButton radioButton = findViewById(radioButtonId);
        // Checked before the listener is set, so loading does not run it. The listeners react only
        // to becoming checked, so an unchecked radio leaves the option as last chosen.
        radioButton.setChecked(originAusgabePerPersonPlaceOption == option);
        radioButton.setOnCheckedChangeListener(listener);
    }

    private CompoundButton.OnCheckedChangeListener createListenerForFixedPlace() {
        return (buttonView, isChecked) -> {
            // Each option shows at most one of the two place layouts: fixed place shows the fixed
            // layout, choose place shows the choose layout, and no change shows neither.
            if (isChecked) {
                newAusgabePerPersonPlaceOption = PLACE_OPTION_FIXED_PLACE;
                setViewVisibility(ausgabePerPersonFixedPlaceLayout, true);
                setViewVisibility(ausgabePerPersonChoosePlaceLayout, false);
            }
        };
    }

    private CompoundButton.OnCheckedChangeListener createListenerNoChangePlace() {
        return (buttonView, isChecked) -> {
            if (isChecked) {
                newAusgabePerPersonPlaceOption = PLACE_OPTION_NO_CHANGE;
                setViewVisibility(ausgabePerPersonFixedPlaceLayout, false);
                setViewVisibility(ausgabePerPersonChoosePlaceLayout, false);
            }
        };
    }

    private CompoundButton.OnCheckedChangeListener createListenerForChoosePlace() {
        return (buttonView, isChecked) -> {
            if (isChecked) {
                newAusgabePerPersonPlaceOption = PLACE_OPTION_CHOOSE_PLACE;
                setViewVisibility(ausgabePerPersonFixedPlaceLayout, false);
                setViewVisibility(ausgabePerPersonChoosePlaceLayout, true);
            }
        };
    }

    private void initAusgabePerPersonFixedPlaceGroup() {
        ausgabePerPersonFixedPlaceLayout = findViewById(R.id.ausgabe_per_person_fixed_place_layout);
        // Assigned after the radio listeners are created. They read this field only on click, and
        // by then it is set.
        setViewVisibility(ausgabePerPersonFixedPlaceLayout, originAusgabePerPersonPlaceOption == PLACE_OPTION_FIXED_PLACE);
        ausgabePerPersonFixedPlaceComponent = new LocationSelectComponent(this, ausgabePerPersonFixedPlaceLayout, SETTINGS_AUSGABE_PER_PERSON_FIXED_LOCATION_FILE);
    }

    private void initAusgabePerPersonChoosePlaceGroup() {
        ausgabePerPersonChoosePlaceLayout = findViewById(R.id.ausgabe_per_person_choose_place_layout);
        setViewVisibility(ausgabePerPersonChoosePlaceLayout, originAusgabePerPersonPlaceOption == PLACE_OPTION_CHOOSE_PLACE);

        CheckBox allPlaces = findViewById(R.id.all_places_checkBox);
        originAllPlacesSelection = preferences.getBoolean(SETTINGS_AUSGABE_PER_PERSON_ALL_PLACES, false);
        newAllPlacesSelection = originAllPlacesSelection;
        allPlaces.setChecked(originAllPlacesSelection);
        // These two options are only stored; no visibility depends on them.
        allPlaces.setOnCheckedChangeListener(((buttonView, isChecked) -> {
            newAllPlacesSelection = isChecked;
        }));

        CheckBox optionNoChange = findViewById(R.id.no_change_option_checkBox);
        originOptionNoChangeSelection = preferences.getBoolean(SETTINGS_AUSGABE_PER_PERSON_OPTION_NO_CHANGE, false);
        newOptionNoChangeSelection = originOptionNoChangeSelection;
        optionNoChange.setChecked(originOptionNoChangeSelection);
        optionNoChange.setOnCheckedChangeListener(((buttonView, isChecked) -> {
            newOptionNoChangeSelection = isChecked;
        }));

        ausgabePerPersonFavouritePlaceComponent = new LocationSelectFavouriteComponent(this, (LinearLayout) findViewById(R.id.ausgabe_per_person_favourite_place_layout), NEW_PLACE_ACTION_AUSGABE_PER_PERSON, SETTINGS_AUSGABE_PER_PERSON_FAVOURITE_LOCATION_FILE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_ausgabe, menu);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Returns false when nothing changed, leaving the up action unhandled here. Otherwise
            // it returns true after showing the cancel dialog.
            return onUpButtonPressed();
        } else if (id == R.id.action_save) {
            // Saves without asking, then calls redirectToMainActivity.
            saveSettings();
            GalnenorApp.redirectToMainActivity(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void saveSettings() {
        final SharedPreferences.Editor editor = preferences.edit();
        // Writes every new value, including those whose widget is hidden, such as the abholer
        // place flag while choose place is off.
        editor.putBoolean(SETTINGS_CHOOSE_PLACE_SELECTION, newChoosePlaceSelection);
        editor.putBoolean(SETTINGS_ABHOLER_PLACE_SELECTION, newAbholerPlaceSelection);
        editor.putBoolean(SETTINGS_AUSGABE_PER_PERSON_SELECTION, newAusgabePerPersonSelection);
        editor.putBoolean(SETTINGS_ABHOLER_PER_PERSON_SELECTION, newAbholerPerPersonSelection);
        editor.putBoolean(SETTINGS_FIXED_LOCATION, newFixedLocation);
        editor.putBoolean(SETTINGS_REQUEST_SIGNATURE, newRequestSignature);
        editor.putInt(SETTINGS_AUSGABE_PER_PERSON_PLACE_OPTIONS, newAusgabePerPersonPlaceOption);
        editor.putBoolean(SETTINGS_AUSGABE_PER_PERSON_ALL_PLACES, newAllPlacesSelection);
        editor.putBoolean(SETTINGS_AUSGABE_PER_PERSON_OPTION_NO_CHANGE, newOptionNoChangeSelection);

        // saveAbholers shares this editor and commits it, which already stores the values put
        // above.
        saveAbholers(editor);

        editor.commit();
        favouritePlacesComponent.saveFavouritePlacesToLocalFile();
        fixedPlaceComponent.savePlaceToLocalFile();
        ausgabePerPersonFixedPlaceComponent.savePlaceToLocalFile();
        ausgabePerPersonFavouritePlaceComponent.saveFavouritePlacesToLocalFile();

        // Runs last, after the synchronous commits, so the copy reads preferences that already
        // hold the new values.
        FileUtils.copySharedPrefsToJson(FileUtils.getSettingsBackupFile(), preferences);
    }

    private void saveAbholers(SharedPreferences.Editor editor) {
        // Regroups the flat list by place, and duplicate names within a place collapse. For
        // example, (A,x),(A,y),(B,z) becomes A->{x,y} and B->{z}. This is saved as
        // lastAbholerPlaces {A,B} plus one set under each place key.
        final Map<String, HashSet<String>> newData = new HashMap<>();

        HashSet<String> abholer;
        for (SettingsItemWrapper data : lastAbholers) {
            abholer = newData.get(data.getDescription());
            if (abholer == null) {
                abholer = new HashSet<>();
                newData.put(data.getDescription(), abholer);
            }
            abholer.add((String) data.getObject());
        }

        if(newData.isEmpty()) {
            // Passing null to putStringSet removes the key, so an emptied list leaves no place
            // index behind.
            editor.putStringSet("lastAbholerPlaces", null);
        } else {
            editor.putStringSet("lastAbholerPlaces", newData.keySet());
        }

        for (Map.Entry<String, HashSet<String>> data : newData.entrySet()) {
            editor.putStringSet(data.getKey(), data.getValue());
        }

        // drop places whose abholers were all removed
        for (String place : removedAbholersPlaces) {
            if (newData.get(place) == null) {
                editor.remove(place);
            }
        }
        editor.commit();
    }

    @Override
    @Deprecated
    public void onBackPressed() {
        // Routes the hardware back key through the same dirty check.
        onBackButtonPressed();
    }

    @Override
    public void onBackButtonPressed() {
        if (isDirty()) {
            // The positive button finishes without saving; no negative action is supplied.
            showDialog((dialog, which) -> {
                super.finish();
            }, null);
        } else {
            super.finish();
        }
    }

    @Override
    public boolean isDirty() {
        // All values are built before the loop, so each component's isDirty runs on every call.
        // The loop then returns true at the first changed entry, which is the same as an or over
        // all of them.
        List<Boolean> dirty = new ArrayList<>(Arrays.asList(
                newChoosePlaceSelection != originChoosePlaceSelection,
                newAbholerPlaceSelection != originAbholerPlaceSelection,
                newAusgabePerPersonSelection != originAusgabePerPersonSelection,
                newAbholerPerPersonSelection != originAbholerPerPersonSelection,
                newFixedLocation != originFixedLocation,
                newRequestSignature != originRequestSignature,
                changedLastAbholers,
                newAusgabePerPersonPlaceOption != originAusgabePerPersonPlaceOption,
                newAllPlacesSelection != originAllPlacesSelection,
                newOptionNoChangeSelection != originOptionNoChangeSelection,
                favouritePlacesComponent.isDirty(),
                fixedPlaceComponent.isDirty(),
                ausgabePerPersonFixedPlaceComponent.isDirty(),
                ausgabePerPersonFavouritePlaceComponent.isDirty()));

        for (Boolean stillDirty : dirty) {
            if (stillDirty) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onUpButtonPressed() {
        if (isDirty()) {
            // Confirming discards the changes and redirects. The method returns true whether or
            // not the user confirms.
            showDialog((dialog, which) -> {
                GalnenorApp.redirectToMainActivity(SettingsAusgabeActivity.this);
            }, null);
            return true;
        }
        return false;
    }

    @Override
    public void showDialog(DialogInterface.OnClickListener positiveBtnClickListener, DialogInterface.OnClickListener negativeBtnClickListener) {
        new CancelChangesDialog(SettingsAusgabeActivity.this, positiveBtnClickListener, negativeBtnClickListener).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Place place;
        // Dispatches on resultCode and ignores requestCode. Any other result changes nothing, and
        // a missing place extra is skipped.
        switch (resultCode) {
            case NEW_PLACE_ACTION_CHOOSE_PLACE:
                place = (Place) IntentCompatEx.getSerializableExtra(data, "place", Place.class);
                if(place != null) {
                    favouritePlacesComponent.addNewFavouritePlace(place);
                }
                break;
            case NEW_PLACE_ACTION_AUSGABE_PER_PERSON:
                place = (Place) IntentCompatEx.getSerializableExtra(data, "place", Place.class);
                if(place != null) {
                    ausgabePerPersonFavouritePlaceComponent.addNewFavouritePlace(place);
                }
                break;
        }
    }
}
