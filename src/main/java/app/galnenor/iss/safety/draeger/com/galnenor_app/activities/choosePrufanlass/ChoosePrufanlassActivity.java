/*
 * Lets the user pick a test reason (a PrufanlassDef) either by tapping an entry in a list or by
 * typing or scanning its barcode into a search field. Both paths end in redirectToNextScreen,
 * which opens CommonChooseActivity with the chosen definition and with CommonTestActivity as the
 * screen to follow. onCreate must build the view model before initSearcher and
 * initListPrufanlasses, since both read from it. A scan result comes back through
 * onActivityResult: it is written into the searcher, and an Enter key press is dispatched so it is
 * checked like typed input.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.choosePrufanlass;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.CommonChooseActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.CommonTestActivity;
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

    /**
     * Set on the scanner button so that its results can be recognised in onActivityResult.
     */
    private static final int PRUFANLASS_BARCODE_REQUEST_CODE = 936717523;
    /**
     * Extra key under which the chosen definition is handed to the next activity.
     */
    public static final String SELECTED_PRUFANLASS_INTENT = "selectedPrufanlass";

    private GalnenorApp app;
    private ChoosePrufanlassViewModel viewModel;

    private Searcher searcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_prufanlass);

        app = (GalnenorApp) getApplication();
        viewModel = new ChoosePrufanlassViewModel(app);
        initSearcher();
        initListPrufanlasses();
        // Keeps the soft keyboard hidden whenever this window gains input focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void initSearcher() {
        ScannerButton scannerButton = findViewById(R.id.scanner);
        // A scan started from this button reports back with this request code rather than the
        // button's own.
        scannerButton.setSpecialRequestCode(PRUFANLASS_BARCODE_REQUEST_CODE);

        searcher = findViewById(R.id.prufanlassSearcher);
        searcher.setAdapter(new EmptySearchAdapter(this, R.layout.main_menu_list_row));

        searcher.setKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled, so one press runs the lookup once and the matching
                // key-up is not handled here.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_TAB:
                        case KeyEvent.KEYCODE_ENTER:

                            // The text is upper-cased before lookup, so typing "ab12" looks up
                            // "AB12".
                            PrufanlassDef prufanlassDef = viewModel.findPrufanlassByBarcode(searcher.getText().toString().toUpperCase());
                            // A definition that exists but is not visible, or is not in the
                            // offered list, is rejected like an unknown barcode.
                            if (prufanlassDef != null && prufanlassDef.isVisible() && viewModel.getPrufanlasses().contains(prufanlassDef)) {
                                redirectToNextScreen(prufanlassDef);
                            } else {
                                Toaster.show(ChoosePrufanlassActivity.this, getString(R.string.barcode_not_available));
                                Player.play(Tones.FAIL, ChoosePrufanlassActivity.this);
                            }

                            // The field is cleared on both success and failure, and returning true
                            // consumes the key so Enter or Tab is not also handled elsewhere.
                            searcher.setText("");
                            return true;

                        default:
                            break;
                    }
                }
                return false;
            }
        });
    }

    private void initListPrufanlasses() {
        // The click handler indexes this same list, so a tapped position maps to the definition at
        // that index.
        final List<PrufanlassDef> prufanlasses = viewModel.getPrufanlasses();
        ListView listView = findViewById(R.id.test_reasons_list);
        listView.setAdapter(new PrufanlassAdapter(ChoosePrufanlassActivity.this, R.layout.return_reason_row, prufanlasses));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PrufanlassDef pr = prufanlasses.get(position);
                redirectToNextScreen(pr);
            }
        });
    }

    private void redirectToNextScreen(PrufanlassDef prufanlassDef) {
        Intent intent = new Intent(ChoosePrufanlassActivity.this, CommonChooseActivity.class);
        intent.putExtra(SELECTED_PRUFANLASS_INTENT, prufanlassDef);
        // The source and next screens are passed as Class objects for the next activity to use.
        intent.putExtra("sourceClass", getClass());
        intent.putExtra("nextClass", CommonTestActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button just finishes this activity and returns to the previous screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 278978989: request code of the default scanner
        if (requestCode == PRUFANLASS_BARCODE_REQUEST_CODE || requestCode == 278978989) {
            // A cancelled or failed scan is ignored, and the searcher keeps its text.
            if (resultCode == RESULT_OK) {
                String pr = intent.getStringExtra("SCAN_RESULT");
                searcher.setText(pr);
                // Enter is the key the searcher's listener treats as submitting, so the scanned
                // code goes through the same visibility and list checks as typed input.
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            }
        }
    }
}
