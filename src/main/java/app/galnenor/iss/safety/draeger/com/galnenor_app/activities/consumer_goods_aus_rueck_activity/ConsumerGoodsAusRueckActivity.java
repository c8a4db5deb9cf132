/*
 * Collects scanned or typed codes into a list of outgoing consumer goods and hands the list on
 * when the user saves. onCreate finds the list view, builds the view model, then the search field,
 * then the list adapter. That order matters because the view model needs the list view and the
 * adapter reads the view model's item list. Codes from the search field's confirm keys, from an
 * external Bluetooth scanner, or from a returned scan all end in findConsumerGoods. That method
 * tries spare parts first and clothes second.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.consumer_goods_aus_rueck_activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ListView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters.EmptySearchAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.AbgangItemAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.YesNoDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.receivers.BluetoothBroadcastReceiver;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.List;

/**
 * Consumer goods ausrück (bmteile and kkstamm) - generic implementation.
 *
 */
public class ConsumerGoodsAusRueckActivity extends Activity
        implements ExternalScannerService.ExternalScannerDataHandler {

    /**
     * Owns the item list, the rights per goods type and the source place; all lookups and saving
     * go through it.
     */
    private ConsumerGoodsAusRueckViewModel viewModel;
    private ListView abgangItemsListView;
    private Searcher searcher;
    private BluetoothBroadcastReceiver bluetoothReceiver;
    private GalnenorApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consumer_goods);

        // Keeps the on-screen keyboard hidden when the screen opens, even though the search field
        // takes input.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        app = (GalnenorApp) getApplication();

        abgangItemsListView = findViewById(R.id.abgang_items_list);

        // Must run before initList, which reads viewModel.getAbgangItems(), and after the list
        // view lookup, which init receives.
        initViewModel();

        initSearch();

        initList();
    }

    private void initViewModel() {
        viewModel = new ConsumerGoodsAusRueckViewModel(app);
        viewModel.init(getIntent(), this, abgangItemsListView);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The returned receiver is kept so onPause can unregister exactly this instance; scanner
        // data arrives only between onResume and onPause.
        bluetoothReceiver = app.getExternalScannerService().createAndRegisterBluetoothReceiver(this);
        app.getExternalScannerService().registerExternalScanner(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(bluetoothReceiver);
        app.getExternalScannerService().unregisterExternalScanner(this);
    }

    private void initSearch() {
        searcher = findViewById(R.id.consumerGoodsSearcher);
        searcher.setAdapter(new EmptySearchAdapter(this, R.layout.main_menu_list_row));
        // Only a key-down of Enter, Tab or D-pad center triggers a lookup, for example typing
        // "ab12" and pressing Enter searches "AB12". The field is then cleared and true consumes
        // the key; every other key or action returns false for default handling.
        searcher.setKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB ||
                        keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    findConsumerGoods(searcher.getText().toString().toUpperCase());
                    searcher.setText("");
                    return true;
                }
            }
            return false;
        });
    }

    private void initList() {
        // The adapter is given the view model's own list, so items the view model adds appear once
        // it calls notifyChanged.
        AbgangItemAdapter abgangItemAdapter = new AbgangItemAdapter(this, R.layout.abgang_record_list_row,
                viewModel.getAbgangItems(), false);
        abgangItemsListView.setAdapter(abgangItemAdapter);
    }

    /**
     * Clothes are searched only when the spare-part lookup returns false; only when both fail does
     * the user get the not-found toast and fail tone. Focus goes back to the search field either
     * way, so the next typed code lands there.
     */
    private void findConsumerGoods(String searchText) {
        boolean found = viewModel.findItemInSpareParts(searchText);
        if (!found)
            found = viewModel.findItemInClothes(searchText);

        if (!found) {
            Toaster.show(this, getString(R.string.device_barcode_not_found_toast));
            Player.play(Tones.FAIL, this);
        }
        searcher.requestFocus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_loaded_devices, menu);
        // Both menu resources are inflated into the same menu, so their items appear together.
        getMenuInflater().inflate(R.menu.loaded_devices, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int clickedItemId = item.getItemId();
        if (clickedItemId == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The save listener is set each time the menu is prepared and returns false, so normal
        // item-selected handling still runs afterwards.
        MenuItem menuButtonSave = menu.findItem(R.id.action_save);
        menuButtonSave.setOnMenuItemClickListener(menuItem -> {
            viewModel.save();
            return false;
        });

        return true;
    }

    @Override
    public void handleScannerData(List<String> scannerInput) {
        // An empty scan is ignored; only the first entry is used, upper-cased like typed input.
        if (scannerInput.isEmpty()) return;

        String barcode = scannerInput.get(0)
                .toUpperCase();
        findConsumerGoods(barcode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On a successful result the scanned text is put into the search field and an Enter
        // key-down is dispatched. When the field has focus this runs the same lookup-and-clear
        // path as a typed Enter.
        if (requestCode == 278978989) {
            if (resultCode == RESULT_OK) {
                String barcode = data.getStringExtra("SCAN_RESULT");
                searcher.setText(barcode);

                KeyEvent keyDownEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
                dispatchKeyEvent(keyDownEvent);
            }
        }
    }

    @Override
    @Deprecated
    public void onBackPressed() {
        // Back never finishes directly; it always asks whether to discard changes first.
        showConfirmBackDialog();
    }

    private void showConfirmBackDialog() {
        DialogInterface.OnClickListener cancelBtnListener = (dialog, which) -> {
        };
        DialogInterface.OnClickListener positiveBtnListener = (dialog, which) -> forceBack();

        new YesNoDialog(this, positiveBtnListener, cancelBtnListener,
                getString(R.string.discard_changes_question), null,
                R.string.positive, R.string.negative).show();
    }

    private void forceBack() {
        // Only the dialog's positive button reaches this; the negative listener does nothing, so
        // the dialog simply closes.
        super.finish();
    }
}
