/*
 * Shows one place with its name, its barcode, the devices on it and the devices selected for
 * adding, and lets the user edit and save it. The class supplies its own LifecycleRegistry and
 * ViewModelStore, so a plain Activity can host a PlaceViewModel built by PlaceViewModelFactory.
 * The view model loads the data, looks up and adds devices, and saves. The activity wires views to
 * rights and licence checks, to scanner input from the external Bluetooth service and from camera
 * results, and to navigation. onCreate's order matters: the view model must exist before the
 * button and place setup calls getPlace. Back and up compare the barcode text through isDirty and
 * confirm discarding changes with CancelChangesDialog.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.place;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelStore;
import android.arch.lifecycle.ViewModelStoreOwner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.SaveChangesAskable;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.consumer_goods_aus_rueck_activity.ConsumerGoodsAusRueckActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.DeviceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.inventory.InventoryActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters.ChangeableDevicesOnPlaceSearchAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.DeviceOnPlaceAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.SelectedDeviceOnPlaceAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.ScannerButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.CancelChangesDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.YesNoDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.receivers.BluetoothBroadcastReceiver;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

import java.util.List;

public class PlaceActivity extends Activity implements SaveChangesAskable, ExternalScannerService.ExternalScannerDataHandler,
		LifecycleOwner, ViewModelStoreOwner {

	public static final String NEW_PLACE_INTENT = "newPlaceIntent";
	public static final String PLACE_ID = "placeId";
	public static final String PLACE_LEVEL = "placeLevel";

	/**
	 * fromInteger maps 1 to 7 onto the levels and returns null for any other value, such as the -1
	 * default used by the broadcast receiver.
	 */
	public enum PlaceLevel {
		PLACE_1,
		PLACE_2,
		PLACE_3,
		PLACE_4,
		PLACE_5,
		PLACE_6,
		PLACE_7;

		public static PlaceLevel fromInteger(int x) {
			switch (x) {
				case 1:
					return PLACE_1;
				case 2:
					return PLACE_2;
				case 3:
					return PLACE_3;
				case 4:
					return PLACE_4;
				case 5:
					return PLACE_5;
				case 6:
					return PLACE_6;
				case 7:
					return PLACE_7;
			}
			return null;
		}

	};

	/**
	 * These codes tell onActivityResult which ScannerButton started the scan: the barcode field or
	 * the device searcher.
	 */
	private static final int BARCODE_EDIT_REQUEST_CODE = 987654321;
	private static final int BARCODE_SEARCHER_REQUEST_CODE = 987654322;

	/**
	 * The store is an instance field, so a recreated activity gets a fresh store and therefore a
	 * fresh view model.
	 */
	private final ViewModelStore viewModelStore = new ViewModelStore();
	private GalnenorApp app;
	private boolean hasStandortChangeRight;
	private Searcher searcher;
	private EditText barcode;
	private EditText bezeich;
	public DeviceOnPlaceAdapter deviceOnPlaceAdapter;
	public SelectedDeviceOnPlaceAdapter selectedDeviceOnPlaceAdapter;
	private BluetoothBroadcastReceiver bluetoothReceiver;
	private ScannerButton barcodeScannerButton;
	private ScannerButton searcherScannerButton;
	private boolean hasLicense;


	private LifecycleRegistry lifecycleRegistry;
	private PlaceViewModel viewModel;
	private BroadcastReceiver newPlaceReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_place);

		// hasLicense stays false unless the system info licence flag is exactly 1.
		if (((GalnenorApp) getApplication()).getSystemInfo().getHaveLiecense() == 1) {
			hasLicense = true;
		}

		app = (GalnenorApp) this.getApplication();
		// This right controls whether the barcode field and its scanner button are enabled.
		hasStandortChangeRight = ((GalnenorApp) this.getApplication()).getRightsChecker().hasRight(100, RightsEnums.ModuleRight.STO_MENU);

		initSearch();

		bezeich = findViewById(R.id.place_name);
		barcode = findViewById(R.id.barcode_edit);

		barcodeScannerButton = findViewById(R.id.edit_scanner);
		barcodeScannerButton.setSpecialRequestCode(BARCODE_EDIT_REQUEST_CODE);
		barcodeScannerButton.setEnabled(hasStandortChangeRight);

		searcherScannerButton = findViewById(R.id.searcher_scanner);
		searcherScannerButton.setSpecialRequestCode(BARCODE_SEARCHER_REQUEST_CODE);

		// The lifecycle must be started before observers are attached, and the view model must be
		// initialised before initButtons and preparePlace read its place.
		initLifecycle();
		initViewModel();
		setupObservers();


		initButtons();
		checkDeviceAdding();
		preparePlace();
	}

	// lifecycle handling

	private void initLifecycle() {
		lifecycleRegistry = new LifecycleRegistry(this);
		// CREATED and STARTED are marked together so that LiveData observers added in
		// setupObservers receive values from onCreate on; RESUMED follows in onResume.
		lifecycleRegistry.markState(Lifecycle.State.CREATED);
		lifecycleRegistry.markState(Lifecycle.State.STARTED);
	}

	// viewmodel handling

	private void initViewModel() {
		PlaceViewModelFactory factory = new PlaceViewModelFactory(app);
		ViewModelProvider viewModelProvider = new ViewModelProvider(this, factory);
		viewModel = viewModelProvider.get(PlaceViewModel.class);
		viewModel.init(getIntent(), this);
	}

	private void setupObservers() {
		viewModel.getToastMessage().observe(this, mess -> {
			if (mess != null) Toaster.show(this, mess);
		});
		viewModel.getPlayTones().observe(this, tones -> {
			if (tones != null) Player.play(tones, this);
		});
	}

	// ui

	private void initSearch() {
		searcher = this.findViewById((R.id.deviceSearcher));
		searcher.setAdapter(new ChangeableDevicesOnPlaceSearchAdapter(this, R.layout.main_menu_list_row));

		// Enter, Tab or D-pad center looks up the typed text in upper case, then clears the field;
		// other keys fall through to normal handling.
		searcher.setKeyListener((v1, keyCode, event) -> {
			// If the event is a key-down event on the "enter" button
			if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
					(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_TAB || keyCode == KeyEvent.KEYCODE_ENTER)) {
				viewModel.findAndAddDevice(searcher.getText().toString().toUpperCase(), searcher);
				searcher.setText("");
				return true;
			}
			return false;
		});

		// Picking a suggestion adds that device directly, with no lookup by text.
		searcher.setOnItemClickListener((parent, view, position, id) -> {
			Device selectedDevice = (Device) searcher.getAdapter().getItem(position);
			viewModel.addDevice(selectedDevice);
			searcher.setText("");
		});
		searcher.requestFocus();
	}

	private void checkDeviceAdding() {
		// Adding devices needs the CHANGE right on at least one module and a licence; both the
		// text search and its scanner button follow this.
		boolean enable = app.getRightsChecker()
				.hasRightOnAtLeastOneModule(RightsEnums.ModuleRight.CHANGE) && hasLicense;
		searcher.setEnabled(enable);
		searcherScannerButton.setEnabled(enable);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The Bluetooth receiver and the scanner registration are released here and created again
		// in onResume, so each resume gets a new receiver.
		unregisterReceiver(bluetoothReceiver);
		app.getExternalScannerService().unregisterExternalScanner(this);
	}

	@Override
	protected void onDestroy() {
		// The receiver exists only when the open-device button was set up, hence the null check;
		// clearing it prevents a second unregister.
		if (newPlaceReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(newPlaceReceiver);
			newPlaceReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		lifecycleRegistry.markState(Lifecycle.State.RESUMED);


		// set bluetooth receiver
		bluetoothReceiver = app.getExternalScannerService().createAndRegisterBluetoothReceiver(this);
		// reload all data
		viewModel.loadOnResume();

		// The name is refreshed after loadOnResume, because the reload can change the place.
		bezeich.setText(viewModel.getPlaceBezeich());
		app.getExternalScannerService().registerExternalScanner(this);


		// When the user cannot edit the barcode, the field follows the reloaded place's barcode,
		// and the view model's origin barcode is set to the same value so that both stay in step.
		if (!barcode.isEnabled() && !barcode.getText().toString().equals(viewModel.getPlace().getIdBarcode())) {
				barcode.setText(viewModel.getPlace().getIdBarcode());
				viewModel.setOriginBarcode(viewModel.getPlace().getIdBarcode());
		}
	}

	private void preparePlace() {
		barcode.setText(viewModel.getPlace().getIdBarcode());

		barcode.setEnabled(hasStandortChangeRight);
		barcode.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(final CharSequence s, int start, int before, int count) {
				// Strips a trailing carriage return and line feed, as some scanners append. For
				// example, "AB12\r\n" becomes "AB12". The setText call fires this method again,
				// but the shortened text no longer matches, so it does not loop.
				if (s.length() >= 2) {
					char last = s.charAt(s.length() - 1);
					char before2 = s.charAt(s.length() - 2);
					if (last == '\n' && before2 == '\r') {
						barcode.setText(s.subSequence(0, s.length() - 2));
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Without a licence the field cannot take focus, so scanned data never lands in it through
		// handleScannerData.
		if (!app.haveLicense()) barcode.setFocusable(false);

		// The same listener serves both lists and opens the tapped device in DeviceActivity.
		AdapterView.OnItemClickListener li = (arg0, arg1, arg2, arg3) -> {
			Device device = (Device) arg0.getItemAtPosition(arg2);
			redirectToDeviceActivity(device);
		};

		ListView on = this.findViewById(R.id.devices_on_place_list);
		// Both adapters are built on the view model's lists and exposed through public getters, so
		// other code can refresh them.
		deviceOnPlaceAdapter = new DeviceOnPlaceAdapter(getBaseContext(), 0, viewModel.getDevicesOnPlace());
		on.setAdapter(deviceOnPlaceAdapter);
		on.setOnItemClickListener(li);

		ListView selected = this.findViewById(R.id.selected_devices);
		selectedDeviceOnPlaceAdapter = new SelectedDeviceOnPlaceAdapter(getBaseContext(), 0, viewModel.getSelectedDevices());
		selected.setAdapter(selectedDeviceOnPlaceAdapter);
		selected.setOnItemClickListener(li);

		bezeich.setText(viewModel.getPlaceBezeich());
	}

	private void initButtons() {
		initOpenDeviceButton();
		Button inventoryButton = this.findViewById(R.id.inventoryButton);
		if (app.getRightsChecker().hasRight(RightsEnums.ModuleRight.INVENTORY)) {
			inventoryButton.setVisibility(View.VISIBLE);
			inventoryButton.setOnClickListener(v -> redirectToInventoryActivity());
		}

		Button openRueckgabeButton = this.findViewById(R.id.openRueckgabeButton);

		// This check runs before isPlaceVehicle is read; the return-goods button needs a vehicle
		// place and a licence.
		viewModel.checkPlaceIsDeviceAndHasRights(viewModel.getPlace());
		if (viewModel.isPlaceVehicle() && hasLicense) {
			openRueckgabeButton.setVisibility(View.VISIBLE);
			openRueckgabeButton.setOnClickListener(v -> redirectToConsumerGoodsAusRueckActivity());

		}
	}

	private void initOpenDeviceButton() {
		Button openDeviceButton = this.findViewById(R.id.openDeviceButton);
		// A non-zero device id means the place belongs to a device. Its name is then locked, and
		// on system version 3 or lower its barcode and barcode scanner are locked too.
		if (viewModel.getPlace().getDeviceId() != 0) {
			Device device = viewModel.findVehicle();
			// The open button and the new-place receiver are set up only when the vehicle is found
			// and the user has READ on its module.
			if (device != null && app.getRightsChecker().hasRight(device.getModulId(), RightsEnums.ModuleRight.READ)) {
				openDeviceButton.setVisibility(View.VISIBLE);
				openDeviceButton.setOnClickListener(v -> redirectToDeviceActivity(device));
				LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
				newPlaceReceiver = getBroadcastReceiver();
				localBroadcastManager.registerReceiver(newPlaceReceiver, new IntentFilter(NEW_PLACE_INTENT));
			}
			bezeich.setEnabled(false);
			if (app.getSystemInfo().getVersion() <= 3) {
				barcode.setEnabled(false);
				barcodeScannerButton.setEnabled(false);
			}
		}
	}

	private BroadcastReceiver getBroadcastReceiver() {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Missing extras arrive as -1, so a broadcast without them passes -1 to both
				// setters.
				viewModel.setPlaceLevel(intent.getIntExtra(PLACE_LEVEL, -1));
				viewModel.setPlaceId(intent.getIntExtra(PLACE_ID, -1));
			}
		};
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Saving is offered only with a licence and sends the current barcode text. The listener
		// is reattached each time the menu is prepared, and returning false lets normal menu
		// dispatch continue.
		menu.findItem(R.id.action_save).setVisible(hasLicense).setOnMenuItemClickListener(item -> {
			viewModel.save(barcode.getText().toString());
			return false;
		});
		return true;
	}


	// menu and button handling

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.place, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// When nothing is dirty, onUpButtonPressed returns false and the item falls through to
			// default handling.
			return onUpButtonPressed();
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	@Deprecated
	public void onBackPressed() {
		onBackButtonPressed();
	}

	// dialogs
	@Override
	public boolean isDirty() {
		return viewModel.isDirty(barcode.getText().toString());
	}

	@Override
	public void onBackButtonPressed() {
		if (isDirty()) {
			// Confirming the dialog finishes without saving; super.finish is called explicitly
			// from inside the lambda.
			showDialog((dialogInterface, i) -> super.finish(), null);
		} else {
			super.finish();
		}
	}

	@Override
	public boolean onUpButtonPressed() {
		if (isDirty()) {
			showDialog((dialogInterface, i) -> GalnenorApp.redirectToMainActivity(this), null);
			return true;
		}
		return false;
	}

	@Override
	public void showDialog(DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
		new CancelChangesDialog(this, yesListener, noListener).show();
	}

	// Navigation

	private void redirectToDeviceActivity(Device device) {
		Intent newTab = new Intent(this, DeviceActivity.class);
		newTab.putExtra("_id", device.getLfdNr());
		this.startActivity(newTab);
	}

	private void redirectToInventoryActivity() {
		Intent intent = new Intent(this, InventoryActivity.class);
		intent.putExtra("place", viewModel.getPlace());
		startActivity(intent);
	}

	private void redirectToConsumerGoodsAusRueckActivity() {
		Intent intent = new Intent(this, ConsumerGoodsAusRueckActivity.class);
		intent.putExtra("place", viewModel.getPlace());
		startActivity(intent);
	}

	// scanner code
	@Override
	public void handleScannerData(List<String> data) {
		// Only the first scanned value is used. With the barcode field focused it replaces the
		// barcode; otherwise, with a licence, it is looked up and added as a device.
		if (!data.isEmpty()) {
			if (barcode.isFocused()) {
				barcode.setText(data.get(0));
			} else {
				if (((GalnenorApp) this.getApplication()).haveLicense()) {
					viewModel.findAndAddDevice(data.get(0).toUpperCase(), searcher);
				}
			}

		}
	}

	// load or intern devices
	void askForAddLocationDevices(Device device, Place place) {
		// The dialog receives addDevicesForPlace first and addInternDevice second, paired with the
		// add_load message and the positive and negative labels.
		DialogInterface.OnClickListener answer1 = (dialog, which) -> viewModel.addInternDevice(device);
		DialogInterface.OnClickListener answer2 = (dialog, which) -> viewModel.addDevicesForPlace(place);
		new YesNoDialog(this, answer2, answer1, getString(R.string.add_load), null, R.string.positive, R.string.negative).show();
	}

	// barcode-scanner stuff

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent barcode) {
		// The parameter named barcode shadows the field, so the field is reached through
		// this.barcode.
		if (requestCode == BARCODE_SEARCHER_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				String contents = barcode.getStringExtra("SCAN_RESULT");
				searcher.requestFocus();
				searcher.setText(contents);

				// A synthetic Enter key press sends the scanned text through the searcher's key
				// listener, the same path as typed input.
				KeyEvent event1 = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
				dispatchKeyEvent(event1);
			}
		} else if (requestCode == BARCODE_EDIT_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				String contents = barcode.getStringExtra("SCAN_RESULT");
				this.barcode.setText(contents);
				// Moves the cursor to the end of the scanned text before focusing the field.
				this.barcode.setSelection(this.barcode.getText().length());
				this.barcode.requestFocus();
			}
		}
	}

	// getters for adapters
	public SelectedDeviceOnPlaceAdapter getSelectedDeviceOnPlaceAdapter() {
		return this.selectedDeviceOnPlaceAdapter;
	}

	public DeviceOnPlaceAdapter getDeviceOnPlaceAdapter() {
		return this.deviceOnPlaceAdapter;
	}

	@Override
	public Lifecycle getLifecycle() {
		return lifecycleRegistry;
	}

	@Override
	public ViewModelStore getViewModelStore() {
		return viewModelStore;
	}

}
