/*
 * Shows a list of mangels for the logged user and narrows it from typed text, an autocomplete
 * pick, external scanner data or a scan result. The activity is its own LifecycleOwner and
 * ViewModelStoreOwner, so a plain Activity can host MangelsViewModel and observe its LiveData.
 * onCreate sets up the checkbox, lifecycle, view model, observers, list and searcher in that
 * order. All input goes to the view model, which posts a list, a toast text, a tone or a mangel to
 * open, and the observers render each one. onResume registers with the external scanner service
 * and reloads the list, and onPause unregisters.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.mangels;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelStore;
import android.arch.lifecycle.ViewModelStoreOwner;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.MangelDeviceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.MangelsAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Mangel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

import java.util.List;

/**
 * Activity to list {@link Mangel} entries and search them by barcode, device or other fields.
 * Selecting a found mangel number opens it in a new activity.
 */
public class MangelsActivity extends Activity implements ExternalScannerService.ExternalScannerDataHandler, LifecycleOwner, ViewModelStoreOwner {

    private ListView availableMangelsList;
    private Searcher searcher;
    private LifecycleRegistry lifecycleRegistry;
    /**
     * Request code that onActivityResult must match before it reads a scan result.
     */
    private final static int SCAN = 278978989;

    private CheckBox checkBox;
    private GalnenorApp app;

    private MangelsViewModel viewModel;
    /**
     * Store that the ViewModelProvider keeps the view model in; getViewModelStore hands it out, so
     * the view model lives as long as this store.
     */
    private final ViewModelStore viewModelStore = new ViewModelStore();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mangels);
        app = (GalnenorApp) getApplication();
        checkBox = (CheckBox) findViewById(R.id.mangel_checkbox);
        // The box is unchecked before its listener is attached, so this triggers no reload; the
        // listener also uses viewModel, which is only assigned in initViewModel.
        checkBox.setChecked(false);
        // Update mangel list on checkbox checked change
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> viewModel.updateMangels(isChecked));
        // The lifecycle must exist before observe(this, ...) is called, and the view model before
        // setupObservers. initAvailableMangelsList can run after the observers because posted
        // values reach them only on a later main-thread pass.
        initLifeCycle();
        initViewModel();
        setupObservers();
        initAvailableMangelsList();
        initSearcher();
    }

    private void initLifeCycle() {
        lifecycleRegistry = new LifecycleRegistry(this);
        // Moving to STARTED makes observers active at once, so LiveData delivers values before
        // onResume.
        lifecycleRegistry.markState(Lifecycle.State.CREATED);
        lifecycleRegistry.markState(Lifecycle.State.STARTED);
    }

    private void initViewModel() {
        MangelsViewModelFactory factory = new MangelsViewModelFactory(app);
        viewModel = new ViewModelProvider(viewModelStore, factory).get(MangelsViewModel.class);
        // Passes the base context, which the view model uses for not-found texts, and loads the
        // first list for the current checkbox state (unchecked).
        viewModel.init(getBaseContext(), checkBox);
    }

    private void setupObservers() {
        viewModel.getMangels().observe(this, mangels -> {
            // A null list is ignored and the count and list keep their old content.
            if (mangels != null) {
                ((TextView) findViewById(R.id.mangel_count)).setText(getString(R.string.quantity) + ": " + mangels.size());

                // The first list creates the adapter; every later list clears and refills that
                // same adapter.
                if (availableMangelsList.getAdapter() == null) {
                    MangelsAdapter lv = new MangelsAdapter(this, R.layout.mangel_list_item, mangels);
                    availableMangelsList.setAdapter(lv);
                } else {
                    ((MangelsAdapter) availableMangelsList.getAdapter()).clear();
                    ((MangelsAdapter) availableMangelsList.getAdapter()).addAll(mangels);
                    ((MangelsAdapter) availableMangelsList.getAdapter()).notifyChange();
                }
            }
        });

        viewModel.getToastMessage().observe(this, message -> {
            if (message != null)
                Toaster.show(this, message);
        });

        viewModel.getPlayerTones().observe(this, tones -> {
            if (tones != null)
                Player.play(tones, this);
        });

        // When the view model posts a mangel, MangelDeviceActivity opens with it under the extra
        // key "mangel".
        viewModel.getMangelForRedirect().observe(this, mangel -> {
            if (mangel != null) {
                Intent intent = new Intent(this, MangelDeviceActivity.class);
                intent.putExtra("mangel", mangel);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleRegistry.markState(Lifecycle.State.RESUMED);
        // Receive data from the external scanner
        app.getExternalScannerService().registerExternalScanner(this);
        // Reload mangels for the current checkbox state
        viewModel.updateMangels(checkBox.isChecked());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stop receiving data from the external scanner
        app.getExternalScannerService().unregisterExternalScanner(this);
    }

    /**
     * This method initiates all components to show available mangels.
     */
    private void initAvailableMangelsList() {
        availableMangelsList = (ListView) findViewById(R.id.mangels_list_view);
    }

    /**
     * Callback method called from external scanner service with scanned data as list
     *
     * @param dataSet barcode retrieved from scanner
     */
    @Override
    public void handleScannerData(List<String> dataSet) {
        // filter barcode set to get first barcode value
        if (!dataSet.isEmpty()) {
            // Only the first scanned entry is used, upper-cased. handleScan searches device
            // barcodes only, unlike typed input, which goes through processBarcode.
            String barcode = dataSet.get(0).toUpperCase();
            viewModel.handleScan(barcode, checkBox);
        }
    }

    /**
     * This method initiates the Searcher in the search bar.
     */
    private void initSearcher() {
        searcher = findViewById(R.id.deviceSearcher);
        // Listener for searchbar manual input via keyboard
        searcher.setKeyListener((v, keyCode, event) -> {
            // Only key-down events are handled. Enter, D-pad center and Tab each submit the
            // upper-cased field text, and returning true consumes the key, so Tab does not move
            // focus. Other keys return false and reach the field as usual.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_TAB:
                        viewModel.processBarcode(searcher.getText().toString().toUpperCase(), checkBox);
                        return true;
                    default:
                        break;
                }
            }
            return false;
        });

        // add on item click listener for autocomplete list
        searcher.setOnItemClickListener((parent, view, position, id) -> {
            // The check is for the exact class, so any subclass of Device takes the toString
            // branch. A Device without a barcode starts no search.
            if (searcher.getAdapter().getItem(position).getClass() == Device.class) {
                Device device = ((Device) searcher.getAdapter().getItem(position));
                if (device.getBarcode() != null) {
                    viewModel.processBarcode(device.getBarcode().toUpperCase(), checkBox);
                }
            } else {
                viewModel.processBarcode(searcher.getAdapter().getItem(position).toString().toUpperCase(), checkBox);
            }
        });
        searcher.requestFocus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Puts the scanned text in the search field and focuses it, so the simulated Enter below
        // reaches the searcher's key listener and runs processBarcode.
        if (requestCode == SCAN && resultCode == RESULT_OK) {
            String barcode = data.getStringExtra("SCAN_RESULT");
            searcher.setText(barcode);
            searcher.requestFocus();
            // Simulate Enter Press to start the search
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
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
}
