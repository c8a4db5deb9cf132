/*
 * Shows one qualification record of a person, read from the launching intent, and lets the user
 * edit it when the intent asks for edit mode; if no record is passed, a new one is created.
 * onCreate fills the views from the record, may set up a photo attachment, then enables or
 * disables the collected views and hooks title changes to recompute the valid-until date. The
 * working record is compared with the baseline taken at start to decide whether leaving asks about
 * discarding changes. Saving copies the view contents back into the record, clears the in-termine
 * flag on related records, then inserts or updates through the DAO.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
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
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person.PersonQualificationDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MenuName;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MenuOption;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.PersonQualification;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.CancelChangesDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class PersonQualificationActivity extends Activity {

    /**
     * When false, every view in edits is disabled, the save menu item is hidden and no title
     * listener is attached.
     */
    private boolean editMode;
    /**
     * True when the intent carried no record, so saving inserts instead of updating and the status
     * defaults to successful.
     */
    private boolean createMode;
    private GalnenorApp app;
    /**
     * Shared by all date fields: each picker opens at the last date picked in any of them,
     * starting from the current date.
     */
    private Calendar myCalendar = Calendar.getInstance();
    private PersonQualificationDAO personQualificationDAO;
    private PersonQualification qualification;
    private PersonQualification originQualification;
    private PhotoViewManager photoViewManager;
    private LinearLayout addPhotoLayout;
    private Person person;
    /**
     * Views that setEditableViews enables or disables together; a view must be added here to
     * follow the edit mode.
     */
    private List<View> edits = new LinkedList<>();
    private Spinner titleSpinner;
    private EditText shortNameEdit;
    private EditText attachmentEdit;
    private EditText finishedOnEdit;
    private EditText validUntilEdit;
    private EditText beginningEdit;
    private RadioButton signedInRadio;
    private RadioButton notSuccessfulRadio;
    private RadioButton successfulRadio;
    private EditText signingInEdit;
    private CheckBox termMonitoringCheckBox;
    private LinearLayout noInTermineLayout;
    private AutoCompleteTextView ortAutoText;
    private AutoCompleteTextView info1AutoText;
    private AutoCompleteTextView info2AutoText;
    private AutoCompleteTextView keywordAutoText;
    /**
     * Starts false so the title spinner's first selection callback, which reports the initial
     * selection, does not overwrite the stored valid-until date.
     */
    private boolean calculateValidUntil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_qualification);

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        app = (GalnenorApp) getApplication();
        personQualificationDAO = new PersonQualificationDAO(app);
        photoViewManager = new PhotoViewManager(this);

        // Missing extra means read-only.
        editMode = getIntent().getBooleanExtra("editMode", false);
        person = (Person) getIntent().getSerializableExtra("person");

        // Order matters: the record must exist before the views read from it, the attachment view
        // must join edits before setEditableViews runs, and the title listener is attached last,
        // after the spinner's selection is set.
        initQualification();
        initEdits();
        initAttachment();
        setEditableViews(editMode);
        initValidUntilCalculation();
    }

    private void initQualification() {
        qualification = (PersonQualification) getIntent().getSerializableExtra("qualification");
        if (qualification == null) {
            qualification = new PersonQualification();
            createMode = true;
        }
        // Baseline that isDirty compares the working record against.
        originQualification = qualification.copy();
    }

    private void initEdits() {
        /* Untersuchung ****************/
        titleSpinner = initSpinnerEdit(R.id.qualification_title_spinner, originQualification.getUntersuch(), MenuName.BEZEICHNUNG_DER_UNTERSUCHUNG);
        edits.add(titleSpinner);

        /* Ort*/
        ortAutoText = initAutocompleteText(R.id.qualification_ort, originQualification.getOrt(), null);
        edits.add(ortAutoText);

        /* Auflagen zur Untersuchung*/
        info1AutoText = initAutocompleteText(R.id.qualification_info1, originQualification.getEwUnter1(), MenuName.AUFLAGEN_UNTERSUCHUNG);
        edits.add(info1AutoText);

        info2AutoText = initAutocompleteText(R.id.qualification_info2, originQualification.getUasInfo(), MenuName.AUFLAGEN_UNTERSUCHUNG2);
        edits.add(info2AutoText);

        keywordAutoText = initAutocompleteText(R.id.qualification_requirements_keyword, originQualification.getAuflage(), MenuName.AUFLAGEN_STICHWORT);
        edits.add(keywordAutoText);

        /* Kurzbezeichnung*/
        shortNameEdit = initClassicEdit(R.id.qualification_shortname, qualification.getKurzbezeichnung());
        edits.add(shortNameEdit);

        /* Beendet am, Läuft ab am, Untersuchungsende********/
        finishedOnEdit = initDateEdit(R.id.qualification_finished_on, qualification.getVon());
        edits.add(finishedOnEdit);

        validUntilEdit = initDateEdit(R.id.qualification_valid_until, qualification.getBis());
        edits.add(validUntilEdit);

        beginningEdit = initDateEdit(R.id.qualification_beginning, qualification.getEnde());
        edits.add(beginningEdit);

        initInTermineData();
        initStatusGroup();
    }

    private Spinner initSpinnerEdit(int resourceId, String defaultValue, MenuName menuName) {
        Spinner spinner = (Spinner) findViewById(resourceId);
        MenuItemsAdapter adapter = MenuItemsAdapter.createMenuOptionAdapter(app, menuName);
        spinner.setAdapter(adapter);
        // A stored title that is not among the menu options is appended so the spinner can still
        // show it.
        if (defaultValue != null && adapter.getPosition(defaultValue) == -1){
            adapter.add(defaultValue);
        }
        spinner.setSelection(adapter.getPosition(defaultValue));
        return spinner;
    }

    private AutoCompleteTextView initAutocompleteText(int resourceId, String defaultValue, MenuName menuName) {

        AutoCompleteTextView autoText = (AutoCompleteTextView) findViewById(resourceId);

        // A null menu name selects the place adapter instead of a menu option adapter; only the
        // Ort field uses this.
        autoText.setAdapter(menuName != null ? MenuItemsAdapter.createMenuOptionAdapter(app, menuName) : MenuItemsAdapter.createMenuPlaceAdapter(app));
        autoText.setText(defaultValue);
        return autoText;
    }

    private EditText initClassicEdit(int resourceId, String defaultValue) {
        EditText edit = (EditText) findViewById(resourceId);
        edit.setText(defaultValue);
        return edit;
    }

    private EditText initDateEdit(int resourceId, String defaultValue) {
        final EditText edit = (EditText) findViewById(resourceId);
        edit.setText(defaultValue);
        // Lets the first tap give focus, which opens the picker through the focus listener; the
        // click listener covers later taps on an already focused field, which raise no focus
        // change.
        edit.setFocusableInTouchMode(true);

        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showDatePicker(edit);
                }
            }
        });
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (edit.isFocused()) {
                    showDatePicker(edit);
                }
            }
        });
        return edit;
    }

    /**
     * Opens a picker at the shared calendar's date; choosing a date is handled by the listener
     * from getDateListener.
     */
    private void showDatePicker(final EditText edit) {
        final DatePickerClearDialog datePickerClearDialog = new DatePickerClearDialog(this,
                getDateListener(edit), myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerClearDialog.show();

        // Button handlers are replaced after show(), since the dialog's buttons are only available
        // once shown; the neutral button empties the field, and emptying valid-until hides the
        // term-monitoring views.
        datePickerClearDialog.getButton(DatePickerDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit.setText("");
                datePickerClearDialog.cancel();
                if (edit.getId() == R.id.qualification_valid_until) {
                    setInTermineViews();
                }
            }
        });
        // The negative button only closes the dialog, leaving the field unchanged.
        datePickerClearDialog.getButton(DatePickerDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerClearDialog.cancel();
            }
        });
    }

    private DatePickerDialog.OnDateSetListener getDateListener(final EditText edit) {
        return new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // Ignores callbacks delivered while the picker is not on screen, so the field is
                // written only for a visible choice.
                if (view.isShown()) {
                    myCalendar.set(Calendar.YEAR, year);
                    myCalendar.set(Calendar.MONTH, monthOfYear);
                    myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    edit.setText(DateConverter.getDbFormattedDate(myCalendar.getTime()));

                    // A new finished-on date derives valid-until first, so the term-monitoring
                    // check then sees the new valid-until value.
                    if (edit.getId() == R.id.qualification_finished_on) {
                        recalculateValidUntil();
                        setInTermineViews();
                    }
                    if (edit.getId() == R.id.qualification_valid_until) {
                        setInTermineViews();
                    }

                }

            }

        };
    }

    private CheckBox initCheckbox(int resourceId, boolean defaultValue) {
        CheckBox checkBox = (CheckBox) findViewById(resourceId);
        checkBox.setChecked(defaultValue);
        return checkBox;
    }

    private void initInTermineData() {

        // A null flag counts as unchecked; only the value 1 checks the box, so 0 or 2 both leave
        // it unchecked.
        termMonitoringCheckBox = initCheckbox(R.id.qualification_term_monitoring, qualification.getInTermine() == null ? false : qualification.getInTermine() == 1);
        edits.add(termMonitoringCheckBox);
        noInTermineLayout = (LinearLayout) findViewById(R.id.no_term_layout);
        // Relies on titleSpinner and validUntilEdit, which initEdits sets up before calling this
        // method.
        setInTermineViews();
    }

    /**
     * With no valid-until date, both the checkbox and the notice are hidden; otherwise
     * updateInTermine picks which one to show.
     */
    private void setInTermineViews() {
        if (validUntilEdit.getText().toString().isEmpty()) {
            termMonitoringCheckBox.setVisibility(View.GONE);
            noInTermineLayout.setVisibility(View.GONE);
        } else {
            updateInTermine();
        }
    }

    /**
     * Asks the DAO how many newer qualifications exist for this person and the selected title,
     * given this record's id and the valid-until text; if any, term monitoring is unchecked and
     * replaced by the notice.
     */
    private void updateInTermine() {
        String title = titleSpinner.getSelectedItem().toString();
        String validUntil = validUntilEdit.getText().toString();

        if (personQualificationDAO.getCountOfNewerQualifications(person.getId(), qualification.getId(), title, validUntil) > 0) {
            termMonitoringCheckBox.setChecked(false);
            termMonitoringCheckBox.setVisibility(View.GONE);
            noInTermineLayout.setVisibility(View.VISIBLE);
        } else {
            termMonitoringCheckBox.setVisibility(View.VISIBLE);
            noInTermineLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Collects the three status radios and the signing-in date; a new record starts as successful,
     * an existing one with a null status selects none.
     */
    private void initStatusGroup() {
        signedInRadio = (RadioButton) findViewById(R.id.radio_status_signed_in);
        edits.add(signedInRadio);
        notSuccessfulRadio = (RadioButton) findViewById(R.id.radio_status_not_successful);
        edits.add(notSuccessfulRadio);
        successfulRadio = (RadioButton) findViewById(R.id.radio_status_successful);
        edits.add(successfulRadio);

        if (createMode) {
            selectRightRadio(2);
        } else {
            selectRightRadio(qualification.getErfolg() != null ? qualification.getErfolg() : -1);
        }

        signingInEdit = initDateEdit(R.id.qualification_status_signing_date, qualification.getAngem());
        edits.add(signingInEdit);


        // Hiding the layout leaves the views in edits, so getErfolg and the signing-in date are
        // still read and saved.
        if (!app.getSystemInfo().getAllowedSigningInData()) {
            findViewById(R.id.qualification_status_layout).setVisibility(View.GONE);
        }
    }

    // 0 = signed in, 1 = not successful, 2 = successful
    private void selectRightRadio(int erfolg) {
        // Values outside 0 to 2, such as the -1 passed for a null status, check no radio.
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

    /**
     * Shows either the plain description field or the photo component, never both.
     */
    private void initAttachment() {
        /*****Attachment */
        attachmentEdit = initClassicEdit(R.id.qualification_attachment, qualification.getFileDesc());
        edits.add(attachmentEdit);
        // Reads as createMode || (editMode && canDisplayAttachment()): a new record always gets
        // the photo component, an existing one only in edit mode and when canDisplayAttachment
        // allows it.
        if (createMode || editMode && canDisplayAttachment()) {
            attachmentEdit.setVisibility(View.GONE);
            LinearLayout layout = (LinearLayout) findViewById(R.id.qualification_attachment_layout);

            LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.photo_component, null, false);
            layout.setVisibility(View.VISIBLE);
            layout.addView(linearLayout);
            photoViewManager.initLayout();

            addPhotoLayout = (LinearLayout) findViewById(R.id.add_photo_layout);

            // On this device type no camera button is set up, so initGalleryButton displays the
            // stored photo instead.
            if (!GalnenorApp.isMC33xZebra()) {
                initAddPhotoButton(linearLayout);
            }

            initGalleryButton(linearLayout);
        }
    }

    /**
     * False only when a description is stored without image data, e.g. a description with null
     * data, in which case the text field stays visible instead.
     */
    private boolean canDisplayAttachment() {
        return (qualification.getFileDesc() == null || qualification.getFileData() != null) ? true : false;
    }

    /**
     * Makes the camera button visible and shows the stored photo if there is one, or the add-photo
     * area if not.
     */
    private void initAddPhotoButton(LinearLayout linearLayout) {
        Button button = (Button) linearLayout.findViewById(R.id.add_photo_button);
        button.setVisibility(View.VISIBLE);

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                photoViewManager.openCamera();
            }
        });

        if (qualification.getFileData() != null) {
            displayPhoto();
        } else {
            addPhotoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens a system chooser for any image; the result comes back through onActivityResult with
     * the same request code.
     */
    private void initGalleryButton(LinearLayout linearLayout) {

        Button button = (Button) linearLayout.findViewById(R.id.gallery);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), 147852380);
            }
        });

        if (qualification.getFileData() != null) {
            // Without the camera button, the stored photo is shown from here instead.
            if (GalnenorApp.isMC33xZebra()) {
                displayPhoto();
            }
        } else {
            addPhotoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The background step only posts the work back to the UI thread, so the stored image is added
     * on the UI thread after the current call returns.
     */
    private void displayPhoto() {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        photoViewManager.addOriginImage(qualification.getFileData(), qualification.getFileDesc(), true);

                    }
                });
                return null;
            }

            protected void onPostExecute(Void result) {
            }
        }.execute();
    }

    private void setEditableViews(boolean editable) {
        for (View view : edits) {
            setEditableView(view, editable);
        }
        // Runs after the loop so the description field stays disabled even in edit mode; the
        // description changes only through photos.
        setEditableView(attachmentEdit, false);
    }

    private void setEditableView(View view, boolean editable) {
        view.setFocusable(editable);
        view.setClickable(editable);
        view.setEnabled(editable);
    }

    /********MENU ********/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.person_qualification, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The save item appears only in edit mode; a failed save keeps the screen open, since
        // areMandatoryFieldsFiled has already shown the missing field.
        menu.findItem(R.id.action_save).setVisible(editMode).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (save()) {
                    Intent intent = new Intent();
                    // Passes this fixed result code to the caller after a successful save.
                    setResult(8113777, intent);
                    finish();
                }
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The views are copied into the working record first so the dirty check sees the current
        // input; nothing is written to the database here.
        updateQualification();
        if (isDirty()) {

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PersonQualificationActivity.super.onBackPressed();
                }
            };
            // The dialog's listener leaves through the base implementation, skipping the dirty
            // check again.
            new CancelChangesDialog(this, dialogClickListener, null).show();

        } else {

            super.onBackPressed();
        }

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // The first request code is treated as a camera capture; the second matches the gallery
        // chooser started in initGalleryButton.
        if (requestCode == 147852369 && resultCode == RESULT_OK) {
            photoViewManager.addCapturedImage(true);
            addPhotoLayout.setVisibility(View.GONE);
        } else if (requestCode == 147852380 && resultCode == RESULT_OK) {
            // A gallery result without data is ignored and the add-photo area stays as it was.
            if (imageReturnedIntent != null) {
                Uri rawImageUri = imageReturnedIntent.getData();
                photoViewManager.addGalleryImage(rawImageUri, getContentResolver());
                addPhotoLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Public so the photo component can report a removed image; it clears the description and data
     * on the working record and shows the add-photo area again.
     */
    public void onImageRemoved() {
        addPhotoLayout.setVisibility(View.VISIBLE);
        attachmentEdit.setText(null);
        qualification.setFileDesc(null);
        qualification.setFileData(null);
    }

    /**
     * Returns false without writing anything when a mandatory field is empty.
     */
    private boolean save() {
        if (areMandatoryFieldsFiled()) {
            updateQualification();
            // Runs before the insert or update, so if the lookup also returns this record, the
            // following write of this record restores its own flag.
            updateInTermineForOtherQualifications();

            if (createMode) {
                insertQualification();
            } else {
                personQualificationDAO.update(qualification);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * When this record is flagged, every record the DAO returns for this person and title is set
     * to 0 and written without logging.
     */
    private void updateInTermineForOtherQualifications() {
        if (qualification.getInTermine() == 1) {
            List<PersonQualification> otherInTermineQualifications = personQualificationDAO.findByPersonAndTitle(person.getId(), qualification.getUntersuch());
            for (PersonQualification qual : otherInTermineQualifications) {
                qual.setInTermine(0);
                personQualificationDAO.updateWithoutLogging(qual);
            }
        }
    }

    /**
     * The new id is the highest running number for this table plus one, e.g. 41 gives 42; the
     * record is tied to the person and marked local.
     */
    private void insertQualification() {
        int maxLfnrInSystem = app.getColumnValueGenerator().getMaxLfdNr("PV_UNTSU");
        qualification.setId(maxLfnrInSystem + 1);
        qualification.setPersonId(person.getId());
        qualification.setLocal(1);
        personQualificationDAO.insert(qualification);
    }

    /**
     * Checks the title first, then finished-on, and toasts only the first missing one.
     */
    private boolean areMandatoryFieldsFiled() {
        if (titleSpinner.getSelectedItem() == null) {
            Toaster.show(this, getEmptyFieldText(R.string.title));
            return false;
        }
        if(finishedOnEdit.getText().toString().isEmpty()){
            Toaster.show(this, getEmptyFieldText(R.string.finished_on));
            return false;
        }
        return true;
    }

    /**
     * Builds a two-line message: the empty-field text, then the addition text followed by the
     * field name.
     */
    private String getEmptyFieldText(int field) {
        return getString(R.string.field_cannto_be_empty) + "\n" + getString(R.string.addition) + " " + getString(field);
    }

    /**
     * Also dirty when the photo component reports changes, even if the record's fields are equal.
     */
    private boolean isDirty() {
        return !qualification.equalsQualification(originQualification) || photoViewManager.isDirty();
    }

    /**
     * Empty text fields become null in the record; a title is copied only when one is selected.
     */
    private void updateQualification() {

        if(titleSpinner.getSelectedItem() != null) {
            qualification.setUntersuch(titleSpinner.getSelectedItem().toString());
        }

        qualification.setOrt(getString(ortAutoText));
        qualification.setEwUnter1(getString(info1AutoText));
        qualification.setUasInfo(getString(info2AutoText));
        qualification.setAuflage(getString(keywordAutoText));
        qualification.setKurzbezeichnung(getString(shortNameEdit));
        qualification.setFileDesc(getString(attachmentEdit));
        qualification.setVon(getString(finishedOnEdit));
        qualification.setBis(getString(validUntilEdit));
        qualification.setEnde(getString(beginningEdit));
        qualification.setErfolg(getErfolg());
        qualification.setAngem(getString(signingInEdit));
        qualification.setInTermine(termMonitoringCheckBox.isChecked() ? 1 : 0);
        // Only the first added photo is stored; its file name replaces the description set above
        // from the text field.
        if (!photoViewManager.getAddedPhotos().isEmpty()) {
            PhotoView photoView = photoViewManager.getAddedPhotos().get(0);

            if (photoView != null && photoView.getImageToSave() != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Compressed as JPEG at quality 50 before being stored as bytes.
                photoView.getImageToSave().compress(Bitmap.CompressFormat.JPEG, 50, stream);
                qualification.setFileDesc(photoView.getFileName());
                qualification.setFileData(stream.toByteArray());
            }
        }
    }

    /**
     * Maps empty text to null so the record holds null rather than empty strings.
     */
    private String getString(EditText edit) {
        return edit.getText().toString().isEmpty() ? null : edit.getText().toString();
    }

    /**
     * Inverse of selectRightRadio; returns null when no radio is checked.
     */
    private Integer getErfolg() {
        if (signedInRadio.isChecked()) {
            return 0;
        }
        if (notSuccessfulRadio.isChecked()) {
            return 1;
        }
        if (successfulRadio.isChecked()) {
            return 2;
        }
        return null;

    }

    /**
     * Registered only in edit mode; a title change refreshes the term-monitoring views and, after
     * the initial callback, recomputes valid-until.
     */
    private void initValidUntilCalculation() {
        if (editMode) {
            titleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    setInTermineViews();
                    if (calculateValidUntil) {
                        recalculateValidUntil();
                    } else {
                        calculateValidUntil = true;
                    }


                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    /**
     * Looks up the menu option of the selected title and derives valid-until from finished-on; an
     * empty finished-on or a null result leaves the field unchanged.
     */
    private void recalculateValidUntil() {

        MenuItemsAdapter spinnerAdapter = (MenuItemsAdapter) titleSpinner.getAdapter();
        MenuOption menuOption = spinnerAdapter.getMenuOptions(titleSpinner.getSelectedItem().toString());

        if (!finishedOnEdit.getText().toString().isEmpty()) {
            Date finishedOnDate = DateConverter.extractDateFromDbDate(finishedOnEdit.getText().toString());
            String validUntil = calculateValidUntil(menuOption, finishedOnDate);
            if (validUntil != null) {
                validUntilEdit.setText(validUntil);
            }
        }

    }

    /**
     * Picks the rule by the option's interval type 1, 2 or 3; any other type falls back to the
     * plain interval.
     */
    private String calculateValidUntil(MenuOption option, Date date) {
        switch (option.getIntervalltyp()) {
            case 1:
                return calculateValidUntilForIntervalTyp1(option, date);
            case 2:
                return calculateValidUntilForIntervalTyp2(option, date);
            case 3:
                return calculateValidUntilForIntervalTyp3(option, date);
        }
        return calculateValidUntilForAnotherIntervalTyp(option, date);
    }

    /**
     * Uses Intervall2 once the person has reached Intervallalter; an Intervallalter of 0 turns the
     * age rule off. E.g. Intervallalter 50: age 52 uses Intervall2, age 40 uses Intervall.
     */
    private String calculateValidUntilForIntervalTyp1(MenuOption option, Date date) {
        int personAge = getPersonAge();
        if (personAge >= option.getIntervallalter() && option.getIntervallalter() != 0) {
            return DateUtils.increaseDate(date, 0, option.getIntervall2(), 0);
        } else {
            return DateUtils.increaseDate(date, 0, option.getIntervall(), 0);
        }
    }

    /**
     * Intervall2 applies when the DAO finds no earlier finished qualification for the person; the
     * DAO gets only the person id and the date, not the title.
     */
    private String calculateValidUntilForIntervalTyp2(MenuOption option, Date date) {
        String finishedOn = DateConverter.getDbFormattedDate(date);
        // The date is passed in the database format used for stored dates.
        int countByPersonWithFinishedLowerDate = personQualificationDAO.getCountByPersonWithFinishedLowerDate(person.getId(), finishedOn);
        if (countByPersonWithFinishedLowerDate == 0) {
            return DateUtils.increaseDate(date, 0, option.getIntervall2(), 0);
        } else {
            return DateUtils.increaseDate(date, 0, option.getIntervall(), 0);
        }
    }

    /**
     * Starts from the last day of the date's year and adds Intervall2 as the last amount of
     * increaseDate, unlike the other rules, which use the middle one.
     */
    private String calculateValidUntilForIntervalTyp3(MenuOption option, Date date) {
        Date lastDayOfYearFromDate = DateUtils.getLastDayOfYearFromDate(date);
        return DateUtils.increaseDate(lastDayOfYearFromDate, 0, 0, option.getIntervall2());
    }

    /**
     * A zero or negative interval gives null, so recalculateValidUntil keeps the current
     * valid-until text.
     */
    private String calculateValidUntilForAnotherIntervalTyp(MenuOption option, Date date) {
        if (option.getIntervall() > 0) {
            return DateUtils.increaseDate(date, 0, option.getIntervall(), 0);
        } else {
            return null;
        }
    }

    /**
     * Age is derived from the person's Geburt field, which is parsed from the database date
     * format.
     */
    private int getPersonAge() {
        Date dateFromBirth = DateConverter.extractDateFromDbDate(person.getGeburt());
        return DateUtils.getAgeFromBirthDate(dateFromBirth);
    }
}
