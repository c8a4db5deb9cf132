/*
 * Shows the Prufanlass definitions allowed by the user's module rights and opens
 * CommonChooseActivity for the chosen one, with CommonTestActivity as the next screen. A
 * definition can be picked by tapping the list or by a barcode. A barcode is typed or sent by a
 * hardware scanner and submitted with Enter, Tab or DPAD_CENTER, or it comes back from the scanner
 * button through onActivityResult. That result is written into the search field and replayed as an
 * Enter key, so barcode input runs through the key listener's checks.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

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
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters.EmptySearchAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.PrufanlassAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.ScannerButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrufanlassDefDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ModuleRightEnum;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrufanlassDef;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.LinkedList;
import java.util.List;

public class ChoosePrufanlassActivity extends Activity {

    /**
     * Given to the ScannerButton so that onActivityResult can tell this screen's scan results
     * apart.
     */
    private static final int PRUFANLASS_BARCODE_REQUEST_CODE = 936717523;

    public static final String SELECTED_PRUFANLASS_INTENT = "selectedPrufanlass";
    private Searcher searcher;
    private PrufanlassDefDAO prufanlassDefDAO;
    private GalnenorApp application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_prufanlass);
        application = (GalnenorApp) getApplication();
        prufanlassDefDAO = new PrufanlassDefDAO(application);
        initSearcher();
        initListPrufanlasses();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void initSearcher() {
        ((ScannerButton) findViewById(R.id.scanner)).setSpecialRequestCode(PRUFANLASS_BARCODE_REQUEST_CODE);
        searcher = findViewById(R.id.prufanlassSearcher);
        searcher.setAdapter(new EmptySearchAdapter(this,
                R.layout.main_menu_list_row));
        searcher.setKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_TAB)
                                || (keyCode == KeyEvent.KEYCODE_ENTER))) {
                    // The text is upper-cased before the lookup, so lower-case input still
                    // matches.
                    PrufanlassDef prufanlassDef = prufanlassDefDAO.findByBarcode(searcher.getText().toString().toUpperCase());
                    // A barcode for a definition that is not visible, or is not in the offered
                    // list, is rejected like an unknown one.
                    if (prufanlassDef != null && prufanlassDef.isVisible() && getPrufanlasses().contains(prufanlassDef)) {
                        redirectToNextScreen(prufanlassDef);
                    } else {
                        Toaster.show(ChoosePrufanlassActivity.this, getString(R.string.barcode_not_available));
                        Player.play(Tones.FAIL, ChoosePrufanlassActivity.this);
                    }
                    // Cleared after every submit, whether it was accepted or rejected.
                    searcher.setText("");
                    return true;
                }
                return false;
            }
        });
    }

    private void redirectToNextScreen(PrufanlassDef prufanlass) {
        Intent nextIntent = new Intent(this, CommonChooseActivity.class);
        nextIntent.putExtra(SELECTED_PRUFANLASS_INTENT, prufanlass);
        // The screen's own class is passed along, next to the class of the screen to open after
        // the selection.
        nextIntent.putExtra("sourceClass", getClass());
        nextIntent.putExtra("nextClass", CommonTestActivity.class);
        startActivity(nextIntent);
    }

    private void initListPrufanlasses() {
        // The click handler indexes into the same list that backs the adapter, so a row position
        // maps straight to its definition.
        final List<PrufanlassDef> prufanlasses = getPrufanlasses();
        ListView list = findViewById(R.id.test_reasons_list);
        list.setAdapter(new PrufanlassAdapter(this, R.layout.return_reason_row, prufanlasses));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PrufanlassDef prufanlassDef = prufanlasses.get(position);
                redirectToNextScreen(prufanlassDef);
            }
        });
    }

    /**
     * The TEST right adds the visible definitions without Flaschenfullung, and the FLASCHENFULLUNG
     * right adds those with it. Both rights give both groups joined together, and neither gives an
     * empty list. The list is rebuilt from the DAO on every call, including each barcode check.
     */
    private List<PrufanlassDef> getPrufanlasses() {
        List<PrufanlassDef> resultList = new LinkedList<>();
        if (application.getModuleRightsController().hasRightAtLeastOnOneModule(ModuleRightEnum.TEST)) {
            List<PrufanlassDef> testList = prufanlassDefDAO.findVisibleWithoutFlaschenFullung();
            resultList.addAll(testList);
        }
        if (application.getModuleRightsController().hasRightAtLeastOnOneModule(ModuleRightEnum.FLASCHENFULLUNG)) {
            resultList.addAll(prufanlassDefDAO.findVisibleWithFlaschenFullung());
        }
        return resultList;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Results for both request codes are handled the same way. Non-OK results are ignored,
            // and the result intent is only read after RESULT_OK.
            case PRUFANLASS_BARCODE_REQUEST_CODE:
            case 278978989:
                if (resultCode == RESULT_OK) {
                    String scanResult = intent.getStringExtra("SCAN_RESULT");
                    searcher.setText(scanResult);
                    // Replays an Enter key-down, so the scanned text goes through the same lookup
                    // and checks as typed input.
                    dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                }
                break;
        }
    }
}
