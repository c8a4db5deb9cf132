/*
 * Builds and manages the seven location-level rows for a device, plus an optional barcode search
 * row. Each row is filled from the device's place names and values. The constructor creates every
 * row at once and registers each with one shared EditsManager, creating that manager if none is
 * passed in. A place found by the searcher, either typed and confirmed or picked from its list, is
 * routed by its concrete class to the matching row. Before that, the rows up to the available
 * level count are made visible. Getters read the selected places back, and getLastPlace walks down
 * the levels to find the deepest one chosen.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.components;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.EditRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.EditsManager;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.SearcherRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.StandortRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place1;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place2;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place3;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place4;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place5;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place6;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place7;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.SpinnerManager;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.ArrayList;
import java.util.List;

public class StandortsGroupLayout {
    private final Activity activity;
    private final LinearLayout standortGroup;
    private final Device device;
    private final SpinnerManager spinnerManager;

    /**
     * Not final because initializeRows replaces a null manager with a new one, so every row and
     * getEditsManager end up sharing the same instance.
     */
    private EditsManager edits;

    private StandortRow place1;
    private StandortRow place2;
    private StandortRow place3;
    private StandortRow place4;
    private StandortRow place5;
    private StandortRow place6;
    private StandortRow place7;
    /**
     * Assigned only when alwaysShow is true; otherwise it stays null, and getStandortBarcode
     * returns null.
     */
    private SearcherRow standortBarcode;

    private final boolean immutable;
    private final boolean alwaysShow;
    private final boolean focusSearcher;
    /**
     * How many rows showPlaces reveals, from level 1 down. For example, 3 shows rows 1 to 3, zero
     * or less shows none, and any value above 7 behaves like 7.
     */
    private final int availablePlaceLevels;

    public StandortsGroupLayout(Activity activity, LinearLayout standortGroup, Device device,
                                EditsManager edits,
                                SpinnerManager spinnerManager,
                                boolean immutable, boolean alwaysShow, int availablePlaceLevels,
                                boolean focusSearcher) {
        this.activity = activity;
        this.standortGroup = standortGroup;
        this.device = device;
        this.edits = edits;
        this.spinnerManager = spinnerManager;
        this.immutable = immutable;
        this.alwaysShow = alwaysShow;
        this.availablePlaceLevels = availablePlaceLevels;
        this.focusSearcher = focusSearcher;
        // All seven place rows exist once the constructor returns, so the row getters are non-null
        // from then on.
        initializeRows();
    }

    private void initializeRows() {
        if (edits == null) {
            // The created manager is bound to this activity and device and is the one handed to
            // every row below.
            edits = new EditsManager(activity, device);
        }

        // Each row gets its level number, the shared flags and the manager, then is filled with
        // its label, the device's name and value for that level. The cast expects edits.add to
        // hand back the same StandortRow it was given.
        this.place1 = (StandortRow) edits.add(new StandortRow(activity, standortGroup,
                1, immutable, alwaysShow, edits, spinnerManager
        ).add(activity.getString(R.string.place1),
                device.getPlace1Name(),
                device.getPlace1()));

        this.place2 = (StandortRow) edits.add(new StandortRow(activity, standortGroup,
                2, immutable, alwaysShow, edits, spinnerManager
        ).add(activity.getString(R.string.place2),
                device.getPlace2Name(),
                device.getPlace2()));

        this.place3 = (StandortRow) edits.add(new StandortRow(activity, standortGroup,
                3, immutable, alwaysShow, edits, spinnerManager
        ).add(activity.getString(R.string.place3),
                device.getPlace3Name(),
                device.getPlace3()));

        this.place4 = (StandortRow) edits.add(new StandortRow(activity, standortGroup,
                4, immutable, alwaysShow, edits, spinnerManager
        ).add(activity.getString(R.string.place4),
                device.getPlace4Name(),
                device.getPlace4()));

        this.place5 = (StandortRow) edits.add(new StandortRow(activity, standortGroup,
                5, immutable, alwaysShow, edits, spinnerManager
        ).add(activity.getString(R.string.place5),
                device.getPlace5Name(),
                device.getPlace5()));

        this.place6 = (StandortRow) edits.add(new StandortRow(activity, standortGroup,
                6, immutable, alwaysShow, edits, spinnerManager
        ).add(activity.getString(R.string.place6),
                device.getPlace6Name(),
                device.getPlace6()));

        this.place7 = (StandortRow) edits.add(new StandortRow(activity, standortGroup,
                7, immutable, alwaysShow, edits, spinnerManager
        ).add(activity.getString(R.string.place7),
                device.getPlace7Name(),
                device.getPlace7()));

        if (alwaysShow) {
            // The search row and its listeners exist only in always-show mode. initSearcher must
            // run after this assignment because it reads standortBarcode.
            this.standortBarcode = (SearcherRow) edits.add(new SearcherRow(activity, standortGroup,
                    edits
            ).add(activity.getString(R.string.place_barcode_label), ""));
            initSearcher();
        }
    }

    private void initSearcher() {
        Searcher searcher = standortBarcode.getSearcher();
        if (focusSearcher) {
            // Focus is requested only once, at setup, and only when asked for.
            searcher.requestFocus();
        }
        searcher.setKeyListener((view, keyCode, keyEvent) -> {
            // Only the key-down of Enter, Tab or D-pad center starts a lookup. Every other key
            // returns false so the field handles it normally, for example to type characters.
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN
                    && (keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_TAB
                    || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                // The typed text is upper-cased before the search, so "ab12" is looked up as
                // "AB12".
                Place place = searcher.searchPlace(standortBarcode.getText().toUpperCase());
                if (place != null) {
                    // Reveals the rows up to the level count, stores the found place in its row,
                    // then clears the field for the next scan.
                    showPlaces();
                    addPlace(place);
                    getStandortBarcode().setText("");
                } else {
                    // On a miss the user gets a toast and the fail tone, and the field is cleared.
                    // The key is still consumed by returning true.
                    Toaster.show(activity, activity.getString(R.string.entry_not_available));
                    Player.play(Tones.FAIL, activity);
                    standortBarcode.setText("");
                }
                return true;
            }
            return false;
        });
        searcher.setOnItemClickListener((adapterView, view, i, l) -> {
            // Relies on the searcher's adapter holding Place items at the clicked position.
            Place place = (Place) searcher.getAdapter().getItem(i);
            showPlaces();
            addPlace(place);
            getStandortBarcode().setText("");

        });
    }

    /**
     * Only ever sets rows to visible and never hides any, so repeated calls are harmless.
     */
    public void showPlaces() {
        if (availablePlaceLevels > 0) {
            place1.getContent().setVisibility(View.VISIBLE);
        }
        if (availablePlaceLevels > 1) {
            place2.getContent().setVisibility(View.VISIBLE);
        }
        if (availablePlaceLevels > 2) {
            place3.getContent().setVisibility(View.VISIBLE);
        }
        if (availablePlaceLevels > 3) {
            place4.getContent().setVisibility(View.VISIBLE);
        }
        if (availablePlaceLevels > 4) {
            place5.getContent().setVisibility(View.VISIBLE);
        }
        if (availablePlaceLevels > 5) {
            place6.getContent().setVisibility(View.VISIBLE);
        }
        if (availablePlaceLevels > 6) {
            place7.getContent().setVisibility(View.VISIBLE);
        }
    }

    /**
     * The row is chosen by the place's concrete class, so a Place3 always lands in row 3. Any
     * non-null place returns true, even one matching none of the seven classes, in which case no
     * row changes. Null returns false.
     */
    public boolean addPlace(Place place) {
        if (place != null) {
            if (place instanceof Place1) {
                place1.setPlace(place);
            } else if (place instanceof Place2) {
                place2.setPlace(place);
            } else if (place instanceof Place3) {
                place3.setPlace(place);
            } else if (place instanceof Place4) {
                place4.setPlace(place);
            } else if (place instanceof Place5) {
                place5.setPlace(place);
            } else if (place instanceof Place6) {
                place6.setPlace(place);
            } else if (place instanceof Place7) {
                place7.setPlace(place);
            }
            return true;
        }
        return false;
    }

    /**
     * A selection counts only when the level-1 place exists with a positive LfdNr. Deeper levels
     * are not consulted.
     */
    public boolean isPlaceSelected() {
        return getPlace1Object() != null && getPlace1Object().getLfdNr() > 0;
    }

    /**
     * A missing place maps to 0, the same as an unset number, so callers can simply test for a
     * value above 0.
     */
    public int getPlace2LfdNr() {
        return getPlace2Object() != null ? getPlace2Object().getLfdNr() : 0;
    }

    public int getPlace3LfdNr() {
        return getPlace3Object() != null ? getPlace3Object().getLfdNr() : 0;
    }

    public int getPlace4LfdNr() {
        return getPlace4Object() != null ? getPlace4Object().getLfdNr() : 0;
    }

    public int getPlace5LfdNr() {
        return getPlace5Object() != null ? getPlace5Object().getLfdNr() : 0;
    }

    public int getPlace6LfdNr() {
        return getPlace6Object() != null ? getPlace6Object().getLfdNr() : 0;
    }

    public int getPlace7LfdNr() {
        return getPlace7Object() != null ? getPlace7Object().getLfdNr() : 0;
    }

    /**
     * addPlace only puts a PlaceN into row N. If a row held another type, these casts would throw
     * ClassCastException.
     */
    public Place1 getPlace1Object() {
        return (Place1) place1.getPlace();
    }
    public Place2 getPlace2Object() {
        return (Place2) place2.getPlace();
    }
    public Place3 getPlace3Object() {
        return (Place3) place3.getPlace();
    }
    public Place4 getPlace4Object() {
        return (Place4) place4.getPlace();
    }
    public Place5 getPlace5Object() {
        return (Place5) place5.getPlace();
    }
    public Place6 getPlace6Object() {
        return (Place6) place6.getPlace();
    }
    public Place7 getPlace7Object() {
        return (Place7) place7.getPlace();
    }

    public EditsManager getEditsManager() {
        return edits;
    }

    public StandortRow getPlace1() {
        return place1;
    }

    public StandortRow getPlace2() {
        return place2;
    }

    public StandortRow getPlace3() {
        return place3;
    }

    public StandortRow getPlace4() {
        return place4;
    }

    public StandortRow getPlace5() {
        return place5;
    }

    public StandortRow getPlace6() {
        return place6;
    }

    public StandortRow getPlace7() {
        return place7;
    }

    public SearcherRow getStandortBarcode() {
        return standortBarcode;
    }

    /**
     * Builds a new list on each call, in level order 1 to 7. The barcode row is not included.
     */
    public List<StandortRow> getAllPlaces() {
        List<StandortRow> all = new ArrayList<>();
        all.add(place1);
        all.add(place2);
        all.add(place3);
        all.add(place4);
        all.add(place5);
        all.add(place6);
        all.add(place7);
        return all;
    }

    /**
     * The same seven rows in level order, typed as the base EditRow for code that takes an EditRow
     * array.
     */
    public EditRow[] getAllPlacesArray() {
        return new EditRow[]{
                place1, place2, place3, place4, place5, place6, place7
        };
    }

    /**
     * Starts at level 1, which may be null, and goes one level deeper only while that level has a
     * positive LfdNr. It stops at the first gap. For example, with levels 2 and 3 set, 4 at zero
     * and 5 set, it returns the level-3 place and level 5 is ignored.
     */
    public Place getLastPlace() {
        Place lastPlace = getPlace1Object();
        if (this.getPlace2LfdNr() > 0) {
            lastPlace = getPlace2Object();
            if (this.getPlace3LfdNr() > 0) {
                lastPlace = getPlace3Object();
                if (this.getPlace4LfdNr() > 0) {
                    lastPlace = getPlace4Object();
                    if (this.getPlace5LfdNr() > 0) {
                        lastPlace = getPlace5Object();
                        if (this.getPlace6LfdNr() > 0) {
                            lastPlace = getPlace6Object();
                            if (this.getPlace7LfdNr() > 0) {
                                lastPlace = getPlace7Object();
                            }
                        }
                    }
                }
            }
        }
        return lastPlace;
    }


}
