/*
 * Drives a form that records, person by person, a wearing duration, a note, a protection option
 * and a qualification for an operation, with the growing list of persons and details held in
 * static lists on OperationViewModel. A person is found through the searcher by typed or scanned
 * text, and the two option fields accept only entries that match their adapter lists. The
 * next-person, end and back actions store the current form through addNewPerson when the mandatory
 * fields are filled, then move the person index and refill the form. Ending leads either to
 * OperationDeviceActivity or to an immediate save, chosen by a local setting.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.operation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.MainMenuActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters.PersonSearchAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.AutoCompleteDropDown;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.EquipmentDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MenuOption;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.YesNoDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.Objects;

/**
 * Activity to fill Person form
 */
public class OperationPersonActivity extends Activity {

    /**
     * Intent extra key for the new-group flag; when true, the home action and the back key cannot
     * leave this screen, and the flag is forwarded to OperationDeviceActivity.
     */
    public static final String NEW_GROUP_INTENT = "newGroup";

    /**
     * Opened in onCreate on the "local_settings" file and read only in end() to choose between the
     * device screen and saving.
     */
    private SharedPreferences sharedPreferences;

    private GalnenorApp app;

    //      VIEWS
    private EditText noteEdit, minEdit;
    /**
     * Option fields whose typed text is checked against their adapter lists by the key listeners
     * and again by areEntriesCorrect.
     */
    private AutoCompleteDropDown protectionAutoComplete, qualificationAutoComplete;
    /**
     * Both buttons share one layout with icon and text children that initButtons fills.
     */
    private LinearLayout endButton, nextPersonButton;
    private Searcher searcher;

    //      VIEW MODEL
    private OperationPersonViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model must be initialised from the intent before the title, because the title
        // reads its person index.
        setContentView(R.layout.activity_operation_person);
        app = (GalnenorApp) this.getApplication();
        viewModel = new OperationPersonViewModel(app);
        viewModel.init(getIntent());
        sharedPreferences = getSharedPreferences("local_settings", Context.MODE_PRIVATE);

        // Title shows the 1-based index over one more than the stored persons; with index 0 and no
        // stored persons it reads "Person 1/1".
        setTitle(getString(R.string.person) + " " + (viewModel.getPersonIndex() + 1) + "/" + (OperationViewModel.selectedPersons.size() + 1));

        // The views are bound here before checkIfExists, which writes into them.
        initEdits();
        initProtectionSpinner();
        initQualificationSpinner();
        initSearcher();
        initButtons();

        // Stored data is restored only for a fresh screen: no persons in the static list and not
        // started as a new group.
        if (OperationViewModel.selectedPersons.isEmpty() && !getIntent().getBooleanExtra(NEW_GROUP_INTENT, false)) {
            checkIfExists();
        }
    }

    private void initEdits() {
        minEdit = findViewById(R.id.min);
        // Paired with the searcher, which turns the other fields and buttons non-focusable after a
        // person is chosen so focus stays on the minutes field.
        minEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // empty
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Make the other fields focusable again once the duration is typed
                protectionAutoComplete.setFocusable(true);
                protectionAutoComplete.setFocusableInTouchMode(true);
                qualificationAutoComplete.setFocusable(true);
                qualificationAutoComplete.setFocusableInTouchMode(true);
                noteEdit.setFocusable(true);
                noteEdit.setFocusableInTouchMode(true);
                endButton.setFocusable(true);
                nextPersonButton.setFocusable(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // empty
            }
        });

        noteEdit = findViewById(R.id.note);
        // A tap is needed to focus the note, since the searcher may have made it non-focusable.
        noteEdit.setOnClickListener(v -> {
            noteEdit.setFocusable(true);
            noteEdit.setFocusableInTouchMode(true);
            noteEdit.requestFocus();
        });
    }

    private void initProtectionSpinner() {
        protectionAutoComplete = findViewById(R.id.protection_autocomplete);
        protectionAutoComplete.setAdapter(new ArrayAdapter<>(OperationPersonActivity.this, R.layout.simple_spinner_item, viewModel.getProtectionOptionList()));

        // Only key-down of Enter, D-pad centre or Tab is consumed; returning true stops the
        // default handling, so Tab does not move focus by itself.
        protectionAutoComplete.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_TAB:
                        String searchText = protectionAutoComplete.getText().toString();

                        // Empty text is allowed and just moves on to qualification; non-empty text
                        // must match an option or the selection is cleared.
                        if (!searchText.isEmpty()) {
                            ArrayAdapter<?> adapter = (ArrayAdapter<?>) protectionAutoComplete.getAdapter();
                            if (!tryFindProtectionByText(adapter, searchText)) {
                                Toaster.show(OperationPersonActivity.this, getString(R.string.entry_not_available));
                                Player.play(Tones.FAIL, OperationPersonActivity.this);
                                viewModel.setSelectedProtection(null);
                            }
                        } else {
                            qualificationAutoComplete.requestFocus();
                        }
                        return true;
                    default:
                        return false;
                }
            }
            return false;
        });

        // Choosing from the drop-down sets the selection directly without the text comparison.
        protectionAutoComplete.setOnItemClickListener(((parent, view, position, id) -> viewModel.setSelectedProtection((MenuOption)
                protectionAutoComplete.getAdapter().getItem(position))));
    }

    /**
     * Linear scan over the adapter comparing the text case-insensitively with each item's
     * toString; the first match becomes the selection, closes the drop-down and moves focus on to
     * qualification.
     */
    private boolean tryFindProtectionByText(ArrayAdapter<?> adapter, String searchText) {
            for (int i = 0; i < adapter.getCount(); i++) {
                Object item = adapter.getItem(i);
                if (item != null && searchText.equalsIgnoreCase(item.toString())) {
                    viewModel.setSelectedProtection((MenuOption) adapter.getItem(i));
                    protectionAutoComplete.dismissDropDown();
                    qualificationAutoComplete.requestFocus();
                    return true;
                }
            }
            return false;
    }

    private void initQualificationSpinner() {
        qualificationAutoComplete = findViewById(R.id.qualification_autocomplete);
        // Filled from getMenuOptionList, while protection uses getProtectionOptionList.
        qualificationAutoComplete.setAdapter(new ArrayAdapter<>(this, R.layout.simple_spinner_item, viewModel.getMenuOptionList()));

        qualificationAutoComplete.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_TAB:
                        String searchText = qualificationAutoComplete.getText().toString();

                        // Empty text is allowed and moves focus to the note field.
                        if (!searchText.isEmpty()) {
                            ArrayAdapter<?> adapter = (ArrayAdapter<?>) qualificationAutoComplete.getAdapter();
                            if (!tryFindQualificationByText(adapter, searchText)) {
                                Toaster.show(this, getString(R.string.entry_not_available));
                                Player.play(Tones.FAIL, this);
                                viewModel.setSelectedQualification(null);
                            }
                        } else {
                            noteEdit.requestFocus();
                        }
                        return true;
                    default:
                        return false;
                }
            }
            return false;
        });

        qualificationAutoComplete.setOnItemClickListener(((parent, view, position, id) -> viewModel.setSelectedQualification((MenuOption)
                qualificationAutoComplete.getAdapter().getItem(position))));
    }

    /**
     * Same case-insensitive scan as for protection, but a match moves focus to the note field.
     */
    private boolean tryFindQualificationByText(ArrayAdapter<?> adapter, String searchText) {
            for (int i = 0; i < adapter.getCount(); i++) {
                Object item = adapter.getItem(i);
                if (item != null && searchText.equalsIgnoreCase(item.toString())) {
                    viewModel.setSelectedQualification((MenuOption) item);
                    qualificationAutoComplete.dismissDropDown();
                    noteEdit.requestFocus();
                    return true;
                }
            }
            return false;
    }

    private void initSearcher() {
        searcher = findViewById(R.id.person_search);

        // Rows use the main menu row layout; the false argument is passed through as it stands.
        searcher.setAdapter(new PersonSearchAdapter(this, R.layout.main_menu_list_row, false));

        searcher.setKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_TAB:
                        // Looks up the upper-cased text, with three outcomes: a person whose
                        // getVorname() is non-null is selected, a person with a null getVorname()
                        // gives "person not found", and no person gives a message quoting the
                        // searched text.
                        Person p = searcher.searchPerson(searcher.getText().toString().toUpperCase());
                        if (p != null && p.getVorname() != null) {
                            viewModel.setSelectedPerson(p);
                            searcher.setText(p.getFullName());
                            // The input type switches to numeric once a person is chosen.
                            searcher.setInputType(InputType.TYPE_CLASS_NUMBER);

                            minEdit.requestFocus();

                            // These fields stay non-focusable until the minutes TextWatcher fires,
                            // so the next key press lands in the minutes field.
                            protectionAutoComplete.setFocusable(false);
                            qualificationAutoComplete.setFocusable(false);
                            noteEdit.setFocusable(false);
                            endButton.setFocusable(false);
                            nextPersonButton.setFocusable(false);
                        } else if (p != null && p.getVorname() == null) {
                            Toaster.show(OperationPersonActivity.this, getString(R.string.person_not_found));
                            Player.play(Tones.FAIL, OperationPersonActivity.this);
                            // The text is cleared in both failure cases so a new search starts
                            // from an empty field.
                            searcher.setText("");
                        } else {
                            Toaster.show(OperationPersonActivity.this, getString(R.string.search_data_not_found, searcher.getText().toString()));
                            Player.play(Tones.FAIL, OperationPersonActivity.this);

                            searcher.setText("");
                        }
                        return true;
                    default:
                        return false;
                }
            }
            return false;
        });

        // A drop-down pick selects the person but, unlike the key path, keeps the other fields
        // focusable and leaves focus where it is.
        searcher.setOnItemClickListener((parent, view, position, id) -> {
            viewModel.setSelectedPerson((Person) searcher.getAdapter().getItem(position));
        });

        searcher.requestFocus();
    }

    /**
     * Stores the form through the view model and advances the index by one, then blanks the
     * fields; onBackPressed relies on that increment when it steps back.
     */
    private void addNewPerson() {
        viewModel.addNewPerson(minEdit, noteEdit, protectionAutoComplete, qualificationAutoComplete);
        viewModel.setPersonIndex(viewModel.getPersonIndex() + 1);

        searcher.setText("");
        noteEdit.setText("");
        minEdit.setText("");

        protectionAutoComplete.setText("");
        qualificationAutoComplete.setText("");
    }

    private void initButtons() {
        nextPersonButton = findViewById(R.id.next_person_button);
        ImageView icon = nextPersonButton.findViewById(R.id.icon);
        TextView text = nextPersonButton.findViewById(R.id.text);
        icon.setImageResource(R.drawable.ena_user_32);
        text.setText(getString(R.string.next_person));

        endButton = findViewById(R.id.end_button);
        icon = endButton.findViewById(R.id.icon);
        text = endButton.findViewById(R.id.text);
        icon.setImageResource(R.drawable.ena_compressed_air_apparatus_32);
        text.setText(getString(R.string.device_input));

        nextPersonButton.setOnClickListener(v -> nextPerson());
        endButton.setOnClickListener(v -> endOperationPerson());
    }

    private void nextPerson() {
        // Nothing happens unless the option texts are valid; an incomplete form is not stored but
        // navigation still goes on.
        if (areEntriesCorrect()) {
            if (viewModel.areMandatoryFieldsFilled()) {
                addNewPerson();
            }
            // When a stored person exists at the new index it is loaded for editing; otherwise the
            // form stays blank and the title counts one more, e.g. index 2 with 2 stored persons
            // reads "Person 3/3".
            if (OperationViewModel.selectedPersons.size() > viewModel.getPersonIndex()) {
                initPerson();
            } else {
                setTitle(getString(R.string.person) + " " + (viewModel.getPersonIndex() + 1) + "/" +
                        (OperationViewModel.selectedPersons.size() + 1));
            }
            searcher.requestFocus();
        }
    }

    private void endOperationPerson() {
        // The size checks below read the list after the possible add; with an empty list nothing
        // further happens.
        if (areEntriesCorrect()) {
            if (viewModel.areMandatoryFieldsFilled()) {
                addNewPerson();
            }

            // Exactly one stored person leads to a question; several go straight to end().
            if (OperationViewModel.selectedPersons.size() == 1) {
                createDialog();
            } else if (OperationViewModel.selectedPersons.size() > 1) {
                end();
            }
        }
    }

    /**
     * One listener steps the index back and reloads a stored person, the other continues through
     * end(); their order in the YesNoDialog call decides which button runs which.
     */
    private void createDialog() {
        // Show the last person of the list
        DialogInterface.OnClickListener yesListener = (dialogInterface, i) -> {
            viewModel.setPersonIndex(viewModel.getPersonIndex() - 1);
            initPerson();
        };

        // Continue with the device input
        DialogInterface.OnClickListener noListener = (dialogInterface, i) -> end();

        // Create dialog
        new YesNoDialog(this, noListener, yesListener, getString(R.string.tragezeiten_next_person_question), null, R.string.positive,
                R.string.negative).show();
    }

    private void end() {
        // The preference defaults to true, so without a stored value the device screen opens;
        // otherwise save(1) stores and leaves.
        if (sharedPreferences.getBoolean("tragezeitenRuckgabe", true)) {
            redirectToOperationDeviceActivity();
        } else {
            save(1);
        }
    }

    private void redirectToOperationDeviceActivity() {
        Intent intent = new Intent(this, OperationDeviceActivity.class);
        // The new-group flag is forwarded from this activity's own intent; this activity is not
        // finished, so back returns here.
        intent.putExtra(NEW_GROUP_INTENT, getIntent().getBooleanExtra(NEW_GROUP_INTENT, false));
        intent.putExtra("eaDb", viewModel.getEaDb());
        startActivity(intent);
    }

    /**
     * Restores stored operation data into the form and, when any equipment rows exist, also opens
     * the device screen; the form is still filled afterwards.
     */
    private void checkIfExists() {
        viewModel.checkIfExists();

        if (!(new EquipmentDAO(app)).findAll().isEmpty()) {
            redirectToOperationDeviceActivity();
        }

        if (viewModel.getSelectedPerson() != null) {
            fillPerson();
        }

        if (!OperationViewModel.details.isEmpty()) {
            fillDetails();
        }
    }

    private void fillPerson() {
        // Takes the name of the last entry in the static person list, not the view model's
        // selected person.
        searcher.setText(OperationViewModel.selectedPersons.get(OperationViewModel.selectedPersons.size() - 1).getName());
    }

    /**
     * All four fields come from the last entry of the static details list; the two option fields
     * are set through initMenuSpinner with their own option lists.
     */
    private void fillDetails() {
        minEdit.setText(String.valueOf(OperationViewModel.details.get(OperationViewModel.details.size() - 1).getDuration()));
        noteEdit.setText(OperationViewModel.details.get(OperationViewModel.details.size() - 1).getNote());

        viewModel.initMenuSpinner(viewModel.getMenuOptionList(), qualificationAutoComplete,
                OperationViewModel.details.get(OperationViewModel.details.size() - 1).getQualification());
        viewModel.initMenuSpinner(viewModel.getProtectionOptionList(), protectionAutoComplete,
                OperationViewModel.details.get(OperationViewModel.details.size() - 1).getProtection());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.operation_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home only closes the screen outside a new group; in a new group it falls through to the
        // save and cancel checks below.
        if (id == android.R.id.home && !getIntent().getBooleanExtra(NEW_GROUP_INTENT, false)) {
            finish();
            return true;
        }

        // Save runs only when the option texts are valid and passes 0 where end() passes 1.
        if (id == R.id.action_save && areEntriesCorrect()) {
            save(0);
        } else if (id == R.id.action_cancel) {
            createDeleteOperationDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    @Deprecated
    public void onBackPressed() {
        // Step back to the previous person while more than one person is being edited
        if (!OperationViewModel.selectedPersons.isEmpty() && viewModel.getPersonIndex() >= 1) {
            if (viewModel.areMandatoryFieldsFilled()) {
                addNewPerson();
                viewModel.setPersonIndex(viewModel.getPersonIndex() - 1);
            }
            viewModel.setPersonIndex(viewModel.getPersonIndex() - 1);
            initPerson();
        } else {
            // With no stored persons a filled form is still stored before leaving.
            if (OperationViewModel.selectedPersons.isEmpty() && viewModel.areMandatoryFieldsFilled()) {
                addNewPerson();
            }
            // Leaving is not allowed for a new group
            if (!getIntent().getBooleanExtra(NEW_GROUP_INTENT, false)) {
                super.onBackPressed();
            }
        }
    }

    private void initPerson() {
        // The view model fills both option fields at the current index; the other fields are then
        // copied from its person and detail.
        viewModel.initPerson(qualificationAutoComplete, protectionAutoComplete);
        searcher.setText(viewModel.getPerson().getName());
        minEdit.setText(String.valueOf(viewModel.getDetail().getDuration()));
        noteEdit.setText(viewModel.getDetail().getNote());
        // Unlike the new-person title, the total here is the stored count itself, e.g. index 0 of
        // 3 stored reads "Person 1/3".
        setTitle(getString(R.string.person) + " " + (viewModel.getPersonIndex() + 1) + "/" + OperationViewModel.selectedPersons.size());
    }

    private void save(int redirectToOverview) {
        // The current form is stored only when something was entered and the mandatory fields are
        // filled.
        if (isDirty() && viewModel.areMandatoryFieldsFilled()) {
            addNewPerson();
        }

        viewModel.save(redirectToOverview);
        // Both the main-activity redirect and an explicit start of MainMenuActivity run before
        // this activity finishes.
        GalnenorApp.redirectToMainActivity(this);
        startActivity(new Intent(this, MainMenuActivity.class));
        finish();
    }

    /**
     * The form counts as dirty when a person is selected or the minutes or note text is non-empty;
     * the option fields are not looked at.
     */
    private boolean isDirty() {
        boolean dirty = viewModel.getSelectedPerson() != null;

        if (!dirty && !Objects.equals(minEdit.getText().toString(), "")) {
            dirty = true;
        }

        if (!dirty && !Objects.equals(noteEdit.getText().toString(), "")) {
            dirty = true;
        }

        return dirty;
    }

    /**
     * Shows the last person of the OperationViewModel list as the current edit person
     **/
    @Override
    protected void onResume() {
        // Runs after onCreate too, so when stored persons exist the last one replaces whatever
        // checkIfExists put into the form.
        if (!OperationViewModel.selectedPersons.isEmpty()) {
            viewModel.setPersonIndex(OperationViewModel.selectedPersons.size() - 1);
            initPerson();
        }
        super.onResume();
    }

    /**
     * The no listener does nothing, so only the confirming button deletes.
     */
    private void createDeleteOperationDialog() {

        DialogInterface.OnClickListener noListener = (dialogInterface, i) -> {
            // Do nothing
        };

        DialogInterface.OnClickListener yesListener = (dialogInterface, i) -> {
            // Delete data from Data Base.
            app.getSqLiteHelper().deleteAllOperation();
            // Clear the static vars
            OperationViewModel.clearStaticArrays();
            GalnenorApp.redirectToMainActivity(OperationPersonActivity.this);
        };

        YesNoDialog dialog = new YesNoDialog(this,
                yesListener,
                noListener,
                getString(R.string.delete_operation),
                null,
                R.string.positive,
                R.string.cancel);

        dialog.show();
    }

    private boolean areEntriesCorrect() {
        // The selections are refreshed from the fields' retrieveObject before checking, so typed
        // text without a pick is judged too.
        viewModel.setSelectedProtection((MenuOption) protectionAutoComplete.retrieveObject());
        viewModel.setSelectedQualification((MenuOption) qualificationAutoComplete.retrieveObject());

        // Qualification is checked first; only the first bad field gets the message and the focus.
        if (isEntryIncorrect(viewModel.getSelectedQualification(), qualificationAutoComplete)) {
            Toaster.show(this, getString(R.string.entry_not_available));
            qualificationAutoComplete.requestFocus();
            return false;
        } else if (isEntryIncorrect(viewModel.getSelectedProtection(), protectionAutoComplete)) {
            Toaster.show(this, getString(R.string.entry_not_available));
            protectionAutoComplete.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * An empty field is always accepted; non-empty text is wrong when no option is selected or
     * when it differs exactly, case included, from the selected option's text, e.g. "mask" against
     * "Mask" fails here though the key listener accepts it.
     */
    private boolean isEntryIncorrect(MenuOption entry, AutoCompleteDropDown autoCompleteDropDown) {
        return (entry == null && !Objects.equals(autoCompleteDropDown.getText().toString(), "")) ||
                (entry != null && autoCompleteDropDown.getText().length() > 0 && !Objects.equals(autoCompleteDropDown.getText().toString(),
                        entry.getMenuOption()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Scanner request codes
        if (requestCode == 999999661) {
            if (resultCode == RESULT_OK) {
                String contents = data.getStringExtra("SCAN_RESULT");
                searcher.setText(contents);
                searcher.requestFocus();

                // A synthetic Enter key-down is sent so the scanned text can be looked up as if
                // Enter had been pressed.
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            }
        } else if (requestCode == 278978989) {
            if (resultCode == RESULT_OK) {
                String contents = data.getStringExtra("SCAN_RESULT");
                searcher.setText(contents);
                searcher.requestFocus();

                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            }
        }
    }
}
