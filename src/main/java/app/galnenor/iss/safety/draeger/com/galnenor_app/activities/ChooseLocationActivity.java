/*
 * Lets the user pick a place from a hierarchy of up to seven levels, by tapping through lists,
 * typing, or scanning a code. It then passes that place on to whichever screen fits how the
 * activity was started. onCreate reads the caller's extras (source class, ausgabe flag, person,
 * items, sub-places) into fields that every later routing decision consults. Drilling down starts
 * a new instance of this same activity with the children of the tapped place, and a CLOSE_ACTION
 * result unwinds those nested instances back to the first level. Scanned or typed codes go through
 * processBarcode, which tries a place, then an item's stored place, then a person, before
 * reporting failure.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters.PlaceSearchAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.AbgangItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.AusgabeItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.DisplayedLocationsAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.buttons.AusgabeMenuButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.ScannerButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place1DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place2DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place3DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place4DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place5DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place6DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place7DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.UserDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person.PersonDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place1;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place2;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place3;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place4;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place5;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place6;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.User;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ChooseLocationActivity extends Activity {
    /**
     * Intent extra keys shared with the screens this activity starts and is started from; the same
     * key names are used both to read incoming extras and to write outgoing ones.
     */
    public final static String SUBPLACES_INTENT = "subplaces";
    public final static String PLACE_INTENT = "place";
    public final static String SOURCE_CLASS_INTENT = "sourceClass";
    public final static String ABGANG_ITEMS_INTENT = "abgangItems";
    public final static String SOURCE_PLACE_INTENT = "sourcePlace";
    public final static String SELECTED_PLACE_INTENT = "selectedPlace";
    public final static String NEXT_CLASS_INTENT = "nextClass";
    public final static String FAVOURITES_INTENT = "showFavourites";
    public final static String AUSGABE_INTENT = "ausgabe";
    public final static String SELECTED_PERSON_INTENT = "selectedPerson";
    public final static String REQUEST_CODE_INTENT = "requestCode";

    /**
     * Request code given to the scanner button; onActivityResult matches it to feed the scanned
     * text back into the searcher.
     */
    private final static int PLACE_BARCODE_REQUEST_CODE = 987654123;
    /**
     * Used both as the request code when starting follow-up screens and as a result code; a nested
     * instance that receives it as a result passes it on and closes.
     */
    public static final int CLOSE_ACTION = 987654785;
    private GalnenorApp application;
    private ScannerButton searcherScannerButton;
    private Place selectedPlace;
    private Person selectedPerson;
    /**
     * Deepest place level configured for the system; getSubPlaces treats places at this level as
     * leaves.
     */
    private int availablePlacesLevel;
    private ArrayList<AbgangItem> abgangItems;
    private Place sourcePlace;
    /**
     * Passed on to nested instances and used as the result code when returning a place to
     * SettingsAusgabeActivity.
     */
    private int requestCode;
    private boolean ausgabe;
    /**
     * Screen class the flow started from; a null value and an unrecognised class both fall back to
     * the ausgabe/rueckgabe flow in redirectToNextScreen.
     */
    private Class sourceClass;
    private Place1DAO place1DAO;
    private Place2DAO place2DAO;
    private Place3DAO place3DAO;
    private Place4DAO place4DAO;
    private Place5DAO place5DAO;
    private Place6DAO place6DAO;
    private Place7DAO place7DAO;
    private SharedPreferences preferences;
    /**
     * Number of leading entries in places that came from the favourites file, so the list adapter
     * can tell them apart from the first-level places appended after them.
     */
    private int favouritePlacesCount;
    private List<Place> places;
    /**
     * True only for an instance that built its own list in onCreate; instances started with a
     * sub-place list keep false and close along with their children.
     */
    private boolean firstLevel;
    private PlaceHelper placeHelper;
    private User loggedUser;
    /**
     * False only when started from ChoosePersonActivity in ausgabe mode without the all-places
     * preference; then searching and scanning are hidden.
     */
    private boolean showAllPlaces;
    private PersonDAO personDAO;
    private Searcher searcher;
    private boolean ausgabeAnPersonAllowed;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_location);
        application = (GalnenorApp) getApplication();
        availablePlacesLevel = application.getSystemInfo().getPlaceLevels();
        preferences = application.getSharedPreferences("local_settings",
                Context.MODE_PRIVATE);
        // Defaults to true, so a caller that omits the extra gets the ausgabe flow.
        ausgabe = getIntent().getBooleanExtra(AUSGABE_INTENT, true);
        sourceClass = (Class) getIntent().getSerializableExtra(
                SOURCE_CLASS_INTENT);
        abgangItems = (ArrayList<AbgangItem>) getIntent()
                .getSerializableExtra(ABGANG_ITEMS_INTENT);
        sourcePlace = (Place) getIntent().getSerializableExtra(SOURCE_PLACE_INTENT);
        // 0 when absent; it only matters when the result goes back to SettingsAusgabeActivity.
        requestCode = getIntent().getIntExtra(REQUEST_CODE_INTENT, 0);
        selectedPerson = (Person) getIntent().getSerializableExtra(SELECTED_PERSON_INTENT);
        loggedUser = new UserDAO(application).find((int) application.getSystemInfo().getLoggedUserId());
        // Must run after sourceClass, ausgabe and preferences are read, since showAllPlaces
        // consults all three.
        showAllPlaces = showAllPlaces();
        placeHelper = new PlaceHelper(application);

        initDaos(application);
        // initAusgabePerPersonButton and initNoChangeButton depend on ausgabeAnPersonAllowed and
        // firstLevel, which are still false at this point; their buttons only appear when they are
        // called again below, once those fields are set.
        initSkipButton();
        initAusgabePerPersonButton();
        initNoChangeButton();
        // initSearcher must come before initActualPlace, which hides the searcher and scanner
        // button that initSearcher looks up.
        initSearcher();
        selectedPlace = (Place) getIntent().getSerializableExtra(SELECTED_PLACE_INTENT);
        initActualPlace();
        places = (List<Place>) getIntent()
                .getSerializableExtra(SUBPLACES_INTENT);
        favouritePlacesCount = 0;
        boolean showFavourites = getIntent().getBooleanExtra(FAVOURITES_INTENT, false);
        // No sub-place list in the intent means this is the first level: favourites, if requested,
        // go first, and first-level places are then appended to the same list.
        if (places == null) {
            if (showFavourites) {
                loadFavouritePlaces();
            }
            //Suche auf erster Ebene
            loadFirstLevelPlaces();
            firstLevel = true;
        }
        // Computed only after firstLevel is known, because it requires the first level.
        ausgabeAnPersonAllowed = isAusgabeAnPersonAllowed();
        initAusgabePerPersonButton();
        initNoChangeButton();
        // places comes either from the intent or from the branch above.
        initListPlaces();
        // Keeps the soft keyboard hidden while the searcher takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        searcher.requestFocus();
    }

    /**
     * Returns true by default; only for an ausgabe started from ChoosePersonActivity does the
     * ausgabePerPersonAllPlacesSA preference decide, and it defaults to false.
     */
    private boolean showAllPlaces() {
        boolean result = true;
        if (sourceClass != null && sourceClass.equals(ChoosePersonActivity.class) && ausgabe) {
            result = preferences.getBoolean("ausgabePerPersonAllPlacesSA", false);
        }
        return result;
    }

    /**
     * Four conditions must all hold: the ausgabePerPersonSelectionSA preference, a start from
     * AusgabeMenuButton in ausgabe mode, this being the first level, and a system version above 1.
     * Example: version 1 with everything else true yields false.
     */
    private boolean isAusgabeAnPersonAllowed() {
        boolean result = preferences.getBoolean("ausgabePerPersonSelectionSA", false);
        result &= sourceClass != null && sourceClass.equals(AusgabeMenuButton.class) && ausgabe && firstLevel;
        result &= application.getSystemInfo().getVersion() > 1;
        return result;
    }

    private void initDaos(GalnenorApp application) {
        place1DAO = new Place1DAO(application);
        place2DAO = new Place2DAO(application);
        place3DAO = new Place3DAO(application);
        place4DAO = new Place4DAO(application);
        place5DAO = new Place5DAO(application);
        place6DAO = new Place6DAO(application);
        place7DAO = new Place7DAO(application);
        personDAO = new PersonDAO(application);
    }

    /**
     * Only when started from ConsumerGoodsAusRueckActivity: retitles the screen and shows a skip
     * button that goes to the summary with no selected place.
     */
    private void initSkipButton() {
        if (sourceClass != null && sourceClass.equals(ConsumerGoodsAusRueckActivity.class)) {
            setTitle(getString(R.string.new_location_title));
            Button skipButton = (Button) findViewById(R.id.skipButton);
            skipButton.setVisibility(View.VISIBLE);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    redirectToSummaryActivity(null);
                }
            });
        }
    }

    /**
     * Passes the consumer-goods items and the source place on to the summary screen together with
     * the chosen place, which is null when the user skipped.
     */
    private void redirectToSummaryActivity(Place place) {
        Intent intent = new Intent(ChooseLocationActivity.this, ConsumerGoodsSummaryActivity.class);
        intent.putExtra(ABGANG_ITEMS_INTENT, abgangItems);
        intent.putExtra(SOURCE_PLACE_INTENT, sourcePlace);
        intent.putExtra(SELECTED_PLACE_INTENT, place);
        startActivity(intent);
    }

    /**
     * Has an effect only once ausgabeAnPersonAllowed is true; the button leads to person
     * selection, carrying just the ausgabe flag.
     */
    private void initAusgabePerPersonButton() {
        if (ausgabeAnPersonAllowed) {
            Button ausgabePerPersonButton = (Button) findViewById(R.id.ausgabePerPersonButton);
            ausgabePerPersonButton.setVisibility(View.VISIBLE);
            ausgabePerPersonButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    redirectToChoosePersonActivity();
                }
            });
        }
    }

    private void redirectToChoosePersonActivity() {
        Intent intent = new Intent(ChooseLocationActivity.this, ChoosePersonActivity.class);
        intent.putExtra(AUSGABE_INTENT, ausgabe);
        startActivity(intent);
    }

    /**
     * Shows a button that continues without choosing a place (null). It appears when started from
     * ChoosePersonActivity in ausgabe mode at the first level and the
     * ausgabePerPersonOptionNoChangeSA preference is on.
     */
    private void initNoChangeButton() {
        boolean confOption = preferences.getBoolean("ausgabePerPersonOptionNoChangeSA", false);
        if (sourceClass != null && sourceClass.equals(ChoosePersonActivity.class) && ausgabe && confOption && firstLevel) {
            Button noChangeButton = (Button) findViewById(R.id.noChangeButton);
            noChangeButton.setVisibility(View.VISIBLE);
            noChangeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    redirectToNextScreen(null);
                }
            });
        }
    }

    /**
     * When a parent place was passed in (a nested level), shows it as a tappable header that
     * selects the parent itself and hides the search controls; otherwise hides the header, icon
     * and splitter.
     */
    private void initActualPlace() {
        final TextView actualPlaceTv = (TextView) findViewById(R.id.selected_place_text_view);
        ImageView imageView = (ImageView) findViewById(R.id.standort_image);

        actualPlaceTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redirectToNextScreen(selectedPlace);
            }
        });

        if(selectedPlace == null) {
            actualPlaceTv.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            findViewById(R.id.splitter).setVisibility(View.GONE);
        }
        else {
            searcher.setVisibility(View.GONE);
            searcherScannerButton.setVisibility(View.GONE);
            actualPlaceTv.setText(selectedPlace.getBezeich());
            imageView.setImageDrawable(new PlaceHelper(application).getPlaceIcon(this, selectedPlace));
        }
    }

    private void loadFavouritePlaces() {
        // Picks the favourites file key by mode: ausgabePerPersonFavouriteLocationFileSA for
        // person-based ausgabe, favouritePlacesSA for other ausgabe, favouritePlacesSR when
        // ausgabe is false.
        String confOption = ausgabe ? (sourceClass != null && sourceClass.equals(ChoosePersonActivity.class)) ?
                "ausgabePerPersonFavouriteLocationFileSA" :
                "favouritePlacesSA" :
                "favouritePlacesSR";
        PlaceHelper placeHelper = new PlaceHelper(application);
        places = placeHelper.loadListPlacesFromLocalFile(confOption);
        // Example: 3 favourites give a count of 3; if 5 level-1 places are then appended, the list
        // holds 8 and the first 3 are favourites.
        favouritePlacesCount = places.size();
    }

    /**
     * Appends rather than replaces, so favourites loaded first stay at the front. Nothing is added
     * unless showAllPlaces and ausgabe both hold, so with ausgabe false only favourites are
     * listed.
     */
    private void loadFirstLevelPlaces() {
        if (places == null) {
            places = new LinkedList<Place>();
        }

        // A user without an ausgabe UUID gets every level-1 place; one with a UUID gets only the
        // single place that matches it.
        if (showAllPlaces && ausgabe && loggedUser.getAusgabeUUID() == null) {
            List<Place1> place1List = place1DAO.findAll();
            places.addAll(place1List);
        }
        else if (showAllPlaces && ausgabe && loggedUser.getAusgabeUUID() != null) {
            Place ausgabePlace = findPlaceByUUID();
            if (ausgabePlace != null) {
                places.add(ausgabePlace);
            }
        }
    }

    /**
     * Searches levels 1 to 7 in order and returns the first place whose UUID matches the user's
     * ausgabe UUID, or null if no level has it; a match at a higher level stops the search there.
     */
    private Place findPlaceByUUID() {
        Place result = place1DAO.findByUUID(loggedUser.getAusgabeUUID());
        if (result == null) {
            result = place2DAO.findByUUID(loggedUser.getAusgabeUUID());
        }
        if (result == null) {
            result = place3DAO.findByUUID(loggedUser.getAusgabeUUID());
        }
        if (result == null) {
            result = place4DAO.findByUUID(loggedUser.getAusgabeUUID());
        }
        if (result == null) {
            result = place5DAO.findByUUID(loggedUser.getAusgabeUUID());
        }
        if (result == null) {
            result = place6DAO.findByUUID(loggedUser.getAusgabeUUID());
        }
        if (result == null) {
            result = place7DAO.findByUUID(loggedUser.getAusgabeUUID());
        }

        return result;
    }

    /**
     * When showAllPlaces holds, sets up the search field and scanner, otherwise hides both. A user
     * with an ausgabe UUID in ausgabe mode gets an empty adapter and no item-click handler, so
     * only entered or scanned codes lead anywhere.
     */
    private void initSearcher() {
        searcherScannerButton = (ScannerButton) findViewById(R.id.scanner);
        searcher = (Searcher) findViewById(R.id.deviceSearcher);
        if (showAllPlaces) {
            // Tags the scan with PLACE_BARCODE_REQUEST_CODE so onActivityResult can route its
            // result back into the searcher.
            searcherScannerButton.setSpecialRequestCode(PLACE_BARCODE_REQUEST_CODE);
            if (!ausgabe || (loggedUser.getAusgabeUUID() == null)) {
                searcher.setAdapter(new PlaceSearchAdapter(this,
                        R.layout.main_menu_list_row));
            }
            else if (ausgabe && loggedUser.getAusgabeUUID() != null) {
                if(ausgabe && loggedUser.getAusgabeUUID() != null) {
                    searcher.setAdapter(new ArrayAdapter(this,
                            R.layout.simple_list_item_2,new ArrayList()));
                }
            }
            searcher.setKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // ENTER, DPAD_CENTER or TAB on key-down submits the upper-cased text as a
                    // code; returning true consumes the key.
                    if ((event.getAction() == KeyEvent.ACTION_DOWN)
                            && ((keyCode == KeyEvent.KEYCODE_ENTER)
                            || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_TAB))) {
                        processBarcode(searcher.getText().toString().toUpperCase());
                        return true;
                    }
                    return false;
                }
            });


            if(!ausgabe || (loggedUser.getAusgabeUUID() == null)) {
                searcher.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Place selectedPlace = (Place) searcher.getAdapter().getItem(position);
                        redirectToNextScreen(selectedPlace);
                        // Clears the field after moving on, so it is empty when the user returns.
                        searcher.setText("");
                    }
                });
            }

            searcher.requestFocus();
        }
        else {
            searcherScannerButton.setVisibility(View.GONE);
            searcher.setVisibility(View.GONE);
        }
    }

    /**
     * Lookup order: a place by code, restricted to the user's ausgabe UUID in ausgabe mode when
     * one is set; failing that, an item by code whose stored location fields give the deepest
     * place; failing that, a person. The field is cleared whatever the outcome.
     */
    private void processBarcode(String barcode) {
        Place place;
        if (ausgabe && (loggedUser.getAusgabeUUID() != null)) {
            place = searcher.searchPlaceByAusgabeUUID(barcode, loggedUser.getAusgabeUUID());
        }
        else {
            place = searcher.searchPlace(barcode);
        }

        if (place != null) {
            redirectToNextScreen(place);
        }
        else {
            AusgabeItem ausgabeItem = searcher.searchAusgabeItem(barcode);
            // Items with chargen equal to 1 but no charge are not used to derive a place, so place
            // stays null for them.
            if (ausgabeItem != null && !(ausgabeItem.getChargen() != null &&
                    (ausgabeItem.getChargen() == 1) &&
                    (ausgabeItem.getCharge() == null))) {
                place = placeHelper.getLowestPlace(ausgabeItem.getStandortNr(),
                        ausgabeItem.getStandort2(),
                        ausgabeItem.getStandort3(),
                        ausgabeItem.getStandort4(),
                        ausgabeItem.getStandort5(),
                        ausgabeItem.getStandort6(),
                        ausgabeItem.getStandort7());
            }

            // Only with ausgabe false and system version 4 or later does an item's place lead to
            // the article screens; in every other case the code is tried as a person barcode.
            if(!ausgabe && place != null && application.getSystemInfo().getVersion() >= 4) {
                redirectForArticle(place, ausgabeItem);
            }
            else if(!tryFindPerson(barcode)) {
                // Shown together with the failure tone when neither the article route nor a person
                // matched.
                Toaster.show(this, getString(R.string.search_data_not_found,
                        searcher.getText().toString()));
                Player.play(Tones.FAIL, this);
            }
        }

        searcher.setText("");
    }

    /**
     * Only tried when ausgabe to a person is allowed. A person without a first name still counts
     * as found, which suppresses the not-found message, but only the sync notice is shown and the
     * screen does not move on.
     */
    private boolean tryFindPerson(String barcode) {
        boolean wasPersonFound = false;
        if(ausgabeAnPersonAllowed) {
            Person foundPerson = personDAO.findByBarcode(barcode);
            if (foundPerson != null && foundPerson.getVorname() != null) {
                wasPersonFound = true;
                redirectToNextScreenForAusgabeAnPerson(foundPerson);
            }
            else if (foundPerson != null && foundPerson.getVorname() == null) {
                wasPersonFound = true;
                Toaster.show(this, getString(R.string.person_synch_off));
            }
        }
        return wasPersonFound;
    }

    /**
     * The ausgabePerPersonPlaceOptionsSA preference (default 2) decides: 0 uses a fixed place from
     * a local file, 1 continues with no place, 2 opens this activity again for the person. Any
     * other value does nothing.
     */
    public void redirectToNextScreenForAusgabeAnPerson(Person person) {
        int confOption = preferences.getInt("ausgabePerPersonPlaceOptionsSA", 2);
        switch(confOption) {
            case 0:
                redirectToOtherActivityForAusgabeAnPerson(person,
                        new PlaceHelper(application).loadPlaceFromLocalFile("ausgabePerPersonFixedLocationFileSA"),
                        preferences);
                break;
            case 1:
                redirectToOtherActivityForAusgabeAnPerson(person, null, preferences);
                break;
            case 2:
                redirectToChooseLocationActivityForAusgabeAnPerson(person);
                break;
        }
    }

    /**
     * Goes to ChooseAbholerActivity when abholerPerPersonSelectionSA is set, otherwise to
     * CommonChooseActivity with DevicesSummaryActivity as its next class; the place extra is added
     * only when non-null.
     */
    private void redirectToOtherActivityForAusgabeAnPerson(Person person, Place place, SharedPreferences preferences) {
        Intent intent;
        if (preferences.getBoolean("abholerPerPersonSelectionSA", false)) {
            intent = new Intent(ChooseLocationActivity.this, ChooseAbholerActivity.class);
        } else {
            intent = new Intent(ChooseLocationActivity.this, CommonChooseActivity.class);
            intent.putExtra(NEXT_CLASS_INTENT, DevicesSummaryActivity.class);
        }

        intent.putExtra(SELECTED_PERSON_INTENT, person);
        intent.putExtra(AUSGABE_INTENT, ausgabe);

        if (place != null) {
            intent.putExtra(SELECTED_PLACE_INTENT, place);
        }

        startActivity(intent);
    }

    /**
     * Because the new instance sees ChoosePersonActivity as its source, its showAllPlaces value,
     * favourites file and no-change button follow the person-based settings.
     */
    private void redirectToChooseLocationActivityForAusgabeAnPerson(Person person) {
        Intent intent = new Intent(ChooseLocationActivity.this, ChooseLocationActivity.class);
        intent.putExtra(SELECTED_PERSON_INTENT, person);
        intent.putExtra(AUSGABE_INTENT, ausgabe);
        intent.putExtra(FAVOURITES_INTENT, true);
        intent.putExtra(SOURCE_CLASS_INTENT, ChoosePersonActivity.class);
        startActivity(intent);
    }

    private void initListPlaces() {
        ListView listView = (ListView) findViewById(R.id.displayed_locations);
        DisplayedLocationsAdapter adapter = new DisplayedLocationsAdapter(this, R.layout.location_row,
                places, this, favouritePlacesCount, application);
        // When the list is empty and showAllPlaces is false, the adapter is put in favourites mode
        // and rows get no click handler.
        boolean showFavourites = places.isEmpty() && !showAllPlaces;
        adapter.setShowFavourites(showFavourites);
        listView.setAdapter(adapter);

        if (!showFavourites) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes the same places list given to the adapter, favourites
                    // included.
                    Place place = places.get(position);
                    ArrayList<Place> subPlaces;
                    subPlaces = getSubPlaces(place);

                    // A place with no children is the final choice. Otherwise a nested instance
                    // opens with the children and the full context, and CLOSE_ACTION lets it close
                    // this one on return.
                    if (subPlaces == null || subPlaces.isEmpty()) {
                        redirectToNextScreen(place);
                    } else {
                        Intent intent = new Intent(ChooseLocationActivity.this, ChooseLocationActivity.class);
                        intent.putExtra(SELECTED_PLACE_INTENT, place);
                        intent.putExtra(SELECTED_PERSON_INTENT, ChooseLocationActivity.this.selectedPerson);
                        intent.putExtra(SUBPLACES_INTENT, subPlaces);
                        intent.putExtra(AUSGABE_INTENT, ausgabe);
                        intent.putExtra(SOURCE_CLASS_INTENT, sourceClass);
                        intent.putExtra(ABGANG_ITEMS_INTENT, abgangItems);
                        intent.putExtra(SOURCE_PLACE_INTENT, sourcePlace);
                        intent.putExtra(REQUEST_CODE_INTENT, requestCode);
                        startActivityForResult(intent, CLOSE_ACTION);
                    }
                }
            });
        }
    }

    /**
     * Routes by source: the two settings screens get the place back as a result and this activity
     * finishes; ConsumerGoodsAusRueckActivity goes to its summary; a null or any other source
     * continues to the ausgabe or rueckgabe flow. selectedPlace may be null, from the skip or
     * no-change buttons.
     */
    public void redirectToNextScreen(Place selectedPlace) {
        if(sourceClass == null) {
            redirectForAusgabeRueckgabe(selectedPlace);
        }
        else if (sourceClass.equals(SettingsAusgabeActivity.class)) {
            Intent resData = new Intent();
            resData.putExtra(PLACE_INTENT, selectedPlace);
            // The caller's request code is reused as the result code.
            setResult(requestCode, resData);
            finish();
        }
        else if (sourceClass.equals(SettingsRuckgabeActivity.class)) {
            Intent resData = new Intent();
            resData.putExtra(PLACE_INTENT, selectedPlace);
            // A fixed result code, which onActivityResult also forwards, so nested instances pass
            // it down to the settings screen.
            setResult(987564325, resData);
            finish();
        }
        else if (sourceClass.equals(ConsumerGoodsAusRueckActivity.class)) {
            redirectToSummaryActivity(selectedPlace);
        }
        else {
            redirectForAusgabeRueckgabe(selectedPlace);
        }
    }

    /**
     * Both target screens receive the place and the ausgabe flag, and CLOSE_ACTION lets them close
     * this level when they return.
     */
    private void redirectForAusgabeRueckgabe(Place selectedPlace) {
        Intent intent =
                ausgabe ? getIntentForAusgabe() : getIntentForRueckgabe();
        intent.putExtra(SELECTED_PLACE_INTENT, selectedPlace);
        intent.putExtra(AUSGABE_INTENT, ausgabe);
        startActivityForResult(intent, CLOSE_ACTION);
    }

    /**
     * With withoutReturnReasonsSR set, return reasons are skipped and the flow goes straight to
     * article choice; the found item travels under the "ausgabeItem" key.
     */
    private void redirectForArticle(Place place, AusgabeItem ausgabeItem) {
        Intent intent;
        if(preferences.getBoolean("withoutReturnReasonsSR", false)) {
            intent =  new Intent(ChooseLocationActivity.this, ChooseArticleActivity.class);
        }
        else {
            intent =  new Intent(ChooseLocationActivity.this, ChooseReturnReasonActivity.class);
        }
        intent.putExtra("ausgabeItem", ausgabeItem);
        intent.putExtra(SELECTED_PLACE_INTENT, place);
        startActivityForResult(intent, CLOSE_ACTION);
    }

    private Intent getIntentForAusgabe() {
        Intent intent;
        if (selectAbholer()) {
            intent = new Intent(ChooseLocationActivity.this, ChooseAbholerActivity.class);
        }
        else {
            intent = new Intent(ChooseLocationActivity.this, CommonChooseActivity.class);
            intent.putExtra(NEXT_CLASS_INTENT, DevicesSummaryActivity.class);
        }

        intent.putExtra(SELECTED_PERSON_INTENT, selectedPerson);
        return intent;
    }

    /**
     * Person-based flows read abholerPerPersonSelectionSA and all others read abholerSelectionSA;
     * both default to false.
     */
    private boolean selectAbholer() {
        return (sourceClass != null && sourceClass.equals(ChoosePersonActivity.class)) ?
        preferences.getBoolean("abholerPerPersonSelectionSA", false) :
        preferences.getBoolean("abholerSelectionSA", false);
    }

    /**
     * With withoutReturnReasonsSR set, return reasons are skipped and the flow goes straight to
     * CommonChooseActivity heading for DevicesSummaryActivity.
     */
    private Intent getIntentForRueckgabe() {
        Intent intent;
        if (preferences.getBoolean("withoutReturnReasonsSR", false)) {
            intent = new Intent(ChooseLocationActivity.this, CommonChooseActivity.class);
            intent.putExtra(NEXT_CLASS_INTENT, DevicesSummaryActivity.class);
        }
        else {
            intent = new Intent(ChooseLocationActivity.this, ChooseReturnReasonActivity.class);
        }
        return intent;
    }

    /**
     * Returns the children of a place from the DAO one level below, keyed by the parent's id,
     * copied into an ArrayList so they can go into an intent extra. Example: with
     * availablePlacesLevel 3, a level-2 place returns its level-3 children, while a level-3 place
     * returns an empty list and is selected directly.
     */
    public ArrayList<Place> getSubPlaces(Place parentPlace) {
        if (parentPlace.getLevel() == availablePlacesLevel) {
            return new ArrayList<Place>();
        }

        List subPlaces;
        switch (parentPlace.getLevel()) {
            case 1:
                // The casts assume the level number matches the concrete place class.
                Place1 place1 = (Place1) parentPlace;
                subPlaces = place2DAO.findAll(place1.getId());
                return new ArrayList<Place>(subPlaces);
            case 2:
                Place2 place2 = (Place2) parentPlace;
                subPlaces = place3DAO.findAll(place2.getId());
                return new ArrayList<Place>(subPlaces);
            case 3:
                Place3 place3 = (Place3) parentPlace;
                subPlaces = place4DAO.findAll(place3.getId());
                return new ArrayList<Place>(subPlaces);
            case 4:
                Place4 place4 = (Place4) parentPlace;
                subPlaces = place5DAO.findAll(place4.getId());
                return new ArrayList<Place>(subPlaces);
            case 5:
                Place5 place5 = (Place5) parentPlace;
                subPlaces = place6DAO.findAll(place5.getId());
                return new ArrayList<Place>(subPlaces);
            case 6:
                Place6 place6 = (Place6) parentPlace;
                subPlaces = place7DAO.findAll(place6.getId());
                return new ArrayList<Place>(subPlaces);
            case 7:
                return new ArrayList<Place>();
            default:
                // should not happen
                return new ArrayList<Place>();
        }
    }

    /**
     * A scan result is put into the searcher and an ENTER key event is dispatched, so the key
     * listener runs processBarcode as if the code had been typed. The two fixed result codes are
     * passed on to this activity's caller and finish it, unwinding every nested level.
     * CLOSE_ACTION closes only nested levels and leaves the first level open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PLACE_BARCODE_REQUEST_CODE && resultCode == RESULT_OK) {
            String barcode = data.getStringExtra("SCAN_RESULT");
            searcher.setText(barcode);
            searcher.requestFocus();
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        }
        else if (resultCode == 987564325) {
            setResult(987564325, data);
            finish();
        }
        else if (resultCode == 987564327) {
            setResult(987564327, data);
            finish();
        }
        else if (resultCode == CLOSE_ACTION) {
            if(!firstLevel) {
                setResult(CLOSE_ACTION);
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action-bar home button closes only this level.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
