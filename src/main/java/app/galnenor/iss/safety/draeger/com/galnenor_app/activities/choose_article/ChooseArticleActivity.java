/*
 * Screen where the user builds a selection of articles by scanning or typing barcodes, then scans
 * a place to go on to the summary. Typed input from the Searcher and data from the external
 * scanner both go to the view model's processBarcode. The view model answers only through
 * LiveData, which this activity observes to build and refresh the selected list, show toasts, play
 * tones, open the charge dialog or start DevicesSummaryActivity. The activity is its own
 * LifecycleOwner and ViewModelStoreOwner, using a hand-driven LifecycleRegistry and a private
 * ViewModelStore.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.choose_article;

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
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device_summary.DevicesSummaryActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.AusgabeItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.CommonChooseItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.ChargeChoiceAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.CommonChooseSelectedItemAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for letting the user choose specific accessories
 */
public class ChooseArticleActivity extends Activity implements ExternalScannerService.ExternalScannerDataHandler, LifecycleOwner, ViewModelStoreOwner {

    /**
     * Application object, used to build the view model factory and to reach the external scanner
     * service.
     */
    private GalnenorApp app;

    private ChooseArticleViewModel viewModel;

    /**
     * A list of the items that have been chosen by the user
     */
    private ListView selectedArticlesListView;

    /**
     * The dialog for choosing a charge
     */
    private Dialog chargeChoiceDialog;

    /**
     * The searcher instance for scanning multiple items
     */
    private Searcher searcher;

    /**
     * A TextView displaying how many items have already been chosen
     */
    private TextView counter;

    /**
     * Moved forward by hand, in initLifeCycle and onResume; LiveData observers here are active
     * only once it reaches STARTED.
     */
    private LifecycleRegistry lifecycleRegistry;

    /**
     * Private store, so the view model lives exactly as long as this activity instance and is
     * handed out by getViewModelStore.
     */
    private final ViewModelStore viewModelStore = new ViewModelStore();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_article);

        app = (GalnenorApp) getApplication();

        // The searcher must exist before initViewModel, because init immediately processes the
        // preselected item's barcode with it. The lifecycle must be STARTED before observers are
        // added so they are active. The view model uses postValue, so emissions arrive after
        // onCreate returns, when the counter view is already set.
        initSearcher();
        initLifeCycle();
        initViewModel();
        setupObservers();
        initCounter();

        // Keeps the soft keyboard hidden while the Searcher holds focus, so scanned or hardware
        // key input reaches its key listener.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        searcher.requestFocus();
    }

    private void initLifeCycle() {
        lifecycleRegistry = new LifecycleRegistry(this);
        lifecycleRegistry.markState(Lifecycle.State.CREATED);
        // STARTED is what makes observers added in setupObservers receive posted values.
        lifecycleRegistry.markState(Lifecycle.State.STARTED);
    }

    private void initViewModel() {
        ViewModelProvider.Factory viewModelFactory = new ChooseArticleViewModelFactory(app);
        // Returns the instance already in the store if there is one; otherwise the factory creates
        // it.
        viewModel = new ViewModelProvider(viewModelStore, viewModelFactory).get(ChooseArticleViewModel.class);
        viewModel.init(this.getIntent(), this.getBaseContext(), searcher);
    }

    private void setupObservers() {
        viewModel.getSelectedItems().observe(this, selectedItems -> {
            // The list view is built on the first non-null list only. Later emissions carry the
            // same ArrayList instance, which the view model mutates in place, so refreshing the
            // adapter is enough.
            if (selectedItems != null && selectedArticlesListView == null) {
                initList(selectedItems);
            }
            if (selectedItems != null) {
                ((CommonChooseSelectedItemAdapter) selectedArticlesListView.getAdapter()).notifyChanged();
            }
        });

        viewModel.getToastMessage().observe(this, toastMessage -> {
            if (toastMessage != null) {
                Toaster.show(this, toastMessage);
            }
        });

        viewModel.getPlayTones().observe(this, tones -> {
            if (tones != null) {
                Player.play(tones, this);
            }
        });

        // True opens the summary; false only refreshes the list, so the wrong-place and not-enough
        // flags set during validation become visible.
        viewModel.getGoToSummary().observe(this, goToSummary -> {
            if (Boolean.TRUE.equals(goToSummary)) {
                Intent intent = new Intent(this, DevicesSummaryActivity.class);
                // The return reason is forwarded as "returnReason", although it was read from the
                // intent as "selectedReturnReason".
                intent.putExtra("selectedPlace", viewModel.getSelectedPlace());
                intent.putExtra("ausgabe", false);
                intent.putExtra("articles", true);
                intent.putExtra("returnReason", viewModel.getReturnReason());
                startActivity(intent);
            } else if (goToSummary != null) {
                ((CommonChooseSelectedItemAdapter) selectedArticlesListView.getAdapter()).notifyChanged();
            }
        });

        viewModel.getAvailableCharges().observe(this, availableCharges -> {
            if (availableCharges != null) {
                showAvailableCharges(availableCharges);
            }
        });
    }

    /**
     * Registers initListener so the counter is recomputed whenever the adapter reports a count
     * change.
     */
    private void initList(ArrayList<CommonChooseItem> ausgabeItems) {
        selectedArticlesListView = findViewById(R.id.selectedArticlesList);
        CommonChooseSelectedItemAdapter itemAdapter = new CommonChooseSelectedItemAdapter(this, R.layout.common_choose_device_row, false, ausgabeItems, null, searcher, null, false, true);
        itemAdapter.addCountChangeListener(this::initListener);
        selectedArticlesListView.setAdapter(itemAdapter);
    }

    private void initCounter() {
        counter = findViewById(R.id.articleCountValue);
    }

    private void initSearcher() {
        searcher = findViewById(R.id.deviceSearcher);
        // nulls for adapter so that no suggestions will appear for search words
        searcher.setAdapter(null);
        // On key-down of Enter, Tab or D-pad center, the uppercased text is submitted and the
        // event is consumed. Every other key, and every key-up, returns false so normal typing
        // still works.
        searcher.setKeyListener((keyListener, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    viewModel.processBarcode(searcher.getText().toString().toUpperCase(), searcher);
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * This method shows all possible charges of an item in the user interface
     *
     * @param availableCharges a list containing the possible charges of an item
     */
    private void showAvailableCharges(List<AusgabeItem> availableCharges) {
        // A new dialog is built for each charge list; the field keeps the latest one so
        // chooseCharge can close it.
        chargeChoiceDialog = new Dialog(this);
        chargeChoiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        chargeChoiceDialog.setContentView(R.layout.choose_charge_layout);

        Button cancelButton = chargeChoiceDialog.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(v -> chargeChoiceDialog.cancel());

        ListAdapter chargeChoiceAdapter = new ChargeChoiceAdapter<>(this,
                R.layout.choose_charge_list_item,
                availableCharges,
                false);
        ListView chargeChoiceList = chargeChoiceDialog.findViewById(R.id.choose_charge_list);
        chargeChoiceList.setAdapter(chargeChoiceAdapter);

        chargeChoiceDialog.setCanceledOnTouchOutside(true);
        chargeChoiceDialog.setCancelable(true);
        chargeChoiceDialog.show();
    }

    /**
     * This method is called when the user chooses a charge from the dialog
     *
     * @param chosenAusgabeItem chosen charge by the user
     */
    public void chooseCharge(AusgabeItem chosenAusgabeItem) {
        // Assumes showAvailableCharges has already run, since chargeChoiceDialog is assigned only
        // there.
        chargeChoiceDialog.cancel();
        viewModel.addAusgabeItem(chosenAusgabeItem);
    }

    /**
     * Updates the counter with the total count of the selected items
     */
    private void initListener() {
        // Sums the counts of the AusgabeItem entries and skips all other entries; for example,
        // counts 2 and 3 show " 5", with a leading space.
        int count = 0;
        for (CommonChooseItem item : viewModel.getSelectedItems().getValue()) {
            if (item instanceof AusgabeItem) {
                AusgabeItem ausgabeItem = (AusgabeItem) item;
                count += ausgabeItem.getCount();
            }
        }
        counter.setText(" " + count);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up button closes this screen.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleScannerData(List<String> scannerData) {
        // Only the first entry is used; an empty list is ignored.
        if (!scannerData.isEmpty()) {
            viewModel.processBarcode(scannerData.get(0).toUpperCase(), searcher);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Empties the shared static list whenever the screen comes back, for example from the
        // summary, so results from an earlier place check don't carry over.
        ChooseArticleViewModel.finalItems.clear();
        lifecycleRegistry.markState(Lifecycle.State.RESUMED);
        // The scanner is registered here and unregistered in onPause, so scans reach this screen
        // only while it is in the foreground.
        app.getExternalScannerService().registerExternalScanner(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.getExternalScannerService().unregisterExternalScanner(this);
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
