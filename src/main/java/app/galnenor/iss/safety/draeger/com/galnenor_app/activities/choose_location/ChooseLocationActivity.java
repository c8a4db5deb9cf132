/*
 * Runs a place-picking screen whose state and data come from a ChooseLocationViewModel filled from
 * the launching intent. The user picks a place by typing or scanning into the searcher, by tapping
 * a row in the list, or by tapping the header that shows the current parent place.
 * redirectToNextScreen then routes the chosen place based on the source class. The settings
 * screens get it back as an activity result, the consumer-goods flow goes to a summary, and other
 * cases continue the Ausgabe or Rueckgabe flow, shaped by stored preferences. A row that has sub
 * places opens a nested instance of this same activity for result, and close and settings result
 * codes are passed back up that chain. The activity is its own LifecycleOwner and
 * ViewModelStoreOwner so it can observe the view model's LiveData, and the init calls in onCreate
 * depend on the view model and searcher fields set by earlier calls.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.choose_location;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelStore;
import android.arch.lifecycle.ViewModelStoreOwner;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.ChoosePersonActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.ChooseReturnReasonActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.SettingsAusgabeActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.SettingsRuckgabeActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.choose_abholer.ChooseAbholerActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.choose_article.ChooseArticleActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_choose.CommonChooseActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.consumer_goods_aus_rueck_activity.ConsumerGoodsAusRueckActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.consumer_goods_summary.ConsumerGoodsSummaryActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device_summary.DevicesSummaryActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters.PlaceSearchAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.AusgabeItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.DisplayedLocationsAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.ScannerButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentDataCache;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChooseLocationActivity extends Activity implements LifecycleOwner,ViewModelStoreOwner {

    /**
     * The close action request code.
     */
    public static final int CLOSE_ACTION = 987654785;
    /**
     * The request code for scanning barcode.
     */
    private static final int PLACE_BARCODE_REQUEST_CODE = 987654123;

    /**
     * String representing an intent key for ausgabe.
     */
    public static final String AUSGABE_INTENT = "ausgabe";

    /**
     * String representing an intent key for the abgang items.
     */
    public static final String ABGANG_ITEMS_INTENT = "abgangItems";

    /**
     * String representing an intent key for the source place.
     *
     * @see Place
     */
    public static final String SOURCE_PLACE_INTENT = "sourcePlace";

    /**
     * String representing an intent key for selected {@link Place}.
     *
     * @see Place
     */
    public static final String SELECTED_PLACE_INTENT = "selectedPlace";

    /**
     * String representing an intent key for selected {@link Person}.
     *
     * @see Person
     */
    public static final String SELECTED_PERSON_INTENT = "selectedPerson";

    /**
     * String representing an intent key for sub places.
     */
    public static final String SUBPLACES_INTENT = "subplaces";

    /**
     * String representing whether the favourite places should be shown or not.
     */
    public static final String FAVOURITES_INTENT = "showFavourites";

    /**
     * String representing an intent key for next class.
     */
    public static final String NEXT_CLASS_INTENT = "nextClass";

    /**
     * String representing an intent key for source class.
     */
    public static final String SOURCE_CLASS_INTENT = "sourceClass";

    /**
     * String representing an intent key for the request Code.
     */
    public static final String REQUEST_CODE_INTENT = "requestCode";

    /**
     * String representing an intent key for selected place.
     *
     * @see Place
     */
    public static final String PLACE_INTENT = "place";

    /**
     * Lifecycle reported to LiveData observers; its state is advanced by hand in onCreate and
     * onResume, since the plain Activity base class supplies none.
     */
    private LifecycleRegistry lifecycleRegistry;

    /**
     * Created with each activity instance, so the view model obtained from it lives as long as
     * this instance.
     */
    private final ViewModelStore viewModelStore = new ViewModelStore();

    private Searcher searcher;
    private ChooseLocationViewModel viewModel;
    private GalnenorApp application;
    private SharedPreferences preferences;
    private ScannerButton searcherScannerButton;
    /**
     * Read from the REQUEST_CODE_INTENT extra (0 when absent) and sent back as the result code
     * when the source is SettingsAusgabeActivity.
     */
    private int requestCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_location);
        application = (GalnenorApp) getApplication();
        preferences = application.getSharedPreferences("local_settings", Context.MODE_PRIVATE);
        // A missing extra gives 0, the same value as Activity.RESULT_CANCELED.
        requestCode = getIntent().getIntExtra(REQUEST_CODE_INTENT, 0);
        // The lifecycle must exist before setupObservers passes this activity as the owner, and
        // the view model must exist before any init method reads it.
        initLifeCycle();
        initViewModel();
        setupObservers();
        initSkipButton();
        initAusgabePerPersonButton();
        initNoChangeButton();
        initSearcher();
        // Must come after initSearcher, because it hides the searcher and scanner button fields
        // that initSearcher assigns.
        initActualPlace();
        initAusgabePerPersonButton();
        initNoChangeButton();
        initListPlaces();

        // The soft keyboard stays hidden while the searcher still takes focus, so key events such
        // as Enter reach the searcher's key listener.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        searcher.requestFocus();
    }

    private void initLifeCycle() {
        lifecycleRegistry = new LifecycleRegistry(this);
        // LiveData only delivers to observers whose owner is at least STARTED, so the registry is
        // moved to STARTED before observers are added.
        lifecycleRegistry.markState(Lifecycle.State.CREATED);
        lifecycleRegistry.markState(Lifecycle.State.STARTED);
    }

    private void initViewModel() {
        viewModel = new ViewModelProvider(
                viewModelStore,
                new ChooseLocationViewModelFactory(application)
        ).get(ChooseLocationViewModel.class);
        // Receives the launching intent, from which the view model reads the extras this class
        // defines, such as the selected place, the ausgabe flag and the source class.
        viewModel.init(
                getIntent(),
                getBaseContext(),
                this
        );
    }

    private void setupObservers() {
        // Null values are skipped, so posting null produces no toast and no sound.
        viewModel.getToastMessageLiveData().observe(this, toastMessage -> {
            if(toastMessage != null){
                Toaster.show(this, toastMessage);
            }
        });
        viewModel.getTonesLiveData().observe(this, tones -> {
            if(tones != null){
                Player.play(tones, this);
            }
        });
    }

    private void initSkipButton() {
        // The skip button exists only for the consumer-goods flow; it opens the summary with a
        // null place.
        if (viewModel.getSourceClass() != null && viewModel.getSourceClass().equals(ConsumerGoodsAusRueckActivity.class)) {
            setTitle(getString(R.string.new_location_title));
            Button butt = findViewById(R.id.skipButton);
            butt.setVisibility(View.VISIBLE);
            butt.setOnClickListener(view -> redirectToSummaryActivity(null));
        }
    }

    private void initAusgabePerPersonButton() {
        // When shown, this button opens the person picker and passes only the ausgabe flag.
        if (viewModel.getAusgabeAnPersonAllowed()) {
            Button butt = findViewById(R.id.ausgabePerPersonButton);
            butt.setVisibility(View.VISIBLE);
            butt.setOnClickListener(view -> redirectToChoosePersonActivity());
        }
    }

    private void redirectToChoosePersonActivity() {
        Intent intent = new Intent(this, ChoosePersonActivity.class);
        intent.putExtra(AUSGABE_INTENT, viewModel.isAusgabe());
        startActivity(intent);
    }

    private void initNoChangeButton() {
        // The no-change button needs all five checks to pass: a source of ChoosePersonActivity,
        // ausgabe mode, the stored option, and the first level. It continues the flow with a null
        // place.
        boolean enableNoPersonChange = preferences.getBoolean("ausgabePerPersonOptionNoChangeSA", false);
        if (viewModel.getSourceClass() != null && viewModel.getSourceClass().equals(ChoosePersonActivity.class) && viewModel.isAusgabe() && enableNoPersonChange && viewModel.isFirstLevel()) {
            Button noChangeButton = findViewById(R.id.noChangeButton);
            noChangeButton.setVisibility(View.VISIBLE);
            noChangeButton.setOnClickListener(view -> redirectToNextScreen(null));
        }
    }

    private void initActualPlace() {
        TextView ascAdView = findViewById(R.id.selected_place_text_view);
        ImageView standortImage = findViewById(R.id.standort_image);
        // Tapping the header chooses the parent place itself, rather than one of its sub places.
        ascAdView.setOnClickListener(view -> redirectToNextScreen(viewModel.getSelectedPlace()));

        // With no selected place, this is a top-level screen and the header and splitter are
        // hidden. Otherwise the header shows the parent place's name and icon, and the search
        // controls are hidden.
        if (viewModel.getSelectedPlace() == null) {
            ascAdView.setVisibility(View.GONE);
            standortImage.setVisibility(View.GONE);
            findViewById(R.id.splitter).setVisibility(View.GONE);
        } else {
            searcher.setVisibility(View.GONE);
            searcherScannerButton.setVisibility(View.GONE);
            ascAdView.setText(viewModel.getSelectedPlace().getBezeich());
            PlaceHelper placeHelper =new PlaceHelper(application);
            standortImage.setImageDrawable(placeHelper.getPlaceIcon(this, viewModel.getSelectedPlace()));
        }
    }

    /**
     * Method for initializing the AutoCompleteTextView for searching a place.
     */
    private void initSearcher() {
        searcherScannerButton = findViewById(R.id.scanner);
        searcher = findViewById(R.id.deviceSearcher);
        // When not every place is to be shown, both the searcher and the scanner are hidden, so
        // the list is the only way to pick.
        if (viewModel.isShowAllPlaces()) {
            searcherScannerButton.setSpecialRequestCode(PLACE_BARCODE_REQUEST_CODE);
            searcher.setAdapter(getCorrectAdapter());
            searcher.setKeyListener((view, keyCode, event) -> {
                // Enter, Tab and D-pad centre all submit on key down; the text is upper-cased
                // first, so "ab12" is processed as "AB12".
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_TAB) || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER))) {
                    viewModel.processBarcode((searcher.getText().toString().toUpperCase()),searcher);
                    // Returning true consumes the key, so Enter does not also move focus or insert
                    // a line.
                    return true;
                }
                return false;
            });
            // Same condition under which getCorrectAdapter returns a PlaceSearchAdapter; only then
            // can a suggestion be tapped to choose a place.
            if (!viewModel.isAusgabe() || viewModel.getLoggedUser().getAusgabeUUID() == null) {
                searcher.setOnItemClickListener((adapterView, view, i, l) -> {
                    redirectToNextScreen((Place) searcher.getAdapter().getItem(i));
                    // The text is cleared after choosing, so the old query is gone if the user
                    // comes back to this screen.
                    searcher.setText("");
                });
            }
            searcher.requestFocus();
        } else {
            searcherScannerButton.setVisibility(View.GONE);
            searcher.setVisibility(View.GONE);
        }
    }

    private ArrayAdapter<?> getCorrectAdapter() {
        // Outside ausgabe mode, or when the logged user has no ausgabe UUID, suggestions come from
        // PlaceSearchAdapter. Otherwise an empty plain list is used and no item click is
        // registered, so choosing goes through processBarcode.
        if (!viewModel.isAusgabe() || (viewModel.isAusgabe() && viewModel.getLoggedUser().getAusgabeUUID() == null)) {
            return new PlaceSearchAdapter(this, R.layout.main_menu_list_row);
        } else if (viewModel.isAusgabe() && viewModel.getLoggedUser().getAusgabeUUID() != null) {
            return new ArrayAdapter<>(this,R.layout.simple_list_item_2,new ArrayList<>());
        }
        return null;
    }


    /**
     * Method responsible for displaying the list view that contains places.
     */
    private void initListPlaces() {
        ListView displayedPlates = findViewById(R.id.displayed_locations);
        DisplayedLocationsAdapter displayedLocationsAdapter = new DisplayedLocationsAdapter(this, R.layout.location_row, viewModel.getPlaces(), this, viewModel.getFavouritePlacesCount(), application);
        // Favourites mode applies only when the view model has no places and the show-all option
        // is off; for example, an empty list with show-all false gives true, and no row click
        // handler is set.
        boolean showFavourites = viewModel.getPlaces().isEmpty() && !viewModel.isShowAllPlaces();
        displayedLocationsAdapter.setShowFavourites(showFavourites);
        displayedPlates.setAdapter(displayedLocationsAdapter);

        if (!showFavourites) {
            displayedPlates.setOnItemClickListener((adapterView, view, i, l) -> {
                // The row position indexes viewModel.getPlaces() directly, so the adapter's rows
                // must stay in the same order as that list.
                Place place = viewModel.getPlaces().get(i);
                List<Place> subPlates = viewModel.getSubPlaces(place);
                if (subPlates != null && !subPlates.isEmpty()) {
                    // A place with sub places opens another level of this activity rather than
                    // choosing it. The sub places go through the static IntentDataCache field,
                    // while the other state is copied into extras so the nested level continues
                    // the same flow.
                    Intent intent = new Intent(this, ChooseLocationActivity.class);
                    IntentDataCache.subPlaces = subPlates;
                    intent.putExtra(SELECTED_PLACE_INTENT, place);
                    intent.putExtra(SELECTED_PERSON_INTENT, viewModel.getSelectedPerson());
                    intent.putExtra(AUSGABE_INTENT, viewModel.isAusgabe());
                    intent.putExtra(SOURCE_CLASS_INTENT, viewModel.getSourceClass());
                    intent.putExtra(ABGANG_ITEMS_INTENT, (Serializable) viewModel.getAbgangItems());
                    intent.putExtra(SOURCE_PLACE_INTENT, viewModel.getSourcePlace());
                    intent.putExtra(REQUEST_CODE_INTENT, viewModel.getRequestCode());
                    // Started for result with CLOSE_ACTION, so onActivityResult here can react
                    // when the nested level finishes.
                    startActivityForResult(intent, CLOSE_ACTION);
                } else {
                    redirectToNextScreen(place);
                }
            });
        }
    }


    /**
     * This method starts correct activity if either "AusgabePerson", "AusgabeRueckgabe" or "Consumer Goods" option is selected.
     *
     * @param place a place instance.
     */
    void redirectToNextScreen(Place place) {
        // With no source class, or an unmatched one, the Ausgabe or Rueckgabe flow continues. The
        // two settings sources return the place as a result and finish; SettingsAusgabeActivity
        // gets the stored request code as its result code, while SettingsRuckgabeActivity gets
        // 987564325.
        if (viewModel.getSourceClass() == null) {
            redirectForAusgabeRueckgabe(place);
        } else if (viewModel.getSourceClass().equals(SettingsAusgabeActivity.class)) {
            Intent intent = new Intent();
            intent.putExtra(PLACE_INTENT, place);
            setResult(requestCode, intent);
            finish();
        } else if (viewModel.getSourceClass().equals(SettingsRuckgabeActivity.class)) {
            Intent intent = new Intent();
            intent.putExtra(PLACE_INTENT, place);
            setResult(987564325, intent);
            finish();
        } else if (viewModel.getSourceClass().equals(ConsumerGoodsAusRueckActivity.class)) {
            redirectToSummaryActivity(place);
        } else {
            redirectForAusgabeRueckgabe(place);
        }
    }

    /**
     * Started without a result, so this screen stays on the back stack under the summary; place is
     * null when it comes from the skip button.
     */
    void redirectToSummaryActivity(Place place) {
        Intent intent = new Intent(this, ConsumerGoodsSummaryActivity.class);
        intent.putExtra(ABGANG_ITEMS_INTENT, (Serializable) viewModel.getAbgangItems());
        intent.putExtra(SOURCE_PLACE_INTENT, viewModel.getSourcePlace());
        intent.putExtra(SELECTED_PLACE_INTENT, place);
        startActivity(intent);
    }

    private void redirectForAusgabeRueckgabe(Place place) {
        Intent TransitionIntent;

        // The ausgabe flag picks between the two intent builders, then both receive the place,
        // which may be null from the no-change button, and the flag.
        if (viewModel.isAusgabe()) {
            TransitionIntent = getIntentForAusgabe();
        } else {
            TransitionIntent = getIntentForRueckgabe();
        }
        TransitionIntent.putExtra(SELECTED_PLACE_INTENT, place);
        TransitionIntent.putExtra(ChooseLocationActivity.AUSGABE_INTENT, viewModel.isAusgabe());
        startActivityForResult(TransitionIntent, CLOSE_ACTION);
    }

    /**
     * This method starts correct activity if the rueckgabe option is selected.
     *
     * @param place the place instance.
     * @param item  AusgabeItem instance.
     */
    void redirectForArticle(Place place, AusgabeItem item) {
        Intent transitionIntent;


        /* Skip the return reason screen if the preference is set to true */
        if (preferences.getBoolean("withoutReturnReasonsSR", false)) {
            transitionIntent = new Intent(this, ChooseArticleActivity.class);
        } else {

            /* Redirect user to choose return reason screen once they return a device and the preference is set to false */
            transitionIntent = new Intent(this, ChooseReturnReasonActivity.class);
        }

        /* passing the place item instance to next screen */
        transitionIntent.putExtra("ausgabeItem", item);
        transitionIntent.putExtra(SELECTED_PLACE_INTENT, place);
        startActivityForResult(transitionIntent, CLOSE_ACTION);
    }

    private Intent getIntentForAusgabe() {
        Intent transitionIntent;
        // If the view model asks for an Abholer to be chosen, that picker comes next; otherwise
        // CommonChooseActivity is told to continue to DevicesSummaryActivity. The selected person
        // is sent either way.
        if (viewModel.selectAbholer()) {
            transitionIntent = new Intent(this, ChooseAbholerActivity.class);
        } else {
            transitionIntent = new Intent(this, CommonChooseActivity.class);
            transitionIntent.putExtra(NEXT_CLASS_INTENT, DevicesSummaryActivity.class);
        }
        transitionIntent.putExtra(SELECTED_PERSON_INTENT, viewModel.getSelectedPerson());
        return transitionIntent;
    }

    private Intent getIntentForRueckgabe() {
        Intent transitionIntent;
        /* Skip the return reason screen if the preference is set to true */
        if (preferences.getBoolean("withoutReturnReasonsSR", false)) {
            transitionIntent = new Intent(this, CommonChooseActivity.class);
            transitionIntent.putExtra(NEXT_CLASS_INTENT, DevicesSummaryActivity.class);
        } else {
            /* Redirect user to choose return reason screen once they return a device and the preference is set to false */
            transitionIntent = new Intent(this, ChooseReturnReasonActivity.class);
        }
        return transitionIntent;
    }

    /**
     * This method starts correct activity if the AusgabePerson option is selected.
     *
     * @param person a person instance.
     */
    void redirectToNextScreenForAusgabeAnPerson(Person person) {
        // A person with an ausgabe UUID always uses the place found for that UUID. Otherwise the
        // stored option, 2 by default, decides: 0 loads a fixed place from a local file, 1
        // continues with no place, and 2 opens a new place picker. Any other value does nothing.
        int ausgabePerPersonPlaceOption = preferences.getInt("ausgabePerPersonPlaceOptionsSA", 2);
        if (person.getAusgabeUUID() != null) {
            redirectToOtherActivityForAusgabeAnPerson(person,
                    new PlaceHelper(application).findPlaceByUUID(person.getAusgabeUUID()), preferences);
        } else {
            switch (ausgabePerPersonPlaceOption) {
                case 0:
                    redirectToOtherActivityForAusgabeAnPerson(person,
                            viewModel.getPlaceHelper().loadPlaceFromLocalFile("ausgabePerPersonFixedLocationFileSA"), preferences);
                    break;
                case 1:
                    redirectToOtherActivityForAusgabeAnPerson(person, null, preferences);
                    break;
                case 2:
                    redirectToChooseLocationActivityForAusgabeAnPerson(person);
                    break;
                default:
                    break;
            }
        }
    }

    private void redirectToOtherActivityForAusgabeAnPerson(Person person, Place place, SharedPreferences preferences) {
        Intent transitionIntent;
        // This preference picks between the Abholer picker and CommonChooseActivity, as
        // selectAbholer does in getIntentForAusgabe.
        if (preferences.getBoolean("abholerPerPersonSelectionSA", false)) {
            transitionIntent = new Intent(this, ChooseAbholerActivity.class);
        } else {
            transitionIntent = new Intent(this, CommonChooseActivity.class);
            transitionIntent.putExtra(ChooseLocationActivity.NEXT_CLASS_INTENT, DevicesSummaryActivity.class);
        }

        transitionIntent.putExtra(SELECTED_PERSON_INTENT, person);
        transitionIntent.putExtra(AUSGABE_INTENT, viewModel.isAusgabe());
        // A null place adds no extra at all, instead of one that holds null.
        if (place != null) {
            transitionIntent.putExtra(SELECTED_PLACE_INTENT, place);
        }
        startActivity(transitionIntent);
    }

    private void redirectToChooseLocationActivityForAusgabeAnPerson(Person person) {
        Intent intent = new Intent(this, ChooseLocationActivity.class);
        intent.putExtra(SELECTED_PERSON_INTENT, person);
        intent.putExtra(AUSGABE_INTENT, viewModel.isAusgabe());
        // The new screen starts with favourites on and ChoosePersonActivity as its source, which
        // is one of the conditions initNoChangeButton checks.
        intent.putExtra(FAVOURITES_INTENT, true);
        intent.putExtra(SOURCE_CLASS_INTENT, ChoosePersonActivity.class);
        startActivity(intent);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The scanned text is put in the searcher, which takes focus before a synthetic Enter
        // key-down is dispatched, so the key listener processes it as if typed.
        if (requestCode == PLACE_BARCODE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            String data1 = data.getStringExtra("SCAN_RESULT");
            searcher.setText(data1);
            searcher.requestFocus();
            this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        } else

        if(resultCode ==  987564325) {
            setResult(987564325, data);
            finish();
        }else if(resultCode ==  987564327){
            setResult(987564327, data);
            finish();
        }else
        if (resultCode == CLOSE_ACTION) {
            // Nested levels pass CLOSE_ACTION up and finish, while the first level stays open, so
            // the whole chain of sub-place screens collapses back to it.
            if (!viewModel.isFirstLevel()) {
                setResult(CLOSE_ACTION);
                finish();
            }
        }
    }

    /**
     * Retrieve the viewmodel instance of the activity.
     * @return ChooseLocationViewModel
     */
    public ChooseLocationViewModel getViewModel() {
        return viewModel;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button just closes this level, without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Advancing to RESUMED keeps the hand-managed lifecycle in step with the activity once it
        // is in the foreground.
        lifecycleRegistry.markState(Lifecycle.State.RESUMED);
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @Override
    public ViewModelStore getViewModelStore() {
        return viewModelStore;
    }
}
