/*
 * Hosts the screen for one Auftrag. Its parts are shown as AuftragComponent views, scanned or
 * typed codes are counted against them, and the save menu item writes the result through
 * AuftragViewModel. As a plain Activity it supplies its own LifecycleRegistry and ViewModelStore
 * so that the view model's LiveData can be observed. Codes arrive by three routes that all end in
 * viewModel.handleSearchKey: the searcher's key listener, the external scanner callback, and scan
 * results returned to onActivityResult.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.auftrag;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelStore;
import android.arch.lifecycle.ViewModelStoreOwner;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.AuftragComponent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.ScannerButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Auftrag;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.PlaceFilter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.YesNoDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

import java.util.List;

public class AuftragActivity extends Activity implements
        LifecycleOwner,
        ViewModelStoreOwner,
        ExternalScannerService.ExternalScannerDataHandler {

    public static final String AUFTRAG_INTENT = "auftrag";
    public static final String PLACE_FILTER_INTENT = "placeFilter";

    /**
     * Owned by this activity and cleared in onDestroy, which ends the view model's life together
     * with the screen.
     */
    private final ViewModelStore viewModelStore = new ViewModelStore();
    private LifecycleRegistry lifecycleRegistry;
    private AuftragViewModel viewModel;
    private GalnenorApp app;
    private LinearLayout auftragLayout;
    private Searcher searcher;
    private ScannerButton scannerButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auftrag);
        app = (GalnenorApp) getApplication();


        auftragLayout = findViewById(R.id.auftrag_layout);
        searcher = findViewById(R.id.auftrag_searcher);
        scannerButton = findViewById(R.id.scanner);

        // LiveData delivers only to owners that are at least STARTED. Raising the state here,
        // before setupObservers, makes the observers active at once, so the component list posted
        // during init gets drawn.
        this.lifecycleRegistry = new LifecycleRegistry(this);
        lifecycleRegistry.markState(Lifecycle.State.CREATED);
        lifecycleRegistry.markState(Lifecycle.State.STARTED);


        AuftragViewModelFactory factory = new AuftragViewModelFactory(app);
        viewModel = new ViewModelProvider(viewModelStore, factory)
                .get(AuftragViewModel.class);

        // init loads the components synchronously and then posts them. The Auftrag extra is
        // required, because loading reads its number.
        viewModel.init(
                IntentCompatEx.getSerializableExtra(
                        getIntent(),
                        AUFTRAG_INTENT,
                        Auftrag.class),
                IntentCompatEx.getSerializableExtra(
                        getIntent(),
                        PLACE_FILTER_INTENT,
                        PlaceFilter.class),
                this);
        setupObservers();
        setupSearcher();
    }


    private void setupObservers() {
        // Each posted list replaces all the views shown; a null list just clears the layout.
        viewModel.getAuftragComponents().observe(this, auftragComponents -> {
            auftragLayout.removeAllViews();
            if (auftragComponents != null) {
                for (AuftragComponent auftragComponent : auftragComponents) {
                    auftragLayout.addView(auftragComponent.getLayout());
                }
            }
        });

        viewModel.getSaveStatus().observe(this, status -> {
            if (Boolean.TRUE.equals(status)) {
                finish();
            }
        });

        // After a message is shown it is reset to null, so the same text is not shown again on a
        // later re-delivery; the null that comes back is skipped by the check.
        viewModel.getToastMessage().observe(this, message -> {
            if (message != null && !message.isEmpty()) {
                Toaster.show(this, message);
                viewModel.notifyToastMessage(null);
            }
        });
    }

    private void setupSearcher() {
        // With RFID enabled, the scanner button gets request code 999999661. onActivityResult
        // accepts that code without checking the result code.
        if (Boolean.TRUE.equals(app.getSystemInfo().getUseRFID())) {
            scannerButton.setSpecialRequestCode(999999661);
        }

        searcher.setAdapter(null);

        // On key-down of Enter, Tab or D-pad center, the current text goes to the view model and
        // the field is cleared. Returning false leaves the key to the searcher's own handling as
        // well.
        searcher.setKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && (
                    keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                            keyCode == KeyEvent.KEYCODE_ENTER ||
                            keyCode == KeyEvent.KEYCODE_TAB)) {
                viewModel.handleSearchKey(AuftragActivity.this, searcher.getText().toString());
                searcher.setText("");
            }
            return false;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The external scanner is registered in onResume and unregistered in onPause, so scans
        // reach this screen only while it is resumed.
        viewModel.registerScanner(this);
        lifecycleRegistry.markState(Lifecycle.State.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        viewModel.unregisterScanner(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bestande_settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            // A negative actual count in any component blocks a direct save and asks for
            // confirmation first.
            if (!viewModel.hasIncorrectAmounts()) {
                viewModel.onSave();
            } else {
                showAlert();
            }
        } else if (id == android.R.id.home) {
            finish(); // Close the activity when the "up" button is pressed
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showAlert() {
        // Only negButton saves; posButton does nothing, so choosing it writes nothing.
        DialogInterface.OnClickListener posButton = (a, b) -> {};
        DialogInterface.OnClickListener negButton = (a, b) -> {
            viewModel.onSave();
        };

        new YesNoDialog(this, negButton, posButton,
                getString(R.string.auftag_higher_count),
                null,
                R.string.positive, R.string.negative
        ).show();
    }


    @Override
    public void handleScannerData(List<String> list) {
        // Only the first scanned value is used, upper-cased; an empty list is ignored.
        if (!list.isEmpty()) {
            viewModel.handleSearchKey(this, list.get(0).toUpperCase());
        }
    }

    @Override
    public ViewModelStore getViewModelStore() {
        return viewModelStore;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        viewModelStore.clear();
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 999999661 is taken with any result, and 278978989 only with RESULT_OK (-1).
        // Either way the intent must be non-null, and its SCAN_RESULT extra is read as the code.
        if (data != null && (requestCode == 999999661 || (requestCode == 278978989 && resultCode == -1))) {
            String barcode = data.getStringExtra("SCAN_RESULT");
            // The code is put into the searcher and focused before an Enter key-down (action 0) is
            // dispatched. The key therefore reaches the searcher's listener and follows the same
            // path as a typed code.
            searcher.setText(barcode);
            searcher.requestFocus();
            dispatchKeyEvent(new KeyEvent(0, KeyEvent.KEYCODE_ENTER));
        }
    }
}
