/*
 * Shows one person's master data plus three sections (qualifications, trainings and equipment),
 * each built as a table of inflated rows and shown, hidden or disabled according to the view
 * model's permission checks and the license flag. onCreate initializes the view model from the
 * launching intent before anything reads from it, and then each section pulls its lists from the
 * view model. Rows and create buttons open detail activities for a result, and onActivityResult
 * rebuilds the matching table when they return. Spare-part counts can be edited in place, with
 * each edit re-evaluating the save button, and pressing back while that button is enabled asks
 * before discarding.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.person;

import static app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter.getLocalFormattedDate;
import static app.galnenor.iss.safety.draeger.com.galnenor_app.utils.NumberFormatUtil.changeDelimiterForTextView;
import static app.galnenor.iss.safety.draeger.com.galnenor_app.utils.NumberFormatUtil.decimalFormatSymbol;
import static app.galnenor.iss.safety.draeger.com.galnenor_app.utils.NumberFormatUtil.replaceDelimiter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.BreathingDeviceInterventionActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.PersonTrainingActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.DeviceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.person_qualification.PersonQualificationActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.PersonEquipmentItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Modul;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.PersonQualification;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.PersonTraining;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums.ModuleRight;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums.PersonRight;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.YesNoDialog;

import java.util.List;

/**
 * Display and work on the data of a person.
 */
public class PersonActivity extends Activity {

	/**
	 * Intent extra key under which the Person is handed to the detail activities.
	 */
	public static final String PERSON_INTENT = "person";

	/**
	 * Intent extra key for the PersonQualification opened from a qualifications row.
	 */
	public static final String QUALIFICATION_INTENT = "qualification";

	/**
	 * Intent extra key for the PersonTraining opened from a trainings row.
	 */
	public static final String TRAINIG_INTENT = "training";

	/**
	 * Boolean extra that tells a detail activity whether it may edit; create buttons always send
	 * true.
	 */
	public static final String EDIT_MODE_INTENT = "editMode";

	/**
	 * Request code for qualification activities; onActivityResult compares against it to know
	 * which table to rebuild.
	 */
	public static final int QUALIFICATION_ACTION = 8113777;

	/**
	 * Request code for training activities, kept distinct from QUALIFICATION_ACTION so the two
	 * results can be told apart.
	 */
	public static final int TRAINING_ACTION = 8113779;

	/**
	 * Application object, source of the license flag and the rights checker used for device rows.
	 */
	private GalnenorApp app;

	/**
	 * Holds the person taken from the intent and supplies every list, right check and save
	 * operation used here.
	 */
	private PersonViewModel viewModel;

	/**
	 * Read once in onCreate; without a license the email field, rows, create buttons and count
	 * edits are disabled and delete buttons stay unrevealed.
	 */
	private boolean hasLicense;

	/**
	 * Assigned only when the qualifications section is readable.
	 */
	private TableLayout qualificationsTable;

	/**
	 * Its checked state decides whether invalidated qualifications are listed; it is read again
	 * after a delete and after returning from a detail activity.
	 */
	private CheckBox showExpFailQualiCheckBox;

	/**
	 * Assigned only when the trainings section is shown.
	 */
	private TableLayout trainingsTable;

	/**
	 * Looked up again on every updateEquipmentTable call before rows are added.
	 */
	private TableLayout equipmentTable;

	/**
	 * Assigned in loadSpareParts, so it stays null when equipment is not readable; onBackPressed
	 * checks for that.
	 */
	private Button saveEquipmentButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order below matters: the license flag and view model must be ready before the
		// display and section methods read them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person);
		findViewById(R.id.scrollView).setFocusable(false);
		app = (GalnenorApp) getApplication();
		hasLicense = app.haveLicense();
		initViewModel();
		displayPersonData();
		initQualifications();
		initTrainings();
		initEquipment();
	}

	/**
	 * The view model reads the launching intent here; every later call to it depends on this
	 * having run.
	 */
	private void initViewModel() {
		viewModel = new PersonViewModel(app);
		viewModel.init(getIntent());
	}

	/**
	 * Departments and groups arrive already joined into single strings from the view model.
	 */
	private void displayPersonData() {
		Person person = viewModel.getPerson();
		((EditText) findViewById(R.id.person_personal_nr)).setText(person.getPersNr());
		((EditText) findViewById(R.id.person_firstname)).setText(person.getVorname());
		((EditText) findViewById(R.id.person_lastname)).setText(person.getNachname());
		((EditText) findViewById(R.id.person_barcode)).setText(person.getBarcode());
		((EditText) findViewById(R.id.person_departments)).setText(viewModel.getDepartmentsString());
		((EditText) findViewById(R.id.person_groups)).setText(viewModel.getGroupsString());
		initEmailEdit(person);
	}

	/**
	 * The field is enabled only with a license; tapping it builds an ACTION_SEND with the field's
	 * current text as recipient, read at click time so edits are used, and shows a chooser with an
	 * empty title.
	 */
	private void initEmailEdit(Person person) {
		EditText emailEdit = findViewById(R.id.person_email);
		emailEdit.setEnabled(hasLicense);
		emailEdit.setText(person.getEmail());
		emailEdit.setOnClickListener(view -> {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("plain/text");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailEdit.getText().toString() });
			startActivity(Intent.createChooser(intent, ""));
		});
	}

	/**
	 * The whole section is gated on canAddNewTraining, while the create button inside can still be
	 * hidden separately by the TRAINING_CREATE right.
	 */
	private void initTrainings() {
		LinearLayout trainingsLayout = findViewById(R.id.trainings_layout);
		if (viewModel.canAddNewTraining()) {
			initCreateNewButton(R.id.create_training_button, PersonRight.TRAINING_CREATE, PersonTrainingActivity.class,
					TRAINING_ACTION);
			trainingsTable = findViewById(R.id.trainings_table);
			updateTrainingsTable();
		} else {
			trainingsLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Clearing first means repeated calls after a delete or a returning activity do not duplicate
	 * rows.
	 */
	private void updateTrainingsTable() {
		trainingsTable.removeAllViews();
		trainingsTable.setStretchAllColumns(true);
		fillTrainingsTable(viewModel.getPersonTrainings());
	}

	/**
	 * An empty list hides the table completely, header included; otherwise the header comes first
	 * and then one row per training in list order.
	 */
	private void fillTrainingsTable(List<PersonTraining> trainings) {
		if (!trainings.isEmpty()) {
			trainingsTable.setVisibility(View.VISIBLE);
			trainingsTable.addView(createTrainingTableHeader());
			for (PersonTraining training : trainings) {
				trainingsTable.addView(createTrainingTableRow(training));
			}
		} else {
			trainingsTable.setVisibility(View.GONE);
		}
	}

	/**
	 * Reuses the deletable row layout, but initDeleteButton is never called for the header, so no
	 * delete action is wired to it.
	 */
	private View createTrainingTableHeader() {
		View row = getLayoutInflater().inflate(R.layout.deletable_table_row, null);
		row.setBackgroundColor(Color.WHITE);
		initTableColumnText(row, R.id.text_column_1, getString(R.string.title), true);
		initTableColumnText(row, R.id.text_column_2, getString(R.string.from), true);
		initTableColumnText(row, R.id.text_column_3, getString(R.string.to), true);
		return row;
	}

	/**
	 * The row is disabled without a license; a delete button is wired only when the view model
	 * allows deleting trainings, and clicking the row opens the detail view.
	 */
	private View createTrainingTableRow(PersonTraining training) {
		View row = getLayoutInflater().inflate(R.layout.deletable_table_row, null);
		row.setEnabled(hasLicense);
		row.setBackgroundColor(Color.WHITE);
		initTableColumnText(row, R.id.text_column_1, training.getAusbildg(), false);
		initTableColumnText(row, R.id.text_column_2, getLocalFormattedDate(training.getVon(), this), false);
		initTableColumnText(row, R.id.text_column_3, getLocalFormattedDate(training.getBis(), this), false);
		if (viewModel.canDeleteTrainig()) {
			initDeleteButton(row, getDeleteTrainingListener(training));
		}
		row.setOnClickListener(view -> redirectToTrainingActivity(training));
		return row;
	}

	/**
	 * Makes the column visible, sets its text and optionally bolds it while keeping its typeface;
	 * columns never passed here keep the layout's own visibility, which is how trainings use three
	 * columns and qualifications two.
	 */
	private TextView initTableColumnText(View row, int columnId, String text, boolean bold) {
		TextView column = row.findViewById(columnId);
		column.setVisibility(View.VISIBLE);
		column.setText(text);
		if (bold) {
			column.setTypeface(column.getTypeface(), Typeface.BOLD);
		}
		return column;
	}

	/**
	 * Clicking delete only opens the confirmation; the actual delete lives in the positive
	 * listener.
	 */
	private View.OnClickListener getDeleteTrainingListener(PersonTraining training) {
		return view -> confirmDelete(getConfirmDeleteTrainingListener(training));
	}

	/**
	 * Runs only on the dialog's positive answer: deletes through the view model, then rebuilds so
	 * the row disappears.
	 */
	private DialogInterface.OnClickListener getConfirmDeleteTrainingListener(PersonTraining training) {
		return (dialog, which) -> {
			viewModel.deleteTraining(training);
			updateTrainingsTable();
		};
	}

	/**
	 * Passes the training, an edit flag from canChangeTraining and the person, and uses
	 * TRAINING_ACTION so the table is rebuilt on return.
	 */
	private void redirectToTrainingActivity(PersonTraining training) {
		Intent intent = new Intent(this, PersonTrainingActivity.class);
		intent.putExtra(TRAINIG_INTENT, training);
		intent.putExtra(EDIT_MODE_INTENT, viewModel.canChangeTraining());
		intent.putExtra(PERSON_INTENT, viewModel.getPerson());
		startActivityForResult(intent, TRAINING_ACTION);
	}

	/**
	 * Shown only with the read right; the first build passes false, so invalidated entries stay
	 * out until the checkbox is ticked.
	 */
	private void initQualifications() {
		LinearLayout qualificationsLayout = findViewById(R.id.qualifications_layout);
		if (viewModel.canReadQualifications()) {
			initShowExpFailQualificationsCheckBox();
			initCreateNewButton(R.id.create_qualification_button, PersonRight.QUALIFICATION_CREATE,
					PersonQualificationActivity.class, QUALIFICATION_ACTION);
			qualificationsTable = findViewById(R.id.qualifications_table);
			updateQualificationsTable(false);
		} else {
			qualificationsLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Each toggle rebuilds the table with the new checkbox state.
	 */
	private void initShowExpFailQualificationsCheckBox() {
		showExpFailQualiCheckBox = findViewById(R.id.show_exp_fail_qual);
		showExpFailQualiCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
			updateQualificationsTable(isChecked);
		});
	}

	/**
	 * Without a license the button is disabled but still shown if the right exists; without the
	 * right it is hidden. The launched activity gets the person and edit mode but no record, and
	 * requestId routes its result back to the right table rebuild.
	 */
	private void initCreateNewButton(int buttonId, PersonRight right, Class<?> clsType, int requestId) {
		Button button = findViewById(buttonId);
		button.setEnabled(hasLicense);
		if (viewModel.canCreate(right)) {
			button.setOnClickListener(view -> {
				Intent intent = new Intent(this, clsType);
				intent.putExtra(PERSON_INTENT, viewModel.getPerson());
				intent.putExtra(EDIT_MODE_INTENT, true);
				startActivityForResult(intent, requestId);
			});
		} else {
			button.setVisibility(View.GONE);
		}
	}

	/**
	 * showInvalidated is passed straight to the view model, which decides which qualifications
	 * come back.
	 */
	private void updateQualificationsTable(boolean showInvalidated) {
		qualificationsTable.removeAllViews();
		qualificationsTable.setStretchAllColumns(true);
		fillQualificationsTable(viewModel.getPersonQualifications(showInvalidated));
	}

	/**
	 * Same shape as the trainings table: hidden when empty, otherwise a header and then one row
	 * per entry.
	 */
	private void fillQualificationsTable(List<PersonQualification> qualifications) {
		if (!qualifications.isEmpty()) {
			qualificationsTable.setVisibility(View.VISIBLE);
			qualificationsTable.addView(createQualificationTableHeader());
			for (PersonQualification qualification : qualifications) {
				qualificationsTable.addView(createQualificationTableRow(qualification));
			}
		} else {
			qualificationsTable.setVisibility(View.GONE);
		}
	}

	/**
	 * Only two header columns are set, matching the name and valid-until columns of the rows.
	 */
	private View createQualificationTableHeader() {
		View row = getLayoutInflater().inflate(R.layout.deletable_table_row, null);
		row.setBackgroundColor(Color.WHITE);
		initTableColumnText(row, R.id.text_column_1, getString(R.string.qualifications_table_name_header), true);
		initTableColumnText(row, R.id.text_column_2, getString(R.string.qualifications_table_valid_until_header), true);
		return row;
	}

	/**
	 * Unlike trainings, delete permission is checked per qualification because
	 * canDeleteQualification takes the record.
	 */
	private View createQualificationTableRow(PersonQualification qualification) {
		View row = getLayoutInflater().inflate(R.layout.deletable_table_row, null);
		row.setEnabled(hasLicense);
		row.setBackgroundColor(Color.WHITE);
		initTableColumnText(row, R.id.text_column_1, qualification.getUntersuch(), false);
		initTableColumnText(row, R.id.text_column_2, getLocalFormattedDate(qualification.getBis(), this), false);
		if (viewModel.canDeleteQualification(qualification)) {
			initDeleteButton(row, getDeleteQualificationListener(qualification));
		}
		row.setOnClickListener(view -> {
			// Qualifications linked to a breathing device intervention open their own view
			if (qualification.getEaUasLfdNr() == null) {
				redirectToStandardQualificationActivity(qualification);
			} else {
				// Qualifications with a breathing-device intervention number go to that activity
				// instead.
				redirectToBreathingDeviceInterventionActivity(qualification);
			}
		});
		return row;
	}

	private void redirectToStandardQualificationActivity(PersonQualification qualification) {
		Intent intent = new Intent(this, PersonQualificationActivity.class);
		intent.putExtra(QUALIFICATION_INTENT, qualification);
		intent.putExtra(EDIT_MODE_INTENT, viewModel.canChangeQualification());
		intent.putExtra(PERSON_INTENT, viewModel.getPerson());
		startActivityForResult(intent, QUALIFICATION_ACTION);
	}

	/**
	 * Started with startActivity rather than for a result, so returning from it does not rebuild
	 * the table, and no edit flag or person is passed.
	 */
	private void redirectToBreathingDeviceInterventionActivity(PersonQualification qualification) {
		Intent intent = new Intent(this, BreathingDeviceInterventionActivity.class);
		intent.putExtra(QUALIFICATION_INTENT, qualification);
		startActivity(intent);
	}

	private View.OnClickListener getDeleteQualificationListener(PersonQualification qualification) {
		return view -> confirmDelete(getConfirmDeleteQualificationListener(qualification));
	}

	/**
	 * The button becomes visible only with a license, but its listener is attached either way.
	 */
	private void initDeleteButton(View row, View.OnClickListener listener) {
		View deleteButton = row.findViewById(R.id.delete_button);
		if (hasLicense) {
			deleteButton.setVisibility(View.VISIBLE);
		}
		deleteButton.setOnClickListener(listener);
	}

	/**
	 * Rebuilds with the current checkbox state so the filter is not reset by a delete.
	 */
	private DialogInterface.OnClickListener getConfirmDeleteQualificationListener(PersonQualification qualification) {
		return (dialog, which) -> {
			viewModel.deleteQualification(qualification);
			updateQualificationsTable(showExpFailQualiCheckBox.isChecked());
		};
	}

	/**
	 * The cancel listener does nothing, so only the positive answer runs deleteListener.
	 */
	private void confirmDelete(DialogInterface.OnClickListener deleteListener) {
		DialogInterface.OnClickListener cancelListener = (dialog, which) -> {
		};
		new YesNoDialog(this, deleteListener, cancelListener, getString(R.string.warning_dialog_title),
				getString(R.string.delete_record_quaestion), R.string.positive, R.string.negative).show();
	}

	/**
	 * Without the equipment read right the section is hidden and saveEquipmentButton is never
	 * assigned.
	 */
	private void initEquipment() {
		LinearLayout equipmentLayout = findViewById(R.id.equipment_layout);
		if (viewModel.canReadEquipment()) {
			updateEquipmentTable();
		} else {
			equipmentLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * If any group added rows, the "no equipment" text is hidden; otherwise the table and save
	 * button are hidden and only that text remains. For example, with no devices or spare parts
	 * but some clothes, fillEquipmentTable returns true and the table shows.
	 */
	private void updateEquipmentTable() {
		equipmentTable = findViewById(R.id.equipment_table);
		equipmentTable.removeAllViews();
		equipmentTable.setStretchAllColumns(true);
		if (fillEquipmentTable()) {
			findViewById(R.id.no_equipment_text).setVisibility(View.GONE);
		} else {
			findViewById(R.id.equipment_table).setVisibility(View.GONE);
			findViewById(R.id.save_equipment_button).setVisibility(View.GONE);
		}
	}

	/**
	 * Groups appear in the order devices, spare parts, clothes, which is also the order of their
	 * headers in the table.
	 */
	private boolean fillEquipmentTable() {
		/*
		 * The non-short-circuit '|' makes sure every equipment group is loaded, even
		 * when an earlier one already returned true
		 */
		return loadDevices() | loadSpareParts() | loadClothes();
	}

	private boolean loadDevices() {
		return addDevicesToEquipmentTable(viewModel.loadDevices());
	}

	/**
	 * A null or empty list adds nothing and returns false; the group header takes its name from
	 * the first device's module.
	 */
	private boolean addDevicesToEquipmentTable(List<Device> devices) {
		if ((devices != null) && !devices.isEmpty()) {
			addEquipmentGroup(devices.get(0).getModul().getBezeich());
			for (Device device : devices) {
				addDeviceToEquipmentTable(device);
			}
			return true;
		}
		return false;
	}

	/**
	 * The ident column shows the device number, the count is fixed at 1 and read-only, and a click
	 * listener to DeviceActivity is attached only if the user may read that device's module.
	 */
	private void addDeviceToEquipmentTable(Device device) {
		String typBezeich = device.getArt().getBezeich() + ", " + device.getTyp().getBezeich();
		View row = createEquipmentTableRow(device.getGeraetenr(), typBezeich, null, 1, false);
		equipmentTable.addView(row);
		if (app.getRightsChecker().hasRight(device.getModulId(), ModuleRight.READ)) {
			row.setOnClickListener(view -> {
				Intent intent = new Intent(this, DeviceActivity.class);
				intent.putExtra("_id", device.getLfdNr());
				startActivity(intent);
			});
		}
	}

	/**
	 * The button is looked up before the empty check so it is assigned and hidden even when there
	 * are no spare parts.
	 */
	private boolean loadSpareParts() {
		saveEquipmentButton = findViewById(R.id.save_equipment_button);
		List<PersonEquipmentItem> spareParts = viewModel.loadSpareParts();
		if (spareParts.isEmpty()) {
			saveEquipmentButton.setVisibility(View.GONE);
			return false;
		}
		// The group header is named after the spare-parts module found by its internal number.
		addEquipmentGroup(viewModel.findModulByIntNr(Modul.SPARE_PARTS_MODUL_NR).getBezeich());
		for (PersonEquipmentItem sparePart : spareParts) {
			addSparePartToEquipmentTable(sparePart);
		}
		// Wiring the save button only after the rows exist leaves it disabled until an edit makes
		// saving possible.
		initSaveEquipmentButton();
		return true;
	}

	/**
	 * The ident column is hidden for spare parts, and the count column is editable so the user can
	 * enter a new count.
	 */
	private void addSparePartToEquipmentTable(PersonEquipmentItem sparePart) {
		String typBezeich = sparePart.getArt() + ", " + sparePart.getTyp();
		String size = sparePart.getSize();
		View row = createEquipmentTableRow(null, typBezeich,
				// In the column 'Size' we also display the expiration date if the spare
				// part is managed in batches.
				sparePart.getChargen() == 1 ? size + ", " + sparePart.getAblaufd() : size, sparePart.getCount(), true);
		row.findViewById(R.id.text_column_ident).setVisibility(View.GONE);
		equipmentTable.addView(row);
		EditText editText = row.findViewById(R.id.text_column_count);
		// Only digits and the locale's decimal separator can be typed, so negative values cannot
		// be entered.
		editText.setKeyListener(DigitsKeyListener.getInstance("0123456789" + decimalFormatSymbol.getDecimalSeparator()));
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable edit) {
				// A non-empty entry is parsed with the locale delimiter and stored as the new
				// count, and it is valid only if it does not exceed the current count. For
				// example, with a count of 3, typing 4 turns the field red. An empty field stores
				// -1.0 and is marked invalid.
				if (!edit.toString().isEmpty()) {
					String stringValue = edit.toString();
					double value = replaceDelimiter(stringValue);
					sparePart.setNewCount(value);
					changeEditValid(editText, value <= sparePart.getCount());
				} else {
					sparePart.setNewCount(-1.0);
					changeEditValid(editText, false);
				}
				// Re-evaluated after every edit, so the view model alone decides whether saving is
				// allowed.
				saveEquipmentButton.setEnabled(viewModel.canEnableSaveEquipmentButton());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
	}

	/**
	 * Valid restores black text and removes the tint; invalid shows red text and a red underline
	 * tint.
	 */
	private void changeEditValid(EditText edit, boolean valid) {
		if (valid) {
			edit.setTextColor(Color.BLACK);
			edit.setBackgroundTintList(null);
		} else {
			edit.setTextColor(Color.RED);
			edit.setBackgroundTintList(ColorStateList.valueOf(Color.RED));
		}
	}

	/**
	 * Starts disabled. A click first applies the edited counts and then saves them, in that order,
	 * then re-checks whether the button should stay enabled.
	 */
	private void initSaveEquipmentButton() {
		saveEquipmentButton.setEnabled(false);
		saveEquipmentButton.setOnClickListener(view -> {
			viewModel.updateChangedSpareParts();
			viewModel.saveChangedSpareParts();
			saveEquipmentButton.setEnabled(viewModel.canEnableSaveEquipmentButton());
		});
	}

	/**
	 * The clothes group merges devices of the clothes module with the person's own clothes items,
	 * and returns false only when both lists are empty.
	 */
	private boolean loadClothes() {
		Modul modul = viewModel.findModulByIntNr(Modul.CLOTHES_MODUL_NR);
		List<Device> clothes = viewModel.findDevices(modul);
		List<PersonEquipmentItem> ownClothes = viewModel.loadClothes();
		if (clothes.isEmpty() && ownClothes.isEmpty()) {
			return false;
		}
		addEquipmentGroup(modul.getBezeich());
		for (Device device : clothes) {
			addDeviceToEquipmentTable(device);
		}
		for (PersonEquipmentItem item : ownClothes) {
			addClothesToEquipmentTable(item);
		}
		return true;
	}

	/**
	 * Own clothes show their size and a read-only count, with the ident column hidden.
	 */
	private void addClothesToEquipmentTable(PersonEquipmentItem clothes) {
		String typBezeich = clothes.getArt() + ", " + clothes.getTyp();
		View row = createEquipmentTableRow(null, typBezeich, clothes.getSize(), clothes.getCount(), false);
		row.findViewById(R.id.text_column_ident).setVisibility(View.GONE);
		equipmentTable.addView(row);
	}

	/**
	 * Hides the group header part of the row. The count goes either into the read-only view column
	 * or into the editable column, formatted from String.valueOf(double) with the locale
	 * delimiter, so 1 becomes "1.0" before localizing. The size column is set only when text3 is
	 * non-empty.
	 */
	private View createEquipmentTableRow(String text1, String text2, String text3, double count, boolean enableEditText) {
		View row = getLayoutInflater().inflate(R.layout.equipment_table_row, null);
		row.setEnabled(hasLicense);
		row.findViewById(R.id.equipment_group_view).setVisibility(View.GONE);
		row.setBackgroundColor(Color.WHITE);
		initTableColumnText(row, R.id.text_column_ident, text1, false);
		initTableColumnText(row, R.id.text_column_art_typ, text2, false);
		if (!enableEditText) {
			initTableColumnText(row, R.id.view_column_count, changeDelimiterForTextView(String.valueOf(count)), false);
		} else {
			initTableColumnText(row, R.id.text_column_count, changeDelimiterForTextView(String.valueOf(count)), false);
			EditText editText = row.findViewById(R.id.text_column_count);
			editText.setKeyListener(DigitsKeyListener.getInstance("0123456789" + decimalFormatSymbol.getDecimalSeparator()));
			editText.setEnabled(hasLicense);
		}
		if ((text3 != null) && !text3.isEmpty()) {
			initTableColumnText(row, R.id.text_column_size, text3, false);
		}
		return row;
	}

	/**
	 * A group row hides the data part and shows only the group name.
	 */
	private void addEquipmentGroup(String group) {
		View row = getLayoutInflater().inflate(R.layout.equipment_table_row, null);
		row.findViewById(R.id.equipment_data_view).setVisibility(View.GONE);
		((TextView) row.findViewById(R.id.equipment_group_view)).setText(group);
		equipmentTable.addView(row);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button finishes directly, without the unsaved-changes check that onBackPressed
		// makes.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	@Deprecated
	public void onBackPressed() {
		// Asks for confirmation only when the save button exists, is enabled and is visible;
		// otherwise back behaves normally.
		if ((saveEquipmentButton != null) && saveEquipmentButton.isEnabled()
				&& saveEquipmentButton.getVisibility() == View.VISIBLE) {
			showConfirmBackDialog();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Has no message text (null); the positive answer leaves the screen and the negative answer
	 * does nothing.
	 */
	private void showConfirmBackDialog() {
		DialogInterface.OnClickListener cancelListener = (dialog, which) -> {
		};
		DialogInterface.OnClickListener positiveListener = (dialog, which) -> {
			forceBack();
		};
		new YesNoDialog(this, positiveListener, cancelListener, getString(R.string.discard_changes_question), null,
				R.string.positive, R.string.negative).show();
	}

	/**
	 * Calls super.finish so leaving does not repeat the unsaved-changes check.
	 */
	private void forceBack() {
		super.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode and data are ignored, so the table is rebuilt even when the detail activity
		// was cancelled; other request codes do nothing.
		if (requestCode == QUALIFICATION_ACTION) {
			updateQualificationsTable(showExpFailQualiCheckBox.isChecked());
		} else if (requestCode == TRAINING_ACTION) {
			updateTrainingsTable();
		}
	}

}
