/*
 * Lists the defects recorded under one person's full name and lets that person choose a device, by
 * typing, picking a suggestion or scanning, to record a new defect. onCreate reads the Person from
 * the launching intent, builds the DAOs, wires the search field and the completed-defects
 * checkbox, and fills the list. Every checkbox toggle and every return from the defect creation
 * screen rebuilds the list from the database. The license flag, read once in onCreate, enables the
 * search field, the scanner button and the change-password menu entry. A synchronization receiver
 * is registered in onResume and unregistered in onPause, so those two calls must stay paired.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.change_password.ChangePasswordActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters.CommonChooseDeviceSearchAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MangelDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Mangel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;
import app.galnenor.iss.safety.draeger.com.galnenor_app.events.LogoutEvent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.receivers.SynchronizeServiceReceiver;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeSimpleService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IconsUtil;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.LogbackUtil;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.List;

public class PersonMangelsActivity extends Activity {

	/**
	 * Extra keys used to read the person here and written into the intents this screen starts, so
	 * renaming them changes what those screens receive.
	 */
	public static final String PERSON_INTENT = "person";
	public static final String DEVICE_INTENT = "device";

	/**
	 * Matched in onRequestPermissionsResult to recognise the storage permission request made by
	 * checkPermissions.
	 */
	private static final int PERMISSION_REQUEST_CODE = 1806;
	/**
	 * Extra key telling ChangePasswordActivity whether the change is forced (true when the person
	 * has no password) or chosen from the menu (false).
	 */
	public static final String REQUIRED_INTENT = "required";

	/**
	 * Request-Code für die Mangelerfassung
	 */
	private static final int CREATE_MANGEL_REQUEST_CODE = 989351085;
	/**
	 * Request-Code für den Scanner
	 */
	private static final int SCANNER_REQUEST_CODE = 278978989;

	/**
	 * gibt an, ob eine Lizenz vorhanden ist
	 */
	private boolean hasLicense;
	/**
	 * AutoCompleteTextView Suchfeld mit Autocomplete-Funktion
	 */
	private Searcher searcher;
	/**
	 * LayoutInflater um XML-Ressourcen-Dateien in View-Objekte umzuwandeln
	 */
	private LayoutInflater layoutInflater;
	/**
	 * MangelDAO für Datenbankabfragen
	 */
	private MangelDAO mangelDAO;
	/**
	 * DeviceDAO für Datenbankabfragen
	 */
	private DeviceDAO deviceDAO;
	/**
	 * die Person, deren Mängel angezeigt werden
	 */
	private Person person;
	/**
	 * gibt an, ob der "Back"-Button bereits gedrückt wurde
	 */
	private boolean doubleBackToExitPressedOnce;
	/**
	 * LinearLayout für die Auflistung der Mängel
	 */
	private LinearLayout mangelsListLayout;
	/**
	 * Abgehandelte-Mängel-anzeigen-Checkbox
	 */
	private CheckBox displayCompletedCheckbox;
	/**
	 * Receiver, der SynchronizeServiceBroadcast empfängt
	 */
	private SynchronizeServiceReceiver synchronizeServiceReceiver;
	/**
	 * Applikationsklasse
	 */
	private GalnenorApp app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_mangels);

		// Used by displayMangel to inflate one row per defect.
		layoutInflater = LayoutInflater.from(getBaseContext());
		app = (GalnenorApp) getApplication();
		mangelDAO = new MangelDAO(app);
		deviceDAO = new DeviceDAO(app);
		// The launching intent is expected to carry a Person under PERSON_INTENT, since the
		// password check, the name lookup and every outgoing intent dereference it.
		person = IntentCompatEx.getSerializableExtra(getIntent(), PERSON_INTENT, Person.class);
		// Read only here, so a later license change is not picked up until the activity is created
		// again.
		hasLicense = app.haveLicense();

		initSearcher();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// An intent with EXIT set to true closes the screen before the sync status, permissions or
		// list are touched.
		if (getIntent().getBooleanExtra("EXIT", false)) {
			finish();
			return;
		}
		setSyncStatus();
		checkPermissions();
		initDisplayCompletedCheckbox();
		initMangelsList();

		// A person without a stored password is sent straight to the forced password change, and
		// this screen stays beneath it.
		if (person.getPassword() == null) {
			redirectToChangePasswordActivity(true);
		}
	}

	/**
	 * Berechtigungen prüfen
	 */
	private void checkPermissions() {
		// Logging is configured at once only when both storage permissions are held; otherwise it
		// waits for onRequestPermissionsResult.
		if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			initLogger();
		} else {
			requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMISSION_REQUEST_CODE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PERMISSION_REQUEST_CODE) {
			// Only the first entry, READ_EXTERNAL_STORAGE as requested first, decides whether
			// logging is set up; an empty result array leaves it off.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				initLogger();
			}
		}

	}

	/**
	 * Logger initialisieren
	 */
	private void initLogger() {
		LogbackUtil.reconfigureLogback();
		LogbackUtil.registerLogbackExceptionHandler();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new receiver is created on every resume and released in onPause, so broadcasts are
		// only handled while the screen is in the foreground.
		registerSynchronizeServiceReceiver();
		// Makes onPrepareOptionsMenu run again so the change-password entry follows hasLicense.
		invalidateOptionsMenu();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters the instance created by the most recent onResume.
		unregisterReceiver(synchronizeServiceReceiver);
	}

	/**
	 * Broadcast-Receiver einrichten
	 */
	private void registerSynchronizeServiceReceiver() {
		synchronizeServiceReceiver = new SynchronizeServiceReceiver(this);

		IntentFilter intentFilter = new IntentFilter();
		// Only broadcasts carrying one of these six action strings reach the receiver.
		intentFilter.addAction("app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService.ACTION_FINISHED");
		intentFilter.addAction("app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService.ACTION_UPDATE_MESSAGE");
		intentFilter.addAction("app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService.ACTION_CLOSE_DIALOG");
		intentFilter.addAction("app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService.ACTION_SHOW_DIALOG");
		intentFilter.addAction("app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService.ACTION_START_PROGRESS");
		intentFilter.addAction("app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService.ACTION_UPDATE_PROGRESS");

		// From Android 13 (TIRAMISU) RECEIVER_NOT_EXPORTED is passed so only broadcasts from this
		// app are delivered; older versions use the two-argument call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(synchronizeServiceReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(synchronizeServiceReceiver, intentFilter);
		}
	}

	/**
	 * Suchfeld für die Geräte initialisieren
	 */
	private void initSearcher() {
		searcher = findViewById(R.id.autoCompleteTextView);
		// Without a license neither typing nor scanning can select a device, so no defect can be
		// created from this screen.
		searcher.setEnabled(hasLicense);
		findViewById(R.id.scanner).setEnabled(hasLicense);
		searcher.setAdapter(
				new CommonChooseDeviceSearchAdapter(this, R.layout.main_menu_list_row, CreatePersonMangelActivity.class));
		// Enter, Tab or D-pad center on key down start a search and consume the key; any other key
		// returns false and is handled normally.
		searcher.setKeyListener((view, keyCode, event) -> {
			if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER
					|| keyCode == KeyEvent.KEYCODE_TAB || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
				// The text is uppercased before lookup, e.g. "ab12" is searched as "AB12".
				findDevice(searcher.getText().toString().toUpperCase());
				return true;
			}
			return false;
		});
		searcher.setOnItemClickListener((parent, view, position, id) -> {
			// The clicked suggestion is taken from the adapter by position, opens the creation
			// screen, and the field is cleared.
			Device device = (Device) searcher.getAdapter().getItem(position);
			redirectToCreateMangelActivity(device);
			searcher.setText("");
		});
	}

	/**
	 * Das Gerät suchen
	 *
	 * @param autoCompleteText
	 *            Suchtext
	 */
	private void findDevice(String autoCompleteText) {
		// The lambda handles a device delivered later by the searcher instead of returned here,
		// and does the same as the direct-match branch.
		final Device device = searcher.searchDevice(autoCompleteText, true, false, smallestDevice -> {
			redirectToCreateMangelActivity(smallestDevice);
			searcher.setText("");
		});
		if (device != null) {
			redirectToCreateMangelActivity(device);
			searcher.setText("");
		} else if (!searcher.isMultipleDevicesDialogShowing()) {
			String toast = getString(R.string.search_data_not_found, autoCompleteText);
			Toaster.show(this, toast);
			Player.play(Tones.FAIL, this);
			searcher.setText("");
		}
	}

	/**
	 * Zur CreatePersonMangelActivity weiterleiten
	 * 
	 * @param device
	 *            Gerät, das zur Mangelerfassung ausgewählt wurde
	 */
	private void redirectToCreateMangelActivity(Device device) {
		Intent intent = new Intent(this, CreatePersonMangelActivity.class);
		intent.putExtra(PERSON_INTENT, person);
		intent.putExtra(DEVICE_INTENT, device);
		// Started for result so onActivityResult can rebuild the list when the creation screen
		// returns.
		startActivityForResult(intent, CREATE_MANGEL_REQUEST_CODE);
	}

	/**
	 * Checkbox für Mängelanzeige parametrisieren
	 */
	private void initDisplayCompletedCheckbox() {
		displayCompletedCheckbox = findViewById(R.id.display_completed_checkbox);
		// Each toggle reloads the whole list from the database.
		displayCompletedCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> updateMangels());
	}

	/**
	 * Liste der eigenen Mängel befüllen
	 */
	private void initMangelsList() {
		mangelsListLayout = findViewById(R.id.mangels_list_layout);
		// updateMangels also reads displayCompletedCheckbox, so initDisplayCompletedCheckbox must
		// run before this.
		updateMangels();
	}

	/**
	 * Mängelliste aktualisieren
	 */
	private void updateMangels() {
		// Rows are removed first so a reload never appends duplicates.
		mangelsListLayout.removeAllViews();
		boolean includeCompleted = displayCompletedCheckbox.isChecked();
		List<Mangel> mangels = loadMangels(includeCompleted);
		for (Mangel mangel : mangels) {
			displayMangel(mangel);
		}
	}

	/**
	 * Alle Mängel des Nutzers laden
	 * 
	 * @param includeCompleted
	 *            abgehandelte Mängel anzeigen?
	 * @return Liste von Mangel-Objekten
	 */
	private List<Mangel> loadMangels(boolean includeCompleted) {
		// Defects are matched by first and last name joined with one space, e.g. "Anna" and "Berg"
		// give "Anna Berg".
		String personName = person.getVorname() + " " + person.getNachname();
		return mangelDAO.findByPerson(personName, includeCompleted);
	}

	/**
	 * Mangel in Liste anzeigen
	 * 
	 * @param mangel
	 *            Mangel-Objekt
	 */
	private void displayMangel(Mangel mangel) {
		// Inflated without attaching to a parent; the row is added to the list at the end of this
		// method.
		LinearLayout row = (LinearLayout) layoutInflater.inflate(R.layout.person_mangel_list_row, null, false);

		int mangelStatusDrawable = Mangel.getIconResourceId(mangel.getMangelStatus());
		IconsUtil.setIcon(row, R.id.mangel_status_icon, mangelStatusDrawable);

		TextView mangelNrTextView = row.findViewById(R.id.mangel_nr);
		mangelNrTextView.setText(mangel.getMangelNumber());

		TextView mangelTextTextView = row.findViewById(R.id.mangel_text);
		mangelTextTextView.setText(mangel.getMangelText());

		TextView mangelNoteTextView = row.findViewById(R.id.mangel_note);
		mangelNoteTextView.setText(mangel.getBemerkung());

		TextView mangelReportedDateTextView = row.findViewById(R.id.mangel_reported_on);
		String mangelDate = DateConverter.getLocalFormattedDate(mangel.getDatum(),this);
		mangelReportedDateTextView.setText(mangelDate);

		TextView mangelStatusTextView = row.findViewById(R.id.mangel_status);
		String mangelStatusText = mangel.getMangelStatusString(this);
		mangelStatusTextView.setText(mangelStatusText);

		// One device lookup per row; addSubObjects fills the module and type objects read below.
		Device device = deviceDAO.find(mangel.getDeviceId());
		deviceDAO.addSubObjects(device);
		TextView deviceNumberTextView = row.findViewById(R.id.device_nr);
		deviceNumberTextView.setText(device.getGeraetenr());

		TextView moduleAndTypeTextView = row.findViewById(R.id.mangel_modul_typ);
		// Shown as module then type separated by a comma, e.g. "Module A, Type B".
		String moduleAndType = device.getModul().getBezeich() + ", " + device.getTyp().getBezeich();
		moduleAndTypeTextView.setText(moduleAndType);

		mangelsListLayout.addView(row);
	}

	/**
	 * Synchronisationsstatus anzeigen
	 */
	private void setSyncStatus() {
		String lastSynchronization = app.getSystemInfo().getLastSynchronization();
		// The label is only set when a last synchronization value exists and is non-empty;
		// otherwise the layout's own text stays.
		if (lastSynchronization != null && !lastSynchronization.isEmpty()) {
			String text = getString(R.string.last_sync) + ": " + app.getSystemInfo().getLastSynchronization();
			TextView synchronizationStatus = findViewById(R.id.synchronization_status);
			synchronizationStatus.setText(text);
		}
	}

	/**
	 * Zur ChangePasswordActivity weiterleiten
	 *
	 * @param required
	 *            Passwortänderung notwendig?
	 */
	private void redirectToChangePasswordActivity(boolean required) {
		Intent intent = new Intent(this, ChangePasswordActivity.class);
		intent.putExtra(PERSON_INTENT, person);
		intent.putExtra(REQUIRED_INTENT, required);
		// Started without a result, so returning from the password screen does not reload the
		// list.
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.person_mangels_menu, menu);
		// The up arrow is hidden, although a home selection is still handled in
		// onOptionsItemSelected.
		getActionBar().setDisplayHomeAsUpEnabled(false);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The change-password entry is hidden without a license.
		menu.findItem(R.id.action_change_password).setVisible(hasLicense);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int menuItemId = menuItem.getItemId();
		if (menuItemId == android.R.id.home) {
			finish();
			return true;
		} else if (menuItemId == R.id.action_synchronize) {
			startSynchronization();
			return true;
		} else if (menuItemId == R.id.action_logout) {
			// The logout event is processed before the login screen starts; this screen is not
			// finished here.
			app.processEvent(new LogoutEvent(this));
			Intent logInActivityIntent = new Intent(this, LogInActivity.class);
			startActivity(logInActivityIntent);
			return true;
		} else if (menuItemId == R.id.action_change_password) {
			redirectToChangePasswordActivity(false);
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Synchronisation starten
	 */
	private void startSynchronization() {
		// The service intent carries no extras; the sync type is set on GalnenorApp before
		// startService is called.
		GalnenorApp.setSyncType(0);
		Intent intent = new Intent(this, SynchronizeSimpleService.class);
		startService(intent);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onBackPressed() {
		// A second press within the window launches the home screen, moving the app to the
		// background without finishing this activity.
		if (doubleBackToExitPressedOnce) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else {
			this.doubleBackToExitPressedOnce = true;
			Toaster.show(this, getString(R.string.back_again));
			// The flag resets after 2000 ms, e.g. presses at 0 s and 1.5 s go home, while presses
			// at 0 s and 2.5 s show the toast twice.
			new Handler(Looper.getMainLooper()).postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
		}
	}

	/**
	 * Ergebnisse der CreatePersonMangelActivity und des Scanners verarbeiten
	 *
	 * @param requestCode
	 *            Identifikator der Intention
	 * @param resultCode
	 *            Status beim Beenden der Activity
	 * @param data
	 *            Daten der aktuellen Intention
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The scanned text is put in the search field and a synthetic Enter key-down is
		// dispatched, so the search runs through the same key path as typed input when the field
		// has focus.
		if (requestCode == SCANNER_REQUEST_CODE && resultCode == RESULT_OK) {
			String autoCompleteText = data.getStringExtra("SCAN_RESULT");
			searcher.setText(autoCompleteText);
			KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
			dispatchKeyEvent(event);
		} else if (requestCode == CREATE_MANGEL_REQUEST_CODE) {
			updateMangels();
		}
	}
}
