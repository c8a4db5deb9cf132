/*
 * Backs the location-choosing screen. init reads the launching Intent, a static hand-off cache and
 * shared preferences to build the list of places to show. processBarcode turns a scanned code into
 * a place, an article's place or a person, and calls back into ChooseLocationActivity to move on.
 * init must run before any other call, because processBarcode and the getters rely on the
 * activity, context, user, preferences and mode flags it stores. Failures reach the screen only
 * through the toast and tone LiveData, which the activity observes.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.choose_location;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.ChoosePersonActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.AbgangItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.AusgabeItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.buttons.AusgabeMenuButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place1DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.UserDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person.PersonDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.User;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place1;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentDataCache;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ChooseLocationViewModel extends ViewModel {
    private final GalnenorApp app;
    private final Place1DAO place1DAO;
    private final PersonDAO personDAO;
    private final UserDAO userDAO;
    private final PlaceHelper placeHelper;

    private SharedPreferences preferences;
    private User loggedUser;

    private List<Place> places;
    private List<AbgangItem> abgangItems;
    /**
     * Number of leading entries in places that came from the favourites file; it stays 0 when
     * favourites were not loaded.
     */
    private int favouritePlacesCount;
    private boolean ausgabeAnPersonAllowed;
    private Class<?> sourceClass;
    private Place sourcePlace;
    private Person selectedPerson;
    private int requestCode;
    private Place selectedPlace;
    private boolean showAllPlaces;

    private final MutableLiveData<String> toastMessageLiveData = new MutableLiveData<>();
    private final MutableLiveData<Tones> tonesLiveData = new MutableLiveData<>();

    /**
     * Set from the "ausgabe" extra and true when the extra is absent; it selects favourites files,
     * preference keys, the place search and the article redirect throughout.
     */
    private boolean ausgabe;
    /**
     * True only when init built the list itself instead of receiving sub-places from the Intent or
     * the cache.
     */
    private boolean firstLevel;
    /**
     * Deepest place level configured in the system; getSubPlaces stops descending there.
     */
    private int availablePlacesLevel;
    private Context baseContext;
    private ChooseLocationActivity chooseLocationActivity;

    public ChooseLocationViewModel(GalnenorApp app, Place1DAO place1DAO, PersonDAO personDAO, UserDAO userDAO, PlaceHelper placeHelper) {
        this.app = app;
        this.place1DAO = place1DAO;
        this.personDAO = personDAO;
        this.userDAO = userDAO;
        this.placeHelper = placeHelper;
    }

    public void init(Intent intent, Context context, ChooseLocationActivity activity) {
        baseContext = context;
        chooseLocationActivity = activity;

        this.availablePlacesLevel = this.app.getSystemInfo().getPlaceLevels();
        this.preferences = this.app.getSharedPreferences("local_settings", 0);
        this.ausgabe = intent.getBooleanExtra("ausgabe", true);
        this.sourceClass = IntentCompatEx.getSerializableExtra(intent, "sourceClass", Class.class);
        this.sourcePlace = IntentCompatEx.getSerializableExtra(intent, "sourcePlace", Place.class);
        this.requestCode = intent.getIntExtra("requestCode", 0);
        this.selectedPerson = IntentCompatEx.getSerializableExtra(intent, "selectedPerson", Person.class);
        this.loggedUser = userDAO.find((int)this.app.getSystemInfo().getLoggedUserId());
        this.selectedPlace = IntentCompatEx.getSerializableExtra(intent, "selectedPlace", Place.class);

        // Lists can be handed over through the static IntentDataCache instead of extras. They are
        // cleared right after reading, so a later launch that carries extras does not pick up
        // stale lists.
        if (IntentDataCache.subPlaces != null) {
            this.places = IntentDataCache.subPlaces;
            this.abgangItems = IntentDataCache.abgangItems;
            IntentDataCache.subPlaces = null;
            IntentDataCache.abgangItems = null;
        } else {
            this.places = (List<Place>) intent.getSerializableExtra("subplaces");
            this.abgangItems = (List<AbgangItem>) intent.getSerializableExtra("abgangItems");
        }

        boolean showFavourites = intent.getBooleanExtra("showFavourites", false);

        // Must be computed before loadFirstLevelPlaces, which reads this flag.
        this.showAllPlaces = this.showAllPlaces();

        // No places passed in means the top level. Favourites, if requested, are loaded first and
        // first-level places are then appended to the same list, so favouritePlacesCount marks
        // where the favourites end.
        if (this.places == null) {
            if (showFavourites) {
                this.loadFavouritePlaces();
            }

            this.loadFirstLevelPlaces();

            this.firstLevel = true;
        }

        // Evaluated last because it depends on firstLevel, which is set just above.
        this.ausgabeAnPersonAllowed = this.isAusgabeAnPersonAllowed();
    }

    /**
     * Only an ausgabe flow coming from ChoosePersonActivity can be restricted by preference; every
     * other source shows all places.
     */
    private boolean showAllPlaces() {
        if (sourceClass != null &&
            sourceClass.equals(ChoosePersonActivity.class) &&
            this.ausgabe) {
            return this.preferences.getBoolean("ausgabePerPersonAllPlacesSA", false);
        }

        return true;
    }

    private void loadFavouritePlaces() {
        String filePath;

        // Picks the preference file that holds favourites: one for ausgabe per person, one for
        // plain ausgabe, and one for the non-ausgabe mode.
        if (this.ausgabe) {
            if (sourceClass != null &&
                sourceClass.equals(ChoosePersonActivity.class)) {
                filePath = "ausgabePerPersonFavouriteLocationFileSA";
            } else {
                filePath = "favouritePlacesSA";
            }
        } else {
            filePath = "favouritePlacesSR";
        }

        this.places = this.placeHelper.loadListPlacesFromLocalFile(filePath);

        this.favouritePlacesCount = this.places.size();
    }

    /**
     * Appends first-level places only in ausgabe mode with showAllPlaces set. A user without an
     * AusgabeUUID gets every Place1, and a user with one gets just that place if it resolves. In
     * every other case the list stays empty or holds only the favourites.
     */
    private void loadFirstLevelPlaces() {
        if (this.places == null) {
            this.places = new LinkedList<>();
        }

        // Ausgabe allowed at any place (no Ausgabe UUID set)
        if (this.showAllPlaces && this.ausgabe && (this.loggedUser.getAusgabeUUID() == null || this.loggedUser.getAusgabeUUID().isEmpty())) {
            List<Place1> places = this.place1DAO.findAll();
            this.places.addAll(places);
        } else if (this.showAllPlaces && this.ausgabe && this.loggedUser.getAusgabeUUID() != null && !this.loggedUser.getAusgabeUUID().isEmpty()) {
            // Ausgabe allowed only at one place
            Place place = this.placeHelper.findPlaceByUUID(this.loggedUser.getAusgabeUUID());
            if (place != null) {
                this.places.add(place);
            }
        }
    }

    /**
     * Because & binds tighter than &&, this reads as (pref & sourceClass != null) && (source is
     * AusgabeMenuButton & ausgabe & firstLevel). The && keeps equals from being called on a null
     * sourceClass. The result also needs a system version above 1, so version 1 always gives
     * false.
     */
    private boolean isAusgabeAnPersonAllowed() {
        boolean ausgabePerPerson = this.preferences.getBoolean("ausgabePerPersonSelectionSA", false);

        boolean ausgabePerPersonConds = ausgabePerPerson
                & sourceClass != null
                && sourceClass.equals(AusgabeMenuButton.class)
                & this.ausgabe
                & firstLevel;

        return ausgabePerPersonConds && (this.app.getSystemInfo().getVersion() > 1);
    }

    /**
     * Tries the scan in a fixed order: place, then the article's location, then person. The
     * searcher text is cleared at the end in every branch, after the not-found message has read
     * it.
     */
    void processBarcode(String scannedCode, Searcher searcher) {
        Place place = tryFindPlace(scannedCode, searcher);
        if (place != null) {
            this.chooseLocationActivity.redirectToNextScreen(place);
        } else {
            AusgabeItem ausgabeItem = searcher.searchAusgabeItem(scannedCode);
            // The lookup runs when chargen is null or not 1, or a charge is set. Example: chargen
            // 1 with no charge skips it, so place stays null and the scan falls through to the
            // person search.
            if (ausgabeItem != null && (ausgabeItem.getChargen() == null || ausgabeItem.getChargen() != 1 || ausgabeItem.getCharge() != null )) { // Article means Abgang/Rückgabe
                place = this.placeHelper.getLowestPlace(
                        ausgabeItem.getStandortNr(),
                        ausgabeItem.getStandort2(),
                        ausgabeItem.getStandort3(),
                        ausgabeItem.getStandort4(),
                        ausgabeItem.getStandort5(),
                        ausgabeItem.getStandort6(),
                        ausgabeItem.getStandort7());
            }

            // The article redirect happens only outside ausgabe mode and from system version 4.
            // Otherwise, including when the article had no resolvable place, the code is tried as
            // a person barcode.
            if (!this.ausgabe
                    && place != null
                    && app.getSystemInfo().getVersion() >= 4) {
                this.chooseLocationActivity.redirectForArticle(place, ausgabeItem);
            } else {
                if (!tryFindPerson(scannedCode)) {
                    notifyToastMessage(baseContext.getString(R.string.search_data_not_found, searcher.getText().toString()));
                    notifyTones(Tones.FAIL);
                }
            }
        }

        searcher.setText("");
    }

    /**
     * In ausgabe mode, a user with an AusgabeUUID has the search narrowed to that UUID; everyone
     * else searches all places.
     */
    private Place tryFindPlace(String scannedCode, Searcher searcher) {
        Place place = null;

        if (this.ausgabe && this.loggedUser.getAusgabeUUID() != null && !this.loggedUser.getAusgabeUUID().isEmpty()) {
            place = searcher.searchPlaceByAusgabeUUID(scannedCode, this.loggedUser.getAusgabeUUID());
        } else {
            place = searcher.searchPlace(scannedCode);
        }

        return place;
    }

    /**
     * Returns true when the scan was handled, so the caller shows no not-found message. That
     * includes a person whose getVorname() is null, which only shows the person_synch_off message.
     * It always returns false when ausgabe to a person is not allowed.
     */
    private boolean tryFindPerson(String scannedCode) {
        if (this.ausgabeAnPersonAllowed) {
            Person person = this.personDAO.findByBarcode(scannedCode);
            if (person != null && person.getVorname() != null) {
                this.chooseLocationActivity.redirectToNextScreenForAusgabeAnPerson(person);
                return true;
            } else if (person != null && person.getVorname() == null) {
                notifyToastMessage(baseContext.getString(R.string.person_synch_off));
                return true;
            }
        }

        return false;
    }

    /**
     * The preference key depends on whether the flow came from ChoosePersonActivity; both keys
     * default to false.
     */
    boolean selectAbholer() {
        if (sourceClass != null &&
            sourceClass.equals(ChoosePersonActivity.class)) {
            return this.preferences.getBoolean("abholerPerPersonSelectionSA", false);
        }

        return preferences.getBoolean("abholerSelectionSA", false);
    }

    /**
     * Returns an empty list for null or for a place already at availablePlacesLevel (for example
     * level 3 of 3). Otherwise it returns a fresh ArrayList copy of the helper's sub-places, so
     * callers may modify it.
     */
    public List<Place> getSubPlaces(Place place) {
        if (place == null || place.getLevel() == this.availablePlacesLevel) {
            return new ArrayList<>();
        }

        return new ArrayList<>(this.placeHelper.getAllSubPlacesForPlace(place));
    }

    /**
     * postValue may be called from any thread; if several values are posted before the main thread
     * handles them, observers see only the last one.
     */
    private void notifyToastMessage(String message) {
        toastMessageLiveData.postValue(message);
    }

    private void notifyTones(Tones tone) {
        tonesLiveData.postValue(tone);
    }

    public Class<?> getSourceClass() {
        return sourceClass;
    }

    public boolean getAusgabeAnPersonAllowed() {
        return ausgabeAnPersonAllowed;
    }

    public boolean isAusgabe() {
        return ausgabe;
    }

    public boolean isFirstLevel() {
        return firstLevel;
    }

    public Place getSelectedPlace() {
        return selectedPlace;
    }

    public boolean isShowAllPlaces() {
        return showAllPlaces;
    }

    public User getLoggedUser() {
        return loggedUser;
    }

    public Person getSelectedPerson() {
        return selectedPerson;
    }

    public List<AbgangItem> getAbgangItems() {
        return abgangItems;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public List<Place> getPlaces() {
        return places;
    }

    public int getFavouritePlacesCount() {
        return favouritePlacesCount;
    }

    public Place getSourcePlace() {
        return sourcePlace;
    }

    public PlaceHelper getPlaceHelper() {
        return placeHelper;
    }

    public MutableLiveData<String> getToastMessageLiveData() {
        return toastMessageLiveData;
    }

    public MutableLiveData<Tones> getTonesLiveData() {
        return tonesLiveData;
    }
}
