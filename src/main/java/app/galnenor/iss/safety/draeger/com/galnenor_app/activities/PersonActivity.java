/*
 * Shows one person, loaded from the "personId" intent extra. It fills the personal fields and
 * e-mail, then builds three optional sections: qualifications, trainings and assigned equipment.
 * Each section stays hidden unless the department rights controller grants its read right for the
 * person's departments, and every create, change and delete check below uses that same department
 * list. Qualification and training rows open editor activities for a result, and onActivityResult
 * reloads the matching table. Spare-part rows take an editable count; saving lowers stock and
 * writes an Ausrueck record with one article per reduced item, and back navigation asks for
 * confirmation while unsaved reductions remain.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.DeviceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.PersonEquipmentItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AusrueckArticleDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AusrueckDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.KklagerDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ModulDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person.PersonDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person.PersonDepartmentDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person.PersonGroupDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person.PersonQualificationDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person.PersonTrainingDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Ausrueck;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.AusrueckArticle;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.BtLa;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.DepartmentRightEnum;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Modul;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ModuleRightEnum;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.PersonDepartment;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.PersonGroup;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.PersonQualification;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.PersonTraining;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.YesNoDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DepartmentRightsController;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.NumberFormatUtil;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.UniqueColumnValueGenerator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class PersonActivity extends Activity {
    /**
     * Extra keys for passing the person, a qualification or training record, and the edit flag to
     * the editor activities started from here.
     */
    public static final String PERSON_INTENT = "person";
    public static final String QUALIFICATION_INTENT = "qualification";
    public static final String TRAINIG_INTENT = "training";
    public static final String EDIT_MODE_INTENT = "editMode";

    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to pick
     * which table to reload, so the two must stay distinct.
     */
    public static final int QUALIFICATION_ACTION = 8113777;
    public static final int TRAINING_ACTION = 8113779;

    private Person person;
    /**
     * Department ids of the shown person, filled once in onCreate; every rights check in this
     * activity is evaluated against this list.
     */
    private List<String> departments;
    private PersonQualificationDAO personQualificationDAO;
    private PersonTrainingDAO personTrainingDAO;
    private DepartmentRightsController departmentRightsController;
    private DeviceDAO deviceDAO;
    private ModulDAO modulDAO;
    /**
     * Stays null until loadSpareParts runs, which happens only when the equipment section is
     * readable; onBackPressed checks for null for that reason.
     */
    private Button saveEquipmentButton;
    private GalnenorApp app;

    /**
     * qualificationsTable and trainingsTable are assigned only when their section is visible;
     * equipmentTable is looked up again on each equipment rebuild.
     */
    private TableLayout qualificationsTable, trainingsTable, equipmentTable;

    /**
     * Its checked state selects the qualification query, and it is read again after a delete and
     * after returning from the editor so the filter is kept.
     */
    private CheckBox showExpFailQualiCheckBox;
    /**
     * Spare-part items of the person, each with a loaded count and a user-entered new count; the
     * text watchers, the save-button check, the stock update and the article creation all read
     * this shared list.
     */
    private List<PersonEquipmentItem> spareParts;
    private UniqueColumnValueGenerator columnValueGenerator;
    /**
     * License flag read once in onCreate; it enables or disables the e-mail field, table rows,
     * count edits, create buttons and delete buttons.
     */
    private boolean hasLicense;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person);
        ScrollView sv = findViewById(R.id.scrollView);
        sv.setFocusable(false);

        app = (GalnenorApp) getApplication();
        departmentRightsController = app.getDepartmentRightsController();
        columnValueGenerator = app.getColumnValueGenerator();
        personQualificationDAO = new PersonQualificationDAO(app);
        personTrainingDAO = new PersonTrainingDAO(app);
        deviceDAO = new DeviceDAO(app);
        modulDAO = new ModulDAO(app);
        // Read once here, so a license change while the screen is open is not reflected until it
        // is recreated.
        hasLicense = app.haveLicense();

        Intent intent = getIntent();
        // A missing extra yields id 0, which is passed to find unchanged.
        int personId = intent.getIntExtra("personId", 0);
        person = new PersonDAO(app).find(personId);
        // Must run before the section initializers below, since each of them checks rights against
        // this list.
        departments = getDepartments();
        displayPersonData();
        initQualifications();
        initTrainings();
        initEquipment();
    }

    /**
     * Collects getAbteilung of each PersonDepartment in the order the DAO returns them; a person
     * with no departments gives an empty list, so every department-based right check then sees no
     * departments.
     */
    private List<String> getDepartments() {
        List<PersonDepartment> departments = new PersonDepartmentDAO(app).findByPerson(person.getId());

        List<String> departmentIds = new LinkedList<>();
        for (PersonDepartment department : departments) {
            departmentIds.add(department.getAbteilung());
        }
        return departmentIds;
    }

    /**
     * Fills the personal fields; departments and groups are shown as one comma-separated string
     * each.
     */
    private void displayPersonData() {
        ((EditText) findViewById(R.id.person_personal_nr)).setText(person.getPersNr());
        ((EditText) findViewById(R.id.person_firstname)).setText(person.getVorname());
        ((EditText) findViewById(R.id.person_lastname)).setText(person.getNachname());
        ((EditText) findViewById(R.id.person_barcode)).setText(person.getBarcode());
        ((EditText) findViewById(R.id.person_departments)).setText(getStringFromList(departments));
        ((EditText) findViewById(R.id.person_groups)).setText(getStringFromList(getGroups()));
        initEmailEdit();
    }

    /**
     * The field is enabled only with a license and shows the stored address; tapping it opens a
     * send chooser with that address as recipient.
     */
    private void initEmailEdit() {
        EditText emailEdit = findViewById(R.id.person_email);
        emailEdit.setEnabled(hasLicense);
        emailEdit.setText(person.getEmail());
        emailEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // The text is read at click time, so an address typed into the field is used
                // rather than the stored one.
                String[] emails = {emailEdit.getText().toString()};
                emailIntent.setType("plain/text");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
                startActivity(Intent.createChooser(emailIntent, ""));
            }
        });
    }

    /**
     * Same pattern as getDepartments, collecting getGruppe of each PersonGroup; no groups give an
     * empty list and an empty field.
     */
    private List<String> getGroups() {
        List<PersonGroup> personGroups = new PersonGroupDAO(app).findByPerson(person.getId());

        List<String> groups = new LinkedList<>();
        for (PersonGroup personGroup : personGroups) {
            groups.add(personGroup.getGruppe());
        }
        return groups;
    }

    /**
     * Joins entries with ", " only between them, never leading or trailing; ["A", "B", "C"] gives
     * "A, B, C", one entry gives it unchanged, and an empty list gives "". It serves groups as
     * well as departments despite the parameter name.
     */
    private String getStringFromList(List<String> departments) {
        boolean notFirst = false;
        StringBuilder sb = new StringBuilder();
        for (String department : departments) {
            if (notFirst) {
                sb.append(", ");
            } else {
                notFirst = true;
            }
            sb.append(department);
        }
        return sb.toString();
    }

    /**
     * The section is hidden when the read right PERM_AUSB_READ is missing or the system info
     * disallows person trainings; otherwise the create button is wired and the table built.
     */
    private void initTrainings() {
        LinearLayout trainingsLayout = findViewById(R.id.trainings_layout);
        if (!departmentRightsController.hasRightAtLeastOnOneDepartmentFromList(DepartmentRightEnum.PERM_AUSB_READ, departments)
                || !app.getSystemInfo().getAllowedPersonTrainings()) {
            trainingsLayout.setVisibility(View.GONE);
        } else {
            initCreateNewButton(R.id.create_training_button, DepartmentRightEnum.PERM_AUSB_CREATE,
                    PersonTrainingActivity.class, TRAINING_ACTION);
            trainingsTable = findViewById(R.id.trainings_table);
            updateTrainingsTable();
        }
    }

    /**
     * Clears and rebuilds from the DAO, so it is called after a delete and after returning from
     * the training editor rather than patching single rows.
     */
    private void updateTrainingsTable() {
        trainingsTable.removeAllViews();
        trainingsTable.setStretchAllColumns(true);

        List<PersonTraining> trainings = personTrainingDAO.findByPerson(person.getId());
        fillTrainingsTable(trainings);
    }

    /**
     * The header is added only when there is at least one training; an empty list hides the whole
     * table instead of showing a bare header.
     */
    private void fillTrainingsTable(List<PersonTraining> trainings) {
        if (!trainings.isEmpty()) {
            trainingsTable.setVisibility(View.VISIBLE);
            trainingsTable.addView(createTrainingTableHeader());
            for (final PersonTraining training : trainings) {
                trainingsTable.addView(createTrainingTableRow(training));
            }
        } else {
            trainingsTable.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same deletable row layout as data rows so the columns line up; initDeleteButton is
     * not called here, so the header's delete button keeps its layout state.
     */
    private View createTrainingTableHeader() {
        View tableRow = getLayoutInflater().inflate(R.layout.deletable_table_row, null);
        tableRow.setBackgroundColor(Color.WHITE);

        initTableColumnText(tableRow, R.id.text_column_1, getString(R.string.title), true);
        initTableColumnText(tableRow, R.id.text_column_2, getString(R.string.from), true);
        initTableColumnText(tableRow, R.id.text_column_3, getString(R.string.to), true);

        return tableRow;
    }

    /**
     * Builds one training row: title and from/to dates formatted for the locale, a delete button
     * only with PERM_AUSB_DELETE, and a click that opens the editor.
     */
    private View createTrainingTableRow(final PersonTraining training) {
        View tableRow = getLayoutInflater().inflate(R.layout.deletable_table_row, null);
        // A disabled row does not fire its click listener, so without a license the editor cannot
        // be opened from it.
        tableRow.setEnabled(hasLicense);
        tableRow.setBackgroundColor(Color.WHITE);

        initTableColumnText(tableRow, R.id.text_column_1, training.getAusbildg(), false);
        initTableColumnText(tableRow, R.id.text_column_2, DateConverter.getLocalFormattedDate(training.getVon(), this), false);
        initTableColumnText(tableRow, R.id.text_column_3, DateConverter.getLocalFormattedDate(training.getBis(), this), false);

        if (departmentRightsController.hasRightAtLeastOnOneDepartmentFromList(DepartmentRightEnum.PERM_AUSB_DELETE, departments)) {
            initDeleteButton(tableRow, getDeleteTrainingListener(training));
        }

        tableRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                redirectToTrainingActivity(training);
            }
        });
        return tableRow;
    }

    /**
     * Switches the column to VISIBLE before setting text; columns never passed here keep the
     * visibility the row layout gives them. Bold keeps the current typeface family and only adds
     * the style. Callers here ignore the returned view.
     */
    private TextView initTableColumnText(View tableRow, int id, String text, boolean isBold) {
        TextView textView = tableRow.findViewById(id);
        textView.setVisibility(View.VISIBLE);
        textView.setText(text);

        if (isBold) {
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        }

        return textView;
    }

    /**
     * The delete button only opens the confirmation; deletion happens in the listener built by
     * getConfirmDeleteTrainingListener.
     */
    private View.OnClickListener getDeleteTrainingListener(final PersonTraining training) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelete(getConfirmDeleteTrainingListener(training));
            }
        };
    }

    /**
     * Runs on the dialog's positive answer: deletes by id, then rebuilds the whole table so the
     * removed row disappears.
     */
    private DialogInterface.OnClickListener getConfirmDeleteTrainingListener(final PersonTraining training) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                personTrainingDAO.delete(training.getId());
                updateTrainingsTable();
            }
        };
    }

    /**
     * The editor gets edit mode only with PERM_AUSB_CHANGE; without it the same record is opened
     * with the flag false. The result triggers a table reload in onActivityResult.
     */
    private void redirectToTrainingActivity(PersonTraining training) {
        boolean editMode = departmentRightsController.hasRightAtLeastOnOneDepartmentFromList(
                DepartmentRightEnum.PERM_AUSB_CHANGE, departments);

        Intent intent = new Intent(this, PersonTrainingActivity.class);
        intent.putExtra(TRAINIG_INTENT, training);
        intent.putExtra(EDIT_MODE_INTENT, editMode);
        intent.putExtra(PERSON_INTENT, person);
        startActivityForResult(intent, TRAINING_ACTION);
    }

    /**
     * Hidden without PERM_UNTSU_READ. Otherwise the checkbox listener is wired before the first
     * fill, and the first fill uses the filtered query findByPersonWithoutExpiredAndFailed.
     */
    private void initQualifications() {
        LinearLayout qualificationsLayout = findViewById(R.id.qualifications_layout);
        if (!departmentRightsController.hasRightAtLeastOnOneDepartmentFromList(DepartmentRightEnum.PERM_UNTSU_READ, departments)) {
            qualificationsLayout.setVisibility(View.GONE);
        } else {
            initShowExpFailQualificationsCheckBox();
            initCreateNewButton(R.id.create_qualification_button, DepartmentRightEnum.PERM_UNTSU_CREATE,
                    PersonQualificationActivity.class, QUALIFICATION_ACTION);
            qualificationsTable = findViewById(R.id.qualifications_table);
            updateQualificationsTable(false);
        }
    }

    /**
     * Each toggle rebuilds the table: checked loads all qualifications, unchecked the filtered
     * set.
     */
    private void initShowExpFailQualificationsCheckBox() {
        showExpFailQualiCheckBox = findViewById(R.id.show_exp_fail_qual);
        showExpFailQualiCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                updateQualificationsTable(checked);
            }
        });
    }

    /**
     * Shared by the qualification and training sections. The button is enabled only with a license
     * and hidden entirely without the create right. A click opens the target with the person, edit
     * mode true and the given request code, but no record extra.
     */
    private void initCreateNewButton(int buttonId, final DepartmentRightEnum right,
                                     final Class targetIntent, final int actionId) {
        Button createNewButton = findViewById(buttonId);
        createNewButton.setEnabled(hasLicense);

        if (departmentRightsController.hasRightAtLeastOnOneDepartmentFromList(right, departments)) {
            createNewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(PersonActivity.this, targetIntent);
                    intent.putExtra(PERSON_INTENT, person);
                    intent.putExtra(EDIT_MODE_INTENT, true);
                    startActivityForResult(intent, actionId);
                }
            });
        } else {
            createNewButton.setVisibility(View.GONE);
        }
    }

    /**
     * true loads all of the person's qualifications, false only those the DAO returns from
     * findByPersonWithoutExpiredAndFailed; the table is cleared first so nothing is duplicated.
     */
    private void updateQualificationsTable(boolean showExpFail) {
        qualificationsTable.removeAllViews();
        qualificationsTable.setStretchAllColumns(true);
        List<PersonQualification> qualifications;
        if (showExpFail) {
            qualifications = personQualificationDAO.findByPerson(person.getId());
        } else {
            qualifications = personQualificationDAO.findByPersonWithoutExpiredAndFailed(person.getId());
        }
        fillQualificationsTable(qualifications);
    }

    /**
     * Same rule as the trainings table: a header only with rows, and an empty list hides the
     * table.
     */
    private void fillQualificationsTable(List<PersonQualification> qualifications) {
        if (!qualifications.isEmpty()) {
            qualificationsTable.setVisibility(View.VISIBLE);
            qualificationsTable.addView(createQualificationTableHeader());
            for (final PersonQualification qualification : qualifications) {
                qualificationsTable.addView(createQualificationTableRow(qualification));
            }
        } else {
            qualificationsTable.setVisibility(View.GONE);
        }
    }

    /**
     * Two header columns, matching the name and valid-until cells of createQualificationTableRow.
     */
    private View createQualificationTableHeader() {
        View tableRow = getLayoutInflater().inflate(R.layout.deletable_table_row, null);
        tableRow.setBackgroundColor(Color.WHITE);

        initTableColumnText(tableRow, R.id.text_column_1, getString(R.string.qualifications_table_name_header), true);
        initTableColumnText(tableRow, R.id.text_column_2, getString(R.string.qualifications_table_valid_until_header), true);

        return tableRow;
    }

    /**
     * A row gets a delete button only when the user has PERM_UNTSU_DELETE and getEaUasLfdNr is
     * null; rows with a value there cannot be deleted here and open a different activity on click.
     */
    private View createQualificationTableRow(final PersonQualification qualification) {
        View tableRow = getLayoutInflater().inflate(R.layout.deletable_table_row, null);
        tableRow.setEnabled(hasLicense);
        tableRow.setBackgroundColor(Color.WHITE);

        initTableColumnText(tableRow, R.id.text_column_1, qualification.getUntersuch(), false);
        initTableColumnText(tableRow, R.id.text_column_2, DateConverter.getLocalFormattedDate(
                qualification.getBis(), this), false);

        if (departmentRightsController.hasRightAtLeastOnOneDepartmentFromList(DepartmentRightEnum.PERM_UNTSU_DELETE, departments)
                && qualification.getEaUasLfdNr() == null) {
            initDeleteButton(tableRow, getDeleteQualificationListener(qualification));
        }

        tableRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (qualification.getEaUasLfdNr() == null) {
                    redirectToStandardQualificationActivity(qualification);
                } else {
                    redirectToBreathingDeviceInterventionActivity(qualification);
                }
            }
        });
        return tableRow;
    }

    /**
     * Mirrors redirectToTrainingActivity: edit mode requires PERM_UNTSU_CHANGE, and the result
     * reloads the qualifications table.
     */
    private void redirectToStandardQualificationActivity(PersonQualification qualification) {
        boolean editMode = departmentRightsController.hasRightAtLeastOnOneDepartmentFromList(
                DepartmentRightEnum.PERM_UNTSU_CHANGE, departments);

        Intent intent = new Intent(this, PersonQualificationActivity.class);
        intent.putExtra(QUALIFICATION_INTENT, qualification);
        intent.putExtra(EDIT_MODE_INTENT, editMode);
        intent.putExtra(PERSON_INTENT, person);
        startActivityForResult(intent, QUALIFICATION_ACTION);
    }

    /**
     * Started with startActivity rather than for a result and without an edit flag, so returning
     * from it does not reload the table.
     */
    private void redirectToBreathingDeviceInterventionActivity(PersonQualification qualification) {
        Intent intent = new Intent(this, BreathingDeviceInterventionActivity.class);
        intent.putExtra(QUALIFICATION_INTENT, qualification);
        startActivity(intent);
    }

    private View.OnClickListener getDeleteQualificationListener(final PersonQualification qualification) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelete(getConfirmDeleteQualificationListener(qualification));
            }
        };
    }

    /**
     * The button becomes visible only with a license; the listener is attached either way, and
     * without a license the button keeps its layout visibility.
     */
    private void initDeleteButton(View tableRow, View.OnClickListener onClickListener) {
        View deleteButton = tableRow.findViewById(R.id.delete_button);
        if (hasLicense) {
            deleteButton.setVisibility(View.VISIBLE);
        }
        deleteButton.setOnClickListener(onClickListener);
    }

    /**
     * Reloads with the checkbox's current state so the chosen filter survives the delete.
     */
    private DialogInterface.OnClickListener getConfirmDeleteQualificationListener(final PersonQualification qualification) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                personQualificationDAO.delete(qualification.getId());
                updateQualificationsTable(showExpFailQualiCheckBox.isChecked());
            }
        };
    }

    /**
     * Shared confirmation for both delete paths; the negative listener does nothing, so No leaves
     * the record untouched.
     */
    private void confirmDelete(DialogInterface.OnClickListener confirmListener) {
        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        };

        new YesNoDialog(this, confirmListener, negativeListener, getString(R.string.warning_dialog_title),
                getString(R.string.delete_record_quaestion), R.string.positive, R.string.negative).show();
    }

    /**
     * Hidden without PERM_AUSR_READ, in which case no equipment loader runs and
     * saveEquipmentButton stays null.
     */
    private void initEquipment() {
        LinearLayout equipmentLayout = findViewById(R.id.equipment_layout);
        if (!departmentRightsController.hasRightAtLeastOnOneDepartmentFromList(DepartmentRightEnum.PERM_AUSR_READ, departments)) {
            equipmentLayout.setVisibility(View.GONE);
        } else {
            updateEquipmentTable();
        }
    }

    /**
     * When nothing is found the table and save button are hidden and the no-equipment text stays;
     * when something is found only that text is hidden.
     */
    private void updateEquipmentTable() {
        equipmentTable = findViewById(R.id.equipment_table);
        equipmentTable.removeAllViews();
        equipmentTable.setStretchAllColumns(true);
        boolean haveEquipment = fillEquipmentTable();

        if (haveEquipment) {
            findViewById(R.id.no_equipment_text).setVisibility(View.GONE);
        } else {
            findViewById(R.id.equipment_table).setVisibility(View.GONE);
            findViewById(R.id.save_equipment_button).setVisibility(View.GONE);
        }
    }

    /**
     * Compound |= always evaluates its right side, so all three loaders run and add their groups
     * even after an earlier one returned true. The call order sets the group order: devices, spare
     * parts, clothes.
     */
    private boolean fillEquipmentTable() {
        boolean haveEquipment = false;
        haveEquipment |= loadDevices();
        haveEquipment |= loadSpareParts();
        haveEquipment |= loadClothes();
        return haveEquipment;
    }

    /**
     * Walks every module except those with int number 900, 1400 or 950; 900 and 1400 are loaded
     * separately by loadSpareParts and loadClothes. A module with a null int number is included,
     * so "900" is skipped while null passes.
     */
    private boolean loadDevices() {
        boolean haveEquipment = false;
        List<Modul> moduls = modulDAO.findAll();
        for (Modul modul : moduls) {
            if (modul.getIntNr() == null || (!"900".equals(modul.getIntNr())
                    && !"1400".equals(modul.getIntNr()) && !"950".equals(modul.getIntNr()))) {
                // |= keeps the result true once any module contributed, without stopping the loop.
                haveEquipment |= addDevicesToEquipmentTable(modul);
            }
        }
        return haveEquipment;
    }

    /**
     * The group header is added only when the module has devices for this person, so empty modules
     * leave no heading.
     */
    private boolean addDevicesToEquipmentTable(Modul modul) {
        List<Device> devices = deviceDAO.findByModulAndPerson(modul.getLfdNr(), person.getId());
        if (devices.isEmpty()) {
            return false;
        }
        addEquipmentGroup(modul.getBezeich());
        for (Device device : devices) {
            addDeviceToEquipmentTable(device);
        }
        return true;
    }

    /**
     * Shows art and type names joined by ", " with a fixed read-only count of 1.0. The row opens
     * DeviceActivity only when the module rights controller grants READ on the device's module;
     * otherwise no listener is attached.
     */
    private void addDeviceToEquipmentTable(final Device device) {
        String artTyp = device.getArt().getBezeich() + ", " + device.getTyp().getBezeich();
        View tableRow = createEquipmentTableRow(device.getGeraetenr(), artTyp, null, 1.0, false);
        equipmentTable.addView(tableRow);

        if (app.getModuleRightsController().hasRightOnModulAndRight(device.getModulId(), ModuleRightEnum.READ)) {
            tableRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(PersonActivity.this, DeviceActivity.class);
                    intent.putExtra("_id", device.getId());
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * The button is looked up before the empty check so onBackPressed and the hide below have it
     * even when there are no spare parts. Rows are added before initSaveEquipmentButton, which
     * leaves the button disabled until a valid reduction is typed. The heading is module 900's
     * name.
     */
    private boolean loadSpareParts() {
        saveEquipmentButton = findViewById(R.id.save_equipment_button);
        Modul modul = modulDAO.findByIntNr(900);
        spareParts = new BtLaDAO(app).getBtLaItemForPersonEquipment(person.getId());
        if (spareParts.isEmpty()) {
            saveEquipmentButton.setVisibility(View.GONE);
            return false;
        }
        addEquipmentGroup(modul.getBezeich());
        for (final PersonEquipmentItem item : spareParts) {
            addSparePartToEquipmentTable(item);
        }
        initSaveEquipmentButton();
        return true;
    }

    /**
     * When getChargen() is 1, the expiry value is appended to the size after ", ", so size "M"
     * becomes "M, " plus that value. The identifier column is hidden and the count is editable.
     */
    private void addSparePartToEquipmentTable(final PersonEquipmentItem item) {
        String artTyp = item.getArt() + ", " + item.getTyp();
        String size = item.getSize();
        if (item.getChargen() == 1) {
            size += ", " + item.getAblaufd();
        }
        View tableRow = createEquipmentTableRow(null, artTyp, size, item.getCount(), true);
        tableRow.findViewById(R.id.text_column_ident).setVisibility(View.GONE);
        equipmentTable.addView(tableRow);

        final EditText edit = tableRow.findViewById(R.id.text_column_count);
        // Only digits and the locale decimal separator can be typed, so no minus sign can be
        // entered.
        edit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + NumberFormatUtil.decimalFormatSymbol.getDecimalSeparator()));
        edit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example with a loaded count of 5: typing 3 stores 3, stays black and enables
                // saving; 7 is stored but shown red and never enables saving; 5 is valid yet
                // enables nothing because it is not below the count. An empty field stores -1.0,
                // which the save checks treat as not changed.
                if (!s.toString().isEmpty()) {
                    double value = NumberFormatUtil.replaceDelimiter(s.toString());
                    item.setNewCount(value);
                    changeEditValid(edit, !(value > item.getCount()));
                } else {
                    item.setNewCount(-1.0);
                    changeEditValid(edit, false);
                }
                updateSaveEquipmentButton();
            }
        });
    }

    /**
     * Invalid input gets red text and a red background tint; valid input restores black text and
     * removes the tint.
     */
    private void changeEditValid(EditText edit, boolean valid) {
        if (valid) {
            edit.setTextColor(Color.BLACK);
            edit.getBackground().clearColorFilter();
        } else {
            edit.setTextColor(Color.RED);
            edit.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Saving is enabled as soon as any item has a new count from 0 up to, but not including, its
     * loaded count; for example counts (5, 2) with new counts (5, 1) enable it because of the
     * second item.
     */
    private void updateSaveEquipmentButton() {
        boolean enable = false;
        for (PersonEquipmentItem item : spareParts) {
            if (item.getNewCount() < item.getCount() && item.getNewCount() >= 0) {
                enable = true;
                break;
            }
        }
        saveEquipmentButton.setEnabled(enable);
    }

    /**
     * Starts disabled. A click first lowers stock, then writes the Ausrueck record and articles,
     * and finally rechecks the button.
     */
    private void initSaveEquipmentButton() {
        saveEquipmentButton.setEnabled(false);
        saveEquipmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stock must be updated before saveChangedSpareParts overwrites the counts
                updateChangedSpareParts();
                saveChangedSpareParts();
                // saveChangedSpareParts set each saved item's count to its new count, so no item
                // qualifies any more and the button turns off until the user edits again.
                updateSaveEquipmentButton();
            }
        });
    }

    /**
     * Each qualifying item's BtLa row is loaded by the item id, its Bestand is set to the new
     * count, and it is written back.
     */
    private void updateChangedSpareParts() {
        BtLaDAO btLaDAO = new BtLaDAO(app);
        for (PersonEquipmentItem item : spareParts) {
            // Only items with a non-negative value below their loaded count are written here, the
            // same items that enable the save button.
            if (item.getNewCount() < item.getCount() && item.getNewCount() >= 0) {
                BtLa btla = btLaDAO.find(item.getId());
                btla.setBestand(item.getNewCount());
                btLaDAO.update(btla);
            }
        }
    }

    /**
     * Inserts one Ausrueck header, then one article per reduced item. Article numbers continue
     * from the current maximum of "AUSRUECK_ART" with a pre-increment: with a maximum of 41 and
     * two changed items they get 42 and 43, at positions 0 and 1, both pointing to the header's
     * lfdNr.
     */
    private void saveChangedSpareParts() {
        Ausrueck ausrueck = createAusrueck();
        new AusrueckDAO(app).insert(ausrueck);
        int articleStartLfdNr = columnValueGenerator.getMaxLfdNr("AUSRUECK_ART");

        AusrueckArticleDAO ausrueckArticleDAO = new AusrueckArticleDAO(app);

        int pos = 0;
        for (PersonEquipmentItem item : spareParts) {
            if (item.getNewCount() < item.getCount() && item.getNewCount() >= 0) {
                // The article is built before setCount below, because its quantity is the
                // difference between the old count and the new one.
                ausrueckArticleDAO.insert(createArticleFromSparePart(item, ausrueck.getLfdNr(), ++articleStartLfdNr, pos++));
                item.setCount(item.getNewCount());
            }
        }
    }

    /**
     * The lfdNr is one above the current maximum of "AUSRUECK", so a maximum of 17 gives 18. IsA
     * is set to 3, the editor is the logged-in user, and the date and time are the current local
     * time as yyyy-MM-dd and HH:mm.
     */
    private Ausrueck createAusrueck() {
        int ausrueckStartLfdNr = columnValueGenerator.getMaxLfdNr("AUSRUECK");
        Ausrueck ausrueck = new Ausrueck();
        ausrueck.setIsA(3);
        ausrueck.setLfdNr(++ausrueckStartLfdNr);
        ausrueck.setBearbeiter(app.getSystemInfo().getLoggedUserUsername());
        ausrueck.setDatum(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        ausrueck.setUhrzeit(new SimpleDateFormat("HH:mm").format(new Date()));
        return ausrueck;
    }

    /**
     * Quantity is the reduction: a loaded count of 5 and a new count of 3 give 2. This relies on
     * being called before the item's count is overwritten.
     */
    private AusrueckArticle createArticleFromSparePart(PersonEquipmentItem item, int parentLfdNr, int lfdNr, int pos) {
        AusrueckArticle article = new AusrueckArticle();
        article.setParentlfdNr(parentLfdNr);
        article.setLfdNr(lfdNr);
        article.setMengeLager(item.getCount() - item.getNewCount());
        article.setBtLa(item.getId());
        article.setPos(pos);
        return article;
    }

    /**
     * Combines module 1400's devices assigned to the person with the person's KkLager items under
     * one heading; the heading is added only if either list has entries, with devices listed
     * before items.
     */
    private boolean loadClothes() {
        Modul modul = modulDAO.findByIntNr(1400);
        List<Device> clothes = deviceDAO.findByModulAndPerson(modul.getLfdNr(), person.getId());
        List<PersonEquipmentItem> items = new KklagerDAO(app).getKkLagerItemForPersonEquipment(person.getId());
        if (clothes.isEmpty() && items.isEmpty()) {
            return false;
        }
        addEquipmentGroup(modul.getBezeich());
        for (final Device cloth : clothes) {
            addDeviceToEquipmentTable(cloth);
        }
        for (PersonEquipmentItem item : items) {
            addClothesToEquipmentTable(item);
        }
        return true;
    }

    /**
     * Clothing items show a read-only count and a size, with the identifier column hidden.
     */
    private void addClothesToEquipmentTable(final PersonEquipmentItem item) {
        String artTyp = item.getArt() + ", " + item.getTyp();
        View tableRow = createEquipmentTableRow(null, artTyp, item.getSize(), item.getCount(), false);
        tableRow.findViewById(R.id.text_column_ident).setVisibility(View.GONE);
        equipmentTable.addView(tableRow);
    }

    /**
     * Shared row builder. The group view is hidden so the row shows data. An editable count goes
     * into the EditText column, enabled only with a license; otherwise into the read-only view
     * column. String.valueOf(1.0) gives "1.0" before changeDelimiterForTextView is applied. The
     * size column is filled only for non-empty sizes.
     */
    private View createEquipmentTableRow(String identifier, String artTyp, String size, double count, boolean countEditable) {
        View row = getLayoutInflater().inflate(R.layout.equipment_table_row, null);
        row.setEnabled(hasLicense);
        row.findViewById(R.id.equipment_group_view).setVisibility(View.GONE);
        row.setBackgroundColor(Color.WHITE);

        initTableColumnText(row, R.id.text_column_ident, identifier, false);
        initTableColumnText(row, R.id.text_column_art_typ, artTyp, false);

        if (countEditable) {
            initTableColumnText(row, R.id.text_column_count, NumberFormatUtil.changeDelimiterForTextView(String.valueOf(count)), false);
            EditText editText = row.findViewById(R.id.text_column_count);
            editText.setKeyListener(DigitsKeyListener.getInstance("0123456789" + NumberFormatUtil.decimalFormatSymbol.getDecimalSeparator()));
            editText.setEnabled(hasLicense);
        } else {
            initTableColumnText(row, R.id.view_column_count, NumberFormatUtil.changeDelimiterForTextView(String.valueOf(count)), false);
        }

        if (size != null && !size.isEmpty()) {
            initTableColumnText(row, R.id.text_column_size, size, false);
        }

        return row;
    }

    /**
     * Group headings reuse the equipment row layout with the data part hidden, so headings and
     * rows share one table.
     */
    private void addEquipmentGroup(String name) {
        View row = getLayoutInflater().inflate(R.layout.equipment_table_row, null);
        row.findViewById(R.id.equipment_data_view).setVisibility(View.GONE);
        ((TextView) row.findViewById(R.id.equipment_group_view)).setText(name);
        equipmentTable.addView(row);
    }

    /**
     * The home button is routed through onBackPressed so it also gets the unsaved-changes prompt.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Prompts only while the save button exists, is enabled and is visible, meaning at least one
     * valid reduction is not saved; otherwise it leaves directly.
     */
    @Override
    public void onBackPressed() {
        if (saveEquipmentButton != null && saveEquipmentButton.isEnabled()
                && saveEquipmentButton.getVisibility() == View.VISIBLE) {
            showConfirmBackDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Yes leaves through forceBack; No does nothing and keeps the edits on screen.
     */
    private void showConfirmBackDialog() {
        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        };

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                forceBack();
            }
        };

        new YesNoDialog(this, positiveListener, negativeListener, getString(R.string.discard_changes_question),
                null, R.string.positive, R.string.negative).show();
    }

    /**
     * Calls the superclass directly to bypass the override above; calling onBackPressed here would
     * open the same dialog again.
     */
    private void forceBack() {
        super.onBackPressed();
    }

    /**
     * resultCode and data are ignored, so the tables reload whether or not the editor saved
     * anything. The qualification reload keeps the checkbox filter, and other request codes change
     * nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case QUALIFICATION_ACTION:
                updateQualificationsTable(showExpFailQualiCheckBox.isChecked());
                break;
            case TRAINING_ACTION:
                updateTrainingsTable();
                break;
        }
    }
}
