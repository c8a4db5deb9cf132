/*
 * Shows one Mangel record, passed in as a serialized intent extra, together with the Device it
 * belongs to, and lets the user edit and save it. onCreate binds the views, fills them from the
 * Mangel and Device through fillData, builds the text spinners and locks the form when the record
 * may not change or is gesperrt. onStart then builds the status spinner, which keeps the erledigt
 * date in step with the ERLEDIGT status. Saving copies each view back into the same Mangel object,
 * writes it through MangelDAO and stores each attached photo as a JPEG Document keyed by the
 * Mangel's LfdNr. The back key compares every view with the Mangel's stored values and asks before
 * discarding changes.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.DeviceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.DatePickerClearDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.DecimalEditText;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.PhotoView;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.PhotoViewManager;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.mangel.MangelStatusAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DocumentDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MangelDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MenuOptionDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.UserDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Document;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Mangel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MangelStatus;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.CancelChangesDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.YesNoDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class MangelDeviceActivity extends Activity {

    /**
     * Application object, passed to every DAO and read for system info such as the logged user
     * name and whether a km reading is required.
     */
    private GalnenorApp app;

    private EditText reportedAtKmEdit;
    private DecimalEditText reportedAtHEdit;
    private EditText mangelPrio;
    private Spinner shortTextSpinner;
    private EditText shortTextEdit;
    private EditText noteEdit;
    private Spinner reportingPerson;
    private Spinner reportingOrganis;
    private TextView mangelNr;
    private TextView deviceIdent;
    private EditText reportedOnDate;
    private EditText reportedOnTime;
    private EditText mangelErledigen;
    private EditText mangelErledigt;
    private CheckBox gesperrtCheckbox;
    private CheckBox einsetzCheckbox;
    private Spinner statusSpinner;
    private Spinner todoOrganis;
    private Spinner todoUser;
    private Spinner mangelUrsachenSpinner;
    private EditText mangelUrsachenEdit;
    private Spinner mangelSchadenSpinner;
    private EditText mangelSchadenEdit;
    private Spinner mangelFktStatusSpinner;
    private EditText mangelFktStatusEdit;
    /**
     * Locale date format from DateUtils, used by the date picker listener to write the chosen date
     * into a field.
     */
    private DateFormat dateFormat;
    /**
     * Shared by all three date fields, so each picker opens at the last date chosen in any field
     * (today at first), not at that field's own value.
     */
    private final Calendar myCalendar = Calendar.getInstance();
    /**
     * Holds the photos taken or picked for this record; it is created in onCreate only after init
     * has run.
     */
    private PhotoViewManager photoViewManager;
    private ScrollView scrollView;

    /**
     * The record being edited; save writes the form into this object, and until then the dirty
     * checks compare the form against its values.
     */
    private Mangel mangel;
    private Device device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mangel_device);

        app = (GalnenorApp) getApplication();

        // The intent must carry the Mangel under the key "mangel"; its device id loads the Device
        // whose module, art and type names fillData shows.
        mangel = IntentCompatEx.getSerializableExtra(getIntent(), "mangel", Mangel.class);
        device = new DeviceDAO(app).find(mangel.getDeviceId());
        dateFormat = DateUtils.getDateFormat(getApplicationContext());

        // init binds every view and fills it, so it has to run before focus, scrolling and the
        // photo buttons touch those views.
        init();
        shortTextEdit.requestFocus();
        scrollToAsync(0, 0);
        // Keeps the soft keyboard closed on entry even though the short text field has just taken
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        photoViewManager = new PhotoViewManager(this);
        initCameraButton();
        initGalleryButton();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including a return from DeviceActivity, and selects the Mangel's
        // stored status each time, so a status picked but not yet saved is replaced by the stored
        // one.
        createStatusSpinner();
    }

    private void init() {
        scrollView = findViewById(R.id.mangel_scroll_view);
        deviceIdent = findViewById(R.id.mangel_device_ident);
        reportedAtKmEdit = findViewById(R.id.reported_at_km);
        reportedAtHEdit = findViewById(R.id.reported_at_h);
        shortTextEdit = findViewById(R.id.short_text);
        shortTextSpinner = findViewById(R.id.short_text_spinner);
        noteEdit = findViewById(R.id.note);
        reportingPerson = findViewById(R.id.reporting_person);
        reportedOnDate = findViewById(R.id.reported_on_date);
        reportedOnTime = findViewById(R.id.reported_on_time);
        todoOrganis = findViewById(R.id.todo_organis);
        todoUser = findViewById(R.id.todo_user);
        mangelErledigen = findViewById(R.id.mangel_erledigen);
        mangelErledigt = findViewById(R.id.mangel_erledigt);
        // The done date is editable at first only when the stored status reads ERLEDIGT; later the
        // status spinner listener keeps this in step.
        mangelErledigt.setEnabled(mangel.getMangelStatus().toString().equals("ERLEDIGT"));
        mangelPrio = findViewById(R.id.mangel_prio);
        mangelUrsachenSpinner = findViewById(R.id.mangel_ursachen_spinner);
        mangelUrsachenEdit = findViewById(R.id.mangel_ursachen);
        mangelSchadenSpinner = findViewById(R.id.mangel_schaden_spinner);
        mangelSchadenEdit = findViewById(R.id.mangel_schaden);
        mangelFktStatusSpinner = findViewById(R.id.mangel_fkt_status_spinner);
        mangelFktStatusEdit = findViewById(R.id.mangel_fkt_status);
        statusSpinner = findViewById(R.id.statusSpinner);
        reportingOrganis = findViewById(R.id.reporting_organis);
        mangelNr = findViewById(R.id.mangel_nr);
        gesperrtCheckbox = findViewById(R.id.gesperrt_checkbox);
        einsetzCheckbox = findViewById(R.id.einsetz_checkbox);
        // The flags are stored as integers; initCheckbox checks the box only for the value 1.
        initCheckbox(gesperrtCheckbox, mangel.getGesperrt());
        initCheckbox(einsetzCheckbox, mangel.getFunktion());
        initDatePicker(reportedOnDate);
        initTimePicker(reportedOnTime);
        initDatePicker(mangelErledigen);
        initDatePicker(mangelErledigt);

        // Opens DeviceActivity for this Mangel's device, but only when the ident field shows some
        // text; the device icon below does the same.
        deviceIdent.setOnClickListener(view -> {
            if (!Objects.equals(deviceIdent.getText().toString(), "")) {
                Intent intent = new Intent(this, DeviceActivity.class);
                intent.putExtra("_id", mangel.getDeviceId());
                startActivity(intent);
            }
        });

        View deviceImage = findViewById(R.id.icon_open_device);
        deviceImage.setOnClickListener(view -> {
            if (!Objects.equals(deviceIdent.getText().toString(), "")) {
                Intent intent = new Intent(this, DeviceActivity.class);
                intent.putExtra("_id", mangel.getDeviceId());
                startActivity(intent);
            }
        });

        // Runs last, because fillData and the spinner and lock steps it calls use every view bound
        // above.
        fillData();
    }

    private void initCheckbox(CheckBox checkBox, Integer activeCheckBox) {
        // Any value other than 1, such as 0 or 2, leaves the box unchecked.
        checkBox.setChecked(activeCheckBox == 1);
    }

    private void initTimePicker(EditText reportedOnTime) {
        reportedOnTime.setOnClickListener(v -> {
            Calendar mcurrentTime = Calendar.getInstance();
            int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
            int minute = mcurrentTime.get(Calendar.MINUTE);
            TimePickerDialog mTimePicker = new TimePickerDialog(this, (timePicker, selectedHour, selectedMinute) -> {
                // The time is zero-padded, so 9:05 is written as "09:05". The picker opens at
                // the current time, not at the field's value.
                reportedOnTime.setText(String.format(Locale.ROOT, "%02d:%02d", selectedHour, selectedMinute));
            }, hour, minute, true);
            mTimePicker.show();
        });
    }

    /**
     * Dates are picked in a dialog on click rather than typed; once disableEdits turns the field
     * off, clicks no longer open it.
     */
    private void initDatePicker(EditText datePicker) {
        datePicker.setOnClickListener(v -> showDatePicker(datePicker));
    }

    private void initCameraButton() {
        Button cameraButton = findViewById(R.id.camera);
        // On devices where this app check returns true, the camera button is hidden and only the
        // gallery can add photos.
        if (GalnenorApp.isMC33xZebra()) {
            cameraButton.setVisibility(View.GONE);
        } else {
            cameraButton.setOnClickListener(view -> {
                photoViewManager.openCamera();
            });
        }
    }

    private void initGalleryButton() {
        Button galleryButton = findViewById(R.id.gallery);
        galleryButton.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // This request code is the one onActivityResult matches to add the picked image.
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 147852380);
        });
    }

    private DatePickerDialog.OnDateSetListener getDateListener(EditText datePicker) {
        return (view, year, monthOfYear, dayOfMonth) -> {
            // Writes the date only while the picker's view is shown; monthOfYear is zero-based as
            // in Calendar, so 0 is January.
            if (view.isShown()) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // myCalendar keeps the chosen date, which is why the next picker in any field
                // opens there.
                datePicker.setText(dateFormat.format(myCalendar.getTime()));
            }
        };
    }

    private void showDatePicker(final EditText datePicker) {
        final DatePickerClearDialog dpd = new DatePickerClearDialog(this, getDateListener(datePicker),
                myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
        // The dialog is shown first because its buttons exist only after show, and getButton below
        // needs them.
        dpd.show();
        // The neutral button empties the field and closes the dialog without taking a date, which
        // is how a date is removed.
        dpd.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(view -> {
            datePicker.setText("");
            dpd.cancel();
        });
        dpd.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(view -> {
            dpd.cancel();
        });
    }

    private void scrollToAsync(final int x, final int y) {
        Thread thread = new Thread(() -> {
            // wait for async operations before scrolling
            try {
                // Half a second, taken on a background thread so the UI thread is not blocked; the
                // scroll itself is posted back to the UI thread.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            runOnUiThread(() -> scrollView.scrollTo(x, y));
        });
        thread.start();
    }

    private void fillData() {
        // A new record with no number shows "<NEU>"; since that text is not empty it passes the
        // mandatory number check, and save never stores it because it tests getMangelNumber first.
        if (mangel.getMangelNumber() != null) {
            mangelNr.setText(String.valueOf(mangel.getMangelNumber()));
        } else {
            mangelNr.setText("<NEU>");
        }

        // String.valueOf turns a null ident into the text "null", which counts as non-empty for
        // the device click handlers.
        deviceIdent.setText(String.valueOf(mangel.getIdent()));

        // Joined with ", " into a single line, in the order module, art, type.
        String formattedMessage = device.getModul().getBezeich() + ", " + device.getArt().getBezeich() + ", " + device.getTyp().getBezeich();
        ((TextView) findViewById(R.id.modul_art_typ)).setText(formattedMessage);
        ((TextView) findViewById(R.id.place)).setText(mangel.getStandort());
        reportedOnTime.setText(mangel.getUhrzeit());
        shortTextEdit.setText(mangel.getMangelText());
        noteEdit.setText(mangel.getBemerkung());

        // A prio of 0 or below shows an empty field; isPriorityDirty treats a stored 0 with an
        // empty field as unchanged.
        if (mangel.getPrio() > 0) {
            mangelPrio.setText(String.valueOf(mangel.getPrio()));
        } else {
            mangelPrio.setText("");
        }

        // A stored 0 leaves the km field empty, so 0 and "not reported" look the same.
        if (mangel.getAktKm() != 0) {
            reportedAtKmEdit.setText(String.valueOf(mangel.getAktKm()));
        }

        // The km row is hidden unless the module's IntNr is exactly "600"; because
        // areMandatoryFieldsFiled checks visibility, a hidden km field is never required.
        if (!"600".equals(device.getModul().getIntNr())) {
            findViewById(R.id.reported_at_km_view).setVisibility(View.GONE);
            reportedAtKmEdit.setVisibility(View.GONE);
        }

        // Hours follow the same rule: 0 leaves the field empty, otherwise the value goes in
        // through DecimalEditText.
        if (mangel.getAktH() != 0) {
            reportedAtHEdit.setTextWithDouble(mangel.getAktH());
        }

        // The hours row uses the same module test as the km row above.
        if (!"600".equals(device.getModul().getIntNr())) {
            findViewById(R.id.reported_at_h_view).setVisibility(View.GONE);
            reportedAtHEdit.setVisibility(View.GONE);
        }

        formatDates(reportedOnDate, mangel.getDatum());
        formatDates(mangelErledigen, mangel.getErledigenBis());
        formatDates(mangelErledigt, mangel.getErledigt());

        // The spinners are built before checkCanEdit so that disableEdits finds them filled and
        // can switch them off.
        fillSpinners();
        checkCanEdit();
    }

    private void formatDates(EditText datePicker, String date) {
        // First tries the stored string as a date DateConverter can show; if that gives null,
        // converts it to database form and then to local form. A null date leaves the field empty.
        if (date != null) {
            if (DateConverter.getLocalFormattedDate(date, this) != null) {
                datePicker.setText(DateConverter.getLocalFormattedDate(date, this));
            } else {
                datePicker.setText(DateConverter.getLocalFormattedDate(DateConverter.getDbFormattedDate(date, this), this));
            }
        } else {
            datePicker.setText("");
        }
    }

    private void checkCanEdit() {
        // Records the code may not change are locked at once; a gesperrt record is then handled
        // below as well, so both checks can lock the same form.
        if (!mangel.isCanChange()) {
            disableEdits();
        }

        if (mangel.getGesperrt() == 1) {
            // Admins get a yes/no warning whose ok listener locks the form; other users are locked
            // at once and told why in a toast.
            if (mangel.isAdmin()) {
                DialogInterface.OnClickListener okListener = (dialog, which) -> {
                    disableEdits();
                };
                YesNoDialog dialog = new YesNoDialog(this, null, okListener, getString(R.string.warning_dialog_title),
                        getString(R.string.locked_record_admin_message), R.string.positive, R.string.negative);
                dialog.show();
                // Set after show so a touch outside the dialog cannot close it without an answer.
                dialog.setCanceledOnTouchOutside(false);
            } else {
                disableEdits();
                Toaster.show(this, getString(R.string.locked_record_no_edit_message));
            }
        }
    }

    private void fillSpinners() {
        // Every add made by createSpinner goes into these lists, so the DAOs must return lists
        // that accept add.
        List<String> LandKuerzelList = new UserDAO(app).findAllUserNames();
        List<String> organisList = new UserDAO(app).findAllOrganis();
        List<String> mangelFktStatusList = new MenuOptionDAO(app).findMenuOptionByMenuName("MA_Funktionstuechtig");
        List<String> mangelUrsachenList = new MenuOptionDAO(app).findOptionByMenuNameAndMat("URSACHENCODE");
        List<String> mangelSchadenList = new MenuOptionDAO(app).findOptionByMenuNameAndMat("SCHADENSCODE");
        List<String> mangelTextList = new MenuOptionDAO(app).findOptionByMenuNameAndMat("MA_MANGEL");

        // Both organisation spinners get the same list object, so a saved value appended for one
        // also appears in the other; the two user spinners share their list in the same way.
        createSpinner(reportingOrganis, organisList, mangel.getErfassOrganisation());
        createSpinner(todoOrganis, organisList, mangel.getTodoOrganisation());
        createSpinner(todoUser, LandKuerzelList, mangel.getTodoUser());
        createSpinner(reportingPerson, LandKuerzelList, mangel.getFestgevon());
        createSpinnerWithEditText(mangelSchadenSpinner, mangelSchadenList, mangelSchadenEdit, mangel.getSchadenscode());
        createSpinnerWithEditText(mangelUrsachenSpinner, mangelUrsachenList, mangelUrsachenEdit, mangel.getUrsachencode());
        createSpinnerWithEditText(mangelFktStatusSpinner, mangelFktStatusList, mangelFktStatusEdit, mangel.getFktStatus());
        createSpinnerWithEditText(shortTextSpinner, mangelTextList, shortTextEdit, mangel.getMangelText());
    }

    private void createSpinner(Spinner spinner, List<String> stringList, String savedValue) {
        // Puts a blank first entry so that "nothing chosen" can be selected, then appends a saved
        // value missing from the options so it still shows. Example: options [A, B] and saved C
        // give ["", A, B, C], and C is selected at position 3.
        if (!stringList.contains("")) {
            stringList.add(0, "");
        }
        if (savedValue != null && !stringList.contains(savedValue)) {
            stringList.add(savedValue);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.mangel_spinner_item, stringList);
        spinner.setAdapter(adapter);
        int position = adapter.getPosition(savedValue);
        // without a saved value the empty entry is selected
        spinner.setSelection(savedValue == null ? adapter.getPosition("") : position);
    }

    /**
     * Pairs a spinner of suggested values with a free text field: the list is padded in the same
     * way as in createSpinner, and picking an entry copies it into the field that save reads.
     */
    private void createSpinnerWithEditText(Spinner spinner, List<String> stringList, final EditText editText, String savedValue) {
        if (!stringList.contains("")) {
            stringList.add(0, "");
        }
        if (savedValue != null && !stringList.contains(savedValue)) {
            stringList.add(savedValue);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.mangel_spinner_item, stringList);
        spinner.setAdapter(adapter);
        spinner.setSelection(adapter.getPosition(savedValue));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The chosen entry goes into the edit text and the spinner's own label is blanked,
                // so the value shows only once, in the field the user can still change.
                editText.setText(spinner.getSelectedItem().toString());
                ((TextView) view).setText(null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void createStatusSpinner() {
        MangelStatusAdapter adapter = new MangelStatusAdapter(this);
        statusSpinner.setAdapter(adapter);
        // Starts on the Mangel's stored status; the listener below also runs for this first
        // selection, so the done date is set up right away.
        int position = adapter.getPosition(mangel.getMangelStatus());
        statusSpinner.setSelection(position);

        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Keeps the done date tied to the status. Choosing ERLEDIGT enables the field and
                // fills in today when it is empty. Any other status disables and clears it, so a
                // done date is only saved together with ERLEDIGT.
                if (statusSpinner.getSelectedItem().toString().equals("ERLEDIGT")) {
                    mangelErledigt.setEnabled(true);
                    if (mangelErledigt.getText().toString().isEmpty()) {
                        // Today's date from DateUtils, converted to the same local form that
                        // formatDates shows.
                        mangelErledigt.setText(DateConverter.getLocalFormattedDate(DateUtils.getTodayDateString(), MangelDeviceActivity.this));
                    }
                } else {
                    mangelErledigt.setEnabled(false);
                    mangelErledigt.setText("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Turns off every input and both checkboxes; the date and time fields then no longer take
     * clicks, so their pickers cannot open.
     */
    private void disableEdits() {
        deviceIdent.setEnabled(false);
        reportingPerson.setEnabled(false);
        reportingOrganis.setEnabled(false);
        reportedOnDate.setEnabled(false);
        reportedOnTime.setEnabled(false);
        todoOrganis.setEnabled(false);
        todoUser.setEnabled(false);
        shortTextEdit.setEnabled(false);
        shortTextSpinner.setEnabled(false);
        noteEdit.setEnabled(false);
        statusSpinner.setEnabled(false);
        mangelErledigen.setEnabled(false);
        mangelErledigt.setEnabled(false);
        mangelPrio.setEnabled(false);
        mangelUrsachenEdit.setEnabled(false);
        mangelUrsachenSpinner.setEnabled(false);
        mangelSchadenEdit.setEnabled(false);
        mangelSchadenSpinner.setEnabled(false);
        mangelFktStatusEdit.setEnabled(false);
        mangelFktStatusSpinner.setEnabled(false);
        reportedAtKmEdit.setEnabled(false);
        reportedAtHEdit.setEnabled(false);
        gesperrtCheckbox.setEnabled(false);
        einsetzCheckbox.setEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the save action, which onOptionsItemSelected sends to save.
        getMenuInflater().inflate(R.menu.mangel, menu);
        return true;
    }

    private void save() {
        // When a check fails, a toast has already been shown and nothing is written, so the
        // activity stays open.
        if (areMandatoryFieldsFiled()) {
            mangel.setLfdNr(mangel.getLfdNr());
            mangel.setMangelText(shortTextEdit.getText().toString());
            mangel.setBemerkung(noteEdit.getText().toString());
            mangel.setDeviceId(device.getLfdNr());
            mangel.setUhrzeit(reportedOnTime.getText().toString());
            mangel.setFestgevon(spinnerEmptyString(reportingPerson));
            // An empty field is stored as null; any text must be a whole number, since
            // Integer.valueOf accepts nothing else.
            mangel.setAktKm(!reportedAtKmEdit.getText().toString().isEmpty()
                    ? Integer.valueOf(reportedAtKmEdit.getText().toString()) : null);
            // The selected item is cast to MangelStatus, which holds only while
            // MangelStatusAdapter supplies the spinner's items.
            if (!statusSpinner.getSelectedItem().toString().isEmpty()) {
                mangel.setMangelStatus((MangelStatus) statusSpinner.getSelectedItem());
            }
            // The shown number is written back only when the record already had one, so the
            // "<NEU>" text of a new record is never stored.
            if (!mangelNr.getText().toString().isEmpty() && mangel.getMangelNumber() != null) {
                mangel.setMangelNumber(mangelNr.getText().toString());
            }
            mangel.setAktH(reportedAtHEdit.getValueOfDouble());
            mangel.setIdent(deviceIdent.getText().toString());
            // An empty prio field leaves the stored prio as it was, and the text must parse as an
            // int.
            if (!mangelPrio.getText().toString().isEmpty()) {
                mangel.setPrio(Integer.parseInt(mangelPrio.getText().toString()));
            }
            mangel.setFktStatus(mangelFktStatusEdit.getText().toString());
            mangel.setErfassOrganisation(spinnerEmptyString(reportingOrganis));
            mangel.setTodoOrganisation(spinnerEmptyString(todoOrganis));
            mangel.setTodoUser(spinnerEmptyString(todoUser));
            mangel.setTodoPkUser(getNewTodoPkUser());
            mangel.setUrsachencode(mangelUrsachenEdit.getText().toString());
            mangel.setSchadenscode(mangelSchadenEdit.getText().toString());
            // Stored as 1 or 0, the same values initCheckbox and isCheckboxDirty read.
            mangel.setGesperrt(gesperrtCheckbox.isChecked() ? 1 : 0);
            mangel.setFunktion(einsetzCheckbox.isChecked() ? 1 : 0);
            setDates();

            // The record is updated first, then the photos are inserted under its LfdNr, then the
            // activity closes; a failing update stops the photos and the close.
            new MangelDAO(app).update(mangel);
            savePhotos();
            finish();
        }
    }

    private int getNewTodoPkUser() {
        int newTodo;
        if (!todoUser.getSelectedItem().toString().isEmpty()) {
            // An empty selection skips the lookup and gives 0, because spinnerEmptyString treats
            // the blank entry as no user.
            newTodo = new UserDAO(app).findUserIdByName(todoUser.getSelectedItem().toString());
        } else {
            newTodo = 0;
        }

        return newTodo;
    }

    private void setDates() {
        // Each local date string is turned back into database form; a field emptied with the clear
        // button is also passed through.
        mangel.setErledigenBis(DateConverter.getDbFormattedDate(mangelErledigen.getText().toString(), this));
        mangel.setErledigt(DateConverter.getDbFormattedDate(mangelErledigt.getText().toString(), this));
        mangel.setDatum(DateConverter.getDbFormattedDate(reportedOnDate.getText().toString(), this));
    }

    private void savePhotos() {
        // Each photo view becomes one new Document of type "MANGEL" for this record's LfdNr,
        // tagged with the logged user and today's date and time.
        if (photoViewManager != null) {
            DocumentDAO dao = new DocumentDAO(app);
            for (PhotoView photoView : photoViewManager.getPhotoViews()) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Quality 50 on the 0 to 100 JPEG scale, which trades image size against detail.
                photoView.getImageToSave().compress(Bitmap.CompressFormat.JPEG, 50, baos);
                // Create new document
                Document document = new Document(
                        "MANGEL",
                        mangel.getLfdNr(),
                        0,
                        photoView.getFileName(),
                        photoView.getFileName(),
                        baos.toByteArray(),
                        app.getSystemInfo().getLoggedUserUsername(),
                        DateUtils.getTodayDateString(),
                        DateUtils.getTodayTimeString());
                // Save document
                dao.insert(document);
            }
        }
    }

    // an empty selection is stored as null
    private String spinnerEmptyString(Spinner spinner) {
        // The blank first entry added by createSpinner is what the user picks to mean "nobody".
        if (spinner.getSelectedItem().toString().isEmpty()) {
            return null;
        }
        return spinner.getSelectedItem().toString();
    }

    private boolean areMandatoryFieldsFiled() {
        // Checks run in this order and stop at the first gap, so only one missing field is
        // reported per try: reporting person, status, number, then km.
        if (reportingPerson.getSelectedItem().toString().isEmpty()) {
            Toaster.show(this, getEmptyFieldText(R.string.reporting_person));
            return false;
        }
        if (statusSpinner.getSelectedItem().toString().isEmpty()) {
            Toaster.show(this, getEmptyFieldText(R.string.mangel_status));
            return false;
        }
        if (mangelNr.getText().toString().isEmpty()) {
            Toaster.show(this, getEmptyFieldText(R.string.mangel_nr));
            return false;
        }
        // The km reading is required only when its row is visible, the system info asks for it and
        // the field is empty; this case also plays the fail tone.
        if (reportedAtKmEdit.getVisibility() == View.VISIBLE
                && Boolean.TRUE.equals(app.getSystemInfo().isDefectKmRequired())
                && Objects.equals(reportedAtKmEdit.getText().toString(), "")) {
            Toaster.show(this, getEmptyFieldText(R.string.at_km_reading));
            Player.play(Tones.FAIL, this);
            return false;
        }
        return true;
    }

    private String getEmptyFieldText(int addition) {
        // Builds a two-line message: the "cannot be empty" text, then the addition label followed
        // by the name of the missing field.
        return getString(R.string.field_cannto_be_empty) + "\n" + getString(R.string.addition) + " "
                + getString(addition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home button closes at once without the dirty check that onBackPressed makes.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        // Returns true even when save stops on a missing field, since the menu click was handled
        // either way.
        if (id == R.id.action_save) {
            save();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    @Deprecated // TODO: Handle back pressed using the more modern onBackPressedDispatcher
    public void onBackPressed() {
        // With changes pending, only the confirm listener of CancelChangesDialog leaves the
        // screen; without changes the back key leaves directly.
        if (isDirty()) {
            DialogInterface.OnClickListener listener = (dialog, which) -> super.onBackPressed();
            new CancelChangesDialog(this, listener, null).show();
        } else {
            super.onBackPressed();
        }
    }

    private boolean isDirty() {
        // Checks the groups in turn and stops at the first one that reports a change.
        return isIdentificationDirty()
                || isReportingDirty()
                || isStatusAndDatesDirty()
                || isTextDirty()
                || isCodesDirty()
                || isTodoDirty()
                || isFlagsDirty()
                || isPhotosDirty();
    }

    private boolean isIdentificationDirty() {
        // For a new record the stored number is null, so the "<NEU>" text never counts as a
        // change.
        return isFieldDirty(mangel.getMangelNumber(), mangelNr.getText().toString());
    }

    private boolean isReportingDirty() {
        return isFieldDirty(mangel.getErfassOrganisation(), reportingOrganis.getSelectedItem().toString())
            || isFieldDirty(mangel.getFestgevon(), reportingPerson.getSelectedItem().toString())
            || isDateDirty(reportedOnDate, mangel.getDatum())
            || isFieldDirty(mangel.getUhrzeit(), reportedOnTime.getText().toString());
    }

    private boolean isStatusAndDatesDirty() {
        // Compares the stored MangelStatus with the selected adapter item through equals.
        return isSpinnerDirty(mangel.getMangelStatus(), statusSpinner.getSelectedItem())
            || isDateDirty(mangelErledigt, mangel.getErledigt())
            || isDateDirty(mangelErledigen, mangel.getErledigenBis())
            || isPriorityDirty();
    }

    private boolean isTextDirty() {
        return isFieldDirty(mangel.getMangelText(), shortTextEdit.getText().toString())
            || isFieldDirty(mangel.getBemerkung(), noteEdit.getText().toString());
    }

    private boolean isCodesDirty() {
        return isFieldDirty(mangel.getUrsachencode(), mangelUrsachenEdit.getText().toString())
            || isFieldDirty(mangel.getSchadenscode(), mangelSchadenEdit.getText().toString())
            || isFieldDirty(mangel.getFktStatus(), mangelFktStatusEdit.getText().toString());
    }

    private boolean isTodoDirty() {
        return isFieldDirty(mangel.getTodoOrganisation(), todoOrganis.getSelectedItem().toString())
            || isFieldDirty(mangel.getTodoUser(), todoUser.getSelectedItem().toString());
    }

    private boolean isFlagsDirty() {
        return isCheckboxDirty(gesperrtCheckbox, mangel.getGesperrt())
            || isCheckboxDirty(einsetzCheckbox, mangel.getFunktion());
    }

    private boolean isPhotosDirty() {
        // The photo manager reports its own changes, such as photos added since the screen opened.
        return photoViewManager != null && photoViewManager.isDirty();
    }

    private boolean isFieldDirty(String before, String after) {
        // A null stored value never counts as changed, whatever the field shows. Example: a null
        // Bemerkung with "x" typed gives false, while a stored "A" with an empty field gives true.
        return before != null && !before.equals(after);
    }

    private boolean isSpinnerDirty(Object before, Object after) {
        // Same rule as isFieldDirty for non-string values: null before means unchanged.
        return before != null && !before.equals(after);
    }

    private boolean isPriorityDirty() {
        // A stored 0 counts as unchanged only while the field is empty and as changed once any
        // text is typed; otherwise the text is compared with the number as written, so a stored 3
        // shown as "03" counts as changed.
        if (mangel.getPrio() == 0 && mangelPrio.getText().toString().isEmpty()) {
            return false;
        }
        return mangel.getPrio() == 0 || !mangelPrio.getText().toString().equals(String.valueOf(mangel.getPrio()));
    }

    private boolean isCheckboxDirty(CheckBox checkBox, Integer savedValue) {
        // A checked box must match 1 and an unchecked one must match 0, so a stored flag of 2
        // counts as changed in both states.
        return (checkBox.isChecked() && savedValue != 1) || (!checkBox.isChecked() && savedValue != 0);
    }

    private boolean isDateDirty(EditText datePicker, String date) {
        // Normalizes the stored date and the shown text through the same fallback as formatDates,
        // with an empty string staying empty, then compares the two local strings. Unlike
        // isFieldDirty, a null stored date counts as changed whenever the field is not empty.
        if (date != null) {
            return !(date.isEmpty() ? "" : DateConverter.getLocalFormattedDate(date, this) != null
                    ? DateConverter.getLocalFormattedDate(date, this)
                    : DateConverter.getLocalFormattedDate(DateConverter.getDbFormattedDate(date, this), this))
                    .equals((datePicker.getText().toString().isEmpty() ? ""
                            : DateConverter.getLocalFormattedDate(datePicker.getText().toString(), this) != null
                            ? DateConverter.getLocalFormattedDate(datePicker.getText().toString(), this)
                            : DateConverter.getLocalFormattedDate(DateConverter.getDbFormattedDate(datePicker.getText().toString(), this), this)));
        } else {
            return !datePicker.getText().toString().isEmpty();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are used: this code adds the captured image, the gallery code
        // from initGalleryButton adds the picked Uri when data is present, and all other results
        // are ignored.
        if (requestCode == 147852369 && resultCode == RESULT_OK) {
            photoViewManager.addCapturedImage();
        } else if (requestCode == 147852380 && resultCode == RESULT_OK && data != null) {
            photoViewManager.addGalleryImage(data.getData(), getContentResolver());
        }
    }

}
