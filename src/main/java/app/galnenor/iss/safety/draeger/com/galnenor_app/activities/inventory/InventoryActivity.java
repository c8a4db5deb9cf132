/*
 * Runs an inventory screen where devices are identified by typed text, autocomplete picks, camera
 * scan results or an external scanner. Each lookup is passed to InventoryViewModel together with
 * the searcher and settings menu item. The activity is its own LifecycleOwner and
 * ViewModelStoreOwner and sets lifecycle states by hand, so the view model's LiveData can deliver
 * toasts and tones. Local broadcasts disable settings and reapply filters. Saving checks for
 * incomplete sets and unchecked devices, then stores the inventory in the background and returns
 * to the main activity.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.inventory;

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
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.LinearLayout;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.SettingsInventoryActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.UncheckedDevicesActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters.ReadableDevicesOnPlaceSearchAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.YesNoDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.receivers.BluetoothBroadcastReceiver;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.LongProcessingCommand;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.LongProcessingTask;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.List;

public class InventoryActivity extends Activity implements ExternalScannerService.ExternalScannerDataHandler, LifecycleOwner,
		ViewModelStoreOwner {

	/**
	 * Local broadcast action that greys out the settings menu item; the receiver for it is
	 * registered in onCreate.
	 */
	public static final String INVENTORY_START = "inventoryStart";
	public static final String INVENTORY_FILTER = "inventoryFilter";

	/**
	 * Intent extra keys used for both the SettingsInventoryActivity and UncheckedDevicesActivity
	 * intents, so the receiving side reads the same names.
	 */
	public static final String PLACE_INTENT = "place";
	public static final String MODUL_FILTER_INTENT = "modulFilter";
	public static final String SUBSTO_CHECK_INTENT = "substoCheck";

	private InventoryViewModel viewModel;
	private LifecycleRegistry lifecycleRegistry;
	/**
	 * Returned by getViewModelStore, so ViewModelProvider keeps this activity's view model here.
	 */
	private final ViewModelStore viewModelStore = new ViewModelStore();

	private GalnenorApp app;
	private Searcher searcher;
	private boolean hasLicense;
	/**
	 * Both menu items stay null until onPrepareOptionsMenu runs; the receivers, setSaveMenuItem
	 * and the lookups passing settingsMenuItem rely on the menu having been prepared.
	 */
	private MenuItem saveMenuItem;
	private MenuItem settingsMenuItem;
	private BluetoothBroadcastReceiver bluetoothReceiver;
	private LinearLayout inventoryPlacesLayout;

	private final BroadcastReceiver inventoryStartedReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			settingsMenuItem.setEnabled(false);
			settingsMenuItem.setIcon(R.drawable.ico_settings_dis);
		}
	};

	/**
	 * Removes the place rows before the view model processes the filter, then recomputes the save
	 * item, because the filter can change which records count as confirmed.
	 */
	private final BroadcastReceiver filterReciever = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			inventoryPlacesLayout.removeAllViews();
			viewModel.processFilter(intent);
			setSaveMenuItem();
		}
	};

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Static call on InventoryViewModel, made before this activity creates or initialises its
		// view model.
		InventoryViewModel.clearData();
		setContentView(R.layout.activity_loaded_devices);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		app = (GalnenorApp) getApplication();
		hasLicense = app.haveLicense();
		inventoryPlacesLayout = findViewById(R.id.inventory_places_layout);

		// Order matters: the registry must exist before observers attach, the view model before
		// observers and receivers use it, and the searcher after the layout is set.
		initLifecycle();
		initViewModel();
		setUpObservers();
		LocalBroadcastManager.getInstance(this).registerReceiver(inventoryStartedReciever, new IntentFilter(INVENTORY_START));
		LocalBroadcastManager.getInstance(this).registerReceiver(filterReciever, new IntentFilter(INVENTORY_FILTER));
		initSearch();
	}

	/**
	 * CREATED and then STARTED are marked at once. LiveData only delivers to observers whose owner
	 * is at least STARTED, so the toast and tone observers are already active during onCreate.
	 */
	private void initLifecycle() {
		lifecycleRegistry = new LifecycleRegistry(this);
		lifecycleRegistry.markState(Lifecycle.State.CREATED);
		lifecycleRegistry.markState(Lifecycle.State.STARTED);
	}

	private void initViewModel() {
		// The factory supplies the application; with this activity as store owner, the provider
		// returns the same instance for repeated get calls on this store.
		viewModel = new ViewModelProvider(this,new InventoryViewModelFactory(app)).get(InventoryViewModel.class);
		viewModel.init(this);
	}

	private void setUpObservers() {
		viewModel.getToastMessage().observe(this, message -> {
			// Null or empty messages are skipped, so no blank toast appears.
			if(message != null && !message.isEmpty()) {
				Toaster.show(this, message);
			}
		});

		viewModel.getTones().observe(this, tones -> {
			if (tones != null) {
				Player.play(tones, this);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		lifecycleRegistry.markState(Lifecycle.State.RESUMED);
		// The receiver is kept so onPause can unregister it; registering in onResume and
		// unregistering in onPause limits scanner data to the time the screen is in the
		// foreground.
		bluetoothReceiver = app.getExternalScannerService().createAndRegisterBluetoothReceiver(this);
		app.getExternalScannerService().registerExternalScanner(this);
	}

	@Override protected void onPause() {
		super.onPause();
		unregisterReceiver(bluetoothReceiver);
		app.getExternalScannerService().unregisterExternalScanner(this);
	}

	@Override protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(inventoryStartedReciever);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(filterReciever);
		super.onDestroy();
	}

	/**
	 * A null or empty list does nothing. One barcode is looked up directly after upper-casing, for
	 * example "ab12" becomes "AB12". Two or more go to the background batch path.
	 */
	private void addItemsByMultiScan(final List<String> strBarcodes) {
		if(strBarcodes != null && !strBarcodes.isEmpty()) {
			if (strBarcodes.size() == 1) {
				viewModel.findAndConfirmDevice(strBarcodes.get(0).toUpperCase(), searcher, settingsMenuItem);
			} else {
				addMultiScanDevicesAsync(strBarcodes);
			}
		}
	}

	/**
	 * allowedDevices carries the background result from doInBackgroung into onPostExecute, which
	 * then shows it.
	 */
	private void addMultiScanDevicesAsync(final List<String> barcodes) {
		LongProcessingTask.execute(this, getString(R.string.please_wait), new LongProcessingCommand() {
			private List<Device> allowedDevices;

			@Override
			public void doInBackgroung() {
				allowedDevices = viewModel.findAllowedDevices(barcodes);
			}

			@Override
			public void onPostExecute() {
				viewModel.showDevices(allowedDevices);
			}
		});

	}

	private void initSearch() {
		searcher = findViewById(R.id.deviceSearcher);
		// Without a license, both the scan button and the searcher are disabled.
		findViewById(R.id.scanner).setEnabled(hasLicense);
		searcher.setEnabled(hasLicense);
		searcher.requestFocus();
		searcher.setAdapter(new ReadableDevicesOnPlaceSearchAdapter(this, R.layout.main_menu_list_row));

		// Only key-down events for Enter, Tab or D-pad center trigger a lookup and are consumed.
		// Key-up and other keys return false, so normal text entry continues.
		searcher.setKeyListener((v, keyCode, event) -> {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB
						|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
					// The text is read and upper-cased now because the field is cleared on the
					// next line and the lookup runs 300 ms later.
					findAndConfirmDeviceAsync(searcher.getText().toString().toUpperCase());
					searcher.setText(""); // MUSS NACH DEM CALL auf den Parameter kommen
					return true;
				}
			}
			return false;
		});

		searcher.setOnItemClickListener((parent, view, position, id) -> {
			// The adapter's item at the clicked position is cast to Device and added through the
			// view model, and then the field is cleared.
			Device device = (Device) searcher.getAdapter().getItem(position);
			viewModel.addItemClickDevice(device, searcher, settingsMenuItem);
			searcher.setText("");
		});
	}

	private void findAndConfirmDeviceAsync(final String currentText) {
		// Posts the lookup to the main looper after 300 ms, using the captured string rather than
		// whatever the searcher holds by then.
		new Handler(Looper.getMainLooper()).postDelayed(() -> viewModel.findAndConfirmDevice(currentText, searcher, settingsMenuItem), 300);
	}

	/**
	 * After the background save, the user gets a success toast and the OK tone, the main activity
	 * is opened, and this screen is finished so back navigation does not return to it.
	 */
	private void saveInventory() {
		LongProcessingTask.execute(this, getString(R.string.please_wait), new LongProcessingCommand() {
			@Override
			public void doInBackgroung() {
				viewModel.saveInventory();
			}

			@Override
			public void onPostExecute() {
				Toaster.show(InventoryActivity.this, getString(R.string.inventory_save_successful));
				Player.play(Tones.OK, InventoryActivity.this);
				GalnenorApp.redirectToMainActivity(InventoryActivity.this);
				InventoryActivity.this.finish();
			}
		});
	}

	private void redirectToUncheckedDevicesActivity() {
		Intent intent = new Intent(this, UncheckedDevicesActivity.class);
		intent.putExtra(PLACE_INTENT, viewModel.getPlace());
		intent.putExtra(MODUL_FILTER_INTENT, viewModel.getModulFilter());
		intent.putExtra(SUBSTO_CHECK_INTENT, viewModel.isWithSubsto());
		startActivity(intent);
	}

	/**
	 * Three menu resources are inflated into the same menu, so their items are merged.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_loaded_devices, menu);
		getMenuInflater().inflate(R.menu.loaded_devices, menu);
		getMenuInflater().inflate(R.menu.general_settings_menu, menu);
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		// The home button finishes straight away, without the discard dialog that back shows.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// This runs each time the menu is prepared, re-fetching both items and re-attaching their
		// listeners; both are shown only with a license.
		saveMenuItem = menu.findItem(R.id.action_save);
		saveMenuItem.setVisible(hasLicense);
		saveMenuItem.setOnMenuItemClickListener(menuItem -> {
			save();
			return false;
		});
		settingsMenuItem = menu.findItem(R.id.action_settings);
		settingsMenuItem.setVisible(hasLicense);
		settingsMenuItem.setOnMenuItemClickListener(arg0 -> {
			Intent intent = new Intent(InventoryActivity.this, SettingsInventoryActivity.class);
			intent.putExtra(MODUL_FILTER_INTENT, viewModel.getModulFilter());
			intent.putExtra(SUBSTO_CHECK_INTENT, viewModel.isWithSubsto());
			intent.putExtra(PLACE_INTENT, viewModel.getPlace());
			startActivity(intent);
			return true;
		});
		// Called only after saveMenuItem has been assigned above, because setSaveMenuItem
		// dereferences it.
		setSaveMenuItem();
		return true;
	}

	private void save() {
		// collectUncheckedDevices must run before uncheckedDevices is read. Any unchecked device sends
		// the user to review it instead of saving.
		if (!viewModel.isIncompleteSet()) {
			InventoryViewModel.collectUncheckedDevices();
			if (InventoryViewModel.uncheckedDevices.isEmpty()) {
				saveInventory();
			} else {
				redirectToUncheckedDevicesActivity();
			}
		} else {
			// Incomplete sets block saving entirely, with a toast and the FAIL tone, and the
			// unchecked-device check is never reached.
			Toaster.show(this, getString(R.string.cannot_save_with_incomplete_sets));
			Player.play(Tones.FAIL, this);
		}
	}

	/**
	 * The save item is enabled exactly when the view model reports every inventory record
	 * confirmed, and its icon is switched to match.
	 */
	public void setSaveMenuItem() {
		boolean enabled = viewModel.areInventoryRecordsConfirmed();
		saveMenuItem.setEnabled(enabled);
		if (enabled) {
			saveMenuItem.setIcon(R.drawable.ic_save_changes);
		} else {
			saveMenuItem.setIcon(R.drawable.ic_save_changes_dis_28);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent extras){
		// Only this request code with RESULT_OK is handled. The scanned barcode is written into
		// the searcher, and a synthetic Enter key-down is dispatched, which reaches the searcher's
		// key listener when it has focus and starts the normal delayed lookup.
		if (requestCode == 278978989 && resultCode == RESULT_OK) {
			String barcode = extras.getStringExtra("SCAN_RESULT");
			searcher.setText(barcode);
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		}
	}

	@Override @Deprecated
	public void onBackPressed() {
		showConfirmBackDialog();
	}

	private void showConfirmBackDialog() {
		DialogInterface.OnClickListener negativeButtonClickListener = (dialog, which) -> {};
		DialogInterface.OnClickListener positiveButtonClickListener = (dialog, which) -> forceBack();
		new YesNoDialog(this, positiveButtonClickListener, negativeButtonClickListener,
				getString(R.string.discard_changes_question), null, R.string.positive, R.string.negative).show();
	}


	/**
	 * Closes the activity without the dialog.
	 */
	private void forceBack() {
		super.finish();
	}

	@Override
	public void handleScannerData(List<String> barcodes) {
		if(barcodes.size() == 1) {
			viewModel.findAndConfirmDevice(barcodes.get(0).toUpperCase(), searcher, settingsMenuItem);
		} else {
			addItemsByMultiScan(barcodes);
		}
	}

	@Override
	public Lifecycle getLifecycle() {
		return lifecycleRegistry;
	}

	@Override
	public ViewModelStore getViewModelStore() {
		return viewModelStore;
	}

	public InventoryViewModel getViewModel() {
		return viewModel;
	}

	/**
	 * Adds a place row to the container that filterReciever clears before each filter.
	 */
	void addPlaceComponentToLayout(LinearLayout v) {
		inventoryPlacesLayout.addView(v);
	}
}
