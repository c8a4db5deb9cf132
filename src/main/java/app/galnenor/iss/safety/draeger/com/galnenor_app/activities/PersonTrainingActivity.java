/*
 * Shows one training record of a person, either building a new one or displaying an existing one
 * that becomes editable when the intent asks for it. onCreate reads the intent extras, fills the
 * views from the training, locks or unlocks them and keeps a snapshot copy. updateTraining copies
 * the views back into the training, and both the save menu item and the back key go through it.
 * Saving checks the course name and the status-dependent dates, then inserts with a new id or
 * updates through the DAO; back compares the training with its snapshot to decide whether to ask
 * before leaving.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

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
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person.PersonTrainingDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MenuName;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MenuTraining;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.PersonTraining;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.CancelChangesDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

/**
 * This class can two different useCases.
 * 1. Create a new PersonTraining
 * 2. View or edit a PersonTraining
 * <p>
 * In createMode the user creates a new PersonTraining of the passed person
 * In !createMode the passed PersonTraining gets displayed
 */

public class PersonTrainingActivity extends Activity {
    /**
     * Request codes compared in onActivityResult; the gallery chooser is started with
     * SELECT_IMAGE_CODE.
     */
    private static final int CAMERA_REQUEST_CODE = 147852369;
    private static final int SELECT_IMAGE_CODE = 147852380;
    /**
     * Table name handed to the column value generator to find the highest existing number before
     * an insert.
     */
    private static final String TRAINING_TABLE_NAME = "PV_AUSB";

    /**
     * Application object supplying the DAO context, the menu adapters, system info and the column
     * value generator.
     */
    private GalnenorApp app;

    //information to be displayed or created
    private Spinner courseNameSpinner;
    private AutoCompleteTextView ortAutoText;
    private AutoCompleteTextView reasonAutoText;
    private AutoCompleteTextView reasonSetbackAutoText;
    private EditText shortNameEdit;
    private EditText attachmentEdit;
    private EditText fromEdit;
    private EditText toEdit;
    /**
     * The three status radios; getErfolg turns the checked one into 0, 1 or 2 and selectRightRadio
     * does the reverse.
     */
    private RadioButton successfulRadio;
    private RadioButton notSuccessfulRadio;
    private RadioButton signedInRadio;
    private EditText signingInEdit;
    private EditText countSetbackEdit;

    //if true the values could be modified
    private boolean editMode;
    /**
     * Read from the intent and used only by insertTraining for the person id, so create mode
     * relies on it being passed.
     */
    private Person person;
    /**
     * Working copy that updateTraining fills from the views; it comes from the intent or is new in
     * create mode.
     */
    private PersonTraining training;
    /**
     * Snapshot that isDirty compares the working copy against.
     */
    private PersonTraining originTraining;
    /**
     * Set only by initTraining, when the intent carries no training.
     */
    private boolean createMode;
    /**
     * Shared by every date picker: each opens at the last date picked, and at today before any
     * pick.
     */
    private final Calendar myCalendar = Calendar.getInstance();
    /**
     * Views whose editability setEditableViews switches together.
     */
    private final List<View> edits = new LinkedList<>();
    private PersonTrainingDAO personTrainingDAO;

    /**
     * Holds the photo attachment; updateTraining stores its first added photo into the training.
     */
    private PhotoViewManager photoViewManager;
    private LinearLayout addPhotoLayout;

    /**
     * Order matters: initTraining must run before initEdits and initAttachment because they read
     * the training, and setEditableViews must follow initAttachment because that method adds
     * attachmentEdit to edits.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_training);
        // Keeps the soft keyboard closed when the screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        app = (GalnenorApp) getApplication();
        personTrainingDAO = new PersonTrainingDAO(app);
        photoViewManager = new PhotoViewManager(this);

        // Without the extra the screen is read-only.
        editMode = getIntent().getBooleanExtra("editMode", false);
        person = IntentCompatEx.getSerializableExtra(getIntent(), "person", Person.class);

        initTraining();
        initEdits();
        initAttachment();
        setEditableViews(editMode);
        initShortname();
        if (createMode) {
            // The defaults shown by the views become part of the snapshot, so an untouched new
            // training compares equal to it.
            if (editMode && courseNameSpinner.getSelectedItem() != null) {
                // The spinner's selection listener from initShortname is invoked later, when the
                // spinner is laid out, so the short name for the preselected course is filled by
                // hand before the snapshot is taken.
                final MenuTraining menuTraining = ((MenuItemsAdapter) courseNameSpinner.getAdapter())
                    .getMenuTraining(courseNameSpinner.getSelectedItem().toString());
                if (menuTraining != null) {
                    shortNameEdit.setText(menuTraining.getKurzbezeichnung());
                }
            }
            updateTraining();
            originTraining = training.copy();
        }
    }

    /**
     * Reads the training extra; when it is absent a blank training is made and create mode is set.
     */
    private void initTraining() {
        training = IntentCompatEx.getSerializableExtra(getIntent(),
            "training", PersonTraining.class);
        if (training == null) {
            training = new PersonTraining();
            createMode = true;
        }
        // The snapshot is taken before any view is filled; in create mode onCreate retakes it once
        // the views hold their defaults. isDirty compares against it when back is pressed.
        originTraining = training.copy();
    }

    private void initEdits() {
        courseNameSpinner = initSpinnerEdit(R.id.training_name_spinner, training.getAusbildg());
        edits.add(courseNameSpinner);

        ortAutoText = initAutocompleteText(R.id.training_ort, training.getLehrgort(), MenuName.LEHRGANGSORT);
        edits.add(ortAutoText);

        reasonAutoText = initAutocompleteText(
            R.id.training_reason,
            training.getEwAusb1(),
            MenuName.BEGRUNDUNG
        );
        edits.add(reasonAutoText);

        reasonSetbackAutoText = initAutocompleteText(
            R.id.training_reason_setback,
            training.getEwAusb2(),
            MenuName.BEGRUNDUNG_RUCKST
        );
        edits.add(reasonSetbackAutoText);

        shortNameEdit = initClassicEdit(R.id.training_shortname, training.getKurzbezeichnung());
        edits.add(shortNameEdit);

        fromEdit = initDateEdit(R.id.training_from, training.getVon());
        edits.add(fromEdit);

        toEdit = initDateEdit(R.id.training_to, training.getBis());
        edits.add(toEdit);

        initStatusGroup();
    }

    /**
     * Fills the spinner with the course menu and selects the stored name. A stored name missing
     * from the menu is appended to the adapter so that the second getPosition finds it and the
     * record still shows its course.
     */
    private Spinner initSpinnerEdit(int id, String text) {
        final Spinner spinner = findViewById(id);
        final MenuItemsAdapter menuTrainingNameAdapter = MenuItemsAdapter.createMenuTrainingAdapter(app);
        spinner.setAdapter(menuTrainingNameAdapter);
        final int index = menuTrainingNameAdapter.getPosition(text);
        if (text != null && index == -1) {
            menuTrainingNameAdapter.add(text);
        }
        spinner.setSelection(menuTrainingNameAdapter.getPosition(text));
        return spinner;
    }

    /**
     * Suggestions come from the menu options of the given menu name; the text itself stays free,
     * so any typed value is kept.
     */
    private AutoCompleteTextView initAutocompleteText(int id, String text, MenuName menuName) {
        final AutoCompleteTextView autoCompleteEdit = findViewById(id);
        autoCompleteEdit.setAdapter(MenuItemsAdapter.createMenuOptionAdapter(app, menuName));
        autoCompleteEdit.setText(text);
        return autoCompleteEdit;
    }

    private EditText initClassicEdit(int id, String text) {
        final EditText classicEdit = findViewById(id);
        classicEdit.setText(text);
        return classicEdit;
    }

    /**
     * Focusable in touch mode so the first tap gives focus and opens the picker through the focus
     * listener; the click listener covers later taps on an already focused field, so one tap opens
     * one picker.
     */
    private EditText initDateEdit(int id, String text) {
        final EditText dateEdit = findViewById(id);
        dateEdit.setText(text);
        dateEdit.setFocusableInTouchMode(true);
        dateEdit.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                showDatePicker(dateEdit);
            }
        });
        dateEdit.setOnClickListener((view) -> {
            if (dateEdit.isFocused()) {
                showDatePicker(dateEdit);
            }
        });
        return dateEdit;
    }

    /**
     * The buttons are fetched after show() because an AlertDialog creates them only when shown.
     * Replacing their click listeners makes the neutral button empty the field and the negative
     * one just cancel.
     */
    private void showDatePicker(final EditText editText) {
        final DatePickerClearDialog datePickerDialog = new DatePickerClearDialog(this,
            getDateListener(editText), myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
            myCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();

        final Button clearBtn = datePickerDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        clearBtn.setOnClickListener(view -> {
            editText.setText("");
            datePickerDialog.cancel();
        });

        final Button negativeBtn = datePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeBtn.setOnClickListener(view -> {
            datePickerDialog.cancel();
        });
    }

    /**
     * The isShown check ignores date callbacks when the picker is not on screen. A picked date
     * also moves myCalendar, so the next picker opens there, and is written in the database date
     * format.
     */
    private DatePickerDialog.OnDateSetListener getDateListener(final EditText editText) {
        return (datePicker, year, month, day) -> {
            if (datePicker.isShown()) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, month);
                myCalendar.set(Calendar.DAY_OF_MONTH, day);
                editText.setText(DateConverter.getDbFormattedDate(myCalendar.getTime()));
            }
        };
    }

    /**
     * A new training starts with the successful radio checked; an existing one shows its stored
     * status, and a null status becomes -1 so no radio is checked.
     */
    private void initStatusGroup() {
        signedInRadio = findViewById(R.id.radio_status_signed_in);
        edits.add(signedInRadio);
        successfulRadio = findViewById(R.id.radio_status_successful);
        edits.add(successfulRadio);
        notSuccessfulRadio = findViewById(R.id.radio_status_not_successful);
        edits.add(notSuccessfulRadio);
        if (createMode) {
            selectRightRadio(1);
        } else {
            selectRightRadio(training.getErfolg() != null ? training.getErfolg() : -1);
        }

        signingInEdit = initDateEdit(R.id.training_status_signing_date, training.getAngem());
        edits.add(signingInEdit);

        countSetbackEdit = initClassicEdit(R.id.training_status_count_setback,
            training.getAnmAnzahl() != null ? training.getAnmAnzahl() + "" : ""
        );
        edits.add(countSetbackEdit);

        // hide status views if signing-in data is not allowed
        if (Boolean.FALSE.equals(app.getSystemInfo().getAllowedSigningInData())) {
            findViewById(R.id.training_status_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Values other than 0, 1 and 2 leave every radio as it is.
     */
    private void selectRightRadio(int n) {
        switch (n) {
            case 0:
                signedInRadio.setChecked(true);
                break;
            case 1:
                successfulRadio.setChecked(true);
                break;
            case 2:
                notSuccessfulRadio.setChecked(true);
                break;
            default:
                break;
        }
    }

    /**
     * The photo component replaces the plain text field in create mode, or in edit mode when
     * canDisplayAttachment holds; && binds before ||, so create mode alone is enough. Otherwise
     * the file description stays visible as locked text.
     */
    private void initAttachment() {
        attachmentEdit = initClassicEdit(R.id.training_attachment, training.getFileDesc());
        edits.add(attachmentEdit);

        if (createMode || editMode && canDisplayAttachment()) {
            attachmentEdit.setVisibility(View.GONE);
            final LinearLayout attachmentLayout = findViewById(R.id.training_attachment_layout);
            final LinearLayout photoComponent = (LinearLayout) getLayoutInflater().inflate(R.layout.photo_component, null, false);
            attachmentLayout.setVisibility(View.VISIBLE);
            attachmentLayout.addView(photoComponent);

            photoViewManager.initLayout();
            addPhotoLayout = findViewById(R.id.add_photo_layout);

            // On MC33x Zebra devices no camera button is shown and initGalleryButton displays the
            // stored photo instead, so the photo is displayed exactly once on either kind of
            // device.
            if (!GalnenorApp.isMC33xZebra()) {
                initAddPhotoButton(photoComponent);
            }
            initGalleryButton(photoComponent);
        }
    }

    /**
     * False only when a file description exists without file data, the one case the photo
     * component cannot show.
     */
    private boolean canDisplayAttachment() {
        return training.getFileDesc() == null || training.getFileData() != null;
    }

    private void initAddPhotoButton(final LinearLayout photoComponent) {
        final Button addPhotoButton = photoComponent.findViewById(R.id.add_photo_button);
        addPhotoButton.setVisibility(View.VISIBLE);
        addPhotoButton.setOnClickListener(view -> photoViewManager.openCamera());

        if (training.getFileData() != null) {
            displayPhoto();
        } else {
            // With no stored photo the add-photo prompt is shown.
            addPhotoLayout.setVisibility(View.VISIBLE);
        }
    }

    private void initGalleryButton(final LinearLayout photoComponent) {
        final Button galleryButton = photoComponent.findViewById(R.id.gallery);
        galleryButton.setOnClickListener(view -> {
            final Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(
                Intent.createChooser(intent, "Select Picture"),
                SELECT_IMAGE_CODE
            );
        });
        if (training.getFileData() != null) {
            if (GalnenorApp.isMC33xZebra()) {
                displayPhoto();
            }
        } else {
            addPhotoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posted to the UI thread; the stored bytes and description become the manager's original
     * image.
     */
    private void displayPhoto() {
        runOnUiThread(() -> photoViewManager.addOriginImage(
            training.getFileData(),
            training.getFileDesc(),
            true)
        );
    }

    /**
     * The attachment and short name fields stay locked even in edit mode; the short name is filled
     * from the selected course instead.
     */
    private void setEditableViews(boolean editMode) {
        for (View edit : edits) {
            setEditableView(edit, editMode);
        }
        setEditableView(attachmentEdit, false);
        setEditableView(shortNameEdit, false);
    }

    private void setEditableView(View view, boolean editMode) {
        view.setFocusable(editMode);
        view.setClickable(editMode);
        view.setEnabled(editMode);
    }

    /**
     * Only in edit mode does a new course choice replace the short name; read-only mode keeps the
     * stored one.
     */
    private void initShortname() {
        if (editMode) {
            courseNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    MenuTraining menuTraining = ((MenuItemsAdapter) courseNameSpinner.getAdapter())
                        .getMenuTraining(courseNameSpinner.getSelectedItem().toString());
                    if (menuTraining != null) {
                        shortNameEdit.setText(menuTraining.getKurzbezeichnung());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    /**
     * Status 0 needs a signing date, statuses 1 and 2 need a from/to range, and with no radio
     * checked nothing is checked.
     */
    private boolean checkErfolg() {
        Integer erfolg = getErfolg();
        if (erfolg != null) {
            if (erfolg == 0 /* gemeldet */) {
                return checkSigningDate();
            } else {
                return checkFromToDate();
            }
        }
        return true;
    }

    private boolean checkSigningDate() {
        if (signingInEdit.getText().toString().isEmpty()) {
            Toaster.show(PersonTrainingActivity.this, getEmptyFieldText(R.string.signing_date));
            return false;
        }
        if (DateUtils.isDateInFuture(signingInEdit.getText().toString())) {
            Toaster.show(PersonTrainingActivity.this, getFieldInFutureText(R.string.signing_date));
            return false;
        }

        return true;
    }

    /**
     * Checks run in order: empty from, empty to, from later than to, then to in the future; the
     * first failure shows its toast and stops.
     */
    private boolean checkFromToDate() {
        final String from = fromEdit.getText().toString();
        if (from.isEmpty()) {
            Toaster.show(PersonTrainingActivity.this, getEmptyFieldText(R.string.from));
            return false;
        }

        final String to = toEdit.getText().toString();
        if (to.isEmpty()) {
            Toaster.show(PersonTrainingActivity.this, getEmptyFieldText(R.string.to));
            return false;
        } else if (DateUtils.compareDates(from, to) > 0) {
            Toaster.show(
                PersonTrainingActivity.this,
                getString(R.string.from_date_after_to_info)
            );
            return false;
        }

        // Only "to" is checked against today. "from" is already known to be not later, so it
        // cannot be in the future either.
        if (DateUtils.isDateInFuture(to)) {
            Toaster.show(PersonTrainingActivity.this, getFieldInFutureText(R.string.to));
            return false;
        }

        return true;
    }

    /**
     * Builds the empty-field message, with the field name on its second line.
     */
    private String getEmptyFieldText(final int fieldRes) {
        return getString(R.string.field_cannto_be_empty) + "\n" + getString(R.string.addition)
            + " " + getString(fieldRes);
    }

    /**
     * getStatusText is not null here because this message is reached only after checkErfolg found
     * a checked status.
     */
    private String getFieldInFutureText(final int fieldRes) {
        return getString(R.string.field_cannot_be_in_future, getString(fieldRes)) + "\n" +
            getString(R.string.status_info, getStatusText());
    }

    private String getStatusText() {
        final Integer erfolg = getErfolg();
        if (erfolg != null) {
            switch (erfolg) {
                case 0:
                    return getString(R.string.signed_in);
                case 1:
                    return getString(R.string.successful);
                case 2:
                    return getString(R.string.not_successful);
                default:
                    break;
            }
        }
        return null;
    }


    /**
     * Cancelled results and a gallery result without data are ignored; a received image hides the
     * add-photo prompt.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAMERA_REQUEST_CODE && resultCode == RESULT_OK) {
            photoViewManager.addCapturedImage(true);
            addPhotoLayout.setVisibility(View.GONE);
        } else if (requestCode == SELECT_IMAGE_CODE && resultCode == RESULT_OK && data != null) {
            photoViewManager.addGalleryImage(data.getData(), getContentResolver());
            addPhotoLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.person_training, menu);
        return true;
    }

    /**
     * The save item is shown only in edit mode. A failed save keeps the screen open with the
     * validation toast; a successful one returns a result and closes.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        menu.findItem(R.id.action_save).setVisible(editMode).setOnMenuItemClickListener(menuItem -> {
            if (save()) {
                setResult(8113779, new Intent());
                finish();
            }
            return false;
        });

        return true;
    }

    /**
     * Home closes the screen at once, without the unsaved-changes check that back performs.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Deprecated
    @Override
    public void onBackPressed() {
        updateTraining();
        if (isDirty()) {
            final DialogInterface.OnClickListener discardChanges = (dialog, which) -> super.onBackPressed();
            new CancelChangesDialog(this, discardChanges, null).show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Validation runs before updateTraining, and the training is written only when every check
     * passes.
     */
    private boolean save() {
        if (!areMandatoryFieldsFiled() || !checkErfolg()) {
            return false;
        }
        updateTraining();
        if (createMode) {
            insertTraining();
        } else {
            personTrainingDAO.update(training);
        }
        return true;
    }

    /**
     * The new id is one above the highest number in the table, e.g. a maximum of 41 gives 42; the
     * person's number links the training to it.
     */
    private void insertTraining() {
        final int lfdNr = app.getColumnValueGenerator().getMaxLfdNr(TRAINING_TABLE_NAME);
        training.setId(lfdNr + 1);
        training.setPersonId(person.getLfdNr());
        personTrainingDAO.insert(training);
    }

    private boolean areMandatoryFieldsFiled() {
        if (courseNameSpinner.getSelectedItem() == null) {
            Toaster.show(this, getEmptyFieldText(R.string.course_name));
            return false;
        }
        return true;
    }

    /**
     * Dirty when any copied field differs from the snapshot or the photo manager reports a change.
     */
    private boolean isDirty() {
        return !training.equalsTraining(originTraining) || photoViewManager.isDirty();
    }

    /**
     * Empty fields are stored as null and a missing spinner selection keeps the previous course.
     * The description from attachmentEdit is replaced by the first added photo's file name when
     * that photo has an image, and the image is stored as JPEG at quality 50; any later photos are
     * not stored.
     */
    private void updateTraining() {
        if (courseNameSpinner.getSelectedItem() != null) {
            training.setAusbildg(courseNameSpinner.getSelectedItem().toString());
        }
        training.setLehrgort(getString(ortAutoText));
        training.setEwAusb1(getString(reasonAutoText));
        training.setEwAusb2(getString(reasonSetbackAutoText));
        training.setAnmAnzahl(getInteger(countSetbackEdit));
        training.setKurzbezeichnung(getString(shortNameEdit));
        training.setFileDesc(getString(attachmentEdit));
        training.setVon(getString(fromEdit));
        training.setBis(getString(toEdit));
        training.setErfolg(getErfolg());
        training.setAngem(getString(signingInEdit));
        if (!photoViewManager.getAddedPhotos().isEmpty()) {
            final PhotoView attachedPhoto = (PhotoView) photoViewManager.getAddedPhotos().get(0);
            if (attachedPhoto != null && attachedPhoto.getImageToSave() != null) {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                attachedPhoto
                    .getImageToSave()
                    .compress(Bitmap.CompressFormat.JPEG, 50, baos);
                training.setFileDesc(attachedPhoto.getFileName());
                training.setFileData(baos.toByteArray());
            }
        }
    }

    /**
     * An empty field maps to null, the value an unset training field holds.
     */
    private String getString(EditText editText) {
        if (editText.getText().toString().isEmpty()) {
            return null;
        }
        return editText.getText().toString();
    }

    private Integer getInteger(EditText editText) {
        if (editText.getText().toString().isEmpty()) {
            return null;
        }
        return Integer.valueOf(editText.getText().toString());
    }

    /**
     * Returns the first checked radio in this order, or null when none is checked.
     */
    private Integer getErfolg() {
        if (signedInRadio.isChecked()) {
            return 0;
        } else if (successfulRadio.isChecked()) {
            return 1;
        } else if (notSuccessfulRadio.isChecked()) {
            return 2;
        }
        return null;
    }

    /**
     * Clears the description and data both in the field and in the training and shows the
     * add-photo prompt again, so a later updateTraining keeps them null unless another photo is
     * added.
     */
    public void onImageRemoved() {
        addPhotoLayout.setVisibility(View.VISIBLE);
        attachmentEdit.setText(null);
        training.setFileDesc(null);
        training.setFileData(null);
    }

}
