/*
 * Shows one person qualification and, in edit mode, lets the user change and save it. onCreate
 * reads the editMode flag and loads the view model from the intent. It then fills each field while
 * collecting the changeable views in edits, builds the attachment photo area, and enables or
 * disables all collected views together. Only in edit mode does it also hook the title spinner to
 * recompute the validity date. Date fields open a picker that writes DB-formatted dates; changing
 * finished-on or valid-until re-evaluates the term-monitoring checkbox through a count the view
 * model returns. Saving and leaving with back both first copy the widget values into the view
 * model's working qualification through updateQualification.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.person_qualification;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.MenuItemsAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.DatePickerClearDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.PhotoView;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.PhotoViewManager;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MenuName;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MenuOption;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.PersonQualification;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.CancelChangesDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class PersonQualificationActivity extends Activity {

    private PersonQualificationViewModel viewModel;
    private PhotoViewManager photoViewManager;
    /**
     * Read from the intent extra "editMode" and false if absent. It decides whether views are
     * editable, whether the save item is visible, and whether the spinner listener is attached.
     */
    private boolean editMode;
    /**
     * Assigned only when initAttachment builds the photo area; onActivityResult, initGalleryButton
     * and onImageRemoved use it.
     */
    private LinearLayout addPhotoLayout;

    private AutoCompleteTextView ortAutoText;
    private Spinner titleSpinner;
    private AutoCompleteTextView info1AutoText;
    private AutoCompleteTextView info2AutoText;
    private AutoCompleteTextView keywordAutoText;
    private EditText shortNameEdit;
    private EditText validUntilEdit;
    private EditText beginningEdit;
    private EditText finishedOnEdit;
    private EditText attachmentEdit;
    private EditText signingInEdit;

    private RadioButton signedInRadio;
    private RadioButton notSuccessfulRadio;
    private RadioButton successfulRadio;

    /**
     * One calendar shared by all date fields, starting at the current time. Each picker opens on
     * the last date chosen in any field, not on that field's own text.
     */
    private final Calendar myCalendar = Calendar.getInstance();

    /**
     * Every init step appends its view here, so setEditableViews can switch all of them in one
     * pass.
     */
    private final List<View> edits = new LinkedList<>();
    private GalnenorApp app;
    /**
     * Read and set by the title spinner listener in initValidUntilCalculation.
     */
    private boolean calculateValidUntil;
    private CheckBox termMonitoringCheckBox;
    private LinearLayout noInTermineLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_qualification);
        // Keeps the soft keyboard hidden when the screen opens, since most fields are pickers or
        // lists.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        app = (GalnenorApp) getApplication();
        photoViewManager = new PhotoViewManager(this);
        editMode = getIntent().getBooleanExtra("editMode", false);

        // Order matters: the view model must exist before the fields are filled, and
        // setEditableViews must run after initEdits and initAttachment so that every view in edits
        // is switched.
        initViewModel();

        initEdits();

        initAttachment();

        setEditableViews(editMode);

        initValidUntilCalculation();
    }

    private void initViewModel() {
        viewModel = new PersonQualificationViewModel(app);
        viewModel.init(getIntent());
    }

    private void initEdits() {
        // Title, place, the two info fields and the keyword are filled from the original
        // qualification. Short name, the dates, term monitoring and status come from the working
        // copy.
        PersonQualification originQualification = viewModel.getOriginQualification();
        PersonQualification qualification = viewModel.getQualification();
        titleSpinner = initSpinnerEdit(R.id.qualification_title_spinner, originQualification.getUntersuch(), MenuName.BEZEICHNUNG_DER_UNTERSUCHUNG);
        edits.add(titleSpinner);
        ortAutoText = initAutocompleteText(R.id.qualification_ort, originQualification.getOrt(), null);
        edits.add(ortAutoText);
        info1AutoText = initAutocompleteText(R.id.qualification_info1, originQualification.getEwUnter1(), MenuName.AUFLAGEN_UNTERSUCHUNG);
        edits.add(info1AutoText);
        info2AutoText = initAutocompleteText(R.id.qualification_info2, originQualification.getUasInfo(), MenuName.AUFLAGEN_UNTERSUCHUNG2);
        edits.add(info2AutoText);
        keywordAutoText = initAutocompleteText(R.id.qualification_requirements_keyword, originQualification.getAuflage(), MenuName.AUFLAGEN_STICHWORT);
        edits.add(keywordAutoText);
        shortNameEdit = initClassicEdit(R.id.qualification_shortname, qualification.getKurzbezeichnung());
        edits.add(shortNameEdit);
        finishedOnEdit = initDateEdit(R.id.qualification_finished_on, qualification.getVon());
        edits.add(finishedOnEdit);
        validUntilEdit = initDateEdit(R.id.qualification_valid_until, qualification.getBis());
        edits.add(validUntilEdit);
        beginningEdit = initDateEdit(R.id.qualification_beginning, qualification.getEnde());
        edits.add(beginningEdit);
        initInTermineData();
        initStatusGroup();
    }

    /**
     * If the stored title is not among the menu options, it is appended to the adapter so it can
     * still be selected and shown.
     */
    private Spinner initSpinnerEdit(int resId, String value, MenuName menuName) {
        Spinner spinner = findViewById(resId);
        MenuItemsAdapter adapter = MenuItemsAdapter.createMenuOptionAdapter(app, menuName);
        spinner.setAdapter(adapter);
        if (value != null && adapter.getPosition(value) == -1) {
            adapter.add(value);
        }
        spinner.setSelection(adapter.getPosition(value));
        return spinner;
    }

    private AutoCompleteTextView initAutocompleteText(int resId, String value, MenuName menuName) {
        AutoCompleteTextView autoCompleteTextView = findViewById(resId);
        // A null menuName selects the place adapter; only the place field passes null.
        autoCompleteTextView.setAdapter(menuName != null ? MenuItemsAdapter.createMenuOptionAdapter(app, menuName) : MenuItemsAdapter.createMenuPlaceAdapter(app));
        autoCompleteTextView.setText(value);
        return autoCompleteTextView;
    }

    private EditText initClassicEdit(int resId, String value) {
        EditText editText = findViewById(resId);
        editText.setText(value);
        return editText;
    }

    /**
     * The field is made focusable in touch mode, so the first tap gives it focus and the focus
     * listener opens the picker. A later tap on the already focused field opens the picker through
     * the click listener, so each tap opens one picker.
     */
    private EditText initDateEdit(int resId, String value) {
        EditText editText = findViewById(resId);
        editText.setText(value);
        editText.setFocusableInTouchMode(true);
        editText.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                showDatePicker(editText);
            }
        });
        editText.setOnClickListener(view -> {
            if (editText.isFocused()) {
                showDatePicker(editText);
            }
        });
        return editText;
    }

    private void showDatePicker(EditText editText) {
        DatePickerClearDialog datePickerDialog = new DatePickerClearDialog(this, getDateListener(editText), myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH));

        // The buttons are looked up only after show(), because dialog buttons exist only once the
        // dialog is shown.
        datePickerDialog.show();
        // The neutral button clears the field instead of picking a date. Clearing valid-until
        // re-runs setInTermineViews, which then hides both term views.
        datePickerDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(view -> {
            editText.setText("");
            datePickerDialog.cancel();
            if (editText.getId() == R.id.qualification_valid_until) {
                setInTermineViews();
            }
        });
        datePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(view -> datePickerDialog.cancel());
    }

    private DatePickerDialog.OnDateSetListener getDateListener(EditText editText) {
        // The listener only acts when its view is shown.
        return (view, year, month, dayOfMonth) -> {
            if (view.isShown()) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, month);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // The date is stored as text in DB format; DateConverter.extractDateFromDbDate
                // reads it back in recalculateValidUntil.
                editText.setText(DateConverter.getDbFormattedDate(myCalendar.getTime()));
                // For finished-on, valid-until is recomputed first, so the following term check
                // sees the new validity date.
                if (editText.getId() == R.id.qualification_finished_on) {
                    recalculateValidUntil();
                    setInTermineViews();
                }
                if (editText.getId() == R.id.qualification_valid_until) {
                    setInTermineViews();
                }
            }
        };
    }

    private CheckBox initCheckbox(int resId, boolean value) {
        CheckBox checkBox = findViewById(resId);
        checkBox.setChecked(value);
        return checkBox;
    }

    /**
     * A null inTermine and any value other than 1 leave the checkbox unchecked; only 1 checks it.
     */
    private void initInTermineData() {
        boolean inTermine = false;
        if (viewModel.getQualification().getInTermine() != null) {
            inTermine = viewModel.getQualification().getInTermine() == 1;
        }
        termMonitoringCheckBox = initCheckbox(R.id.qualification_term_monitoring, inTermine);
        edits.add(termMonitoringCheckBox);
        noInTermineLayout = findViewById(R.id.no_term_layout);
        setInTermineViews();
    }

    /**
     * With an empty valid-until both the checkbox and the notice layout are hidden, but the
     * checkbox keeps its checked state.
     */
    private void setInTermineViews() {
        if (validUntilEdit.getText().toString().isEmpty()) {
            termMonitoringCheckBox.setVisibility(View.GONE);
            noInTermineLayout.setVisibility(View.GONE);
        } else {
            updateInTermine();
        }
    }

    private void updateInTermine() {
        String title = titleSpinner.getSelectedItem().toString();
        String validUntil = validUntilEdit.getText().toString();
        // When the count for the selected title and validity date is above zero, the checkbox is
        // unchecked and hidden and the notice is shown, so a later save stores inTermine as 0.
        // With a count of 0 the checkbox is shown again with its current state.
        if (viewModel.getCountOfNewerQualifications(title, validUntil) > 0) {
            termMonitoringCheckBox.setChecked(false);
            termMonitoringCheckBox.setVisibility(View.GONE);
            noInTermineLayout.setVisibility(View.VISIBLE);
        } else {
            termMonitoringCheckBox.setVisibility(View.VISIBLE);
            noInTermineLayout.setVisibility(View.GONE);
        }
    }

    private void initStatusGroup() {
        signedInRadio = findViewById(R.id.radio_status_signed_in);
        edits.add(signedInRadio);
        notSuccessfulRadio = findViewById(R.id.radio_status_not_successful);
        edits.add(notSuccessfulRadio);
        successfulRadio = findViewById(R.id.radio_status_successful);
        edits.add(successfulRadio);

        // New qualifications start as successful (2). A stored null status becomes -1, which
        // matches no case, so no radio is checked.
        if (viewModel.isCreateMode()) {
            selectRightRadio(2);
        } else {
            int erfolg = viewModel.getQualification().getErfolg() != null ? viewModel.getQualification().getErfolg() : -1;
            selectRightRadio(erfolg);
        }

        signingInEdit = initDateEdit(R.id.qualification_status_signing_date, viewModel.getQualification().getAngem());
        edits.add(signingInEdit);

        // Using Boolean.FALSE.equals means a null setting keeps the section visible; it is hidden
        // only when the setting is explicitly false.
        if (Boolean.FALSE.equals(app.getSystemInfo().getAllowedSigningInData())) {
            findViewById(R.id.qualification_status_layout).setVisibility(View.GONE);
        }
    }

    // 0 = signed in, 1 = not successful, 2 = successful
    private void selectRightRadio(int erfolg) {
        // No default case: values other than 0, 1 and 2 leave every radio as it is.
        switch (erfolg) {
            case 0:
                signedInRadio.setChecked(true);
                break;
            case 1:
                notSuccessfulRadio.setChecked(true);
                break;
            case 2:
                successfulRadio.setChecked(true);
                break;

        }
    }

    private void initAttachment() {
        attachmentEdit = initClassicEdit(R.id.qualification_attachment, viewModel.getQualification().getFileDesc());
        edits.add(attachmentEdit);

        // The photo area is built in create mode, or in edit mode when the view model allows
        // showing the attachment. Otherwise only the read-only description field remains visible.
        if (viewModel.isCreateMode() || (editMode && viewModel.canDisplayAttachment())) {
            attachmentEdit.setVisibility(View.GONE);
            LinearLayout attachmentLayout = findViewById(R.id.qualification_attachment_layout);
            // Inflated without a parent and then added to the attachment layout;
            // photoViewManager.initLayout runs only after the view is attached.
            LinearLayout rootCameraLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.photo_component, null, false);
            attachmentLayout.setVisibility(View.VISIBLE);
            attachmentLayout.addView(rootCameraLayout);
            photoViewManager.initLayout();
            addPhotoLayout = findViewById(R.id.add_photo_layout);

            // The camera button appears only when isMC33xZebra is false; the gallery button is set
            // up in every case.
            if (!GalnenorApp.isMC33xZebra())
                initAddPhotoButton(rootCameraLayout);
            initGalleryButton(rootCameraLayout);
        }
    }

    private void initAddPhotoButton(LinearLayout rootCameraLayout) {
        Button addPhotoButton = rootCameraLayout.findViewById(R.id.add_photo_button);
        addPhotoButton.setVisibility(View.VISIBLE);
        addPhotoButton.setOnClickListener(view -> {
            photoViewManager.openCamera();
        });
    }

    private void initGalleryButton(LinearLayout rootCameraLayout) {
        Button addPhotoFromGalleryButton = rootCameraLayout.findViewById(R.id.gallery);
        addPhotoFromGalleryButton.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // This request code is the one onActivityResult checks for gallery picks.
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 147852380);
        });

        // A stored file is shown as a photo; without one, the add-photo prompt is shown instead.
        if (viewModel.getQualification().getFileData() != null) {
            displayPhoto();
        } else {
            addPhotoLayout.setVisibility(View.VISIBLE);
        }
    }

    private void displayPhoto() {
        runOnUiThread(() -> photoViewManager.addOriginImage(viewModel.getQualification().getFileData(), viewModel.getQualification().getFileDesc(), true));
    }

    private void setEditableViews(boolean isEditable) {
        for (View view : edits) {
            setEditableView(view, isEditable);
        }

        // The attachment field was also added to edits, so it is switched back to non-editable
        // here even in edit mode. Its text changes only through the photo flow.
        setEditableView(attachmentEdit, false);
    }

    /**
     * All three flags are switched together, so disabled spinners, radios and checkboxes cannot be
     * changed either.
     */
    private void setEditableView(View view, boolean editable) {
        view.setFocusable(editable);
        view.setClickable(editable);
        view.setEnabled(editable);
    }

    /**
     * Attached only in edit mode; in view mode the spinner is disabled.
     */
    private void initValidUntilCalculation() {
        if (editMode) {
            titleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    setInTermineViews();
                    // the first selection is the initial one, so only later selections recalculate
                    if (calculateValidUntil) {
                        recalculateValidUntil();
                    } else {
                        calculateValidUntil = true;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    /**
     * Looks up the menu option for the selected title. Nothing happens while finished-on is empty,
     * and a null result leaves the current valid-until unchanged.
     */
    private void recalculateValidUntil() {
        MenuItemsAdapter adapter = (MenuItemsAdapter) titleSpinner.getAdapter();
        MenuOption menuOption = adapter.getMenuOptions(titleSpinner.getSelectedItem().toString());

        if (!finishedOnEdit.getText().toString().isEmpty()) {
            String validUntil = calculateValidUntil(menuOption, DateConverter.extractDateFromDbDate(finishedOnEdit.getText().toString()));
            if (validUntil != null) {
                validUntilEdit.setText(validUntil);
            }
        }
    }

    /**
     * Chooses the calculation by interval type: 1, 2 and 3 each have their own method, and any
     * other value uses the general one.
     */
    private String calculateValidUntil(MenuOption menuOption, Date date) {
        switch (menuOption.getIntervalltyp()) {
            case 1:
                return viewModel.calculateValidUntilForIntervalTyp1(menuOption, date);
            case 2:
                return viewModel.calculateValidUntilForIntervalTyp2(menuOption, date);
            case 3:
                return viewModel.calculateValidUntilForIntervalTyp3(menuOption, date);
            default:
                return viewModel.calculateValidUntilForAnotherIntervalTyp(menuOption, date);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled. A gallery pick also needs a non-null data intent, and after
        // either kind of image the add-photo prompt is hidden.
        if (requestCode == 147852369 && resultCode == RESULT_OK) {
            photoViewManager.addCapturedImage(true);
            addPhotoLayout.setVisibility(View.GONE);
        } else if (requestCode == 147852380 && resultCode == RESULT_OK && data != null) {
            photoViewManager.addGalleryImage(data.getData(), getContentResolver());
            addPhotoLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.person_qualification, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The click listener is set again each time the menu is prepared. On a successful save the
        // screen returns result code 8113777 with an empty intent and finishes; a failed save
        // keeps the screen open. Returning false lets normal menu dispatch continue.
        menu.findItem(R.id.action_save).setVisible(editMode).setOnMenuItemClickListener(menuItem -> {
                    if (save()) {
                        setResult(8113777, new Intent());
                        finish();
                    }

                    return false;
                }
        );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    @Deprecated
    public void onBackPressed() {
        // The widget values are copied into the working qualification before isDirty, so the
        // comparison reflects what is on screen.
        updateQualification();
        if (isDirty()) {
            // Confirming the dialog runs the default back behaviour and closes the screen without
            // saving.
            DialogInterface.OnClickListener onContinueClickListener = (dialog, which) -> super.onBackPressed();
            new CancelChangesDialog(this, onContinueClickListener, null).show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * updateQualification runs only after validation passes; the result is whatever the view
     * model's save returns.
     */
    private boolean save() {
        if (areMandatoryFieldsFiled()) {
            updateQualification();
            return viewModel.save();
        }

        return false;
    }

    /**
     * Title and finished-on are the only required fields. The first missing one is reported in a
     * toast and the checks stop there.
     */
    private boolean areMandatoryFieldsFiled() {
        if (titleSpinner.getSelectedItem() == null) {
            Toaster.show(this, getEmptyFieldText(R.string.title));
            return false;
        }

        if (finishedOnEdit.getText().toString().isEmpty()) {
            Toaster.show(this, getEmptyFieldText(R.string.finished_on));
            return false;
        }

        return true;
    }

    private String getEmptyFieldText(int field) {
        // Builds two lines: the "cannot be empty" text, then the addition text followed by a space
        // and the field name.
        return getString(R.string.field_cannto_be_empty) + "\n" + getString(R.string.addition) + " " + getString(field);
    }

    private boolean isDirty() {
        // Dirty when any field differs from the original qualification or when the photo manager
        // reports changes.
        return !viewModel.getQualification().equalsQualification(viewModel.getOriginQualification()) || photoViewManager.isDirty();
    }

    private void updateQualification() {
        PersonQualification qualification = viewModel.getQualification();
        // With no selected title, the previous title is kept instead of being cleared.
        if (titleSpinner.getSelectedItem() != null) {
            qualification.setUntersuch(titleSpinner.getSelectedItem().toString());
        }
        // Every text field goes through getString(EditText), so an empty field is stored as null
        // rather than "".
        qualification.setOrt(getString(ortAutoText));
        qualification.setEwUnter1(getString(info1AutoText));
        qualification.setUasInfo(getString(info2AutoText));
        qualification.setAuflage(getString(keywordAutoText));
        qualification.setKurzbezeichnung(getString(shortNameEdit));
        // The description is first taken from the field and is overwritten below when a new photo
        // exists.
        qualification.setFileDesc(getString(attachmentEdit));
        qualification.setVon(getString(finishedOnEdit));
        qualification.setBis(getString(validUntilEdit));
        qualification.setEnde(getString(beginningEdit));
        qualification.setErfolg(getErfolg());
        qualification.setAngem(getString(signingInEdit));
        // The checkbox state is stored as 1 or 0 even while the checkbox is hidden.
        qualification.setInTermine(termMonitoringCheckBox.isChecked() ? 1 : 0);

        // Only the first added photo is saved. It is compressed as JPEG at quality 50, its bytes
        // replace the file data, and its file name becomes the description.
        if (!photoViewManager.getAddedPhotos().isEmpty()) {
            PhotoView photoView = (PhotoView) photoViewManager.getAddedPhotos().get(0);
            if (photoView != null && photoView.getImageToSave() != null) {
                ByteArrayOutputStream blob = new ByteArrayOutputStream();
                photoView.getImageToSave().compress(Bitmap.CompressFormat.JPEG, 50, blob);
                qualification.setFileDesc(photoView.getFileName());
                qualification.setFileData(blob.toByteArray());
            }
        }
    }

    /**
     * Overloads Activity.getString(int) for EditText fields and maps empty text to null.
     */
    private String getString(EditText editText) {
        return editText.getText().toString().isEmpty() ? null : editText.getText().toString();
    }

    /**
     * Inverse of selectRightRadio; returns null when no radio is checked.
     */
    private Integer getErfolg() {
        if (signedInRadio.isChecked()) {
            return 0;
        } else if (notSuccessfulRadio.isChecked()) {
            return 1;
        } else if (successfulRadio.isChecked()) {
            return 2;
        }
        return null;
    }

    /**
     * Shows the add-photo prompt again and clears both the description text and the stored file
     * data of the working qualification.
     */
    public void onImageRemoved() {
        addPhotoLayout.setVisibility(View.VISIBLE);
        attachmentEdit.setText(null);
        viewModel.getQualification().setFileDesc(null);
        viewModel.getQualification().setFileData(null);
    }
}
