/*
 * Screen for collecting articles to move. It hosts its own LifecycleRegistry and ViewModelStore so
 * that a plain Activity can observe the LiveData of ChooseArticleViewModel. Barcodes come from the
 * searcher field's Enter, Tab or D-pad key, or from the external scanner service while the screen
 * is resumed, and each one goes to viewModel.processBarcode. The view model answers only through
 * LiveData: the selected list is shown and refreshed, toasts and tones are played, a batch choice
 * dialog is opened, and a true summary signal starts DevicesSummaryActivity. chooseCharge is the
 * public way back in for a picked batch, and adapter count changes update the article counter.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.chooseArticle;

import android.app.Activity;
import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelStore;
import android.arch.lifecycle.ViewModelStoreOwner;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.DevicesSummaryActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.AusgabeItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.CommonChooseItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.AdapterChangeListener;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.ChargeChoiceAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.CommonChooseSelectedItemAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements LifecycleOwner and ViewModelStoreOwner by hand on top of the framework Activity. The
 * store is a field of this instance, so a recreated activity gets a new store and a new view
 * model.
 */
public class ChooseArticleActivity extends Activity implements ExternalScannerService.ExternalScannerDataHandler, LifecycleOwner, ViewModelStoreOwner {
    private LifecycleRegistry lifecycleRegistry;
    private ViewModelStore viewModelStore = new ViewModelStore();
    private ChooseArticleViewModel viewModel;
    private TextView counter;
    private GalnenorApp app;
    private ListView selectedArticlesListView;
    /**
     * A new dialog is created by each showAvailableCharges call, and chooseCharge cancels
     * whichever was shown last.
     */
    private Dialog chargeChoiceDialog;
    private Searcher searcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the searcher must exist before init hands it to the view model, and
        // the registry must exist before observers attach. init already runs a first
        // processBarcode, but its results are posted with postValue, so they reach the observers
        // only after onCreate returns, when counter is also set.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_article);
        app = (GalnenorApp) getApplication();
        initSearcher();
        initLifeCycle();
        initViewModel();
        setupObservers();
        initCounter();
        // Keeps the soft keyboard hidden while the searcher takes focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        searcher.requestFocus();
    }

    private void initLifeCycle() {
        // The state is marked straight to STARTED so that LiveData treats the observers as active
        // and delivers values before onResume. RESUMED is marked in onResume.
        lifecycleRegistry = new LifecycleRegistry(this);
        lifecycleRegistry.markState(Lifecycle.State.CREATED);
        lifecycleRegistry.markState(Lifecycle.State.STARTED);
    }

    private void initViewModel() {
        ChooseArticleViewModelFactory chooseArticleViewModelFactory = new ChooseArticleViewModelFactory(app);
        viewModel = new ViewModelProvider(viewModelStore, chooseArticleViewModelFactory).get(ChooseArticleViewModel.class);
        viewModel.init(getIntent(), getBaseContext(), searcher);
    }

    private void setupObservers() {
        viewModel.getSelectedItems().observe(this, new Observer<ArrayList<CommonChooseItem>>() {
            @Override
            public void onChanged(ArrayList<CommonChooseItem> items) {
                // The first non-null list builds the adapter, and later postings only refresh it.
                // The view model posts the same list instance each time after changing it.
                if (items != null && selectedArticlesListView == null) {
                    initList(items);
                }
                if (items != null) {
                    ((CommonChooseSelectedItemAdapter) selectedArticlesListView.getAdapter()).notifyChanged();
                }
            }
        });
        viewModel.getToastMessage().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String message) {
                if (message != null) {
                    Toaster.show(ChooseArticleActivity.this, message);
                }
            }
        });
        viewModel.getPlayTones().observe(this, new Observer<Tones>() {
            @Override
            public void onChanged(Tones tones) {
                if (tones != null) {
                    Player.play(tones, ChooseArticleActivity.this);
                }
            }
        });
        viewModel.getGoToSummary().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean processable) {
                // True starts the summary for the target place with the articles flag set. False
                // only refreshes the rows, so markings set on items during the stock check are
                // redrawn.
                if (processable != null && processable) {
                    Intent sendToSummaryIntent = new Intent(ChooseArticleActivity.this, DevicesSummaryActivity.class);
                    sendToSummaryIntent.putExtra("selectedPlace", viewModel.getSelectedPlace());
                    sendToSummaryIntent.putExtra("ausgabe", false);
                    sendToSummaryIntent.putExtra("articles", true);
                    sendToSummaryIntent.putExtra("returnReason", viewModel.getReturnReason());
                    startActivity(sendToSummaryIntent);
                } else if (processable != null) {
                    ((CommonChooseSelectedItemAdapter) selectedArticlesListView.getAdapter()).notifyChanged();
                }
            }
        });
        viewModel.getAvailableCharges().observe(this, new Observer<List<AusgabeItem>>() {
            @Override
            public void onChanged(List<AusgabeItem> availableCharges) {
                if (availableCharges != null) {
                    showAvailableCharges(availableCharges);
                }
            }
        });
    }

    /**
     * Runs once, on the first selected list. The count listener recomputes the total each time the
     * adapter reports a change.
     */
    private void initList(final ArrayList<CommonChooseItem> commonChooseItems) {
        selectedArticlesListView = findViewById(R.id.selectedArticlesList);
        CommonChooseSelectedItemAdapter commonChooseSelectedItemAdapter = new CommonChooseSelectedItemAdapter(this, R.layout.common_choose_device_row, false, commonChooseItems, null, searcher, null, false, true);
        commonChooseSelectedItemAdapter.addCountChangeListener(new AdapterChangeListener() {
            @Override
            public void countChanged() {
                initListener();
            }
        });
        selectedArticlesListView.setAdapter(commonChooseSelectedItemAdapter);
    }

    private void initCounter() {
        counter = findViewById(R.id.articleCountValue);
    }

    private void initSearcher() {
        searcher = findViewById(R.id.deviceSearcher);
        searcher.setAdapter(null);
        View.OnKeyListener keyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down of D-pad center, Tab or Enter is handled and consumed. The text is
                // upper-cased before lookup, and the view model clears the field afterwards. Other
                // keys return false and keep their normal handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_TAB:
                        case KeyEvent.KEYCODE_ENTER:
                            viewModel.processBarcode(searcher.getText().toString().toUpperCase(), searcher);
                            return true;
                    }
                return false;
            }
        };
        searcher.setKeyListener(keyListener);
    }

    private void showAvailableCharges(List<AusgabeItem> availableCharges) {
        // Lists several batches of one article in a new dialog. The cancel button, a touch outside
        // and the back key all close it without adding anything.
        chargeChoiceDialog = new Dialog(this);
        chargeChoiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        chargeChoiceDialog.setContentView(R.layout.choose_charge_layout);
        Button cancelButton = chargeChoiceDialog.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chargeChoiceDialog.cancel();
            }
        });
        ChargeChoiceAdapter chargeChoiceAdapter = new ChargeChoiceAdapter<>(this, R.layout.choose_charge_list_item, availableCharges, false);
        ListView choiceList = chargeChoiceDialog.findViewById(R.id.choose_charge_list);
        choiceList.setAdapter(chargeChoiceAdapter);
        chargeChoiceDialog.setCanceledOnTouchOutside(true);
        chargeChoiceDialog.setCancelable(true);
        chargeChoiceDialog.show();
    }

    /**
     * Requires that showAvailableCharges has already created the dialog. Closes the dialog, then
     * adds the batch as a new selected entry or raises the count of a matching one.
     */
    public void chooseCharge(AusgabeItem ausgabeItem) {
        chargeChoiceDialog.cancel();
        viewModel.addAusgabeItem(ausgabeItem);
    }

    private void initListener() {
        int articleCount = 0;
        // Despite its name, recomputes the counter by summing getCount over the AusgabeItem
        // entries. For example, entries with counts 2 and 3 show " 5". The list value is already
        // set here, because this runs only from the adapter built from that list.
        for (CommonChooseItem item : viewModel.getSelectedItems().getValue()
        ) {
            if (item instanceof AusgabeItem) {
                articleCount = (int) (articleCount + ((AusgabeItem) item).getCount());
            }
        }
        counter.setText(" " + articleCount);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleScannerData(List<String> scannerDatas) {
        // Only the first scanned string is used, and an empty list is ignored.
        if (!scannerDatas.isEmpty()) {
            viewModel.processBarcode(scannerDatas.get(0).toUpperCase(), searcher);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Empties the shared finalItems each time the screen resumes; the next place scan fills it
        // again.
        ChooseArticleViewModel.finalItems.clear();
        lifecycleRegistry.markState(Lifecycle.State.RESUMED);
        // Scanner input is registered only between onResume and onPause.
        app.getExternalScannerService().registerExternalScanner(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.getExternalScannerService().unregisterExternalScanner(this);
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @NonNull
    @Override
    public ViewModelStore getViewModelStore() {
        return viewModelStore;
    }
}
