/*
 * Shows a list of places for the user to pick one from, optionally with a search field fed by
 * typing or a barcode scan, and forwards the chosen place to whichever screen comes next. onCreate
 * sets up a hand-driven lifecycle and a ViewModel kept in this activity's own ViewModelStore. The
 * init methods then read flags from that ViewModel and from the "local_settings" preferences to
 * decide which buttons and search controls appear. Every pick goes through redirectToNextScreen,
 * which branches on the source class: settings screens get the place back as an activity result,
 * ConsumerGoodsAusRueckActivity leads to the summary, and otherwise an Ausgabe or Rueckgabe flow
 * starts. Places with subplaces open a nested instance of this same activity for result, and
 * CLOSE_ACTION results unwind those nested instances.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.chooseLocation;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.Observer;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.ChoosePersonActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.ChooseReturnReasonActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.CommonChooseActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.ConsumerGoodsSummaryActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.DevicesSummaryActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.SettingsAusgabeActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.SettingsRuckgabeActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.chooseAbholer.ChooseAbholerActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.chooseArticle.ChooseArticleActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.consumerGoodsAusRueckActivity.ConsumerGoodsAusRueckActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters.PlaceSearchAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.AusgabeItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.DisplayedLocationsAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.ScannerButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends plain Activity, so it supplies its own Lifecycle and ViewModelStore to observe LiveData
 * and to scope the ViewModel.
 */
public class ChooseLocationActivity extends Activity implements LifecycleOwner, ViewModelStoreOwner {


    /**
     * Keys for intent extras, used both for this activity's own intent and for the intents it
     * builds for the next screens and for nested instances of itself.
     */
    public static final String AUSGABE_INTENT = "ausgabe";
    public static final String ABGANG_ITEMS_INTENT = "abgangItems";
    public static final String SUBPLACES_INTENT = "subplaces";
    public static final String SELECTED_PERSON_INTENT = "selectedPerson";
    public static final String SOURCE_CLASS_INTENT = "sourceClass";
    public static final String NEXT_CLASS_INTENT = "nextClass";
    public static final String PLACE_INTENT = "place";
    public static final String FAVOURITES_INTENT = "showFavourites";
    public static final String SELECTED_PLACE_INTENT = "selectedPlace";
    public static final String REQUEST_CODE_INTENT = "requestCode";
    public static final String SOURCE_PLACE_INTENT = "sourcePlace";

    /**
     * Serves both as the request code for screens started here and as a result code that
     * onActivityResult matches to close nested levels.
     */
    public static final int CLOSE_ACTION = 987654785;


    /**
     * Passed to the scanner button; onActivityResult matches it, together with RESULT_OK, to feed
     * the scanned text into the searcher.
     */
    private static final int PLACE_BARCODE_REQUEST_CODE = 987654123;

    private ScannerButton searcherScannerButton;
    private Searcher searcher;

    private GalnenorApp application;

    /**
     * Created for each activity instance; initViewModel looks up the ViewModel from this store.
     */
    private ViewModelStore viewModelStore = new ViewModelStore();
    private ChooseLocationViewModel viewModel;

    private SharedPreferences preferences;

    /**
     * Read from the REQUEST_CODE_INTENT extra, defaulting to 0, and sent back as the result code
     * when a place is returned to SettingsAusgabeActivity.
     */
    private int requestCode;
    private LifecycleRegistry lifecycleRegistry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_location);


        application = (GalnenorApp) getApplication();
        preferences = application.getSharedPreferences("local_settings", Context.MODE_PRIVATE);
        requestCode = getIntent().getIntExtra(REQUEST_CODE_INTENT, 0);

        // Order matters: the lifecycle must exist before setupObservers calls observe. The
        // ViewModel must exist before any init method reads it.
        initLifeCycle();
        initViewModel();
        setupObservers();
        initSkipButton();
        initAusgabePerPersonButton();
        initNoChangeButton();
        initSearcher();
        // initActualPlace hides searcher and searcherScannerButton, which are only assigned in
        // initSearcher. It must therefore run after initSearcher or those fields are still null.
        initActualPlace();
        initAusgabePerPersonButton();
        initNoChangeButton();
        initListPlaces();

        // Keeps the soft keyboard hidden even though the searcher takes focus on the next line.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        searcher.requestFocus();
    }

    /**
     * Marks CREATED and then STARTED at once, so observers added in setupObservers are active
     * right away, because LiveData only delivers to owners that are at least STARTED. onResume
     * later moves the state to RESUMED.
     */
    private void initLifeCycle() {
        lifecycleRegistry = new LifecycleRegistry(this);
        lifecycleRegistry.markState(Lifecycle.State.CREATED);
        lifecycleRegistry.markState(Lifecycle.State.STARTED);
    }

    private void initViewModel() {
        ChooseLocationViewModelFactory chooseLocationViewModelFactory = new ChooseLocationViewModelFactory(application);
        ViewModelProvider viewModelProvider = new ViewModelProvider(viewModelStore, chooseLocationViewModelFactory);
        viewModel = viewModelProvider.get(ChooseLocationViewModel.class);

        // Passes the incoming intent, a context and this activity, so the ViewModel can read the
        // extras this screen was started with.
        viewModel.init(getIntent(),getBaseContext(),this);
    }

    private void setupObservers() {
        viewModel.getToastMessageLiveData().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String message) {
                // Null messages are ignored, so the LiveData can carry null without showing an
                // empty toast.
                if (message != null) {
                    Toaster.show(ChooseLocationActivity.this, message);
                }
            }
        });

        viewModel.getTonesLiveData().observe(this, new Observer<Tones>() {
            @Override
            public void onChanged(Tones tones) {
                // Plays the tone through Player, again skipping null values.
                if (tones != null) {
                    Player.play(tones, ChooseLocationActivity.this);
                }
            }
        });
    }

    private void initSkipButton() {
        // Only when the source class is ConsumerGoodsAusRueckActivity: the title changes and the
        // skip button opens the summary with a null place.
        if (viewModel.getSourceClass() != null && viewModel.getSourceClass().equals(ConsumerGoodsAusRueckActivity.class)) {
            setTitle(getString(R.string.new_location_title));
            Button finishAusgabe = (Button) findViewById(R.id.skipButton);
            finishAusgabe.setVisibility(View.VISIBLE);
            finishAusgabe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    redirectToSummaryActivity(null);
                }
            });
        }
    }

    private void initAusgabePerPersonButton() {
        // Shown only when the ViewModel allows Ausgabe an Person. A click opens
        // ChoosePersonActivity and carries the Ausgabe flag.
        if (viewModel.getAusgabeAnPersonAllowed()) {
            Button next = (Button) findViewById(R.id.ausgabePerPersonButton);
            next.setVisibility(View.VISIBLE);
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    redirectToChoosePersonActivity();
                }
            });
        }
    }

    private void redirectToChoosePersonActivity() {
        Intent ausgabePerPerson = new Intent(ChooseLocationActivity.this, ChoosePersonActivity.class);
        ausgabePerPerson.putExtra(AUSGABE_INTENT, viewModel.isAusgabe());
        startActivity(ausgabePerPerson);
    }

    private void initNoChangeButton() {
        boolean noChangeActive = preferences.getBoolean("ausgabePerPersonOptionNoChangeSA", false);
        // All conditions must hold: source is ChoosePersonActivity, Ausgabe mode, preference
        // "ausgabePerPersonOptionNoChangeSA" true (default false) and first level. A click
        // forwards a null place, the same as choosing no place.
        if (viewModel.getSourceClass() != null && viewModel.getSourceClass().equals(ChoosePersonActivity.class) && viewModel.isAusgabe() && noChangeActive && viewModel.isFirstLevel()) {
            Button noChange = (Button) findViewById(R.id.noChangeButton);
            noChange.setVisibility(View.VISIBLE);
            noChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    redirectToNextScreen(null);
                }
            });
        }
    }

    /**
     * Shows the ViewModel's selected place as a clickable header row that forwards that place
     * itself, and hides the search controls. Without a selected place it hides the header text,
     * its icon and the splitter.
     */
    private void initActualPlace() {

        TextView selectedPlaceTextView = (TextView) findViewById(R.id.selected_place_text_view);
        ImageView standortImage = (ImageView) findViewById(R.id.standort_image);
        selectedPlaceTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                redirectToNextScreen(viewModel.getSelectedPlace());
            }
        });
        if (viewModel.getSelectedPlace() == null) {
            selectedPlaceTextView.setVisibility(View.GONE);
            standortImage.setVisibility(View.GONE);
            findViewById(R.id.splitter).setVisibility(View.GONE);
        } else {
            searcher.setVisibility(View.GONE);
            searcherScannerButton.setVisibility(View.GONE);
            selectedPlaceTextView.setText(viewModel.getSelectedPlace().getBezeich());
            PlaceHelper placeHelper = new PlaceHelper(application);
            // The icon comes from PlaceHelper for the selected place.
            standortImage.setImageDrawable(placeHelper.getPlaceIcon(this, viewModel.getSelectedPlace()));
        }


    }

    private void initSearcher() {
        searcherScannerButton = (ScannerButton) findViewById(R.id.scanner);
        searcher = (Searcher) findViewById(R.id.deviceSearcher);
        // The search field and scanner button are only used when the ViewModel shows all places;
        // otherwise both are hidden further down.
        if (viewModel.isShowAllPlaces()) {
            searcherScannerButton.setSpecialRequestCode(PLACE_BARCODE_REQUEST_CODE);
            List<Place> dummy = new ArrayList<Place>();
            // With Ausgabe mode and a logged user that has an Ausgabe UUID, the searcher gets an
            // empty ArrayAdapter, so it offers no suggestions and input only goes through the key
            // listener. In every other case PlaceSearchAdapter supplies suggestions.
            if (viewModel.isAusgabe() && viewModel.getLoggedUser().getAusgabeUUID() != null) {
                if (viewModel.isAusgabe() && viewModel.getLoggedUser().getAusgabeUUID() != null) {
                    searcher.setAdapter(new ArrayAdapter<Place>(this,
                            R.layout.simple_list_item_2, dummy));
                }
            } else {
                searcher.setAdapter(new PlaceSearchAdapter(this,
                        R.layout.main_menu_list_row));
            }
            searcher.setKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // On key down, ENTER, DPAD_CENTER or TAB sends the text in upper case to
                    // processBarcode and consumes the key. Typing "ab12" and then ENTER sends
                    // "AB12". Any other key returns false, so normal typing goes on.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if ((keyCode == KeyEvent.KEYCODE_ENTER)
                                || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                                || keyCode == KeyEvent.KEYCODE_TAB) {
                            viewModel.processBarcode(
                                    searcher.getText().toString().toUpperCase(), searcher);
                            return true;
                        }
                    }
                    return false;
                }
            });
            // This is the exact negation of the condition above, so item clicks are only wired
            // when PlaceSearchAdapter supplies the suggestions.
            if (!viewModel.isAusgabe() || viewModel.getLoggedUser().getAusgabeUUID() == null) {
                searcher.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The place is taken from the adapter at the clicked position and
                        // forwarded. The field is then cleared for the next search.
                        Place place = (Place) searcher.getAdapter().getItem(i);
                        redirectToNextScreen(place);
                        searcher.setText("");
                    }
                });
            }
            searcher.requestFocus();
        } else {
            searcherScannerButton.setVisibility(View.GONE);
            searcher.setVisibility(View.GONE);
        }
    }

    private void initListPlaces() {
        ListView listView = (ListView) findViewById(R.id.displayed_locations);
        // The adapter displays viewModel.getPlaces(), and the click handler below indexes that
        // same list by position, so both must use the same list in the same order.
        DisplayedLocationsAdapter adapter = new DisplayedLocationsAdapter(this, R.layout.location_row, viewModel.getPlaces(),
                this, viewModel.getFavouritePlacesCount(), application);
        // Favourites mode is on only when the place list is empty and not all places are shown.
        // For example, an empty list with showAllPlaces false shows favourites with no click
        // handling, while a non-empty list shows places that can be clicked.
        boolean showFavouritesValue = viewModel.getPlaces().isEmpty() && !viewModel.getShowAllPlaces();
        adapter.setShowFavourites(showFavouritesValue);
        listView.setAdapter(adapter);
        if (!showFavouritesValue) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    Place place = viewModel.getPlaces().get(position);
                    ArrayList<Place> subplaces = viewModel.getSubPlaces(place);


                    // A place with null or empty subplaces is a leaf and is forwarded directly.
                    // Otherwise a nested instance of this activity opens with the place's
                    // subplaces and the current flow state (person, Ausgabe flag, source class,
                    // Abgang items, source place, request code), so the nested level can finish
                    // the same flow.
                    if (subplaces == null || subplaces.isEmpty()) {
                        redirectToNextScreen(place);
                    } else {
                        Intent intent = new Intent(ChooseLocationActivity.this, ChooseLocationActivity.class);
                        intent.putExtra(SELECTED_PLACE_INTENT, place);
                        intent.putExtra(SELECTED_PERSON_INTENT, viewModel.getSelectedPerson());
                        intent.putExtra(SUBPLACES_INTENT, subplaces);
                        intent.putExtra(AUSGABE_INTENT, viewModel.isAusgabe());
                        intent.putExtra(SOURCE_CLASS_INTENT, viewModel.getSourceClass());
                        intent.putExtra(ABGANG_ITEMS_INTENT, viewModel.getAbgangItems());
                        intent.putExtra(SOURCE_PLACE_INTENT, viewModel.getSourcePlace());
                        intent.putExtra(REQUEST_CODE_INTENT, viewModel.getRequestCode());
                        // Started with CLOSE_ACTION so the nested level's result comes back to
                        // onActivityResult here.
                        ChooseLocationActivity.this.startActivityForResult(intent, CLOSE_ACTION);
                    }
                }
            });
        }
    }


    /**
     * With no source class, an Ausgabe or Rueckgabe flow starts. Settings screens get the place as
     * a result and this screen finishes: for SettingsAusgabeActivity the result code is the
     * requestCode from the intent, and for SettingsRuckgabeActivity it is a fixed code.
     * ConsumerGoodsAusRueckActivity goes to the summary, and any other source class falls back to
     * the Ausgabe or Rueckgabe flow. The place may be null, as from the no-change button.
     */
    void redirectToNextScreen(Place place) {
        if (viewModel.getSourceClass() == null) {
            redirectForAusgabeRueckgabe(place);
        } else {
            if (viewModel.getSourceClass().equals(SettingsAusgabeActivity.class)) {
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

    }

    /**
     * The place may be null when it comes from the skip button. The Abgang items and source place
     * are passed on from the ViewModel.
     */
    void redirectToSummaryActivity(Place place){
        Intent intent = new Intent(ChooseLocationActivity.this, ConsumerGoodsSummaryActivity.class);
        intent.putExtra(ABGANG_ITEMS_INTENT, viewModel.getAbgangItems());
        intent.putExtra(SOURCE_PLACE_INTENT, viewModel.getSourcePlace());
        intent.putExtra(SELECTED_PLACE_INTENT, place);
        startActivity(intent);
    }

    /**
     * The target class is chosen first by the Ausgabe flag. The selected place and that flag are
     * then added in both cases, and the activity is started with CLOSE_ACTION so a close result
     * can unwind back here.
     */
    private void redirectForAusgabeRueckgabe(Place place) {
        Intent intent;
        if (viewModel.isAusgabe()) {
            intent = getIntentForAusgabe();
        } else {
            intent = getIntentForRueckgabe();
        }
        intent.putExtra(SELECTED_PLACE_INTENT, place);
        intent.putExtra(AUSGABE_INTENT, viewModel.isAusgabe());
        startActivityForResult(intent, ChooseLocationActivity.CLOSE_ACTION);
    }

    void redirectForArticle(Place place, AusgabeItem ausgabeItem) {
        Intent intent;
        // Preference "withoutReturnReasonsSR" (default false) skips the return-reason screen and
        // goes straight to choosing an article. getIntentForRueckgabe reads the same flag.
        if (preferences.getBoolean("withoutReturnReasonsSR", false)) {
            intent = new Intent(ChooseLocationActivity.this, ChooseArticleActivity.class);
        } else {
            intent = new Intent(ChooseLocationActivity.this, ChooseReturnReasonActivity.class);
        }
        intent.putExtra("ausgabeItem", ausgabeItem);
        intent.putExtra(SELECTED_PLACE_INTENT, place);
        ChooseLocationActivity.this.startActivityForResult(intent, ChooseLocationActivity.CLOSE_ACTION);
    }

    private Intent getIntentForAusgabe() {
        Intent intent;
        // When the ViewModel asks for an Abholer, ChooseAbholerActivity opens. Otherwise
        // CommonChooseActivity opens and is told to go on to DevicesSummaryActivity. The selected
        // person is attached in both cases.
        if (viewModel.selectAbholer()) {
            intent = new Intent(ChooseLocationActivity.this, ChooseAbholerActivity.class);
        } else {
            intent = new Intent(ChooseLocationActivity.this, CommonChooseActivity.class);
            intent.putExtra(NEXT_CLASS_INTENT, DevicesSummaryActivity.class);
        }
        intent.putExtra(SELECTED_PERSON_INTENT, viewModel.getSelectedPerson());
        return intent;
    }

    private Intent getIntentForRueckgabe() {
        Intent intent;
        // With "withoutReturnReasonsSR" set, the flow goes to CommonChooseActivity and then
        // DevicesSummaryActivity; otherwise it goes to ChooseReturnReasonActivity.
        if (preferences.getBoolean("withoutReturnReasonsSR", false)) {
            intent = new Intent(ChooseLocationActivity.this, CommonChooseActivity.class);
            intent.putExtra(NEXT_CLASS_INTENT, DevicesSummaryActivity.class);
        } else {
            intent = new Intent(ChooseLocationActivity.this, ChooseReturnReasonActivity.class);
        }
        return intent;
    }

    void redirectToNextScreenForAusgabeAnPerson(Person person) {
        // Preference "ausgabePerPersonPlaceOptionsSA" defaults to 2. Value 0 uses a fixed place
        // loaded from a local file, 1 continues with no place, and 2 opens a new place list for
        // the person. Any other value does nothing.
        int ausgabePerPersonPlaceOption = preferences.getInt("ausgabePerPersonPlaceOptionsSA", 2);
        switch (ausgabePerPersonPlaceOption) {
            case 0:
                PlaceHelper placeHelper = viewModel.getPlaceHelper();
                Place fixedPlace = placeHelper.loadPlaceFromLocalFile("ausgabePerPersonFixedLocationFileSA");
                redirectToOtherActivityForAusgabeAnPerson(person, fixedPlace, preferences);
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
     * The preferences parameter hides the field of the same name. The place is only attached when
     * it is non-null, so option 1 leaves SELECTED_PLACE_INTENT absent. startActivity is used here,
     * so no result comes back to this screen.
     */
    private void redirectToOtherActivityForAusgabeAnPerson(Person person, Place place, SharedPreferences preferences) {
        Intent intent;
        boolean abholerActive = preferences.getBoolean("abholerPerPersonSelectionSA", false);
        if (abholerActive) {
            intent = new Intent(ChooseLocationActivity.this, ChooseAbholerActivity.class);
        } else {
            intent = new Intent(ChooseLocationActivity.this, CommonChooseActivity.class);
            intent.putExtra(NEXT_CLASS_INTENT, DevicesSummaryActivity.class);
        }
        intent.putExtra(SELECTED_PERSON_INTENT, person);
        intent.putExtra(AUSGABE_INTENT, viewModel.isAusgabe());
        if (place != null) {
            intent.putExtra(SELECTED_PLACE_INTENT, place);
        }
        startActivity(intent);
    }

    /**
     * Opens a new instance of this activity with favourites and ChoosePersonActivity as source
     * class. In that instance the no-change button can appear, and a picked place goes through the
     * Ausgabe or Rueckgabe branch of redirectToNextScreen.
     */
    private void redirectToChooseLocationActivityForAusgabeAnPerson(Person person) {
        Intent intent = new Intent(ChooseLocationActivity.this, ChooseLocationActivity.class);
        intent.putExtra(SELECTED_PERSON_INTENT, person);
        intent.putExtra(AUSGABE_INTENT, viewModel.isAusgabe());
        intent.putExtra(FAVOURITES_INTENT, true);
        intent.putExtra(SOURCE_CLASS_INTENT, ChoosePersonActivity.class);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode, Intent data) {
        // The scanned text is put into the focused searcher. A synthetic ENTER is then dispatched,
        // which reaches the searcher's key listener and runs processBarcode, exactly as if the
        // code had been typed. The focus request must come before the dispatch so the key reaches
        // the searcher. The requestCode parameter hides the field of the same name.
        if (requestCode == PLACE_BARCODE_REQUEST_CODE && resultCode == RESULT_OK) {
            // handle place barcode scan
            String contents = data.getStringExtra("SCAN_RESULT");
            searcher.setText(contents);
            searcher.requestFocus();
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        } else if (resultCode == CLOSE_ACTION) {
            // When a started screen returns CLOSE_ACTION, each nested level passes it up and
            // finishes, while the first level stays open. With levels 1, 2 and 3, level 3 closes,
            // then level 2 closes, and level 1 remains.
            if (!viewModel.isFirstLevel()) {
                setResult(CLOSE_ACTION);
                finish();
            }
        } else if (resultCode == 987564327) {
            // These result codes and their data are relayed unchanged through each level. A place
            // returned for the SettingsRuckgabeActivity code from a nested level therefore reaches
            // the screen above the first level.
            setResult(987564327, data);
            finish();
        } else if (resultCode == 987564325) {
            setResult(987564325, data);
            finish();
        }
    }

    /**
     * Returns the ViewModel set up in initViewModel; it is null until onCreate has run.
     */
    public ChooseLocationViewModel getViewModel() {
        return viewModel;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item finishes this screen without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Moves the hand-driven lifecycle on to RESUMED, after the STARTED state set in
        // initLifeCycle.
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
