package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters.LoginDataAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.LoggedUserDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.UserDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person.PersonDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SystemInfo;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.User;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;
import app.galnenor.iss.safety.draeger.com.galnenor_app.events.LogInEvent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.receivers.SynchronizeServiceReceiver;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.StringConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogInActivity extends Activity {

	private GalnenorApp application;

	// user login
	private EditText password;
	private Searcher usernameAutoComplete;
	private CheckBox remember;

	// SYSTEM INFO
	private SystemInfo systemInfo;

	// Synchronization handling
	private SynchronizeServiceReceiver synchronizeServiceReceiver;
	private SharedPreferences preferences;

	private NfcAdapter nfcAdapter;
	private PendingIntent nfcIntent;
	private boolean nfcDispatchEnabled;

	private static final Logger LOGGER = LoggerFactory.getLogger(LogInActivity.class);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log_in);
		if (getActionBar() != null) {
			getActionBar().hide();
		}

		// set system info
		application = (GalnenorApp) getApplication();
		systemInfo = application.getSystemInfo();

		usernameAutoComplete = findViewById(R.id.usernameAutoComplete);
		LoginDataAdapter adapter;
		adapter = new LoginDataAdapter(this, android.R.layout.simple_dropdown_item_1line, systemInfo.getCanAddMangel());
		usernameAutoComplete.setAdapter(adapter);
		usernameAutoComplete.requestFocus();

		usernameAutoComplete.setOnClickListener(v -> {
			// Clicking the field reloads the adapter's base data, so the dropdown opens even with
			// nothing typed.
			adapter.setBaseData();
			usernameAutoComplete.showDropDown();
		});

		usernameAutoComplete.setOnItemClickListener((parent, view, position, id) -> {});

		password = findViewById(R.id.password);
		remember = findViewById(R.id.checkBox1);

		// event new LogInEvent()
		Button logInButton = findViewById(R.id.logInButton);
		// The button processes the event directly and skips the Schnell and barcode resolution.
		logInButton.setOnClickListener(v -> application.processEvent(new LogInEvent(LogInActivity.this, true)));

		// This must be set before initSynchronizeButton and setSyncStatus run, because the
		// settings check falls back to these preferences.
		preferences = getSharedPreferences("local_settings", Context.MODE_PRIVATE);

		// make the hyperlink clickable on impressum
		TextView impressum = findViewById(R.id.impressum);
		impressum.setMovementMethod(LinkMovementMethod.getInstance());

		// enable keys for scanners
		addTextChangeListener(usernameAutoComplete);
		addTextChangeListener(password);

		addOnKeyListener(usernameAutoComplete);
		addOnKeyListener(password);

		initSynchronizeButton();
		setSyncStatus();
		// handle NFC-Login
		initNFC();
	}

	private void initNFC() {
		// get the default NFC adapter
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// if the adapter does not exist, NFC is not available on this device
		if (nfcAdapter == null) return;

		// create a PendingIntent that will be filled in by Android and can be broadcast to dispatch. We restrict it
		// to this Activity, as this Activity is the most likely one to deliver the Ndef message in.
		Intent pendingIntentTemplate = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Android 12 (S) and up require an explicit mutability flag. The intent must be mutable
		// because the system adds the tag extras to it when dispatching. SINGLE_TOP on the
		// template lets a tag read while this screen is in front arrive in onNewIntent instead of
		// starting a new instance.
		nfcIntent = PendingIntent.getActivity(this, 0, pendingIntentTemplate, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
				PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

	} // initNFC

	private void addTextChangeListener(final EditText editText) {
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Barcode scanners that type like a keyboard end their code with "\r\n". When the
				// text ends with that pair, both characters are stripped and Enter is simulated,
				// so "AB12\r\n" becomes "AB12" and is then resolved. The setText call fires this
				// watcher again, but the new text no longer ends in "\r\n", so it does not loop.
				if (s.length() >= 2) {
					char lastCharacter = s.charAt(s.length() - 1);
					char penUltimateCharacter = s.charAt(s.length() - 2);
					if (lastCharacter == '\n' && penUltimateCharacter == '\r') {
						// Remove '\n' and '\r' chars
						editText.setText(s.subSequence(0, s.length()-2));

						// simulate enter key press
						LogInActivity.this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
					}
				}
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				// Not Needed
			}
			@Override
			public void afterTextChanged(Editable arg0) {
				// Not Needed
			}
		});
	} // addTextChangeListener()

	private void addOnKeyListener(final EditText editText) {
		// Enter resolves the trimmed text of whichever field received it, so Enter in the password
		// field uses the password text as the login code. Returning true consumes Enter. The clear
		// key returns false, so that event still continues.
		editText.setOnKeyListener((v, keyCode, event) -> {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					String loginUser = editText.getText().toString().trim();
					resolveLoginUser(loginUser);
					return true;
				} else if (keyCode == 303) {
					// clear username and password
					usernameAutoComplete.setText("");
					password.setText("");
				}
			}
			return false;
		});
	} // addOnKeyListener()

	public AutoCompleteTextView getUsernameAutoComplete() {
		return usernameAutoComplete;
	}

	public EditText getPassword() {
		return password;
	}

	public CheckBox getRemember() {
		return remember;
	}

	@Override
	@Deprecated
	public void onBackPressed() {
		// Back never finishes the login screen; the whole task is moved to the background instead.
		moveTaskToBack(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// settings have been freshly loaded
		// so update synchronization status
		registerSynchronizeServiceReceiver();
		setSyncStatus();

		if (nfcAdapter != null) {
			try {
				// This throws IllegalStateException when the activity is not in the foreground.
				// The flag records whether onPause must disable dispatch. Null filters and tech
				// lists send every tag to this activity while it is in front.
				nfcAdapter.enableForegroundDispatch(this, nfcIntent, null, null);
				nfcDispatchEnabled = true;
			} catch(IllegalStateException e) {
				nfcDispatchEnabled = false;
			}
		} // if

	} // onResume()

	@Override
	protected void onPause() {
		if (synchronizeServiceReceiver != null) {
			// The receiver is registered again on every onResume. Setting it to null here keeps
			// onStop from unregistering it a second time.
			unregisterReceiver(synchronizeServiceReceiver);
			synchronizeServiceReceiver = null;
		}

		if (nfcAdapter != null && nfcDispatchEnabled) {
			try {
				nfcAdapter.disableForegroundDispatch(this);
			}
			catch (IllegalStateException ex) {
				LOGGER.warn(ex.getMessage());
			}
			finally {
				nfcDispatchEnabled = false;
			}
		} // if

		super.onPause();
	} // onPause()

	@Override
	protected void onStop() {
		if (synchronizeServiceReceiver != null) {
			unregisterReceiver(synchronizeServiceReceiver);
			synchronizeServiceReceiver = null;
		}

		super.onStop();
	} // onStop

	/**
	 * Register Broadcast-Receiver for the synchronize-service.
	 */
	private void registerSynchronizeServiceReceiver() {
		LOGGER.debug("SYNC RECEIVER - REGISTERING ...");

		synchronizeServiceReceiver = new SynchronizeServiceReceiver(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService.ACTION_FINISHED");
		intentFilter.addAction("app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService.ACTION_UPDATE_MESSAGE");
		intentFilter.addAction("app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService.ACTION_CLOSE_DIALOG");
		intentFilter.addAction("app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService.ACTION_SHOW_DIALOG");
		intentFilter.addAction("app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService.ACTION_START_PROGRESS");
		intentFilter.addAction("app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService.ACTION_UPDATE_PROGRESS");

		// From API 33 a receiver can be registered as not exported, which limits it to broadcasts
		// sent by this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(synchronizeServiceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(synchronizeServiceReceiver, intentFilter);
		}

	} // registerSynchronizeServiceReceiver

	// SCANNER

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 278978989) {
			// Only an OK result for this request code is used. The SCAN_RESULT text is resolved
			// like a typed code.
			if (resultCode == RESULT_OK) {
				String loginUser = data.getStringExtra("SCAN_RESULT");
				resolveLoginUser(loginUser);
			}
		}
	}

	/**
	 * Resolve logged in user. If login user information fits with a user/person than log in into the app.
	 * If not, try to log in with the username/password - combination.
	 * @param loginUser String, e.g. barcode or schnell nr.
	 */
	private void resolveLoginUser(String loginUser) {

		// Resolution order is user by Schnell number, then person by barcode, then the
		// username/password fields. Both lookups run only when the barcode rule is exactly TRUE; a
		// null rule counts as off and goes straight to the fields.
		UserDAO userDAO = new UserDAO(application);
		User user = null;

		if (Boolean.TRUE.equals(systemInfo.getPassRuleBarcodeLogin())) {
			user = userDAO.findBySchnell(loginUser);
		}

		if (user != null) {
			// USER LOGIN ? - MATCHED SCHNELL NR.
			LoggedUserDAO loggedUserDAO = new LoggedUserDAO(application);
			loggedUserDAO.insertNonExistingUserName(user.getName());

			LogInEvent logInEvent = new LogInEvent(this, true);
			// The credentials come from the matched user record, not from the input fields.
			logInEvent.login(user.getName(), user.getPassword(), null, remember.isChecked(), true, true);
		} else {
			// check if based on Person a data can be loaded into
			resolveLoginByPerson(loginUser, remember.isChecked());
		}
	} // resolveLoginUser()

	private void resolveLoginByPerson(String loginUser, boolean remember) {

		PersonDAO personDAO = new PersonDAO(application);
		Person person = null;

		if (Boolean.TRUE.equals(systemInfo.getPassRuleBarcodeLogin())) {
			person = personDAO.findByBarcode(loginUser);
		}

		// A person matched by barcode but with no first name counts as not yet synchronized. It
		// shows a message and deliberately does not fall back to username/password.
		if (person != null && person.getVorname() != null) {
			// LOG IN BASED ON PERSON
			loginPerson(person, remember);
		} else if (person != null && person.getVorname() == null) {
			// USER HAS SCANNED - BUT THIS PERSON HAS NOT BEEN SYNCHRONIZED
			Toaster.show(this, getString(R.string.person_synch_off));
		} else {
			// Try to log in with username/password
			tryLoginByUsernamePassword();
		}

	} // resolveLoginByPerson

	// PERSON

	private void loginPerson(Person person, boolean remember) {
		// Log in person
		setUpSystemInfo(person, remember);
		application.setLoggedIn(true);
		redirectToPersonMangelsActivity(person);
	} // loginPerson

	/**
	 * Set up {@link SystemInfo} after {@link Person} login.
	 * @param person {@link Person}
	 */
	private void setUpSystemInfo(Person person, boolean remember) {
		// The person login is stored through the DAO before the app is marked logged in and before
		// the redirect. remember is stored as 1 or 0.
		systemInfo.setLoggedUserId(person.getLfdNr());
		systemInfo.setPersonLoggedIn(true);
		systemInfo.setLoggedUserUsername(person.getFullName());
		systemInfo.setLoggedUserPassword(person.getPassword());
		systemInfo.setRememberMe(remember ? 1 : 0);
		application.getSystemInfoDAO().update(systemInfo);
	} // setUpSystemInfo

	/**
	 * Redirect to {@link PersonMangelsActivity} to display the mangels for the selected {@link Person}.
	 * @param person {@link Person}
	 */
	private void redirectToPersonMangelsActivity(Person person) {
		Intent intent = new Intent(this, PersonMangelsActivity.class);
		intent.putExtra("person", person);
		startActivity(intent);
	} // redirectToPersonMangelsActivity

	// USER

	/**
	 * Try to validate with username/password.
	 */
	private void tryLoginByUsernamePassword() {
		// Both fields must be non-empty. They are not trimmed, so whitespace-only input passes.
		// Otherwise only the error toast is shown and no event is processed.
		if (!usernameAutoComplete.getText().toString().isEmpty()
				&& !password.getText().toString().isEmpty()) {
			LogInEvent logInEvent = new LogInEvent(this, true);
			application.processEvent(logInEvent);
		} else {
			showLoginFailed();
		}
	} // tryLoginByUsernamePassword

	/**
	 * Notify user about the failed login attempt
	 */
	private void showLoginFailed() {
		Toaster.show(this, getString(R.string.login_error));
	} // showLoginFailed

	// SYNC BUTTON AND STATUS

	/**
	 * Initialize button to start synchronization
	 */
	private void initSynchronizeButton() {
		Button button = findViewById(R.id.synchronizeButton);

		// Only show synchronize-button, when the necessary settings are set
		if (areSynchronizeSettingsSet()) {
			button.setOnClickListener(v -> {
				// attempt synchronization
				startSynchronization();
			});
		} else {
			button.setVisibility(View.GONE);
		}
	} // initSynchronizeButton

	/**
	 * Check if the necessary synchronization settings ServerAddress and ServerPort are set.
	 * @return true if necessary synchronization-settings are set correctly
	 */
	private boolean areSynchronizeSettingsSet() {
		// Address and port stored in SystemInfo are used when both are set, and a port of 0 counts
		// as unset. Otherwise the check falls back to the "ServerAddress" and "ServerPort"
		// preferences (the address non-empty, the port as the settings store it: an int, 0 unset).
		if (( systemInfo.getServerAddress() == null || systemInfo.getServerAddress().isEmpty() )
				|| ( systemInfo.getServerPort() == null || systemInfo.getServerPort() == 0 ) ) {

			return preferences != null && !Objects.equals(preferences.getString("ServerAddress", ""), "") &&
					preferences.getInt("ServerPort", 0) != 0;

		} else return true;

	} // areSynchronizeSettingsSet

	/**
	 * Start synchronizing with the server
	 */
	private void startSynchronization() {
		GalnenorApp.setSyncType(0);
		SynchronizeService.startService(this, false);
	} // startSynchronization

	/**
	 * Set the display of the synchronization status up accordingly
	 */
	private void setSyncStatus() {
		if (areSynchronizeSettingsSet()) {
			String lastSync = application.getSystemInfo().getLastSynchronization();
			// With no recorded last sync, the status text is left as it is.
			if (lastSync != null && !lastSync.isEmpty()) {
				String message = getString(R.string.last_sync) + ": " + application.getSystemInfo().getLastSynchronization();
				TextView lastSyncTextView = findViewById(R.id.synchronization_status);
				lastSyncTextView.setText(message);
			}
		} else {
			// Hide layout
			View layout = findViewById(R.id.synchronization_status_layout);
			// Nothing in this class shows this layout again once it is hidden.
			layout.setVisibility(View.GONE);
		}
	} // setSyncStatus

	// NFC

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// check if the event was triggered by a tag discovery
		String action = intent.getAction();
		if (action == null) {
			return;
		}
		// by tag discovery
		if (action.equals(NfcAdapter.ACTION_TAG_DISCOVERED) || action.equals(NfcAdapter.ACTION_TECH_DISCOVERED) ||
				// by ndef discovery
				action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED)){

			processNFCIntent(intent);
		} // if

	} // onNewIntent()

	private void processNFCIntent(Intent intent) {
		Tag tag = IntentCompatEx.getParcelableExtra(intent, NfcAdapter.EXTRA_TAG, Tag.class);
		if(tag != null) {
			// The tag id, as a hex string, goes through the same resolution as a typed or scanned
			// code.
			String id = StringConverter.byteArrayToHexString(tag.getId());
			resolveLoginUser(id);
		}
	} // processNFCIntent()

} // LogInActivity
