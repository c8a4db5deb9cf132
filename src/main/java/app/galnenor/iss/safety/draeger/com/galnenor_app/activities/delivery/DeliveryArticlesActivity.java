/*
 * Builds and saves the article list of a delivery. The activity extends plain Activity, so it
 * keeps its own LifecycleRegistry and ViewModelStore in order to host DeliveryArticlesViewModel
 * and observe its LiveData. Typed or picked search input, camera scan results and external scanner
 * data all go to the view model. The view model answers through LiveData with totals, toasts,
 * tones and choice lists, and these choice lists drive a warehouse dialog, then a charge dialog,
 * before an article is added. Local broadcasts bring back the signature. When a signature is
 * required by the "local_settings" preference, saving is enabled only once a signature with a
 * non-empty Bearbeiter exists.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.delivery;

import android.app.Activity;
import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelStore;
import android.arch.lifecycle.ViewModelStoreOwner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters.ArticleSearchAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.ArticleAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.ChargeChoiceAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.WarehouseChoiceAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Artikel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.AuftragSign;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.NumberFormatUtil;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class DeliveryArticlesActivity extends Activity implements LifecycleOwner, ViewModelStoreOwner, ExternalScannerService.ExternalScannerDataHandler {

    /**
     * Key of a boolean in the "local_settings" preferences; every read here treats a missing value
     * as true.
     */
    public static final String DELIVERY_REQUIRE_SIGNATURE = "deliveryRequireSignature";

    private ListView articlesListView;
    private TextView totalTaxText;
    private TextView totalSumText;

    private MenuItem saveMenuItem;

    /**
     * Both dialog fields are rebuilt each time a choice list arrives; chooseCharge and
     * chooseWarehouse cancel them, so those methods need the matching dialog to have been shown
     * first.
     */
    private Dialog chargeChoiceDialog;
    private Dialog warehouseChoiceDialog;

    private SharedPreferences sharedPreferences;
    private GalnenorApp galnenorApp;

    private DeliveryArticlesViewModel viewModel;
    private LifecycleRegistry lifecycleRegistry;

    /**
     * Backs getViewModelStore, so the view model lives exactly as long as this activity; cleared
     * in onDestroy.
     */
    private final ViewModelStore viewModelStore = new ViewModelStore();

    private Searcher searcher;

    /**
     * On "signatureIntent" the signature is always stored. Only if the view model reports changes
     * does it save and return to the main screen; otherwise the screen stays open.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            viewModel.setAuftragSign((AuftragSign) IntentCompatEx.getSerializableExtra(intent, "sign", AuftragSign.class));
            if (viewModel.isDirty()) {
                viewModel.handleSave(true);

                GalnenorApp.redirectToMainActivity(DeliveryArticlesActivity.this);
            }
        }
    };

    /**
     * On "backIntent", when a signature is required and the received one has Bearbeiter equal to
     * "", a toast reports the empty field. Otherwise, if there are changes and the Bearbeiter is
     * anything but "", saving is enabled. A null Bearbeiter is not equal to "", so it also enables
     * saving. A null signature enables nothing.
     */
    private final BroadcastReceiver backReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AuftragSign auftragSign = IntentCompatEx.getSerializableExtra(intent, "sign", AuftragSign.class);
            viewModel.setAuftragSign(auftragSign);

            if (sharedPreferences.getBoolean(DELIVERY_REQUIRE_SIGNATURE, true) && auftragSign != null && Objects.equals(auftragSign.getBearbeiter(), "")) {
                Toaster.show(DeliveryArticlesActivity.this, getString(R.string.abholer) + " " + getString(R.string.edit_is_empty_toast));
            } else if (viewModel.isDirty()){
                if (sharedPreferences.getBoolean(DELIVERY_REQUIRE_SIGNATURE, true) && auftragSign != null && !Objects.equals(auftragSign.getBearbeiter(), "")) {
                    saveMenuItem.setIcon(R.drawable.ic_save_changes);
                    saveMenuItem.setEnabled(true);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_articles);
        galnenorApp = (GalnenorApp) getApplication();

        totalTaxText = findViewById(R.id.total_tax_text);
        totalSumText = findViewById(R.id.total_sum_text);
        // Read before the receivers are registered, because both receivers consult it.
        sharedPreferences = getSharedPreferences("local_settings", Context.MODE_PRIVATE);

        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,  new IntentFilter("signatureIntent"));
        LocalBroadcastManager.getInstance(this).registerReceiver(backReceiver,  new IntentFilter("backIntent"));

        // The lifecycle must exist before the view model is fetched and observed, and the view
        // model before the observers are attached.
        initLifecycle();
        initViewModel();
        setupObservers();
        initSearcher();
    }

    private void initLifecycle() {
        // The states are marked by hand: CREATED then STARTED makes LiveData observers active from
        // onCreate, RESUMED follows in onResume, and DESTROYED in onDestroy removes them.
        lifecycleRegistry = new LifecycleRegistry(this);
        lifecycleRegistry.markState(Lifecycle.State.CREATED);
        lifecycleRegistry.markState(Lifecycle.State.STARTED);
    }

    private void initViewModel() {
        ViewModelProvider.Factory factory = new DeliveryArticlesViewModelFactory(galnenorApp);
        viewModel = new ViewModelProvider(this, factory).get(DeliveryArticlesViewModel.class);
        // The view model reads its starting data from the intent that launched this screen.
        viewModel.init(getBaseContext(), getIntent());
    }

    private void setupObservers() {
        // Does nothing until initList has set the adapter. After that, each change refreshes the
        // rows and list height and enables saving when the signature rule is met.
        viewModel.getSelectedArticles().observe(this, selectedArticles -> {
            if (articlesListView != null && articlesListView.getAdapter() != null) {
                ((ArticleAdapter) articlesListView.getAdapter()).notifyChange();
                setListViewHeight();

                if (sharedPreferences.getBoolean(DELIVERY_REQUIRE_SIGNATURE, true) &&
                        viewModel.getAuftragSign() != null &&
                        !Objects.equals(viewModel.getAuftragSign().getBearbeiter(), "")) {
                    saveMenuItem.setIcon(R.drawable.ic_save_changes);
                    saveMenuItem.setEnabled(true);
                }
            }
        });
        // Totals are turned to text with String.valueOf, passed through
        // changeDelimiterForDiscount, and suffixed with "€".
        viewModel.getTotalSum().observe(this, totalSum -> totalSumText.setText(NumberFormatUtil.changeDelimiterForDiscount(String.valueOf(totalSum)) + "€"));
        viewModel.getTotalTax().observe(this, totalTax -> totalTaxText.setText(NumberFormatUtil.changeDelimiterForDiscount(String.valueOf(totalTax)) + "€"));
        viewModel.getInitialized().observe(this, initialized -> {
            // Boolean.TRUE.equals also treats a null value as not initialized.
            if (Boolean.TRUE.equals(initialized) && viewModel.getSelectedArticles() != null) {
                initList();
            }
        });
        viewModel.getAvailableWarehouses().observe(this, availableWarehouses -> showAvailableWarehouses(availableWarehouses));
        viewModel.getAvailableCharges().observe(this, chosenArticle -> showAvailableCharges(chosenArticle));
        viewModel.getToastMessageLiveData().observe(this, message -> Toaster.show(this, message));
        viewModel.getPlayTones().observe(this, tones -> Player.play(tones, this));
    }

    private void initSearcher() {
        searcher = findViewById(R.id.article_searcher);
        searcher.setAdapter(new ArticleSearchAdapter(this, R.layout.main_menu_list_row) {
            @Override
            protected List<Artikel> filterByRight(List<Artikel> objects) {
                return objects;
            }
        });
        // Same key handling as the address screen, except that the upper-cased text goes to the
        // view model, which decides what the input matches.
        searcher.setKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    (keyCode == 23 || keyCode == KeyEvent.KEYCODE_TAB || keyCode == KeyEvent.KEYCODE_ENTER)) {
                viewModel.handleSearchKey(searcher.getText().toString().toUpperCase());
                searcher.setText("");
                return true;
            }
            return false;
        });
        searcher.setOnItemClickListener((parent, view, position, id) -> {
            viewModel.handleSearchItemClick((Artikel) searcher.getAdapter().getItem(position));
            searcher.setText("");
        });
        searcher.requestFocus();
    }

    /**
     * The list is sized to the sum of its rows so that it shows every row without scrolling on its
     * own. Each row is built and measured with unspecified specs, and one divider is added between
     * consecutive rows. For example, 3 rows of 100 px with a 2 px divider give 300 + 2·2 = 304.
     * With no rows the Math.max keeps the divider term at 0.
     */
    private void setListViewHeight() {
        int totalHeight = 0;
        int count = articlesListView.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            View listItem = articlesListView.getAdapter().getView(i, null, articlesListView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams layoutParameter = articlesListView.getLayoutParams();
        layoutParameter.height = totalHeight + (articlesListView.getDividerHeight() * Math.max(0, count - 1));
        articlesListView.setLayoutParams(layoutParameter);
    }

    private void initList() {
        articlesListView = findViewById(R.id.article_list);
        // The adapter is given the list held by the LiveData at this moment, plus the searcher.
        ArticleAdapter articleAdapter = new ArticleAdapter(this, R.layout.article_list_item, galnenorApp, viewModel.getSelectedArticles().getValue(), searcher);
        // Any quantity change in a row recomputes the totals and the list height.
        articleAdapter.addCountChangeListener(() -> {
            viewModel.calculateTotal();
            setListViewHeight();
        });
        articlesListView.setAdapter(articleAdapter);
        // The totals and height are computed up front only when the list starts non-empty.
        if (!viewModel.getSelectedArticles().getValue().isEmpty()) {
            viewModel.calculateTotal();
            setListViewHeight();
        }
    }

    private void showAvailableCharges(List<Artikel> articles) {
        chargeChoiceDialog = new Dialog(this);
        chargeChoiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        chargeChoiceDialog.setContentView(R.layout.choose_charge_layout);
        chargeChoiceDialog.findViewById(R.id.cancel_button).setOnClickListener(view -> chargeChoiceDialog.cancel());
        // The same layout serves both dialogs. Nothing here listens for a row click; chooseCharge
        // is public so that it can be reached from outside this file.
        final ChargeChoiceAdapter<Artikel> chargeChoiceAdapter = new ChargeChoiceAdapter<>(this, R.layout.choose_charge_list_item, articles, true);
        ListView availableChargesListView = chargeChoiceDialog.findViewById(R.id.choose_charge_list);
        availableChargesListView.setAdapter(chargeChoiceAdapter);
        chargeChoiceDialog.setCanceledOnTouchOutside(true);
        chargeChoiceDialog.setCancelable(true);
        chargeChoiceDialog.show();
    }


    /**
     * Closes the charge dialog before handing the chosen article to the view model.
     */
    public void chooseCharge(Artikel selectedItem) {
        chargeChoiceDialog.cancel();
        viewModel.addArticle(selectedItem);
    }

    private void showAvailableWarehouses(List<Artikel> availableWarehouses) {
        warehouseChoiceDialog = new Dialog(this);
        warehouseChoiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reuses the charge-choice layout and only swaps the title text.
        warehouseChoiceDialog.setContentView(R.layout.choose_charge_layout);
        warehouseChoiceDialog.findViewById(R.id.cancel_button).setOnClickListener(view -> warehouseChoiceDialog.cancel());
        final WarehouseChoiceAdapter warehouseChoiceAdapter =
                new WarehouseChoiceAdapter<>(this, R.layout.choose_charge_list_item, availableWarehouses, null, true);
        ListView availableWarehousesListView = warehouseChoiceDialog.findViewById(R.id.choose_charge_list);
        TextView title = warehouseChoiceDialog.findViewById(R.id.title);
        title.setText(R.string.choose_warehouse);
        availableWarehousesListView.setAdapter(warehouseChoiceAdapter);
        warehouseChoiceDialog.setCanceledOnTouchOutside(true);
        warehouseChoiceDialog.setCancelable(true);
        warehouseChoiceDialog.show();
    }

    public void chooseWarehouse(Artikel selectedItem) {
        warehouseChoiceDialog.cancel();
        // Passes the warehouse pick on to the charge check, which may in turn publish a charge
        // list and open the charge dialog.
        viewModel.checkCharge(selectedItem);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.delivery_menu, menu);

        saveMenuItem = menu.findItem(R.id.action_save);
        // With signatures required and none present, the save item starts greyed out and disabled.
        // Later broadcasts or list changes may enable it.
        if (sharedPreferences.getBoolean(DELIVERY_REQUIRE_SIGNATURE, true) && viewModel.getAuftragSign() == null) {
            saveMenuItem.setIcon(R.drawable.ic_save_changes_dis_28);
            saveMenuItem.setEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save) {
            // Saves with the same argument as the signature receiver but stays on this screen.
            viewModel.handleSave(true);
            return true;
        } else if (id == R.id.action_sign) {
            // Opens the signature screen with the current signature. There is no return here, so
            // the call falls through to super.
            Intent intent = new Intent(this, DeliverySignatureActivity.class);
            intent.putExtra("sign", viewModel.getAuftragSign());
            startActivity(intent);
        } else if (id == android.R.id.home) {
            // Up navigation finishes without the back broadcast, so the address screen keeps its
            // previous articles and signature.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Deprecated
    @Override
    public void onBackPressed() {
        // Sends the current articles and signature as "backIntent" extras before finishing, so
        // that listeners for that action, such as the address screen, can keep them.
        Intent intent = new Intent("backIntent");
        intent.putExtra("articles", (Serializable) viewModel.getSelectedArticles().getValue());
        intent.putExtra("sign", viewModel.getAuftragSign());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(backReceiver);
        // Moving the registry to DESTROYED detaches every observer, and clearing the store
        // releases the view model.
        lifecycleRegistry.markState(Lifecycle.State.DESTROYED);
        viewModelStore.clear();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Same scan handling as the address screen: the barcode is put into the searcher, and a
        // synthetic Enter is dispatched so the normal search path runs.
        if (requestCode == 278978989) {
            if (resultCode == RESULT_OK) {
                String barcode = intent.getStringExtra("SCAN_RESULT");
                searcher.setText(barcode);
                searcher.requestFocus();
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            }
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

    @Override
    public void handleScannerData(List<String> data) {
        // Only the first scanned value is used; an empty list is ignored.
        if (!data.isEmpty()) {
            viewModel.handleSearchKey(data.get(0).toUpperCase());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause means external scanner data reaches
        // this screen only while it is in the foreground.
        galnenorApp.getExternalScannerService().registerExternalScanner(this);
        lifecycleRegistry.markState(Lifecycle.State.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        galnenorApp.getExternalScannerService().unregisterExternalScanner(this);
    }
}
