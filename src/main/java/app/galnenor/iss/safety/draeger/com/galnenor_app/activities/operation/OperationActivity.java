/*
 * Android screen where the first data of an operation is entered: event, date, time, year, number
 * and address. It runs its own lifecycle registry and ViewModel store so that it can observe the
 * OperationViewModel's LiveData without a lifecycle-aware base class. The form is filled from an
 * existing record, from a scanned code whose fields are separated by "##", or by hand. Continue
 * checks the mandatory fields and hands an EaDb to OperationPersonActivity. While a record exists,
 * back and up ask whether to delete the operation instead of leaving.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.operation;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelStore;
import android.arch.lifecycle.ViewModelStoreOwner;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.SaveChangesAskable;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.AutoCompleteDropDown;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.DatePickerEditText;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.TimePickerEditText;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.EaDb;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MenuOption;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.YesNoDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.NumberFormatUtil;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Here are the first data of the operation to be inserted. <p>
 */
public class OperationActivity extends Activity implements LifecycleOwner, ViewModelStoreOwner, SaveChangesAskable {
    /**
     * Intent extra key under which the EaDb is handed to OperationPersonActivity, both by the
     * continue button and by the existing-record observer.
     */
    public static final String EA_DB_INTENT = "eaDb";
    private static final Logger LOGGER = LoggerFactory.getLogger(OperationActivity.class);
    private GalnenorApp app;

    private AutoCompleteDropDown eventAutoComplete;
    private DatePickerEditText date;
    private TimePickerEditText time;
    private EditText year, number, street, zipCode, houseNr, city;
    /**
     * Current event choice. It is set by the default selection, an item click, a typed match or
     * filled previous values, and is cleared to null when typed text matches nothing. The continue
     * button overwrites it from the dropdown's retrieveObject before validating.
     */
    private MenuOption selectedMenuOption;

    private OperationViewModel viewModel;
    /**
     * Plain Activity has no lifecycle of its own, so this registry is what getLifecycle returns
     * and what the LiveData observers in setupObservers are bound to.
     */
    private LifecycleRegistry lifecycleRegistry;
    /**
     * A new store is made for each activity instance, so a recreated activity asks the factory for
     * a new OperationViewModel.
     */
    private final ViewModelStore viewModelStore = new ViewModelStore();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operation);

        app = (GalnenorApp) getApplication();

        // The lifecycle must exist before setupObservers, because observe needs a lifecycle owner,
        // and the ViewModel must exist before its LiveData can be read.
        initLifeCycle();
        initViewModel();
        setupObservers();

        initEdits();

        initContinueButton();
    }

    private void initLifeCycle() {
        lifecycleRegistry = new LifecycleRegistry(this);
        // Marking CREATED then STARTED at once makes every observer active as soon as it is
        // registered, so LiveData that already holds a value is delivered during setupObservers;
        // RESUMED is added in onResume.
        lifecycleRegistry.markState(Lifecycle.State.CREATED);
        lifecycleRegistry.markState(Lifecycle.State.STARTED);
    }

    private void initViewModel() {
        OperationViewModelFactory factory = new OperationViewModelFactory(app);
        viewModel = new ViewModelProvider(viewModelStore, factory).get(OperationViewModel.class);
        // The ViewModel reads this activity's launch intent to decide which record, if any, to
        // load.
        viewModel.init(getIntent());
    }

    private void setupObservers() {
        viewModel.getMenuOptionsLiveData().observe(this, menuOptions -> {
            if (menuOptions != null) {
                // The event dropdown and its adapter are only built here, once options arrive;
                // fillPreviousValues reads that adapter.
                initEventSpinner(menuOptions);
            }
        });

        // An already stored record both fills the form and immediately opens
        // OperationPersonActivity with that same record, skipping this screen's continue check.
        viewModel.getExistingEaDbLiveData().observe(this, existingEaDb -> {
            if (existingEaDb != null) {
                fillPreviousValues(existingEaDb);

                Intent intent = new Intent(this, OperationPersonActivity.class);
                intent.putExtra(EA_DB_INTENT, existingEaDb);
                startActivity(intent);
            }
        });

        // A record delivered here only fills the form and does not navigate.
        viewModel.getEaDbLiveData().observe(this, eaDb -> {
            if (eaDb != null) {
                fillPreviousValues(eaDb);
            }
        });

    }

    /**
     * Requires the dropdown adapter to be set already. The event is matched case-insensitively
     * against each item's toString, the first match wins, and if nothing matches the current
     * selection and text stay unchanged.
     */
    private void fillPreviousValues(final EaDb existingEaDb) {
        for (int i = 0; i < eventAutoComplete.getAdapter().getCount(); i++) {
            if (existingEaDb.getEvent().equalsIgnoreCase(eventAutoComplete.getAdapter().getItem(i).toString())) {
                selectedMenuOption = (MenuOption) eventAutoComplete.getAdapter().getItem(i);
                eventAutoComplete.setText(selectedMenuOption.getMenuOption());
                break;
            }
        }

        // Dates are stored as text; an empty string or the literal text "null" is skipped so the
        // field keeps its default of today.
        if (!Objects.equals(existingEaDb.getDate(), "") && !Objects.equals(existingEaDb.getDate(), "null")) {
            Date dateTemp = DateConverter.extractDateFromDbDate(existingEaDb.getDate());
            date.setDate(dateTemp);
        }

        if (!Objects.equals(existingEaDb.getTime(), "") && !Objects.equals(existingEaDb.getTime(), "null")) {
            time.setTime(DateConverter.extractTimeFromDbTime(existingEaDb.getTime()), false);
        }

        // The year is turned into text with String.valueOf, while the other fields are set from
        // the record as they are.
        year.setText(String.valueOf(existingEaDb.getYear()));
        number.setText(existingEaDb.getNumber());
        street.setText(existingEaDb.getStreet());
        zipCode.setText(existingEaDb.getZipCode());
        houseNr.setText(existingEaDb.getHouseNr());
        city.setText(existingEaDb.getCity());
    }


    /**
     * Display the options that are already in the database
     * and the option to add a new one
     */
    private void initEventSpinner(final List<MenuOption> allElements) {
        eventAutoComplete = (AutoCompleteDropDown) findViewById(R.id.event_autocomplete);
        // ArrayAdapter displays each MenuOption through toString, which is also what the text
        // matching in this class compares against.
        ArrayAdapter<MenuOption> datagramArrayAdapter = new ArrayAdapter<>(OperationActivity.this, R.layout.simple_spinner_item, allElements);
        eventAutoComplete.setAdapter(datagramArrayAdapter);
        initDefaultSelection(allElements);
        eventAutoComplete.requestFocus();

        // On key-down of DPAD center, tab or enter, the text is first checked for being a scanned
        // "##" code. Plain text is looked up among the events, and a miss clears the selection,
        // shows a toast and plays the fail tone. A scanned code has already been processed by
        // then, so the text is reset to the selected event's name, or to empty if none. These keys
        // are consumed, and all other keys and key-ups fall through.
        eventAutoComplete.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_TAB:
                    case KeyEvent.KEYCODE_ENTER:
                        final String enteredText = eventAutoComplete.getText().toString();
                        if (notTragezeitenDataMatrix(enteredText)) {
                            boolean eventFound = tryFindEventByText(enteredText, (ArrayAdapter) eventAutoComplete.getAdapter());
                            if (!eventFound) {
                                selectedMenuOption = null;
                                Toaster.show(OperationActivity.this, getString(R.string.entry_not_available));
                                Player.play(Tones.FAIL, this);
                            }
                        } else {
                            eventAutoComplete.setText(selectedMenuOption != null ? selectedMenuOption.getMenuOption() : "");
                        }

                        return true;
                        default:
                            return false;
                }
            }

            return false;
        });

        // Picking from the list sets the selection directly by adapter position, with no text
        // comparison.
        eventAutoComplete.setOnItemClickListener((parent, view, position, id) -> selectedMenuOption = (MenuOption) eventAutoComplete.getAdapter().getItem(position));
    }

    /**
     * The first option becomes the default; a null or empty list leaves text and selection
     * untouched.
     */
    private void initDefaultSelection(final List<MenuOption> allElements) {
        if (allElements != null && !allElements.isEmpty()) {
            eventAutoComplete.setText(allElements.get(0).getMenuOption());
            selectedMenuOption = allElements.get(0);
        }
    }

    /**
     * Runs of newline, carriage return and tab are removed before splitting on "##". Java's split
     * drops trailing empty strings, so "abc##" yields one element and counts as plain text, while
     * "a##b" yields two and is handled as a code. Returns true for plain text, and also after an
     * exception, which clears the field and logs the error.
     */
    private boolean notTragezeitenDataMatrix(final String enteredText) {
        try {
            String[] elements = enteredText.replaceAll("[\\n\\r\\t]+",
                                                       "").split("##");

            if (elements.length == 1) {
                return true;
            } else {
                prepareDataForTragezeiten(elements);
                return false;
            }
        } catch (Exception e) {
            eventAutoComplete.setText("");
            LOGGER.error("Tragezeiten format exception", e);
            return true;
        }
    }

    /**
     * Only exactly 10 fields with valid date, time, year, number and postal code are accepted.
     * Index 0 is ignored and indices 1 to 9 map to event, date, time, year, number, street, house
     * number, postal code and city. For example "x##E##d##t##y##n##s##h##p##c" has 10 parts, so
     * its event is "E".
     */
    private void prepareDataForTragezeiten(final String[] barcodeContent) {
        if (barcodeContent.length == 10 && isDataInValidFormat(barcodeContent)) {
            EaDb eaDb = new EaDb();

            eaDb.setEvent(barcodeContent[1]);
            eaDb.setDate(DateConverter.convertDateStringForTragezeiten(barcodeContent[2]));
            eaDb.setTime(barcodeContent[3]);
            // Safe to parse here only because the year field was validated above.
            eaDb.setYear(Integer.parseInt(barcodeContent[4]));
            eaDb.setNumber(barcodeContent[5]);
            eaDb.setStreet(barcodeContent[6]);
            eaDb.setHouseNr(barcodeContent[7]);
            eaDb.setZipCode(barcodeContent[8]);
            eaDb.setCity(barcodeContent[9]);

            // If an operation already exists, the user must confirm replacing it; otherwise the
            // form is filled directly.
            if (viewModel.eaDbExists()) {
                showNewTragezeitenDialog(eaDb);
            } else {
                fillPreviousValues(eaDb);
            }

        } else {
            // Only a short field count logs here; a count above 10 or invalid fields, which log in
            // their own validators, only get the toast and the cleared text.
            if (barcodeContent.length < 10) {
                LOGGER.error("Tragezeiten format exception " + "--- Missing rows");
            }

            eventAutoComplete.setText("");
            Toaster.show(this, getString(R.string.barcode_wrong_format));
        }
    }

    private boolean isDataInValidFormat(final String[] barcodeContent) {
        // Both checks are computed into variables before being combined, so every invalid field is
        // logged even when an earlier one already failed.
        boolean dateStringsValid = areDateStringsValid(barcodeContent);
        boolean numberStringsValid = areNumberStringsValid(barcodeContent);
        return dateStringsValid && numberStringsValid;
    }

    /**
     * Date, time and year sit at indices 2, 3 and 4 and are each checked by DateUtils and logged
     * independently.
     */
    private boolean areDateStringsValid(final String[] barcodeContent) {
        String dateString = barcodeContent[2];
        String timeString = barcodeContent[3];
        String yearString = barcodeContent[4];

        boolean dateValid = DateUtils.isValidDate(dateString);
        boolean timeValid = DateUtils.isValidTime(timeString);
        boolean yearValid = DateUtils.isValidYear(yearString);

        if (!dateValid) {
            LOGGER.error("Tragezeiten format exception " + "--- Date is in invalid format");
        }
        if (!timeValid) {
            LOGGER.error("Tragezeiten format exception " + "--- Time is in invalid format");
        }
        if (!yearValid) {
            LOGGER.error("Tragezeiten format exception " + "--- Year is in invalid format");
        }

        return dateValid && timeValid && yearValid;
    }

    /**
     * Only the number at index 5 and the postal code at index 8 must be integers; street, house
     * number, city and event are not checked.
     */
    private boolean areNumberStringsValid(final String[] barcodeContent) {
        String einsatzNumberString = barcodeContent[5];
        String postalCodeString = barcodeContent[8];

        boolean einsatzNumberValid = NumberFormatUtil.isIntegerValid(
                einsatzNumberString);
        boolean postalCodeValid = NumberFormatUtil.isIntegerValid(postalCodeString);

        if (!einsatzNumberValid) {
            LOGGER.error("Tragezeiten format exception " + "--- Einsatznummer is in invalid format");
        }
        if (!postalCodeValid) {
            LOGGER.error("Tragezeiten format exception " + "--- Postal code is in invalid format");
        }

        return einsatzNumberValid && postalCodeValid;
    }

    private void showNewTragezeitenDialog(final EaDb eaDb) {
        DialogInterface.OnClickListener noListener = (dialog, which) -> dialog.dismiss();
        // Yes deletes all stored operations, clears the ViewModel's static arrays and only then
        // fills the form with the scanned record. No just dismisses, leaving the form as it was.
        DialogInterface.OnClickListener yesListener = (dialog, which) -> {
            //deletes the old operation in the db
            app.getSqLiteHelper().deleteAllOperation();
            OperationViewModel.clearStaticArrays();
            fillPreviousValues(eaDb);
        };

        YesNoDialog yesNoDialog = new YesNoDialog(this, yesListener, noListener, getString(
                R.string.new_tragezeiten_question), null, R.string.positive, R.string.negative);
        yesNoDialog.show();
        // Touching outside the dialog does not cancel it, so one of the two buttons must be
        // chosen.
        yesNoDialog.setCanceledOnTouchOutside(false);
    }


    /**
     * If the entered text matches an existing option, set the
     * selectedMenuOption
     *
     * @param enteredText name of the new option entered or scanned
     * @param adapter     adapter for the options spinner
     * @return true if text is found in the adapter, false if not.
     */
    private boolean tryFindEventByText(final String enteredText, final ArrayAdapter<?> adapter) {
        // Empty text never matches. The first case-insensitive match sets the selection, closes
        // the dropdown and moves focus on to the date field.
        if (!enteredText.isEmpty()) {
            for (int i = 0; i < adapter.getCount(); i++) {
                String listElementObject = adapter.getItem(i).toString();

                if (enteredText.equalsIgnoreCase(listElementObject)) {
                    selectedMenuOption = (MenuOption) adapter.getItem(i);

                    eventAutoComplete.dismissDropDown();
                    date.requestFocus();

                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Initialize all edit texts in the layout.
     */
    private void initEdits() {
        year = findViewById(R.id.year);

        // The year field defaults to the current calendar year as text.
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        String currentDate = String.valueOf(currentYear);

        year.setText(currentDate);
        number = findViewById(R.id.number);
        time = findViewById(R.id.time);
        street = findViewById(R.id.street);
        zipCode = findViewById(R.id.postalcode);
        houseNr = findViewById(R.id.houseNr);
        city = findViewById(R.id.place);

        date = findViewById(R.id.date);
        // The date defaults to today; clearFocus keeps the date field from holding focus at start.
        date.setDate(new Date());
        date.clearFocus();

    }


    /**
     * Initialize the continue button, which checks the mandatory fields
     * and passes the created entry to the next screen.
     */
    private void initContinueButton() {
        LinearLayout continueButton = findViewById(R.id.next_button);
        continueButton.setOnClickListener(v -> {
            // The selection is read again from the dropdown itself, so the value set by the
            // listeners is replaced here.
            selectedMenuOption = (MenuOption) eventAutoComplete.retrieveObject();
            // Only event, date text, time text, year and number are passed to the mandatory check;
            // street, postal code, house number and city are optional.
            boolean areMandatoryFieldsFilled = viewModel.areMandatoryFieldsFilled(selectedMenuOption, date.getTextString(), time.getTextString(), year.getText().toString(), number.getText().toString());
            if (areMandatoryFieldsFilled) {
                // The date goes in as a Date object, but the time goes in as the field's text.
                EaDb newOrExistingEaDb = viewModel.createEaDb(selectedMenuOption.getMenuOption(), date.getDate(), time.getTextString(), year.getText().toString(), number.getText().toString(), street.getText().toString(), zipCode.getText().toString(), houseNr.getText().toString(), city.getText().toString());
                Intent intent = new Intent(this, OperationPersonActivity.class);
                intent.putExtra(EA_DB_INTENT, newOrExistingEaDb);
                startActivity(intent);
            } else {
                showErrorToast();
            }

        });
    }


    /**
     * Generate a proper error toast to the missing edit text field.
     */
    private void showErrorToast() {

        // Because && binds tighter than ||, the date counts as missing when its text string is the
        // literal "null" or the visible text is empty. Each missing field gets its own toast, so
        // several can appear in a row.
        if (date.getTextString() != null && Objects.equals(date.getTextString(), "null") || (Objects.equals(
                date.getText()
                    .toString(),
                ""))) {
            Toaster.show(this, getString(R.string.date_start) + " " + getString(R.string.edit_is_empty_toast));
        }
        if (Objects.equals(number.getText()
                               .toString(), "")) {
            Toaster.show(this, getString(R.string.use_number) + " " + getString(R.string.edit_is_empty_toast));
        }
        if (time.getTextString() != null && Objects.equals(time.getTextString(), "null") || Objects.equals(time.getText()
                                                                                                                .toString(),
                                                                                                            "")) {
            Toaster.show(this, getString(R.string.timeOfTest) + " " + getString(R.string.edit_is_empty_toast));
        }
        // The year uses the same use_number label as the number field.
        if (Objects.equals(year.getText()
                               .toString(), "")) {
            Toaster.show(this, getString(R.string.use_number) + " " + getString(R.string.edit_is_empty_toast));
        }
        // A missing event also sends focus back to the dropdown.
        if (selectedMenuOption == null) {
            Toaster.show(this, getString(R.string.entry_not_available));
            eventAutoComplete.requestFocus();
        }
    }


    /**
     * Show the dialog to confirm that the user wants to delete the operation created.
     */
    private void createDeleteOperationDialog() {
        DialogInterface.OnClickListener noListener = (dialog, which) -> {
        };
        DialogInterface.OnClickListener yesListener = (dialog, which) -> {
            // Confirming deletes every stored operation, clears the ViewModel's static arrays and
            // returns to the main activity; the no listener does nothing itself.
            app.getSqLiteHelper().deleteAllOperation();
            OperationViewModel.clearStaticArrays();
            GalnenorApp.redirectToMainActivity(this);
        };

        YesNoDialog yesNoDialog = new YesNoDialog(this, yesListener, noListener, getString(
                R.string.delete_operation), null, R.string.positive, R.string.cancel);
        yesNoDialog.show();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Completes the manual lifecycle; the registry is moved to RESUMED here.
        lifecycleRegistry.markState(Lifecycle.State.RESUMED);
    }

    /**
     * Defines what happens when the back button is hit.
     */
    @Override
    @Deprecated
    public void onBackPressed() {
        // Leaving is only intercepted when a record exists; otherwise the default back handling
        // runs.
        if (viewModel.eaDbExists()) {
            createDeleteOperationDialog();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Defines what happens when the up button in the specified case is hit.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int upButtonId = android.R.id.home;
        // Only the up button, and only while a record exists, is intercepted and consumed with
        // true; everything else goes to the default handling.
        if (item.getItemId() == upButtonId &&
            viewModel.eaDbExists()) {
            createDeleteOperationDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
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
    public void showDialog(DialogInterface.OnClickListener positiveClickListener, 
                         DialogInterface.OnClickListener negativeClickListener) {
        // not used for OperationActivity
    }
    
    @Override
    public boolean isDirty() {
        // Always reports no unsaved changes.
        return false; // Don't need to handle dirty state in this activity
    }

    @Override
    public void onBackButtonPressed() {
        // Unlike onBackPressed, this shows the delete dialog without checking whether a record
        // exists.
        createDeleteOperationDialog();
    }

    @Override
    public boolean onUpButtonPressed() {
        // Always shows the delete dialog and then returns false.
        createDeleteOperationDialog();
        return false;
    }
}
