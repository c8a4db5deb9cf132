/*
 * Lets the user pick the customer address for a delivery and then opens the article screen for it.
 * An address is chosen by typing or scanning a customer number, which is looked up exactly through
 * AdrStaDAO, or by picking an autocomplete suggestion. Either way the address is shown and the
 * continue button is enabled. The article list and signature are kept in fields that a local
 * "backIntent" broadcast overwrites, so returning from the article screen and continuing again
 * passes them on. The receiver is registered in onCreate and removed in onDestroy.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.delivery;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.SaveChangesAskable;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters.AddressSearchAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AdrStaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.AdrSta;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Artikel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.AuftragSign;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.CancelChangesDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeliveryAddressActivity extends Activity implements SaveChangesAskable {

    private TextView customerNumber;
    private TextView name1;
    private LinearLayout addressInfoWrapper;
    private Button continueButton;

    /**
     * Null until a lookup or a suggestion succeeds; fillTexts and the continue button depend on it
     * being set first.
     */
    private AdrSta selectedAddress;
    /**
     * Starts empty and is replaced by whatever the back broadcast carries.
     */
    private List<Artikel> selectedArticles  = new ArrayList<>();
    private AdrStaDAO adrStaDAO;
    /**
     * Null until the back broadcast delivers a signature; it is then forwarded unchanged on each
     * continue.
     */
    private AuftragSign auftragSign;
    private Searcher searcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_delivery_address);
        adrStaDAO = new AdrStaDAO((GalnenorApp) getApplication());
        customerNumber = findViewById(R.id.customer_number_edit);
        name1 = findViewById(R.id.name_1);
        addressInfoWrapper = findViewById(R.id.address_info_wrapper);
        // The searcher and the continue button are only wired here; fillTexts, which touches both,
        // runs only later on user input.
        initSearcher();
        initContinueButton();
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,  new IntentFilter("backIntent"));
    }


    private void initSearcher() {
        searcher = findViewById(R.id.address_searcher);
        // The anonymous adapter overrides filterByRight to return its input, so every suggestion
        // is offered unfiltered.
        searcher.setAdapter(new AddressSearchAdapter(this, R.layout.main_menu_list_row) {
            @Override
            protected List<AdrSta> filterByRight(List<AdrSta> objects) {
                return objects;
            }
        });
        // On key-down of key code 23, Tab or Enter, the typed text is upper-cased and matched as a
        // customer number. For example, "k12" followed by Enter looks up "K12". The key is
        // consumed and the field is cleared whether or not a match is found; other keys pass
        // through.
        searcher.setKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    (keyCode == 23 || keyCode == KeyEvent.KEYCODE_TAB || keyCode == KeyEvent.KEYCODE_ENTER)) {
                AdrSta address = adrStaDAO.findByCustomerNumber(searcher.getText().toString().toUpperCase());
                if (address != null) {
                    selectedAddress = address;
                    fillTexts();
                } else {
                    Toaster.show(this, getString(R.string.device_barcode_not_found_toast));
                }
                searcher.setText("");
                return true;
            }
            return false;
        });
        searcher.setOnItemClickListener((parent, view, position, id) -> {
            // A picked suggestion is used as is, without a second DAO lookup.
            selectedAddress = (AdrSta) searcher.getAdapter().getItem(position);
            fillTexts();
            searcher.setText("");
        });
        searcher.requestFocus();
    }

    /**
     * Expects selectedAddress to be non-null.
     */
    private void fillTexts() {
        addressInfoWrapper.setVisibility(View.VISIBLE);
        customerNumber.setText(selectedAddress.getCustomerNumber());
        name1.setText(selectedAddress.getFirstColumnText());
        continueButton.setEnabled(true);
    }

    private void initContinueButton() {
        continueButton = findViewById(R.id.next_button);
        // The articles and signature travel as extras. The screen is started without a result
        // request, so any changes come back only through the broadcast receiver.
        continueButton.setOnClickListener(view -> {
            Intent intent = new Intent(this, DeliveryArticlesActivity.class);
            intent.putExtra("address", selectedAddress);
            intent.putExtra("articles", (Serializable) selectedArticles);
            intent.putExtra("sign", auftragSign);
            startActivity(intent);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackButtonPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean isDirty() {
        // True once an address is chosen, provided the articles field has not been set to null by
        // the receiver.
        return this.selectedAddress != null && this.selectedArticles != null;
    }

    @Override
    public void onBackButtonPressed() {
        if (isDirty()) {
            // Confirming finishes the screen. The cancel listener is null, so cancelling only
            // closes the dialog and the screen stays open.
            showDialog((dialogInterface, i) -> super.finish(), null);
        } else {
            super.finish();
        }
    }

    @Override
    public boolean onUpButtonPressed() {
        return false;
    }

    @Override
    public void showDialog(DialogInterface.OnClickListener onOkClicked, DialogInterface.OnClickListener onCancelClicked) {
        new CancelChangesDialog(this, onOkClicked, onCancelClicked).show();
    }

    /**
     * Handles "backIntent" broadcasts and replaces both fields with the extras, even when an extra
     * is absent.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            selectedArticles = IntentCompatEx.getSerializableExtra(intent, "articles", ArrayList.class);
            auftragSign = IntentCompatEx.getSerializableExtra(intent, "sign", AuftragSign.class);
        }
    };

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // For a successful scan under this request code, the barcode is written into the searcher,
        // which is focused. A synthetic Enter key-down is then dispatched so that the same
        // key-listener lookup runs as for manual entry.
        if (requestCode == 278978989) {
            if (resultCode == RESULT_OK) {
                String barcode = intent.getStringExtra("SCAN_RESULT");
                searcher.setText(barcode);
                searcher.requestFocus();
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            }
        }
    }
}
