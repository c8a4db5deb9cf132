/*
 * Drives a cascade of up to seven spinners for picking a location in a place hierarchy, restores a
 * saved location into it, and writes the chosen location back. The constructor loads the saved
 * place, binds each spinner to its adapter and listener, then presets the spinners from the saved
 * place. Choosing an entry at one level loads the children of that place into the next spinner and
 * hides all deeper ones; choosing the blank entry falls back to the parent selection. The current
 * choice is kept in newPlace, which isDirty compares with the loaded place and
 * savePlaceToLocalFile persists to both shared preferences and a local file.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.components;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.StandortAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place1;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place2;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place3;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place4;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place5;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place6;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place7;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.FileUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.StringConverter;

/**
 * This class is responsible for managing the Location Selection Component.
 */
public class LocationSelectComponent {

    private final Activity activity;
    private final LinearLayout layout;
    /**
     * Used both as the local file name and as the shared-preferences key prefix for the saved
     * place.
     */
    private final String fileName;
    private final SharedPreferences preferences;
    private final PlaceHelper placeHelper;
    /**
     * Matches the number of spinners; displayPlace presets nothing for a saved level outside 1 to
     * this value.
     */
    private static final int MAX_PLACE_LEVELS = 7;

    // Application context needed for the Local File Utils.
    private final GalnenorApp application;

    /**
     * One spinner per hierarchy level; level N only holds PlaceN items, which the listeners and
     * initNextLevel cast to.
     */
    private Spinner place1Spinner;
    private Spinner place2Spinner;
    private Spinner place3Spinner;
    private Spinner place4Spinner;
    private Spinner place5Spinner;
    private Spinner place6Spinner;
    private Spinner place7Spinner;

    /**
     * Labels exist only from level 2 on, because the level-1 row is never hidden.
     */
    private TextView place2Label;
    private TextView place3Label;
    private TextView place4Label;
    private TextView place5Label;
    private TextView place6Label;
    private TextView place7Label;

    /**
     * The level-1 adapter is filled on creation; adapters 2 to 7 stay empty until initPlace2 to
     * initPlace7 load the children of the chosen parent.
     */
    private StandortAdapter spinner1Adapter;
    private StandortAdapter spinner2Adapter;
    private StandortAdapter spinner3Adapter;
    private StandortAdapter spinner4Adapter;
    private StandortAdapter spinner5Adapter;
    private StandortAdapter spinner6Adapter;
    private StandortAdapter spinner7Adapter;

    /**
     * Number of levels the system reports; a pick at level N only opens level N+1 when this
     * exceeds N, so with 3 a level-3 pick shows no fourth spinner.
     */
    private final int availablePlaceLevels;
    // originPlace is the saved location loaded from the local file.
    private Place originPlace;
    // newPlace represent the selection of the user in the spinners.
    private Place newPlace;
    // Level of the saved place; spinner changes up to this level are ignored
    // until the saved selection has been restored.
    private int savedFixedPlaceLevel;

    /**
     * Constructor of the location select component.
     *
     * @param activity    Activity hosting the component.
     * @param layout      Linear Layout of the component.
     * @param fileName    Name of the local saved file.
     */
    public LocationSelectComponent(Activity activity, LinearLayout layout,
                                   String fileName) {
        this.activity = activity;
        // The host application must be a GalnenorApp, or this cast throws ClassCastException.
        this.application = (GalnenorApp) activity.getApplication();
        this.layout = layout;
        this.fileName = fileName;
        this.placeHelper = new PlaceHelper(application);

        availablePlaceLevels = application.getSystemInfo().getPlaceLevels();
        // Private preferences file; savePlaceToLocalFile writes the chosen place id and level
        // here.
        preferences = activity.getSharedPreferences("local_settings",
                Context.MODE_PRIVATE);

        // Must run before init, because init reads originPlace to decide whether to restore the
        // saved selection.
        loadPlaceFromLocalFile();
        init();
    }

    private void init() {
        // Every spinner is bound before displayPlace runs, since it loads and selects items across
        // several levels.
        initSpinner1();
        initSpinner2();
        initSpinner3();
        initSpinner4();
        initSpinner5();
        initSpinner6();
        initSpinner7();

        // With no saved place the spinners keep their defaults and newPlace stays null.
        if (originPlace != null) {
            displayPlace();
        }
    }

    /**
     * Binds the top spinner, the only one filled up front with level-1 places, and its listener,
     * which drives the whole cascade below it.
     */
    private void initSpinner1() {
        place1Spinner = (Spinner) layout.findViewById(R.id.place1_spinner);
        spinner1Adapter = new StandortAdapter(activity, application);
        spinner1Adapter.loadPlaces(1);
        place1Spinner.setAdapter(spinner1Adapter);
        place1Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // With a saved place at level 2 or deeper, level-1 callbacks are skipped so they
                // do not hide the restored lower rows; if the saved place is at level 1, the first
                // callback only clears the flag and later ones are handled.
                if (savedFixedPlaceLevel < 1) {
                    Place1 place = (Place1) place1Spinner.getItemAtPosition(arg2);
                    // Choosing the blank entry here clears the selection entirely, as there is no
                    // parent level to fall back to.
                    if (place.getBezeich().equals("")) { // Position 0 is for reset selection.
                        hidePlace2();
                        newPlace = null;
                    } else {
                        // First set it to the place, then init more...
                        newPlace = place;
                        // also init the next layer...
                        if (availablePlaceLevels > 1) {
                            // Loads the children of the chosen place and moves the next spinner to
                            // its blank entry so it starts with no child chosen.
                            initPlace2(place);
                            place2Spinner.setSelection(0);
                        }
                    }
                    // Reset the further steps...
                    hidePlace3();
                    // Deeper levels are hidden on every handled change so stale rows never stay
                    // visible; level 2 is either reloaded above or hidden.
                    hidePlace4();
                    hidePlace5();
                    hidePlace6();
                    hidePlace7();
                } else if (savedFixedPlaceLevel == 1) {
                    savedFixedPlaceLevel = 0;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }


    /**
     * Level-2 row with the same cascade as level 1; its adapter starts empty.
     */
    private void initSpinner2() {
        place2Label = (TextView) layout.findViewById(R.id.place2_label);
        place2Spinner = (Spinner) layout.findViewById(R.id.place2_spinner);

        spinner2Adapter = new StandortAdapter(activity, application);
        place2Spinner.setAdapter(spinner2Adapter);
        place2Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Skipped while a saved place at level 3 or deeper is being restored; for a saved
                // level-2 place this callback clears the flag.
                if (savedFixedPlaceLevel < 2) {
                    Place2 place = (Place2) place2Spinner.getItemAtPosition(arg2);
                    if (place.getBezeich().equals("")) { // Position 0 is for reset selection.
                        hidePlace3();
                        // The blank entry falls back to the level-1 choice, so newPlace always
                        // holds the deepest non-blank selection.
                        newPlace = (Place) place1Spinner.getSelectedItem();
                    } else {
                        // First set it to the place.
                        newPlace = place;
                        // also init the further layers...
                        if (availablePlaceLevels > 2) {
                            initPlace3(place);
                            place3Spinner.setSelection(0);
                        }
                    }
                    // Reset the further steps...
                    hidePlace4();
                    hidePlace5();
                    hidePlace6();
                    hidePlace7();
                } else if (savedFixedPlaceLevel == 2) {
                    savedFixedPlaceLevel = 0;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Level-3 row; a pick opens level 4 only when the system has more than three levels.
     */
    private void initSpinner3() {
        place3Label = (TextView) layout.findViewById(R.id.place3_label);
        place3Spinner = (Spinner) layout.findViewById(R.id.place3_spinner);

        spinner3Adapter = new StandortAdapter(activity, application);
        place3Spinner.setAdapter(spinner3Adapter);
        place3Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if (savedFixedPlaceLevel < 3) {
                    Place3 place = (Place3) place3Spinner.getItemAtPosition(arg2);
                    if (place.getBezeich().equals("")) { // Position 0 is for reset selection.
                        hidePlace4();
                        // Falls back to the level-2 choice when the blank entry is picked.
                        newPlace = (Place) place2Spinner.getSelectedItem();
                    } else {
                        newPlace = place;
                        // also init the further layers...
                        if (availablePlaceLevels > 3) {
                            initPlace4(place);
                            place4Spinner.setSelection(0);
                        }
                    }
                    // Reset the further steps...
                    hidePlace5();
                    hidePlace6();
                    hidePlace7();
                } else if (savedFixedPlaceLevel == 3) {
                    savedFixedPlaceLevel = 0;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Level-4 row, same cascade as level 3; a pick opens level 5 only with more than four system
     * levels.
     */
    private void initSpinner4() {
        place4Label = (TextView) layout.findViewById(R.id.place4_label);
        place4Spinner = (Spinner) layout.findViewById(R.id.place4_spinner);
        spinner4Adapter = new StandortAdapter(activity, application);
        place4Spinner.setAdapter(spinner4Adapter);
        place4Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if (savedFixedPlaceLevel < 4) {
                    Place4 place = (Place4) place4Spinner.getItemAtPosition(arg2);
                    if (place.getBezeich().equals("")) { // Position 0 is for reset selection.
                        hidePlace5();
                        newPlace = (Place) place3Spinner.getSelectedItem();
                    } else {
                        newPlace = place;
                        // also init the further layers...
                        if (availablePlaceLevels > 4) {
                            initPlace5(place);
                            place5Spinner.setSelection(0);
                        }
                    }
                    // Reset the further steps...
                    hidePlace6();
                    hidePlace7();
                } else if (savedFixedPlaceLevel == 4) {
                    savedFixedPlaceLevel = 0;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Level-5 row; only level 7 remains to be hidden after a handled change, level 6 being
     * reloaded or hidden above.
     */
    private void initSpinner5() {
        place5Label = (TextView) layout.findViewById(R.id.place5_label);
        place5Spinner = (Spinner) layout.findViewById(R.id.place5_spinner);
        spinner5Adapter = new StandortAdapter(activity, application);
        place5Spinner.setAdapter(spinner5Adapter);
        place5Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if (savedFixedPlaceLevel < 5) {
                    Place5 place = (Place5) place5Spinner.getItemAtPosition(arg2);
                    if (place.getBezeich().equals("")) { // Position 0 is for reset selection.
                        hidePlace6();
                        newPlace = (Place) place4Spinner.getSelectedItem();
                    } else {
                        newPlace = place;
                        // also init the further layers...
                        if (availablePlaceLevels > 5) {
                            initPlace6(place);
                            place6Spinner.setSelection(0);
                        }
                    }
                    // Reset the other step...
                    hidePlace7();
                } else if (savedFixedPlaceLevel == 5) {
                    savedFixedPlaceLevel = 0;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Level-6 row; the blank entry hides level 7 directly, and a real pick reloads it when seven
     * levels exist.
     */
    private void initSpinner6() {
        place6Label = (TextView) layout.findViewById(R.id.place6_label);
        place6Spinner = (Spinner) layout.findViewById(R.id.place6_spinner);
        spinner6Adapter = new StandortAdapter(activity, application);
        place6Spinner.setAdapter(spinner6Adapter);
        place6Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if (savedFixedPlaceLevel < 6) {
                    Place6 place = (Place6) place6Spinner.getItemAtPosition(arg2);
                    if (place.getBezeich().equals("")) { // Position 0 is for reset selection.
                        hidePlace7();
                        newPlace = (Place) place5Spinner.getSelectedItem();
                    } else {
                        newPlace = place;
                        // also init the further layer...
                        if (availablePlaceLevels > 6) {
                            initPlace7(place);
                            place7Spinner.setSelection(0);
                        }
                    }
                } else if (savedFixedPlaceLevel == 6) {
                    savedFixedPlaceLevel = 0;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Last row: it opens no further level, so its listener only updates newPlace, falling back to
     * the level-6 choice for the blank entry.
     */
    private void initSpinner7() {
        place7Label = (TextView) layout.findViewById(R.id.place7_label);
        place7Spinner = (Spinner) layout.findViewById(R.id.place7_spinner);
        spinner7Adapter = new StandortAdapter(activity, application);
        place7Spinner.setAdapter(spinner7Adapter);
        place7Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if (savedFixedPlaceLevel < 7) {
                    Place7 place = (Place7) place7Spinner.getItemAtPosition(arg2);
                    if (place.getBezeich().equals("")) { // Position 0 is for reset selection.
                        newPlace = (Place) place6Spinner.getSelectedItem();
                    } else {
                        newPlace = place;
                    }
                } else if (savedFixedPlaceLevel == 7) {
                    savedFixedPlaceLevel = 0;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /* Methods for setting the Layout of the Component */

    private void hidePlace2() {
        // GONE is used so collapsed rows take no space in the layout.
        place2Spinner.setVisibility(View.GONE);
        place2Label.setVisibility(View.GONE);
    }

    private void hidePlace3() {
        place3Spinner.setVisibility(View.GONE);
        place3Label.setVisibility(View.GONE);
    }

    private void hidePlace4() {
        place4Spinner.setVisibility(View.GONE);
        place4Label.setVisibility(View.GONE);
    }

    private void hidePlace5() {
        place5Spinner.setVisibility(View.GONE);
        place5Label.setVisibility(View.GONE);
    }

    private void hidePlace6() {
        place6Spinner.setVisibility(View.GONE);
        place6Label.setVisibility(View.GONE);
    }

    private void hidePlace7() {
        place7Spinner.setVisibility(View.GONE);
        place7Label.setVisibility(View.GONE);
    }

    /**
     * Shows the level-2 row and asks its adapter for places at place1's level plus one under
     * place1's LfdNr; initPlace3 to initPlace7 do the same one level down.
     */
    private void initPlace2(Place1 place1) {
        place2Label.setVisibility(View.VISIBLE);
        place2Spinner.setVisibility(View.VISIBLE);
        spinner2Adapter.loadPlacesByParent(application,
                place1.getLevel() + 1,
                place1.getLfdNr());
    }

    private void initPlace3(Place2 place2) {
        place3Label.setVisibility(View.VISIBLE);
        place3Spinner.setVisibility(View.VISIBLE);
        spinner3Adapter.loadPlacesByParent(application,
                place2.getLevel() + 1,
                place2.getLfdNr());
    }

    private void initPlace4(Place3 place3) {
        place4Label.setVisibility(View.VISIBLE);
        place4Spinner.setVisibility(View.VISIBLE);
        spinner4Adapter.loadPlacesByParent(application,
                place3.getLevel() + 1,
                place3.getLfdNr());
    }

    private void initPlace5(Place4 place4) {
        place5Label.setVisibility(View.VISIBLE);
        place5Spinner.setVisibility(View.VISIBLE);
        spinner5Adapter.loadPlacesByParent(application,
                place4.getLevel() + 1,
                place4.getLfdNr());
    }

    private void initPlace6(Place5 place5) {
        place6Label.setVisibility(View.VISIBLE);
        place6Spinner.setVisibility(View.VISIBLE);
        spinner6Adapter.loadPlacesByParent(application,
                place5.getLevel() + 1,
                place5.getLfdNr());
    }

    private void initPlace7(Place6 place6) {
        place7Label.setVisibility(View.VISIBLE);
        place7Spinner.setVisibility(View.VISIBLE);
        spinner7Adapter.loadPlacesByParent(application,
                place6.getLevel() + 1,
                place6.getLfdNr());
    }

    /**
     * When placeHelper returns null, both fields stay null and init skips the restore; an
     * untouched component is therefore not dirty.
     */
    private void loadPlaceFromLocalFile() {
        originPlace = placeHelper.loadPlaceFromLocalFile(fileName);
        newPlace = originPlace;
    }

    private void displayPlace() {
        // Set before any preset so callbacks for levels above the saved one do not reset the rows
        // being restored; the callback at the saved level clears it.
        savedFixedPlaceLevel = originPlace.getLevel();

        int placeLevel = originPlace.getLevel();
        // Levels outside 1 to 7 have no spinner, so nothing is preset.
        if (placeLevel < 1 || placeLevel > MAX_PLACE_LEVELS) {
            return;
        }

        // Configure all required place levels for displaying the current location.
        for (int level = 1; level <= placeLevel; level++) {
            // Example with a saved level-3 place: level 1 selects its level-1 ancestor; level 2
            // loads that ancestor's children and selects the level-2 ancestor; level 3 loads the
            // level-2 ancestor's children and selects the place itself.
            Place targetPlace = getPlaceAtLevel(originPlace, level);
            // A gap in the parent chain stops the restore, leaving deeper rows as they were.
            if (targetPlace == null) return;

            if (level == 1) {
                setSpinnerSelectionForLevel(1, targetPlace);
            } else {
                // Each spinner must be filled from its parent before the target can be located in
                // it.
                Place parentPlace = getPlaceAtLevel(originPlace, level - 1);
                if (parentPlace == null) return;
                initNextLevel(level - 1, parentPlace);
                setSpinnerSelectionForLevel(level, targetPlace);
            }
        }

        // If the system supports more levels, make sure the next spinner
        // is visible and reset to the default "no place" option.
        if (availablePlaceLevels > placeLevel && placeLevel < MAX_PLACE_LEVELS) {
            Place topPlace = getPlaceAtLevel(originPlace, placeLevel);
            if (topPlace != null) {
                initNextLevel(placeLevel, topPlace);
                setSpinnerToDefaultForLevel(placeLevel + 1);
            }
        }
    }

    /**
     * Walks up parent links until the level is not above targetLevel and returns the result only
     * on an exact match: from a level-3 place, target 1 steps 3, 2, 1 and returns the level-1
     * ancestor, while a target above the place's own level or a gap in the chain yields null.
     */
    private Place getPlaceAtLevel(Place place, int targetLevel) {
        Place current = place;
        while (current != null && current.getLevel() > targetLevel) {
            current = current.getParentPlace();
        }
        return (current != null && current.getLevel() == targetLevel)
                ? current
                : null;
    }

    /**
     * Opens the row below currentLevel with parent's children; the casts require a level-N place
     * to be a PlaceN, and level 7 or any other value does nothing.
     */
    private void initNextLevel(int currentLevel, Place parent) {
        switch (currentLevel) {
            case 1: initPlace2((Place1) parent); break;
            case 2: initPlace3((Place2) parent); break;
            case 3: initPlace4((Place3) parent); break;
            case 4: initPlace5((Place4) parent); break;
            case 5: initPlace6((Place5) parent); break;
            case 6: initPlace7((Place6) parent); break;
        }
    }

    /**
     * Presets a row without animation, using the adapter's getIdOf result as the spinner position;
     * values outside 1 to 7 are ignored.
     */
    private void setSpinnerSelectionForLevel(int level, Place place) {
        switch (level) {
            case 1: place1Spinner.setSelection(spinner1Adapter.getIdOf(place), false); break;
            case 2: place2Spinner.setSelection(spinner2Adapter.getIdOf(place), false); break;
            case 3: place3Spinner.setSelection(spinner3Adapter.getIdOf(place), false); break;
            case 4: place4Spinner.setSelection(spinner4Adapter.getIdOf(place), false); break;
            case 5: place5Spinner.setSelection(spinner5Adapter.getIdOf(place), false); break;
            case 6: place6Spinner.setSelection(spinner6Adapter.getIdOf(place), false); break;
            case 7: place7Spinner.setSelection(spinner7Adapter.getIdOf(place), false); break;
        }
    }

    /**
     * Moves a row to position 0, the blank entry; level 1 has no case because callers only pass
     * the level below another one.
     */
    private void setSpinnerToDefaultForLevel(int level) {
        switch (level) {
            case 2: place2Spinner.setSelection(0); break;
            case 3: place3Spinner.setSelection(0); break;
            case 4: place4Spinner.setSelection(0); break;
            case 5: place5Spinner.setSelection(0); break;
            case 6: place6Spinner.setSelection(0); break;
            case 7: place7Spinner.setSelection(0); break;
        }
    }

    /**
     * Compares the full location strings of the loaded and current places, so two place objects
     * describing the same path count as unchanged.
     */
    public boolean isDirty() {
        String initialPlace = StringConverter.getFullLocationStringFromPlace(originPlace);
        String changedPlace = StringConverter.getFullLocationStringFromPlace(newPlace);

        return !changedPlace.equals(initialPlace);
    }

    /**
     * Stores the chosen place's LfdNr under fileName and its level under fileName plus "level",
     * and serializes newPlace to the local file of the same name.
     */
    public void savePlaceToLocalFile() {
        SharedPreferences.Editor editor = preferences.edit();

        if (newPlace != null) {
            editor.putInt(fileName, newPlace.getLfdNr());
            editor.putInt(fileName + "level", newPlace.getLevel());
        } else {
            // With no selection only the id key is removed; the file write below still runs with a
            // null place.
            editor.remove(fileName);
        }
        FileUtils.saveObjectToLocalFile(application, newPlace, fileName);
        // commit writes the preferences synchronously, after the file save has run.
        editor.commit();
    }

    /**
     * Returns the layout passed in, which holds every spinner row.
     */
    public LinearLayout getLayout() {
        return layout;
    }
}
