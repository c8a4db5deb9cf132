/*
 * Lets the user pick a test reason (PrufanlassDef) in one of two ways: by tapping it in a list, or
 * by typing or scanning its barcode into a searcher. It then opens CommonChooseActivity with the
 * chosen definition, this class as the source and CommonTestActivity as the next screen. The view
 * model supplies both the list, which is filtered by the user's module rights, and the barcode
 * lookup. A barcode is accepted only if it resolves to a visible definition that is also in that
 * list. Scanner results come back through onActivityResult and are fed into the same key handler
 * as typed input.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.choose_prufanlass;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ListView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_choose.CommonChooseActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_test.CommonTestActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters.EmptySearchAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.PrufanlassAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.ScannerButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrufanlassDef;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.List;

public class ChoosePrufanlassActivity extends Activity {
    public static final String SELECTED_PRUFANLASS_INTENT = "selectedPrufanlass";
    /**
     * Given to the scanner button so that results of a scan started from it return under this code
     * and are matched in onActivityResult.
     */
    private static final int PRUFANLASS_BARCODE_REQUEST_CODE = 936717523;
    private ChoosePrufanlassViewModel viewModel;
    private Searcher searcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_prufanlass);
        // The view model must exist before initSearcher and initListPrufanlasses, since both read
        // from it.
        viewModel = new ChoosePrufanlassViewModel((GalnenorApp) getApplication());
        initSearcher();
        initListPrufanlasses();
        // Keeps the soft keyboard hidden even though the searcher is a text field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void initSearcher() {
        ScannerButton scannerButton = findViewById(R.id.scanner);
        scannerButton.setSpecialRequestCode(PRUFANLASS_BARCODE_REQUEST_CODE);
        searcher = findViewById(R.id.prufanlassSearcher);
        searcher.setAdapter(new EmptySearchAdapter(this, R.layout.main_menu_list_row));
        // Only key-down events of ENTER, TAB or DPAD_CENTER trigger a lookup. Every other key and
        // every key-up returns false, so the searcher keeps normal text entry.
        searcher.setKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    // The typed text is upper-cased before lookup, so "ab12" is searched as
                    // "AB12".
                    PrufanlassDef prufanlassDef = viewModel.findPrufanlassByBarcode(searcher.getText().toString().toUpperCase());
                    // A definition that exists but is not visible, or is not in the offered list, is
                    // rejected the same way as an unknown barcode.
                    if (prufanlassDef == null || !prufanlassDef.isVisible() || !viewModel.getPrufanlasses().contains(prufanlassDef)) {
                        Toaster.show(ChoosePrufanlassActivity.this, getString(R.string.barcode_not_available));
                        Player.play(Tones.FAIL, ChoosePrufanlassActivity.this);
                    } else {
                        redirectToNextScreen(prufanlassDef);
                    }
                    // The field is cleared after both outcomes and the event is consumed, so the
                    // next barcode starts from empty text.
                    searcher.setText("");
                    return true;
                }
            }
            return false;
        });
    }

    private void redirectToNextScreen(PrufanlassDef prufanlassDef) {
        Intent intent = new Intent(ChoosePrufanlassActivity.this, CommonChooseActivity.class);
        intent.putExtra(SELECTED_PRUFANLASS_INTENT, prufanlassDef);
        // The source screen and the next screen travel as Class extras alongside the chosen
        // definition.
        intent.putExtra("sourceClass", getClass());
        intent.putExtra("nextClass", CommonTestActivity.class);
        startActivity(intent);
    }

    private void initListPrufanlasses() {
        final List<PrufanlassDef> prufanlasses = viewModel.getPrufanlasses();

        ListView prufanlassesListView = findViewById(R.id.test_reasons_list);
        prufanlassesListView.setAdapter(new PrufanlassAdapter(this, R.layout.return_reason_row, prufanlasses));
        // The click handler indexes the same list instance given to the adapter, so a row's
        // position maps directly to its definition.
        prufanlassesListView.setOnItemClickListener((parent, view, position, id) -> redirectToNextScreen(prufanlasses.get(position)));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 278978989 is the request code of the default barcode scanner
        if (requestCode == PRUFANLASS_BARCODE_REQUEST_CODE || requestCode == 278978989) {
            if (resultCode == Activity.RESULT_OK) {
                String barcode = intent.getStringExtra("SCAN_RESULT");
                searcher.setText(barcode);
                // The synthetic ENTER key-down goes through the activity's key dispatch to the
                // focused view. When the searcher has focus, its key listener runs the same lookup
                // as for a typed barcode. The extra is read only on RESULT_OK, when the scanner
                // returned data.
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            }
        }
    }
}
