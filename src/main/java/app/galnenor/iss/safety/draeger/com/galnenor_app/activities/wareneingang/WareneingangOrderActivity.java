/*
 * Runs goods receipt for one Order taken from the launching intent. The activity owns a
 * ViewModelStore and a LifecycleRegistry that it advances by hand, which lets it get a
 * WarenEingangViewModel and observe its LiveData. Each observed value becomes row views, toasts,
 * tones, focus changes, the enabled state of the end button, or charge and warehouse choice
 * dialogs. Article input arrives by typing, from a camera scan result or from the external
 * scanner; all of it is upper-cased and passed to handleSearchKey. The end button hands the
 * fulfilled rows and the order to WarenEingangEndActivity.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.wareneingang;

import android.app.Activity;
import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelStore;
import android.arch.lifecycle.ViewModelStoreOwner;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.AusgabeItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.ChargeChoiceAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.WarehouseChoiceAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.OrderRowComponent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Order;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class WareneingangOrderActivity extends Activity implements LifecycleOwner, ViewModelStoreOwner, ExternalScannerService.ExternalScannerDataHandler {

    /**
     * Extra key under which the fulfilled order rows are passed to WarenEingangEndActivity.
     */
    public static final String ORDER_ROWS = "orderRows";

    private GalnenorApp app;
    private Order order;
    private WarenEingangViewModel viewModel;
    /**
     * A plain Activity has no lifecycle of its own, so this registry is marked by hand; the code
     * here marks only CREATED, STARTED and RESUMED.
     */
    private LifecycleRegistry lifecycleRegistry;
    /**
     * Kept as a field so chooseCharge can close the dialog that showAvailableCharges opened.
     */
    private Dialog chargeChoiceDialog;
    private LinearLayout orderRowsLayout;
    private Searcher searcher;
    /**
     * Assigned only through setWarehouseSearcher; onActivityResult writes warehouse scan results
     * into it.
     */
    private Searcher warehouseSearcher;
    private Button endButton;
    /**
     * A new store is made for each activity instance, so the view model it holds is created again
     * whenever the activity is recreated.
     */
    private final ViewModelStore viewModelStore = new ViewModelStore();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wareneingang_order);

        order = IntentCompatEx.getSerializableExtra(getIntent(), WareneingangActivity.ORDER_INTENT, Order.class);
        app = (GalnenorApp) getApplication();

        searcher = findViewById(R.id.article_searcher);

        // The order matters: searcher is looked up before initViewModel hands it to init, and the
        // registry must exist before setupObservers passes this as the LifecycleOwner.
        initLifecycle();
        initViewModel();
        setupObservers();
        initSearcher();
        initEndButton();
    }

    private void initLifecycle() {
        lifecycleRegistry = new LifecycleRegistry(this);
        // Reaching STARTED makes the observers registered next active, so they receive current
        // LiveData values straight away.
        lifecycleRegistry.markState(Lifecycle.State.CREATED);
        lifecycleRegistry.markState(Lifecycle.State.STARTED);
    }

    private void initViewModel() {
        WarenEingangViewModelFactory factory = new WarenEingangViewModelFactory(app);
        // Returns the view model already held in viewModelStore if there is one; otherwise it
        // calls factory.create.
        viewModel = new ViewModelProvider(this, factory).get(WarenEingangViewModel.class);
        viewModel.init(getIntent(), this, getLayoutInflater(), searcher, warehouseSearcher);
    }

    private void setupObservers() {
        // Each non-null map appends every row layout to order_rows_layout in the map's iteration
        // order; nothing here removes views that were added earlier.
        viewModel.getOrderRowComponents().observe(this, orderRowComponentMap -> {
            if (orderRowComponentMap != null) {
                orderRowsLayout = findViewById(R.id.order_rows_layout);
                for (Map.Entry<String, OrderRowComponent> component : orderRowComponentMap.entrySet()) {
                    orderRowsLayout.addView(component.getValue().getLayout());
                }
            }
        });

        viewModel.getToastMessage().observe(this, message -> Toaster.show(this, message));
        viewModel.getAvailableChargesLiveData().observe(this, this::showAvailableCharges);
        // isShowChargesAfter is read at the moment the warehouse list arrives, and that value is
        // passed to the adapter.
        viewModel.getAvailableWarehousesLiveData().observe(this, warehouses -> showAvailableWarehouses(warehouses, viewModel.isShowChargesAfter()));
        viewModel.getEndButtonEnabled().observe(this, (enabled) -> {
            // Boolean.TRUE.equals treats a null value as disabled.
            endButton.setEnabled(Boolean.TRUE.equals(enabled));
        });
        viewModel.getPlayTones().observe(this, tones -> {
            Player.play(tones, this);
        });

        viewModel.getItemToFocus().observe(this, orderRowComponent -> {
            if (orderRowComponent != null) {
                // Posting to the row's view runs focusItem on the UI thread 300 ms later, after
                // work already queued, such as adding the row views.
                orderRowComponent.getLayout().postDelayed(orderRowComponent::focusItem, 300);
            }
        });
    }

    private void initSearcher() {
        searcher.setAdapter(null);
        searcher.setKeyListener((view, keyCode, event) -> {
            // Only ACTION_DOWN is handled, so each press submits once. Tab, enter and d-pad center
            // all submit the upper-cased text (for example "ab12" becomes "AB12"), clear the field
            // and consume the key.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_TAB:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        viewModel.handleSearchKey(searcher.getText().toString().toUpperCase());
                        searcher.setText("");
                        return true;
                }
            }

            // Any other key returns false, so the searcher handles it as normal input.
            return false;
        });

        searcher.requestFocus();
    }

    private void initEndButton() {
        endButton = findViewById(R.id.end_button);
        endButton.setOnClickListener((view) -> {
            Intent intent = new Intent(this, WarenEingangEndActivity.class);
            // The cast to Serializable throws at runtime if the returned collection does not
            // implement it.
            intent.putExtra(ORDER_ROWS, (Serializable) viewModel.getAllFulfilledOrderRows());
            intent.putExtra(WareneingangActivity.ORDER_INTENT, order);
            startActivity(intent);
        });
    }

    /**
     * Every emission builds a new dialog and stores it in chargeChoiceDialog, replacing the
     * earlier reference.
     */
    private void showAvailableCharges(List<AusgabeItem> availableCharges) {
        chargeChoiceDialog = new Dialog(this);
        chargeChoiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        chargeChoiceDialog.setContentView(R.layout.choose_charge_layout);

        Button cancelButton = chargeChoiceDialog.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener((view) -> chargeChoiceDialog.cancel());

        ChargeChoiceAdapter adapter = new ChargeChoiceAdapter(this, R.layout.choose_charge_list_item, availableCharges, true);
        ListView lv = chargeChoiceDialog.findViewById(R.id.choose_charge_list);
        lv.setAdapter(adapter);

        chargeChoiceDialog.setCanceledOnTouchOutside(true);
        chargeChoiceDialog.setCancelable(true);
        chargeChoiceDialog.show();
    }

    /**
     * Public entry point for a charge pick. It needs showAvailableCharges to have run first,
     * because it closes that dialog before passing the charge to addToCorrectRow.
     */
    public void chooseCharge(AusgabeItem chosenCharge) {
        chargeChoiceDialog.cancel();
        viewModel.addToCorrectRow(chosenCharge);
    }

    /**
     * Reuses the charge dialog layout and only changes its title. The dialog is local, so this
     * class closes it only through its cancel button, an outside touch or back.
     */
    private void showAvailableWarehouses(List<AusgabeItem> possibleTargetWarehouses, boolean showChargesAfter) {
        Dialog warehouseChoiceDialog = new Dialog(this);
        warehouseChoiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        warehouseChoiceDialog.setContentView(R.layout.choose_charge_layout);

        Button cancelButton = warehouseChoiceDialog.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener((view) -> warehouseChoiceDialog.cancel());

        WarehouseChoiceAdapter adapter = new WarehouseChoiceAdapter(this, R.layout.choose_charge_list_item, possibleTargetWarehouses, null, showChargesAfter);
        ListView lv = warehouseChoiceDialog.findViewById(R.id.choose_charge_list);
        TextView warehouseDialogTitle = warehouseChoiceDialog.findViewById(R.id.title);
        warehouseDialogTitle.setText(R.string.choose_warehouse);
        lv.setAdapter(adapter);

        warehouseChoiceDialog.setCanceledOnTouchOutside(true);
        warehouseChoiceDialog.setCancelable(true);
        warehouseChoiceDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 278978989: article scan, 278978990: warehouse scan
        if (requestCode == 278978989) {
            if (resultCode == RESULT_OK) {
                // The scan goes into the searcher, which then takes focus. A synthetic enter is
                // dispatched through the activity to the focused view, so the key listener submits
                // the scan as if it had been typed.
                String scannedText = intent.getStringExtra("SCAN_RESULT");
                searcher.setText(scannedText);
                searcher.requestFocus();
                KeyEvent e = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
                dispatchKeyEvent(e);
            }
        } else if (requestCode == 278978990) {
            if (resultCode == RESULT_OK) {
                String scannedText = intent.getStringExtra("SCAN_RESULT");
                warehouseSearcher.setText(scannedText);
                warehouseSearcher.requestFocus();
                KeyEvent e = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
                // Unlike the article case, this enter is dispatched straight to warehouseSearcher
                // rather than through the activity.
                warehouseSearcher.dispatchKeyEvent(e);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.wareneingang_menu, menu);

        // Has the view model re-evaluate the end button's state each time the menu is built.
        viewModel.checkEndButton();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // After setItemsCountToOrdered runs, the item is disabled so it cannot be picked again
        // while this menu exists.
        if (menuItem.getItemId() == R.id.action_set_to_ordered) {
            viewModel.setItemsCountToOrdered();
            menuItem.setEnabled(false);
        }

        return super.onOptionsItemSelected(menuItem);
    }

    public WarenEingangViewModel getViewModel() {
        return viewModel;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @Override
    public ViewModelStore getViewModelStore() {
        return viewModelStore;
    }

    @Override
    public void handleScannerData(List<String> data) {
        // Only the first entry of a non-empty scanner batch is used; it is upper-cased the same
        // way as typed input.
        if (!data.isEmpty()) {
            viewModel.handleSearchKey(data.get(0).toUpperCase());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleRegistry.markState(Lifecycle.State.RESUMED);
        // Paired with the unregister call in onPause, so this activity receives external scanner
        // data only between onResume and onPause.
        app.getExternalScannerService().registerExternalScanner(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.getExternalScannerService().unregisterExternalScanner(this);
    }

    public void setWarehouseSearcher(Searcher warehouseSearcher) {
        // Must be set before a warehouse scan result arrives, since onActivityResult writes into
        // this searcher.
        this.warehouseSearcher = warehouseSearcher;
    }
}
