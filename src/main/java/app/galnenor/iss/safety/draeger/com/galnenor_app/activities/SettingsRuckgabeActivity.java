/*
 * Holds the return settings screen: flags for working without return reasons, for dividing sets
 * and for using a fixed location, plus a fixed place and a list of favourite places. The three
 * checkboxes write into "new" fields through their listeners, while the "origin" fields keep the
 * loaded values; the fixed place and favourite places are handled by two location components that
 * load, track and save their own files. isDirty combines the flag comparisons with the components'
 * own dirty state, and the back and up handlers ask through CancelChangesDialog before changes are
 * dropped. Saving commits the flags, lets both components write their files, then copies the
 * preferences to a JSON backup.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.LocationSelectComponent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.LocationSelectFavouriteComponent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.CancelChangesDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.FileUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsRuckgabeActivity extends Activity implements SaveChangesAskable {
    /**
     * Keys in the "local_settings" preferences; the two file keys are passed to the location
     * components, which use them for their own storage.
     */
    public static final String SETTINGS_WITHOUT_RETURN_REASONS = "withoutReturnReasonsSR";
    public static final String SETTINGS_FIXED_LOCATION = "fixedLocationSR";
    public static final String SETTINGS_FIXED_LOCATION_FILE = "fixedLocationFileSR";
    public static final String SETTINGS_FAVOURITE_PLACES_FILE = "favouritePlacesSR";
    public static final String SETTINGS_DEVIDE_SETS = "devideSetsSR";

    /**
     * Passed to the favourite component and compared against the result code in onActivityResult,
     * which is how a newly chosen place comes back to this screen.
     */
    public static final int NEW_PLACE_ACTION = 987564325;

    private boolean originFixedLocation;
    private boolean originWithoutReturnReasons;
    private boolean originDevideSets;

    /**
     * Updated by the checkbox listeners and written by saveSettings; they start equal to the
     * origin values, so the screen is clean until a box is toggled.
     */
    private boolean newFixedLocation;
    private boolean newWithoutReturnReasons;
    private boolean newDevideSets;

    private CheckBox devideSetsCheckBox;

    private LocationSelectComponent fixedPlaceComponent;
    private LocationSelectFavouriteComponent favouritePlacesComponent;

    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_ruckgabe);

        preferences = getSharedPreferences("local_settings", Context.MODE_PRIVATE);

        // Order matters: the return-reason listener uses devideSetsCheckBox, which is assigned
        // only in the next call, but the listener runs only on later user clicks, by which time it
        // is set. The devide-sets init also reads originWithoutReturnReasons, so it must follow.
        initUseReturnReasonCheckBox();
        initDevideSetsInRuckgabeCheckBox();
        initFixedLocationCheckBox();

        LinearLayout layoutFixedPlace = findViewById(R.id.fixed_place_layout);
        // The components are created after the checkbox init has already set the visibility of
        // their layouts.
        fixedPlaceComponent = new LocationSelectComponent(this, layoutFixedPlace, SETTINGS_FIXED_LOCATION_FILE);

        LinearLayout layoutFavouritePlaces = findViewById(R.id.layout_favourite_places);
        favouritePlacesComponent = new LocationSelectFavouriteComponent(this, layoutFavouritePlaces, NEW_PLACE_ACTION, SETTINGS_FAVOURITE_PLACES_FILE);

        GalnenorApp app = (GalnenorApp) getApplication();
        // Boolean.TRUE.equals treats a null flag as false, so the title only changes when the flag
        // is explicitly true.
        if (Boolean.TRUE.equals(app.getSystemInfo().getRenameRueckgabe())) {
            ActionBar actionBar = getActionBar();
            actionBar.setTitle(getString(R.string.title_activity_annahme_settings));
        }
    }

    private void initUseReturnReasonCheckBox() {
        CheckBox useReturnReasonCheckBox = findViewById(R.id.without_return_reason_CheckBox);

        originWithoutReturnReasons = preferences.getBoolean(SETTINGS_WITHOUT_RETURN_REASONS, false);
        newWithoutReturnReasons = originWithoutReturnReasons;
        // The box is checked before the listener is attached, so loading the stored value does not
        // run the listener.
        useReturnReasonCheckBox.setChecked(originWithoutReturnReasons);

        useReturnReasonCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            newWithoutReturnReasons = isChecked;
            // Dividing sets is only offered while working without return reasons; unchecking hides
            // that box and resets it, e.g. true and true becomes false and false.
            if (isChecked) {
                devideSetsCheckBox.setVisibility(View.VISIBLE);
            } else {
                devideSetsCheckBox.setVisibility(View.GONE);
                devideSetsCheckBox.setChecked(false);
                // setChecked(false) already fires the devide-sets listener when the box was
                // checked; the explicit reset also covers the case where it was not.
                newDevideSets = false;
            }
        });
    }

    private void initDevideSetsInRuckgabeCheckBox() {
        devideSetsCheckBox = findViewById(R.id.devide_sets_in_ruckgbe_CheckBox);

        originDevideSets = preferences.getBoolean(SETTINGS_DEVIDE_SETS, false);
        newDevideSets = originDevideSets;
        devideSetsCheckBox.setChecked(originDevideSets);

        devideSetsCheckBox.setOnCheckedChangeListener((compoundButton, b) -> newDevideSets = b);

        // Applies the same dependency at startup: with return reasons in use, the box starts
        // hidden even if its stored value is true.
        if (!originWithoutReturnReasons) {
            devideSetsCheckBox.setVisibility(View.GONE);
        }
    }

    private void initFixedLocationCheckBox() {
        CheckBox fixedLocationCheckBox = findViewById(R.id.use_fixed_location_CheckBox);
        LinearLayout layoutFavouritePlaces = findViewById(R.id.layout_favourite_places);
        LinearLayout fixedPlaceLayout = findViewById(R.id.fixed_place_layout);

        originFixedLocation = preferences.getBoolean(SETTINGS_FIXED_LOCATION, false);
        newFixedLocation = originFixedLocation;
        fixedLocationCheckBox.setChecked(originFixedLocation);
        // The two layouts are always shown exclusively: a fixed location shows the fixed place
        // picker, otherwise the favourite places list.
        setViewVisibility(layoutFavouritePlaces, !originFixedLocation);
        setViewVisibility(fixedPlaceLayout, originFixedLocation);

        fixedLocationCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            newFixedLocation = isChecked;

            setViewVisibility(layoutFavouritePlaces, !isChecked);
            setViewVisibility(fixedPlaceLayout, isChecked);
        });
    }

    /**
     * GONE rather than INVISIBLE, so a hidden layout also gives up its space.
     */
    private void setViewVisibility(View v, boolean visible) {
        if (visible) {
            v.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This screen inflates a different menu resource from the print settings;
        // onOptionsItemSelected still expects it to contain action_save.
        getMenuInflater().inflate(R.menu.settings_ausgabe, menu);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Returning false when nothing changed leaves the up item to the default framework
            // handling.
            return onUpButtonPressed();
        } else if (itemId == R.id.action_save) {
            saveSettings();
            GalnenorApp.redirectToMainActivity(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveSettings() {
        SharedPreferences.Editor editor = preferences.edit();
        // Flags are written from the "new" fields, not read back from the checkboxes.
        editor.putBoolean(SETTINGS_FIXED_LOCATION, newFixedLocation);
        editor.putBoolean(SETTINGS_WITHOUT_RETURN_REASONS, newWithoutReturnReasons);
        editor.putBoolean(SETTINGS_DEVIDE_SETS, newDevideSets);
        editor.commit();

        // The component files are written after the flags are committed, and the JSON backup
        // copies only the preferences, not these files.
        fixedPlaceComponent.savePlaceToLocalFile();
        favouritePlacesComponent.saveFavouritePlacesToLocalFile();
        FileUtils.copySharedPrefsToJson(FileUtils.getSettingsBackupFile(), preferences);
    }

    @Override
    @Deprecated
    public void onBackPressed() {
        onBackButtonPressed();
    }

    @Override
    public void onBackButtonPressed() {
        if (isDirty()) {
            // super.finish() in the lambda finishes this activity, but only after the user
            // confirms; a null negative listener keeps the edits when declining.
            DialogInterface.OnClickListener onPositiveClicked = (dialog, which) -> super.finish();
            showDialog(onPositiveClicked, null);
        } else {
            super.finish();
        }
    }

    @Override
    public boolean isDirty() {
        // The components report their own unsaved state, so a changed fixed place or favourite
        // list also triggers the discard dialog.
        List<Boolean> compareVals = new ArrayList<>(Arrays.asList(
                newFixedLocation != originFixedLocation,
                newWithoutReturnReasons != originWithoutReturnReasons,
                newDevideSets != originDevideSets,
                fixedPlaceComponent.isDirty(),
                favouritePlacesComponent.isDirty()
        ));

        for (Boolean cv : compareVals) {
            if (Boolean.TRUE.equals(cv)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onUpButtonPressed() {
        if (isDirty()) {
            DialogInterface.OnClickListener onPositiveClicked;
            // On confirmation the user is sent to the main activity rather than back.
            onPositiveClicked = (dialog, which) -> GalnenorApp.redirectToMainActivity(this);
            showDialog(onPositiveClicked, null);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void showDialog(DialogInterface.OnClickListener onPositiveClicked, DialogInterface.OnClickListener onNegativeClicked) {
        CancelChangesDialog cancelChangesDialog = new CancelChangesDialog(
                this,
                onPositiveClicked,
                onNegativeClicked);
        cancelChangesDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the result code is checked, not the request code; a result without a "place" extra,
        // or with a null one, adds nothing.
        if (resultCode == NEW_PLACE_ACTION) {
            Place place = IntentCompatEx.getSerializableExtra(intent, "place", Place.class);
            if (place != null) {
                favouritePlacesComponent.addNewFavouritePlace(place);
            }
        }
    }
}
