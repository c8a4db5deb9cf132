/*
 * Runs a screen where consumer goods are looked up by a typed, scanned or camera-returned code and
 * collected in a list backed by the view model. Each code is upper-cased and searched first among
 * spare parts, then among clothes. If neither search finds it, a toast and a failure tone follow.
 * The external scanner and its Bluetooth receiver are registered in onResume and released in
 * onPause. Leaving by back needs confirmation.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.consumerGoodsAusRueckActivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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

public class ConsumerGoodsAusRueckActivity extends Activity implements ExternalScannerService.ExternalScannerDataHandler {

    private ListView abgangItemsListView;
    private Searcher searcher;
    private ConsumerGoodsAusRueckViewModel viewModel;
    private GalnenorApp app;
    private BluetoothBroadcastReceiver bluetoothReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_consumer_goods);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        app = (GalnenorApp) getApplication();

        abgangItemsListView = findViewById(R.id.abgang_items_list);

        // initViewModel must precede initList, because the list adapter is fed from
        // getAbgangItems, and the view model receives the list view in init.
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
        // A new receiver is created on each resume and stored, so onPause unregisters that same
        // instance; the two calls must stay paired.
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
        // Only the key-down of Enter, Tab or D-pad center triggers a lookup, so the matching
        // key-up does not search again. The field is cleared afterwards, and returning true
        // consumes the key.
        searcher.setKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                    String searchText = searcher.getText().toString().toUpperCase();
                    findConsumerGoods(searchText);
                    searcher.setText("");
                    return true;
                }
                return false;
            }
        });
    }

    private void initList() {
        AbgangItemAdapter adapter = new AbgangItemAdapter(this, R.layout.abgang_record_list_row, viewModel.getAbgangItems(), false);

        abgangItemsListView.setAdapter(adapter);
    }

    /**
     * The clothes search runs only when the spare-parts search returns false. Focus goes back to
     * the searcher in every case, so the next key or scan lands there.
     */
    private void findConsumerGoods(final String input) {
        if(!viewModel.findItemInSpareParts(input)){
            if(!viewModel.findItemInClothes(input)){
                Toaster.show(this, getString(R.string.device_barcode_not_found_toast));
                Player.play(Tones.FAIL, this);
            }
        }
        searcher.requestFocus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_loaded_devices, menu);
        getMenuInflater().inflate(R.menu.loaded_devices, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The listener is set again each time the menu is prepared. Returning false leaves the
        // click unconsumed, so onOptionsItemSelected is still called for it.
        menu.findItem(R.id.action_save).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                viewModel.save();
                return false;
            }
        });

        return true;
    }

    @Override
    public void handleScannerData(List<String> codes) {
        if (!codes.isEmpty()) {
            String codeValue = codes.get(0);
            findConsumerGoods(codeValue.toUpperCase());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A matching result is put into the search field and an Enter key-down is dispatched. This
        // reaches the searcher's key listener when the searcher has focus, so it runs the same
        // lookup as typed input.
        if (requestCode == 278978989 && resultCode == Activity.RESULT_OK) {
            String code = data.getStringExtra("SCAN_RESULT");
            searcher.setText(code);
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        }
    }

    @Override
    public void onBackPressed() {
        showConfirmBackDialog();
    }


    private void showConfirmBackDialog() {
        DialogInterface.OnClickListener noOnClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //Do nothing.
            }
        };

        DialogInterface.OnClickListener yesOnClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                forceBack();
            }
        };

        YesNoDialog dialog = new YesNoDialog(this, yesOnClickListener, noOnClickListener, getString(R.string.discard_changes_question), null, R.string.positive, R.string.negative);
        dialog.show();
    }

    /**
     * Calls the superclass handler, which skips the dialog and runs the default back behaviour.
     */
    private void forceBack() {
        super.onBackPressed();
    }

}
