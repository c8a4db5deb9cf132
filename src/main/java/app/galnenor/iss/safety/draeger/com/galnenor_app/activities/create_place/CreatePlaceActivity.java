/*
 * Builds one new place in a hierarchy of up to seven levels: levels 1 to 6 each offer a spinner of
 * existing places and an edit box for a new name, level 7 has only an edit box, and a barcode
 * field applies to whichever place is saved. Picking an existing entry in a spinner loads its
 * children into the next spinner through initSubPlace, while the "new entry" item swaps that
 * spinner for its edit box and hides every deeper level. The save menu item runs canSave, then
 * extractPlace, then the view model's save; on success afterSaveActivityPreparation selects the
 * saved entry and opens the next level, and the newPlace flag makes that selection reveal the
 * button to the saved place instead of loading children. The lifecycle registry must exist before
 * the observers are attached, and the bluetooth receiver and scanner handler are registered in
 * onResume and removed again in onPause.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.create_place;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelStore;
import android.arch.lifecycle.ViewModelStoreOwner;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.SaveChangesAskable;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.place.PlaceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place1;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place2;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place3;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place4;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place5;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place6;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place7;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.CancelChangesDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.receivers.BluetoothBroadcastReceiver;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.UniqueColumnValueGenerator;

import java.util.List;

public class CreatePlaceActivity extends Activity implements LifecycleOwner, ViewModelStoreOwner, SaveChangesAskable, ExternalScannerService.ExternalScannerDataHandler {

    /**
     * Prefix of the IllegalArgumentException message thrown by the level lookup helpers when they
     * get a level they have no view for.
     */
    public static final String INVALID_LEVEL_ERROR = "Invalid level: ";
    /**
     * The activity owns its own ViewModelStore, so the view model obtained in initViewModel lives
     * only as long as this instance; onDestroy clears it.
     */
    private final ViewModelStore viewModelStore = new ViewModelStore();

    /**
     * The place most recently built by extractPlace and passed to the view model's save.
     * afterSaveActivityPreparation, loadPlacesAdapter and the go-to-saved-place button all read
     * it.
     */
    private Place place;

    private EditText place1Edit, place2Edit, place3Edit, place4Edit, place5Edit, place6Edit, place7Edit, barcodeEdit;
    private Spinner place1Spinner, place2Spinner, place3Spinner, place4Spinner, place5Spinner, place6Spinner;
    private TextView place2Label, place3Label, place4Label, place5Label, place6Label, place7Label;
    private LinearLayout place2Wrapper, place3Wrapper, place4Wrapper, place5Wrapper, place6Wrapper, place7Wrapper;
    private Button goToSavedPlaceButton;

    /**
     * One adapter per spinner. Level 1 is filled at start with no parent; each deeper adapter is
     * filled only when an entry is picked in the level above it, or again after a save.
     */
    private CreatePlaceAdapter spinner1Adapter, spinner2Adapter, spinner3Adapter, spinner4Adapter, spinner5Adapter, spinner6Adapter;
    private BluetoothBroadcastReceiver bluetoothReceiver;
    /**
     * newPlace is set after a successful save so that the next real selection shows the go-to
     * button instead of opening child levels. isSaved records whether that button is showing, and
     * isDirty reports nothing to lose while it is true.
     */
    private boolean newPlace, isSaved;
    /**
     * A LifecycleRegistry driven by hand, because this class extends plain Activity. Its state is
     * what lets the LiveData observers in setUpObservers deliver values.
     */
    private LifecycleRegistry lifecycleRegistry;
    private GalnenorApp app;
    /**
     * The number of hierarchy levels reported by the system info, read once at creation. It
     * decides which level ends in an edit box instead of a spinner.
     */
    private int availablePlaceLevels;
    private CreatePlaceViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_place_activity2);
        app = (GalnenorApp) getApplication();
        availablePlaceLevels = ((GalnenorApp) getApplication()).getSystemInfo().getPlaceLevels();
        // Must run before setUpObservers, because LiveData.observe reads getLifecycle() and would
        // fail on a null registry.
        initLifecycle();
        initViewModel();
        setUpObservers();
        init();
    }

    private void initLifecycle() {
        lifecycleRegistry = new LifecycleRegistry(this);
        // Marking STARTED makes the observers active right away, since LiveData only delivers to
        // owners that are at least STARTED. RESUMED follows in onResume.
        lifecycleRegistry.markState(Lifecycle.State.CREATED);
        lifecycleRegistry.markState(Lifecycle.State.STARTED);
    }

    private void initViewModel() {
        // The factory receives the application object, and the provider caches the view model in
        // this activity's viewModelStore.
        viewModel = new ViewModelProvider(this, new CreatePlaceViewModelFactory(app))
                .get(CreatePlaceViewModel.class);
        viewModel.init(getBaseContext());
    }

    private void setUpObservers() {
        viewModel.getToastMessage().observe(this, message -> {
            // Each message is shown once and then reset to null. The null and empty check keeps
            // that reset from producing a second, empty toast.
            if (message != null && !message.isEmpty()) {
                Toaster.show(this, message);
                viewModel.notifyToastMessage(null);
            }
        });

        // The view model can toggle the go-to-saved-place button through this LiveData. The value
        // is cleared after use so that a later re-delivery does not apply it again.
        viewModel.getOnSave().observe(this, isOnSave -> {
            if (isOnSave != null) {
                onSave(isOnSave);
                viewModel.notifyOnSave(null);
            }
        });
    }

    /**
     * Binds views level by level. The spinner listeners set up here refer to adapters and views of
     * deeper levels, so all of them must be assigned before the user can pick anything.
     */
    private void init() {
        // Only level 1 is filled at start; deeper levels stay hidden until an entry above them is
        // chosen.
        initSpinner1();
        place1Edit = findViewById(R.id.place1_edit);

        place2Wrapper = findViewById(R.id.place2_wrapper);
        place2Label = findViewById(R.id.place2_label);
        initSpinner2();
        place2Edit = findViewById(R.id.place2_edit);

        place3Wrapper = findViewById(R.id.place3_wrapper);
        place3Label = findViewById(R.id.place3_label);
        initSpinner3();
        place3Edit = findViewById(R.id.place3_edit);

        place4Wrapper = findViewById(R.id.place4_wrapper);
        place4Label = findViewById(R.id.place4_label);
        initSpinner4();
        place4Edit = findViewById(R.id.place4_edit);

        place5Wrapper = findViewById(R.id.place5_wrapper);
        place5Label = findViewById(R.id.place5_label);
        initSpinner5();
        place5Edit = findViewById(R.id.place5_edit);

        place6Wrapper = findViewById(R.id.place6_wrapper);
        place6Label = findViewById(R.id.place6_label);
        initSpinner6();
        place6Edit = findViewById(R.id.place6_edit);

        place7Wrapper = findViewById(R.id.place7_wrapper);
        place7Label = findViewById(R.id.place7_label);
        place7Edit = findViewById(R.id.place7_edit);

        barcodeEdit = findViewById(R.id.barcode_edit);
        initBarcodeEdit();

        initButtons();
    }


    private void initButtons() {
        goToSavedPlaceButton = findViewById(R.id.go_to_saved_standort_button);
        // The listener reads the place field when clicked, not when set, so it opens whatever
        // place was saved last.
        goToSavedPlaceButton.setOnClickListener(v -> redirectToPlaceActivity(place));
    }

    private void initBarcodeEdit() {
        // The filter upper-cases typed or pasted text. Control characters such as CR and LF are
        // unaffected, so the watcher below still sees them.
        barcodeEdit.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        barcodeEdit.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Strip a trailing CR LF sent by scanners
                if (s.length() >= 2) {
                    char lastChar = s.charAt(s.length() - 1);
                    char secondToLastChar = s.charAt(s.length() - 2);
                    if ((lastChar == 10) && (secondToLastChar == 13)) {
                        // setText calls this watcher again with the shortened text; the end check
                        // then fails, so it runs only once per pair. For example, "AB12\r\n"
                        // becomes "AB12".
                        barcodeEdit.setText(s.subSequence(0, s.length() - 2));
                    }
                }

            }
        });
    }

    // Init spinners (LEVELS)
    // Item id -999 is the "new entry" item, -998 the empty item.
    private void initSpinner1() {
        place1Spinner = findViewById(R.id.place1_spinner);
        spinner1Adapter = new CreatePlaceAdapter(this);
        // Loads the top-level places with no parent. The first argument is the same true that
        // every loadPlaces call here passes.
        spinner1Adapter.loadPlaces(true, 1, null);
        place1Spinner.setAdapter(spinner1Adapter);
        place1Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                Place1 place = (Place1) place1Spinner.getItemAtPosition(pos);
                // Any new selection first hides the go-to button and clears isSaved; only the
                // newPlace branch below turns them back on.
                onSave(false);

                switch (place.getLfdNr()) {
                    case -999:
                        // Choosing the new-entry item replaces the spinner with an empty, focused
                        // edit box. Every deeper level is hidden and its text cleared, because a
                        // new place has no existing children.
                        place1Spinner.setVisibility(View.GONE);
                        showAndFocus(place1Edit);
                        hidePlace2();
                        hidePlace3();
                        hidePlace4();
                        hidePlace5();
                        hidePlace6();
                        hidePlace7();
                        break;
                    case -998:
                        hidePlace2();
                        hidePlace3();
                        hidePlace4();
                        hidePlace5();
                        hidePlace6();
                        hidePlace7();
                        // Choosing the empty item also cancels a pending post-save reveal, so a
                        // later pick loads children again.
                        newPlace = false;
                        break;
                    default:
                        if (newPlace) {
                            // This happens when afterSaveActivityPreparation has just selected the
                            // saved place. The button to it is shown and the children are not
                            // loaded, leaving the next level's edit box as prepareNextLevel set
                            // it.
                            onSave(true);
                            newPlace = false;
                        } else {
                            // The child spinner is filled only if level 2 is not the last level,
                            // because the last level is entered only through its edit box, as
                            // initSubPlace shows.
                            if (availablePlaceLevels > 2) {
                                spinner2Adapter.loadPlaces(true, 2, place);
                            }
                            initSubPlace(2);
                        }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void initSpinner2() {
        place2Spinner = findViewById(R.id.place2_spinner);
        spinner2Adapter = new CreatePlaceAdapter(this);
        place2Spinner.setAdapter(spinner2Adapter);
        // Same scheme as level 1, one level deeper: "new entry" and empty hide levels 3 to 7, and
        // a real entry loads level 3 with this place as parent when more than three levels exist.
        place2Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                Place2 place = (Place2) place2Spinner.getItemAtPosition(pos);
                onSave(false);

                switch (place.getLfdNr()) {
                    case -999:
                        place2Spinner.setVisibility(View.GONE);
                        showAndFocus(place2Edit);
                        hidePlace3();
                        hidePlace4();
                        hidePlace5();
                        hidePlace6();
                        hidePlace7();
                        break;
                    case -998:
                        hidePlace3();
                        hidePlace4();
                        hidePlace5();
                        hidePlace6();
                        hidePlace7();
                        newPlace = false;
                        break;
                    default:
                        if (newPlace) {
                            onSave(true);
                            newPlace = false;
                        } else {
                            if (availablePlaceLevels > 3) {
                                spinner3Adapter.loadPlaces(true, 3, place);
                            }
                            initSubPlace(3);
                        }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void initSpinner3() {
        place3Spinner = findViewById(R.id.place3_spinner);
        spinner3Adapter = new CreatePlaceAdapter(this);
        place3Spinner.setAdapter(spinner3Adapter);
        // Level 3 works like level 2, acting on levels 4 to 7, and fills spinner 4 only when more
        // than four levels exist.
        place3Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                Place3 place = (Place3) place3Spinner.getItemAtPosition(pos);
                onSave(false);

                switch (place.getLfdNr()) {
                    case -999:
                        place3Spinner.setVisibility(View.GONE);
                        showAndFocus(place3Edit);
                        hidePlace4();
                        hidePlace5();
                        hidePlace6();
                        hidePlace7();
                        break;
                    case -998:
                        hidePlace4();
                        hidePlace5();
                        hidePlace6();
                        hidePlace7();
                        newPlace = false;
                        break;
                    default:
                        if (newPlace) {
                            onSave(true);
                            newPlace = false;
                        } else {
                            if (availablePlaceLevels > 4) {
                                spinner4Adapter.loadPlaces(true, 4, place);
                            }
                            initSubPlace(4);
                        }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void initSpinner4() {
        place4Spinner = findViewById(R.id.place4_spinner);
        spinner4Adapter = new CreatePlaceAdapter(this);
        place4Spinner.setAdapter(spinner4Adapter);
        // Level 4 works the same way, acting on levels 5 to 7, and fills spinner 5 only when more
        // than five levels exist.
        place4Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                Place4 place = (Place4) place4Spinner.getItemAtPosition(pos);
                onSave(false);

                switch (place.getLfdNr()) {
                    case -999:
                        place4Spinner.setVisibility(View.GONE);
                        showAndFocus(place4Edit);
                        hidePlace5();
                        hidePlace6();
                        hidePlace7();
                        break;
                    case -998:
                        hidePlace5();
                        hidePlace6();
                        hidePlace7();
                        newPlace = false;
                        break;
                    default:
                        if (newPlace) {
                            onSave(true);
                            newPlace = false;
                        } else {
                            if (availablePlaceLevels > 5) {
                                spinner5Adapter.loadPlaces(true, 5, place);
                            }
                            initSubPlace(5);
                        }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void initSpinner5() {
        place5Spinner = findViewById(R.id.place5_spinner);
        spinner5Adapter = new CreatePlaceAdapter(this);
        place5Spinner.setAdapter(spinner5Adapter);
        // Level 5 works the same way, acting on levels 6 and 7, and fills spinner 6 only when more
        // than six levels exist.
        place5Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                Place5 place = (Place5) place5Spinner.getItemAtPosition(pos);
                onSave(false);

                switch (place.getLfdNr()) {
                    case -999:
                        place5Spinner.setVisibility(View.GONE);
                        showAndFocus(place5Edit);
                        hidePlace6();
                        hidePlace7();
                        break;
                    case -998:
                        hidePlace6();
                        hidePlace7();
                        newPlace = false;
                        break;
                    default:
                        if (newPlace) {
                            onSave(true);
                            newPlace = false;
                        } else {
                            if (availablePlaceLevels > 6) {
                                spinner6Adapter.loadPlaces(true, 6, place);
                            }
                            initSubPlace(6);
                        }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void initSpinner6() {
        place6Spinner = findViewById(R.id.place6_spinner);
        spinner6Adapter = new CreatePlaceAdapter(this);
        place6Spinner.setAdapter(spinner6Adapter);
        // Level 6 is the deepest spinner. No adapter is loaded for level 7; a real pick here opens
        // the level-7 edit box directly.
        place6Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                Place6 place = (Place6) place6Spinner.getItemAtPosition(pos);
                onSave(false);

                switch (place.getLfdNr()) {
                    case -999:
                        place6Spinner.setVisibility(View.GONE);
                        showAndFocus(place6Edit);
                        hidePlace7();
                        break;
                    case -998:
                        newPlace = false;
                        hidePlace7();
                        break;
                    default:
                        if (newPlace) {
                            onSave(true);
                            newPlace = false;
                        } else {
                            // Level 7 has no spinner, so this does by hand what initSubPlace does
                            // for a last level: it shows the wrapper and label and focuses an
                            // empty edit box.
                            place7Wrapper.setVisibility(View.VISIBLE);
                            place7Label.setVisibility(View.VISIBLE);
                            showAndFocus(place7Edit);
                        }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Reveals one level under a newly picked parent. The last configured level always gets its
     * edit box. Otherwise the spinner is used only if the freshly loaded adapter holds more than
     * two entries, and else the edit box replaces it.
     */
    private void initSubPlace(int level) {
        getWrapper(level).setVisibility(View.VISIBLE);
        getLabel(level).setVisibility(View.VISIBLE);
        Spinner spinner = getSpinner(level);
        // On the last level no adapter was loaded by the caller, so only the edit box is
        // meaningful here.
        if (availablePlaceLevels == level) {
            showAndFocus(getEditText(level));
        } else if (spinner != null) {
            spinner.setVisibility(View.VISIBLE);
            // With more than two entries, the list is shown and reset to position 0. That change
            // is reported to this level's listener, which then decides how the levels below look.
            if (getSpinnerAdapter(level).getCount() > 2) {
                getEditText(level).setVisibility(View.GONE);
                spinner.setSelection(0);
            } else {
                // With two entries or fewer, the spinner is hidden and the new name is typed
                // directly.
                spinner.setVisibility(View.GONE);
                showAndFocus(getEditText(level));
            }
        }
    }

    /**
     * Each hidePlace method collapses a whole level and clears its text. This matters because
     * prepareNextLevel shows an edit box without clearing it.
     */
    private void hidePlace2() {
        place2Wrapper.setVisibility(View.GONE);
        place2Label.setVisibility(View.GONE);
        place2Spinner.setVisibility(View.GONE);
        place2Edit.setVisibility(View.GONE);
        place2Edit.setText(null);
    }

    private void hidePlace3() {
        place3Wrapper.setVisibility(View.GONE);
        place3Label.setVisibility(View.GONE);
        place3Spinner.setVisibility(View.GONE);
        place3Edit.setVisibility(View.GONE);
        place3Edit.setText(null);
    }

    private void hidePlace4() {
        place4Wrapper.setVisibility(View.GONE);
        place4Label.setVisibility(View.GONE);
        place4Spinner.setVisibility(View.GONE);
        place4Edit.setVisibility(View.GONE);
        place4Edit.setText(null);
    }

    private void hidePlace5() {
        place5Wrapper.setVisibility(View.GONE);
        place5Label.setVisibility(View.GONE);
        place5Spinner.setVisibility(View.GONE);
        place5Edit.setVisibility(View.GONE);
        place5Edit.setText(null);
    }

    private void hidePlace6() {
        place6Wrapper.setVisibility(View.GONE);
        place6Label.setVisibility(View.GONE);
        place6Spinner.setVisibility(View.GONE);
        place6Edit.setVisibility(View.GONE);
        place6Edit.setText(null);
    }

    private void hidePlace7() {
        place7Wrapper.setVisibility(View.GONE);
        place7Label.setVisibility(View.GONE);
        place7Edit.setVisibility(View.GONE);
        place7Edit.setText(null);
    }

    private void showAndFocus(EditText edit) {
        edit.setVisibility(View.VISIBLE);
        // Clearing here means a re-shown edit box never carries an old name into canSave or
        // extractPlace.
        edit.setText(null);
        edit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard only as a hint; the system may decline.
        imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Keeps the go-to button's visibility and isSaved in step; isDirty depends on the latter.
     */
    private void onSave(boolean isSave) {
        this.isSaved = isSave;
        if (isSave) {
            goToSavedPlaceButton.setVisibility(View.VISIBLE);
        } else {
            goToSavedPlaceButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver returned here is kept so that onPause can unregister exactly this instance.
        // Registration happens on every resume and removal on every pause, so the two stay paired.
        bluetoothReceiver = app.getExternalScannerService().createAndRegisterBluetoothReceiver(this);
        lifecycleRegistry.markState(Lifecycle.State.RESUMED);
        app.getExternalScannerService().registerExternalScanner(this);
        // Forces onPrepareOptionsMenu to run again, which re-attaches the save listener.
        invalidateOptionsMenu();
    }

    @Override
    protected void onPause() {
        // Unregistering before super.onPause mirrors the registration order in onResume.
        unregisterReceiver(this.bluetoothReceiver);
        app.getExternalScannerService().unregisterExternalScanner(this);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.create_place, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem saveItem = menu.findItem(R.id.action_save);
        // Returning false leaves the click unconsumed by this listener, so the normal menu
        // dispatch still runs after save().
        saveItem.setOnMenuItemClickListener((MenuItem item) -> {
            save();
            return false;
        });
        return true;
    }


    /**
     * Resets the form after a successful save so that another place can be entered quickly. If the
     * saved place is on the last level, its edit box is cleared for a sibling. Otherwise the saved
     * place is selected in its spinner and the next level opens for a child of it.
     */
    private void afterSaveActivityPreparation() {
        int level = place.getLevel();
        barcodeEdit.setText(null);
        // Last level: there is no spinner to select from, so the user stays on this level with an
        // empty, focused edit box.
        if (level == availablePlaceLevels) {
            getEditText(level).setText(null);
            getEditText(level).requestFocus();
        } else {
            Spinner spinner = getSpinner(level);
            if (spinner != null) {
                spinner.setVisibility(View.VISIBLE);
            }
            getEditText(level).setVisibility(View.GONE);
            // Set before the spinner is reloaded and selected, so the selection callback takes the
            // newPlace branch. That branch shows the go-to button instead of loading children and
            // overwriting the level prepareNextLevel opens.
            newPlace = true;
            // Reloads the list so it contains the new entry, then selects it by name.
            loadPlacesAdapter(level);
            if (level < 7) {
                prepareNextLevel(level + 1);
            }
        }
    }

    /**
     * Opens the level below the place just saved, always as a plain edit box with its spinner
     * hidden. This is because the newly saved parent cannot have children yet.
     */
    private void prepareNextLevel(int level) {
        Spinner spinner = getSpinner(level);
        getWrapper(level).setVisibility(View.VISIBLE);
        getLabel(level).setVisibility(View.VISIBLE);
        // The text is not cleared here; it relies on hidePlace or showAndFocus having emptied this
        // box earlier.
        getEditText(level).setVisibility(View.VISIBLE);
        if (spinner != null) {
            spinner.setVisibility(View.GONE);
        }
        getEditText(level).requestFocus();
    }

    /*
     * Utilities
     */


    private EditText getEditText(int level) {
        switch (level) {
            case 1:
                return place1Edit;
            case 2:
                return place2Edit;
            case 3:
                return place3Edit;
            case 4:
                return place4Edit;
            case 5:
                return place5Edit;
            case 6:
                return place6Edit;
            case 7:
                return place7Edit;
            default:
                throw new IllegalArgumentException(INVALID_LEVEL_ERROR + level);
        }
    }

    /**
     * Level 7 has no spinner, so it maps to null instead of throwing. Every caller checks for
     * null.
     */
    private Spinner getSpinner(int level) {
        switch (level) {
            case 1:
                return place1Spinner;
            case 2:
                return place2Spinner;
            case 3:
                return place3Spinner;
            case 4:
                return place4Spinner;
            case 5:
                return place5Spinner;
            case 6:
                return place6Spinner;
            default:
                return null;
        }
    }

    /**
     * Level 1 has no wrapper or label, so only levels 2 to 7 are accepted here and in getLabel.
     */
    private View getWrapper(int level) {
        switch (level) {
            case 2:
                return place2Wrapper;
            case 3:
                return place3Wrapper;
            case 4:
                return place4Wrapper;
            case 5:
                return place5Wrapper;
            case 6:
                return place6Wrapper;
            case 7:
                return place7Wrapper;
            default:
                throw new IllegalArgumentException(INVALID_LEVEL_ERROR + level);
        }
    }

    private TextView getLabel(int level) {
        switch (level) {
            case 2:
                return place2Label;
            case 3:
                return place3Label;
            case 4:
                return place4Label;
            case 5:
                return place5Label;
            case 6:
                return place6Label;
            case 7:
                return place7Label;
            default:
                throw new IllegalArgumentException(INVALID_LEVEL_ERROR + level);
        }
    }

    private CreatePlaceAdapter getSpinnerAdapter(int level) {
        switch (level) {
            case 1:
                return spinner1Adapter;
            case 2:
                return spinner2Adapter;
            case 3:
                return spinner3Adapter;
            case 4:
                return spinner4Adapter;
            case 5:
                return spinner5Adapter;
            case 6:
                return spinner6Adapter;
            default:
                throw new IllegalArgumentException(INVALID_LEVEL_ERROR + level);
        }
    }

    /**
     * Refills the spinner of the saved place's level and selects that place. Levels 2 to 6 are
     * filtered by the saved place's parent, while level 1 has no parent.
     */
    private void loadPlacesAdapter(int level) {

        switch (level) {
            case 1: {
                spinner1Adapter.loadPlaces(true, 1, null);
                // The value getIdOf returns for the saved name is used directly as the spinner
                // position.
                place1Spinner.setSelection(((CreatePlaceAdapter) place1Spinner.getAdapter()).getIdOf(place.getBezeich()));
                break;
            }
            case 2: {
                spinner2Adapter.loadPlaces(true, 2, place.getParentPlace());
                place2Spinner.setSelection(((CreatePlaceAdapter) place2Spinner.getAdapter()).getIdOf(place.getBezeich()));
                break;
            }
            case 3: {
                spinner3Adapter.loadPlaces(true, 3, place.getParentPlace());
                place3Spinner.setSelection(((CreatePlaceAdapter) place3Spinner.getAdapter()).getIdOf(place.getBezeich()));
                break;
            }
            case 4: {
                spinner4Adapter.loadPlaces(true, 4, place.getParentPlace());
                place4Spinner.setSelection(((CreatePlaceAdapter) place4Spinner.getAdapter()).getIdOf(place.getBezeich()));
                break;
            }
            case 5: {
                spinner5Adapter.loadPlaces(true, 5, place.getParentPlace());
                place5Spinner.setSelection(((CreatePlaceAdapter) place5Spinner.getAdapter()).getIdOf(place.getBezeich()));
                break;
            }
            case 6: {
                spinner6Adapter.loadPlaces(true, 6, place.getParentPlace());
                place6Spinner.setSelection(((CreatePlaceAdapter) place6Spinner.getAdapter()).getIdOf(place.getBezeich()));
                break;
            }
            default:
                throw new IllegalArgumentException(INVALID_LEVEL_ERROR + level);
        }
    }

    /**
     * Save chain: validation, then building the place, then storing it through the view model. The
     * place field is updated before storing, so later reads see the attempted place even when the
     * view model reports a duplicate.
     */
    private void save() {
        if (canSave()) {
            Place place = extractPlace(app);
            this.place = place;
            // A false result is reported to the user as an existing record, and the form is left
            // unchanged for correction.
            if (viewModel.save(place, barcodeEdit))
                afterSaveActivityPreparation();
            else
                Toaster.show(this, getString(R.string.record_exists));
        } else {
            Toaster.show(this, getString(R.string.new_place_cannot_save));
        }
    }

    /**
     * Saving is refused while any visible spinner still shows the empty item, or while any visible
     * edit box is empty. Hidden levels are ignored.
     */
    public boolean canSave() {
        if (areSpinnersVisibleAndEmpty()) {
            return false;
        } else return !areEditTextsVisibleAndEmpty();
    }

    private boolean areSpinnersVisibleAndEmpty() {
        for (int i = 1; i <= 6; i++) {
            Spinner spinner = getSpinner(i);
            if (spinner != null && spinner.getVisibility() == View.VISIBLE) {
                // A visible spinner on the empty item means a level in the chain was left
                // unchosen.
                if (((Place) spinner.getSelectedItem()).getLfdNr() == -998) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True as soon as one visible spinner holds a real or new-entry choice. isDirty treats that as
     * unsaved input.
     */
    private boolean areSpinnersVisibleAndNoEmpty() {
        for (int i = 1; i <= 6; i++) {
            Spinner spinner = getSpinner(i);
            if (spinner != null && spinner.getVisibility() == View.VISIBLE) {
                if (((Place) spinner.getSelectedItem()).getLfdNr() != -998) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only visible boxes count, so levels collapsed by hidePlace or replaced by a spinner never
     * block saving.
     */
    private boolean areEditTextsVisibleAndEmpty() {
        for (int i = 1; i <= 7; i++) {
            if (getEditText(i).getVisibility() == View.VISIBLE && TextUtils.isEmpty(getEditText(i).getText())) {
                return true;
            }
        }
        return false;
    }

    private boolean areEditTextsVisibleAndNoEmpty() {
        for (int i = 1; i <= 7; i++) {
            if (getEditText(i).getVisibility() == View.VISIBLE && !TextUtils.isEmpty(getEditText(i).getText())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works out which level is being created and builds the matching Place subclass. The new name
     * comes from that level's edit box, the parent from the spinner one level up, and the next
     * free id comes from the column value generator. For example, if spinners 1 and 2 show real
     * entries and spinner 3 is hidden, the result is a Place3 under spinner 2's selection, with id
     * one above the maximum for "BM_STO3".
     */
    private Place extractPlace(GalnenorApp app) {
        UniqueColumnValueGenerator columnValueGenerator = app.getColumnValueGenerator();
        Place place = null;
        Class[] placeClasses = new Class[]{Place1.class, Place2.class, Place3.class, Place4.class, Place5.class, Place6.class, Place7.class};
        // The table names are matched by index to placeClasses, so level n uses entry n-1 of both
        // arrays.
        String[] dbNames = new String[]{"BM_STO1", "BM_STO2", "BM_STO3", "BM_STO4", "BM_STO5", "BM_STO6", "BM_STO7"};
        int level = 1;
        int maxId = 0;
        // The first level without a selected spinner entry is the one being created
        while (level < 7) {
            Spinner spinner = getSpinner(level);
            // A level's spinner that is hidden, or shows the empty item, marks the first level
            // without an existing choice. The new name is then read from that level's edit box.
            if (spinner != null && !isSpinnerVisibleAndNoEmpty(spinner)) {
                int index = level - 1;
                try {
                    place = (Place) placeClasses[index].getDeclaredConstructor().newInstance();
                    place.setBezeich(getEditText(level).getText().toString());
                    if (level > 1) {
                        // index is level-1, so this fetches the parent level's spinner; getSpinner
                        // never returns null for levels 1 to 5.
                        spinner = getSpinner(index);
                        if (spinner != null) {
                            place.setParentPlace((Place) spinner.getSelectedItem());
                        }
                    }
                    // Only the maximum id is read here; the new id is assigned after the loop.
                    maxId = columnValueGenerator.getMaxLfdNr(dbNames[index]);
                    break;
                } catch (Exception e) {
                    // Any failure in reflection or in the id lookup is wrapped and rethrown
                    // unchecked, so save() does not catch it.
                    throw new RuntimeException("Error creating place object", e);
                }
            }
            level++;
        }
        // Reached only when spinners 1 to 6 are all visible on real entries, which means the new
        // place is on level 7 under spinner 6's choice.
        if (place == null) {
            place = new Place7();
            place.setBezeich(place7Edit.getText().toString());
            place.setParentPlace((Place6) place6Spinner.getSelectedItem());
            maxId = columnValueGenerator.getMaxLfdNr("BM_STO7");
        }
        // Ids follow the current maximum, for example 41 becomes 42. An empty barcode box still
        // sets an empty string.
        place.setLfdNr(maxId + 1);
        place.setIdBarcode(barcodeEdit.getText().toString());
        return place;
    }

    /**
     * Same test as the inner check in areSpinnersVisibleAndNoEmpty, applied to a single spinner.
     */
    private boolean isSpinnerVisibleAndNoEmpty(Spinner spinner) {
        return spinner.getVisibility() == View.VISIBLE && ((Place) spinner.getSelectedItem()).getLfdNr() != -998;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            return onUpButtonPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void handleScannerData(List<String> data) {
        // Only the first scanned value is used; an empty list leaves the field as it was.
        if (!data.isEmpty()) {
            barcodeEdit.setText(data.get(0));
        }
    }

    /**
     * Reports unsaved input unless the go-to button is showing after a save. A typed barcode, a
     * chosen spinner entry or any visible non-empty edit box each count as changes.
     */
    public boolean isDirty() {
        if (isSaved) {
            return false;
        } else if (!TextUtils.isEmpty(barcodeEdit.getText())) {
            return true;
        } else if (areSpinnersVisibleAndNoEmpty()) {
            return true;
        } else
            return areEditTextsVisibleAndNoEmpty();
    }

    @Override
    @Deprecated
    public void onBackPressed() {
        onBackButtonPressed();
    }

    @Override
    public void onBackButtonPressed() {
        if (isDirty()) {
            // With unsaved input, the activity closes only if the dialog's positive button is
            // pressed; no negative action is attached.
            showDialog((dialog, which) -> super.finish(), null);
        } else {
            super.finish();
        }
    }

    @Override
    public boolean onUpButtonPressed() {
        // If nothing is dirty, false is returned and onOptionsItemSelected returns it, leaving the
        // up press unhandled here.
        if (isDirty()) {
            showDialog((dialog, which) -> {
                GalnenorApp.redirectToMainActivity(this);
                finish();
            }, null);
            // Returning true marks the up press as handled while the dialog decides whether to
            // leave for the main activity.
            return true;
        }
        return false;
    }

    /**
     * Opens the detail screen for the saved place, identified by its id and level, and closes this
     * screen so that back does not return to the form.
     */
    private void redirectToPlaceActivity(Place place) {
        Intent intent = new Intent(this, PlaceActivity.class);
        intent.putExtra("_id", place.getLfdNr());
        intent.putExtra("level", place.getLevel());
        this.startActivity(intent);
        finish();
    }

    @Override
    public void showDialog(DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeClickListener) {
        new CancelChangesDialog(this, positiveListener, negativeClickListener).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Result of the barcode scan request
        if (requestCode == 278978989) {
            if (resultCode == RESULT_OK) {
                String scanResult = intent.getStringExtra("SCAN_RESULT");
                barcodeEdit.setText(scanResult);
                // The cursor is moved to the end of the scanned text so that further typing
                // appends to it.
                barcodeEdit.setSelection(barcodeEdit.getText().length());
                barcodeEdit.requestFocus();
            }
        }
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @Override
    public ViewModelStore getViewModelStore() {
        return viewModelStore;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the store after super.onDestroy releases the view model created in
        // initViewModel.
        viewModelStore.clear();
    }
}
