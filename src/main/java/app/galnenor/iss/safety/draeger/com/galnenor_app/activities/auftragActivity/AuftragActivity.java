/*
 * Shows an order as a list of views built from the AuftragComponent objects held by
 * AuftragViewModel. Typed, scanned and external-scanner input are all routed into the view model's
 * handleSearchKey. The activity owns its LifecycleRegistry and ViewModelStore, so a plain Activity
 * can observe LiveData: the registry is marked CREATED and STARTED in onCreate before the
 * observers attach, and RESUMED in onResume. Saving goes through the view model; when it reports
 * incorrect amounts, a yes/no dialog is shown first, and a true save status closes the screen.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.auftragActivity;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelStore;
import android.arch.lifecycle.ViewModelStoreOwner;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.AuftragComponent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.ScannerButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Auftrag;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PlaceFilter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.YesNoDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

import java.util.List;

/**
 * UI Layer to visualize and to process an order.
 */

public class AuftragActivity extends Activity implements LifecycleOwner, ViewModelStoreOwner, ExternalScannerService.ExternalScannerDataHandler {

    public static final String PLACE_FILTER_INTENT = "placeFilter";
    public static final String AUFTRAG_INTENT = "auftrag";

    // request codes of the scanner results
    private static final int SCAN_REQUEST_CODE_RFID = 999999661;
    /**
     * Together with the RFID code, this is matched in onActivityResult. Results under the RFID
     * code are accepted for any result code, plain scans only with RESULT_OK.
     */
    private static final int SCAN_REQUEST_CODE = 278978989;

    private Searcher searcher;
    private LinearLayout auftragLayout;
    private AuftragViewModel viewModel;
    /**
     * Owned by this activity and cleared in onDestroy, which also calls onCleared on the view
     * models it holds.
     */
    private ViewModelStore viewModelStore = new ViewModelStore();
    private ScannerButton scannerButton;
    private LifecycleRegistry lifecycleRegistry;
    private GalnenorApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auftrag);
        app = (GalnenorApp) getApplication();
        auftragLayout = findViewById(R.id.auftrag_layout);
        searcher = findViewById(R.id.auftrag_searcher);
        scannerButton = findViewById(R.id.scanner);

        this.lifecycleRegistry = new LifecycleRegistry(this);
        // LiveData delivers to observers only while the owner is at least STARTED, so STARTED is
        // marked next, before setupObservers attaches them.
        this.lifecycleRegistry.markState(Lifecycle.State.CREATED);

        // init viewModel
        lifecycleRegistry.markState(Lifecycle.State.STARTED);
        AuftragViewModelFactory auftragViewModelFactory = new AuftragViewModelFactory(app);
        // Returns the view model already in the store, or creates one through the factory with the
        // app; init then receives the order and place filter from the intent.
        viewModel = new ViewModelProvider(viewModelStore, auftragViewModelFactory).get(AuftragViewModel.class);
        viewModel.init(
                (Auftrag) getIntent().getSerializableExtra(AUFTRAG_INTENT),
                (PlaceFilter) getIntent().getSerializableExtra(PLACE_FILTER_INTENT),
                this);

        setupObservers();
        setupSearcher();
    }

    /**
     * Define the Observers of the viewModel to show
     * The Views be created from the ViewModel UI components, which is a List of type {@link AuftragComponent}
     * The save status of a item
     */
    private void setupObservers() {
        viewModel.getAuftragComponents().observe(this, new Observer<List<AuftragComponent>>() {
            @Override
            public void onChanged(List<AuftragComponent> auftragComponents) {
                // The layout is rebuilt from scratch on every change, and a null list leaves it
                // empty.
                auftragLayout.removeAllViews();
                if (auftragComponents != null) {
                    for (AuftragComponent component : auftragComponents) {
                        auftragLayout.addView(component.getLayout());
                    }
                }
            }
        });
        viewModel.getSaveStatus().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean success) {
                // Only true closes the screen; null and false are ignored.
                if (success != null) {
                    if (success) {
                        finish();
                    }
                }
            }
        });

        viewModel.getToastMessage().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String message) {
                if (message != null && !message.isEmpty()) {
                    Toaster.show(AuftragActivity.this, message);
                    // Resetting the message to null marks it as shown, and the null change this
                    // causes is ignored by the check above.
                    viewModel.notifyToastMessage(null);
                }
            }
        });
    }

    /**
     * Sets the Searcher parameter to capture direct and RFID input
     */
    private void setupSearcher() {
        // The special request code is set only when RFID is enabled, so the scanner button
        // otherwise keeps its own code.
        if (app.getSystemInfo().getUseRFID()) {
            scannerButton.setSpecialRequestCode(SCAN_REQUEST_CODE_RFID);
        }
        searcher.setAdapter(null);
        searcher.setKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter, D-pad centre and Tab on key down submit the text and clear the field;
                // returning false still lets the view handle the key.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_TAB:
                            viewModel.handleSearchKey(AuftragActivity.this, searcher.getText().toString());
                            searcher.setText("");
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        viewModel.registerScanner(this);
        lifecycleRegistry.markState(Lifecycle.State.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        viewModel.unregisterScanner(this);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.bestande_settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                // hasIncorrectAmounts decides whether the user must confirm first; onSave receives
                // null on both paths.
                if (!viewModel.hasIncorrectAmounts()) {
                    viewModel.onSave(null);
                } else {
                    showAlert();
                }
                // Save then reaches super, unlike home, which returns true at once.
                break;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Show a alert dialog if the input exceed the max amount
     */
    private void showAlert() {
        // The No listener does nothing, so the order stays unsaved and the screen open.
        DialogInterface.OnClickListener nl = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        DialogInterface.OnClickListener yl = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                viewModel.onSave(null);
            }
        };
        YesNoDialog ynDialog = new YesNoDialog(this, yl, nl, getString(R.string.auftag_higher_count), null, R.string.positive, R.string.negative);
        ynDialog.show();
    }

    @Override
    public void handleScannerData(List<String> result) {
        // Only the first scanned value is used, upper-cased, and an empty list is ignored.
        if (!result.isEmpty()) {

            viewModel.handleSearchKey(AuftragActivity.this, result.get(0).toUpperCase());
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
        // The scan text is written into the searcher, which is then focused, and an Enter key-down
        // is dispatched. This sends it the same way as pressing Enter in the field.
        if (data != null && (requestCode == SCAN_REQUEST_CODE_RFID || (requestCode == SCAN_REQUEST_CODE && resultCode == RESULT_OK))) {
            String contents = data.getStringExtra("SCAN_RESULT");
            searcher.setText(contents);
            searcher.requestFocus();
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        }
    }
}
