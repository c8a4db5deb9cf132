/*
 * Backs the location-choosing screen. init reads the launching Intent's extras, the logged-in user
 * and the local settings, then builds the place list from favourites and first-level places when
 * no subplace list was passed in. processBarcode resolves a scan to a place, then to an article's
 * stock place, then to a person, and either calls back into the activity to navigate or posts a
 * toast and a fail tone through LiveData. getSubPlaces goes one level down the place tree through
 * the DAO for that level. init must run first, because the preferences, user and flags it sets are
 * read by the other methods.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.chooseLocation;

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
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place7;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.User;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ChooseLocationViewModel extends ViewModel {

    //Intent extras
    private Class sourceClass;
    /**
     * ausgabe defaults to true when the extra is absent; firstLevel becomes true only when the
     * list is built here rather than passed in.
     */
    private boolean ausgabe, firstLevel, showAllPlaces;
    private ArrayList<AbgangItem> abgangItems;
    /**
     * favouritePlacesCount is how many leading entries of places came from the favourites file,
     * and stays 0 when favourites are not loaded.
     */
    private int requestCode, favouritePlacesCount;
    private List<Place> places;
    private Person selectedPerson;
    private Place selectedPlace, sourcePlace;


    /**
     * Computed once at the end of init, because it depends on firstLevel.
     */
    private boolean ausgabeAnPersonAllowed;
    private Context baseContext;
    private SharedPreferences preferences;
    /**
     * Held so processBarcode and tryFindPerson can call the activity's redirect methods.
     */
    private ChooseLocationActivity chooseLocationActivity;

    //DB
    private final GalnenorApp app;
    private final UserDAO userDAO;
    private final PersonDAO personDAO;
    private final PlaceHelper placeHelper;

    private final Place1DAO place1DAO;
    private final Place2DAO place2DAO;
    private final Place3DAO place3DAO;
    private final Place4DAO place4DAO;
    private final Place5DAO place5DAO;
    private final Place6DAO place6DAO;
    private final Place7DAO place7DAO;


    private User loggedUser;
    /**
     * The deepest level in use; getSubPlaces treats places at this level as leaves.
     */
    private int availablePlacesLevel;


    /**
     * Updated with postValue, which works from any thread; the activity observes these to show
     * toasts and play tones.
     */
    private final MutableLiveData<String> toastMessageLiveData = new MutableLiveData<>();
    private final MutableLiveData<Tones> tonesLiveData = new MutableLiveData<>();



    public ChooseLocationViewModel(GalnenorApp app, Place1DAO place1DAO, Place2DAO place2DAO, Place3DAO place3DAO, Place4DAO place4DAO, Place5DAO place5DAO, Place6DAO place6DAO, Place7DAO place7DAO, PersonDAO personDAO, UserDAO userDAO, PlaceHelper placeHelper) {
        this.app = app;
        this.place1DAO = place1DAO;
        this.place2DAO = place2DAO;
        this.place3DAO = place3DAO;
        this.place4DAO = place4DAO;
        this.place5DAO = place5DAO;
        this.place6DAO = place6DAO;
        this.place7DAO = place7DAO;
        this.personDAO = personDAO;
        this.userDAO = userDAO;
        this.placeHelper = placeHelper;
    }

    public void init(Intent intent, Context baseContext, ChooseLocationActivity chooseLocationActivity){
        this.baseContext = baseContext;
        this.chooseLocationActivity = chooseLocationActivity;

        availablePlacesLevel = app.getSystemInfo().getPlaceLevels();
        // Every preference flag read in this class comes from this private settings file.
        preferences = app.getSharedPreferences("local_settings", Context.MODE_PRIVATE);

        ausgabe = intent.getBooleanExtra("ausgabe",true);
        sourceClass = (Class<?>) intent.getSerializableExtra("sourceClass");
        abgangItems = (ArrayList<AbgangItem>) intent.getSerializableExtra("abgangItems");
        sourcePlace = (Place) intent.getSerializableExtra("sourcePlace");
        requestCode = intent.getIntExtra("requestCode", 0);
        selectedPerson = (Person) intent.getSerializableExtra("selectedPerson");

        // loadFirstLevelPlaces and processBarcode read this user's Ausgabe UUID.
        loggedUser =  userDAO.find((int) app.getSystemInfo().getLoggedUserId());

        selectedPlace = (Place) intent.getSerializableExtra("selectedPlace");
        places = (List<Place>) intent.getSerializableExtra("subplaces");
        boolean showFavourites = intent.getBooleanExtra("showFavourites", false);

        // Must come after ausgabe and sourceClass are read, which it uses, and before
        // loadFirstLevelPlaces, which depends on it.
        showAllPlaces = showAllPlaces();


        // A passed-in subplace list is shown as is; otherwise favourites, if requested, come first
        // and first-level places are appended after them.
        if(places == null) {
            if(showFavourites) {
                loadFavouritePlaces();
            }
            loadFirstLevelPlaces();
            firstLevel = true;
        }

        // Runs last because isAusgabeAnPersonAllowed needs firstLevel, which is set just above.
        ausgabeAnPersonAllowed = isAusgabeAnPersonAllowed();
    }

    /**
     * Only an Ausgabe started from ChoosePersonActivity is limited by the preference, which
     * defaults to false; every other case shows all places. When this is false,
     * loadFirstLevelPlaces adds nothing, so only favourites remain.
     */
    private boolean showAllPlaces(){

        if(sourceClass != null && sourceClass.equals(ChoosePersonActivity.class) && ausgabe){
            return preferences.getBoolean("ausgabePerPersonAllPlacesSA", false);
        }else{
            return true;
        }

    }

    /**
     * The file depends on mode: Ausgabe from ChoosePersonActivity, any other Ausgabe, or
     * non-Ausgabe. The loaded list replaces places, and its size becomes favouritePlacesCount.
     */
    private void loadFavouritePlaces(){
        String listName;

        if(ausgabe) {
            listName = (sourceClass != null && sourceClass.equals(ChoosePersonActivity.class)) ? "ausgabePerPersonFavouriteLocationFileSA" : "favouritePlacesSA";
        }else{
            listName = "favouritePlacesSR";
        }

        places = placeHelper.loadListPlacesFromLocalFile(listName);
        favouritePlacesCount = places.size();
    }

    /**
     * Appends rather than replaces, since places may already hold favourites. In non-Ausgabe mode
     * nothing is added. When the user has an Ausgabe UUID, only that one place is added; a UUID
     * matching a level-3 place, for example, adds a single Place3, and no match adds nothing.
     */
    private void loadFirstLevelPlaces(){
        if(places == null) {
            places = new LinkedList<>();
        }
        if(showAllPlaces && ausgabe && loggedUser.getAusgabeUUID() == null) {
            List<Place1> place1list = place1DAO.findAll();
            places.addAll(place1list);
        }else if(showAllPlaces && ausgabe && loggedUser.getAusgabeUUID() != null){
            Place place = findPlaceByUUID();
            if(place != null) {
                places.add(place);
            }
        }
    }

    /**
     * Tries levels 1 through 7 in order and stops at the first match, so a UUID present at two
     * levels resolves to the shallower one; returns null if no level has it.
     */
    private Place findPlaceByUUID(){
        Place place = place1DAO.findByUUID(loggedUser.getAusgabeUUID());
        if(place == null){
            place = place2DAO.findByUUID(loggedUser.getAusgabeUUID());
        }
        if(place == null){
            place = place3DAO.findByUUID(loggedUser.getAusgabeUUID());
        }
        if(place == null){
            place = place4DAO.findByUUID(loggedUser.getAusgabeUUID());
        }
        if(place == null){
            place = place5DAO.findByUUID(loggedUser.getAusgabeUUID());
        }
        if(place == null){
            place = place6DAO.findByUUID(loggedUser.getAusgabeUUID());
        }
        if(place == null){
            place = place7DAO.findByUUID(loggedUser.getAusgabeUUID());
        }
        return place;
    }

    private boolean isAusgabeAnPersonAllowed(){
        boolean ausgabeAnPersonAllowed = preferences.getBoolean("ausgabePerPersonSelectionSA", false);

        // All must hold: the preference, a launch from AusgabeMenuButton, Ausgabe mode and a list
        // built at first level.
        ausgabeAnPersonAllowed &= sourceClass != null && sourceClass.equals(AusgabeMenuButton.class) && ausgabe && firstLevel;

        // Even with all those true, system version 1 yields false; version 2 or higher is needed.
        return ausgabeAnPersonAllowed && app.getSystemInfo().getVersion() > 1;
    }

    /**
     * Lookup order is place, then article, then person. The place search is restricted to the
     * user's Ausgabe UUID when in Ausgabe mode and the user has one.
     */
    void processBarcode(final String barcode, Searcher searcher) {

        Place foundPlace = null;
        AusgabeItem ausgabeItem = null;

        if(ausgabe && loggedUser.getAusgabeUUID() != null) {
            foundPlace = searcher.searchPlaceByAusgabeUUID(barcode, loggedUser.getAusgabeUUID());
        }else{
            foundPlace = searcher.searchPlace(barcode);
        }

        if (foundPlace != null) {  //if we found a place
            chooseLocationActivity.redirectToNextScreen(foundPlace);
        } else {
            ausgabeItem = searcher.searchAusgabeItem(barcode);

            // An article is used unless Chargen is exactly 1 with no charge set; for example,
            // Chargen 1 and charge null skips it, leaving foundPlace null.
            if (ausgabeItem != null && (ausgabeItem.getChargen() == null || ausgabeItem.getChargen() != 1 || ausgabeItem.getCharge() != null)) {
                // The article's stored location fields are resolved to the deepest place they
                // name.
                foundPlace = placeHelper.getLowestPlace(ausgabeItem.getStandortNr(), ausgabeItem.getStandort2(), ausgabeItem.getStandort3(), ausgabeItem.getStandort4(), ausgabeItem.getStandort5(), ausgabeItem.getStandort6(), ausgabeItem.getStandort7());
            }

            // Only non-Ausgabe mode on version 4 or higher opens the article at its place;
            // otherwise, including every Ausgabe-mode article match, the barcode is tried as a
            // person.
            if (!ausgabe && foundPlace != null && app.getSystemInfo().getVersion() >=4) {   //return item

                chooseLocationActivity.redirectForArticle(foundPlace, ausgabeItem);

            }else if (!tryFindPerson(barcode)) {
                // searcher still holds the scanned text here, because it is cleared only after
                // this branch.
                notifyToastMessage(baseContext.getString(R.string.search_data_not_found, searcher.getText().toString()));
                notifyTones(Tones.FAIL);
            }
        }
        // Cleared on every path so the field is empty for the next scan.
        searcher.setText("");
    }

    /**
     * Returns true when the barcode was handled, either by navigating to the person or by posting
     * the person_synch_off message for a person with no first name. Returns false when the feature
     * is off or no person matches, which makes the caller report not found.
     */
    private boolean tryFindPerson(String barcode) {
        if(ausgabeAnPersonAllowed){
            Person person = personDAO.findByBarcode(barcode);

            if(person != null && person.getVorname() != null){
                chooseLocationActivity.redirectToNextScreenForAusgabeAnPerson(person);
                return true;
            }else if(person != null && person.getVorname() == null){
                notifyToastMessage(baseContext.getString(R.string.person_synch_off));
                return true;
            }
        }
        return false;
    }

    /**
     * The preference key depends on the launching screen; both default to false when unset.
     */
    boolean selectAbholer(){
        if(sourceClass != null && sourceClass.equals(ChoosePersonActivity.class)) {
            return preferences.getBoolean("abholerPerPersonSelectionSA", false);
        }else {
            return preferences.getBoolean("abholerSelectionSA", false);
        }
    }

    /**
     * A place at availablePlacesLevel is a leaf; with three levels in use, for example, a Place3
     * returns an empty list without a query. Otherwise the cast for its level assumes the object's
     * class matches getLevel. Each child list is copied into a new ArrayList so the caller gets an
     * ArrayList of Place.
     */
    public ArrayList<Place> getSubPlaces(Place place){

        if(place.getLevel() == availablePlacesLevel){
            return new ArrayList<>();
        }

        switch (place.getLevel()) {
            case 1:
                Place1 place1 = (Place1) place;
                List<Place2> place2 = place2DAO.findAll(place1.getId());
                return new ArrayList<>(place2);
            case 2:
                Place2 place2List = (Place2) place;
                List<Place3> place3 = place3DAO.findAll(place2List.getId());
                return new ArrayList<>(place3);
            case 3:
                Place3 place3List = (Place3) place;
                List<Place4> place4 = place4DAO.findAll(place3List.getId());
                return new ArrayList<>(place4);
            case 4:
                Place4 place4List = (Place4) place;
                List<Place5> place5 = place5DAO.findAll(place4List.getId());
                return new ArrayList<>(place5);
            case 5:
                Place5 place5List = (Place5) place;
                List<Place6> place6 = place6DAO.findAll(place5List.getId());
                return new ArrayList<>(place6);
            case 6:
                Place6 place6List = (Place6) place;
                List<Place7> place7 = place7DAO.findAll(place6List.getId());
                return new ArrayList<>(place7);
            case 7:
                return new ArrayList<>();
            default:
                return new ArrayList<>();
        }
    }


    private void notifyToastMessage(String msg){
        toastMessageLiveData.postValue(msg);
    }

    private void notifyTones(Tones tone){
        tonesLiveData.postValue(tone);
    }

    public Class getSourceClass() {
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

    public boolean getShowAllPlaces() {
        return showAllPlaces;
    }

    public Person getSelectedPerson() {
        return selectedPerson;
    }

    public ArrayList<AbgangItem> getAbgangItems() {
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
