/*
 * Runs one order (Auftrag) as an Android screen. onCreate reads the order and a place filter from
 * the launching intent and builds one AuftragComponent per order part loaded from the database.
 * Typed, camera-scanned and external-scanner codes are matched against those components' articles
 * to raise counts. On save, each part whose actual count fell below its initial count has its
 * entered warehouse quantities subtracted from stock and its Ist value raised, and one Ausrueck
 * header plus AusrueckArticle rows are written. The component map filled in initView is the state
 * that search, validation and save all read.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.AuftragComponent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.ScannerButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AuftragTeileDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AusrueckArticleDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AusrueckDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Artikel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Auftrag;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.AuftragTeile;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Ausrueck;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.AusrueckArticle;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PlaceFilter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.YesNoDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.NumberFormatUtil;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.UniqueColumnValueGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Implements the scanner handler so the external scanner service can deliver codes, but only while
 * registered between onResume and onPause.
 */
public class AuftragActivity extends Activity implements ExternalScannerService.ExternalScannerDataHandler {

    /**
     * The caller must put a Serializable Auftrag under this key; onCreate casts it and initView
     * dereferences it, so a missing extra fails at startup.
     */
    public static final String AUFTRAG_INTENT = "auftrag";
    public static final String PLACE_FILTER_INTENT = "placeFilter";

    private BtLaDAO btLaDAO;
    private PlaceHelper placeHelper;
    private UniqueColumnValueGenerator columnValueGenerator;

    private GalnenorApp app;
    private Auftrag auftrag;
    private PlaceFilter placeFilter;

    /**
     * Keys are order-part lfdNr values as strings. HashMap iteration order is unspecified, so a
     * code that matches articles in two components resolves to whichever is iterated first.
     */
    private Map<String, AuftragComponent> auftragComponentMap = new HashMap<>();
    private Searcher searcher;
    private ScannerButton scannerButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_auftrag);
        auftrag = (Auftrag)getIntent().getSerializableExtra(AUFTRAG_INTENT);
        placeFilter = (PlaceFilter)getIntent().getSerializableExtra(PLACE_FILTER_INTENT);

        app = (GalnenorApp)getApplication();
        btLaDAO = new BtLaDAO(app);
        placeHelper = new PlaceHelper(app);
        columnValueGenerator = app.getColumnValueGenerator();

        // The DAOs, helpers and app must be assigned first, because initView and the key listener
        // created in initSearcher both use them.
        initView();
        initSearcher();
    }

    private void initView() {
        LinearLayout layout = findViewById(R.id.auftrag_layout);

        AuftragTeileDAO auftragTeileDAO = new AuftragTeileDAO(app);
        // An empty result leaves the layout empty; save then changes nothing and just closes the
        // screen.
        List<AuftragTeile> auftragTeileList = auftragTeileDAO.findByAuftrag(auftrag.getLfdNr());

        for (AuftragTeile at : auftragTeileList) {
            AuftragComponent auftragComponent = new AuftragComponent(app, this, at, getLayoutInflater(), placeFilter);
            auftragComponent.initView();

            // A repeated lfdNr would replace the earlier map entry while both layouts stay on
            // screen.
            auftragComponentMap.put(String.valueOf(at.getLfdNr()), auftragComponent);
            layout.addView(auftragComponent.getLayout());
        }
    }

    private void initSearcher() {
        searcher = findViewById(R.id.auftrag_searcher);
        scannerButton = findViewById(R.id.scanner);
        // With RFID enabled the scanner button uses the request code that onActivityResult checks
        // for; otherwise its own default code applies and that result is not handled here.
        if (app.getSystemInfo().getUseRFID()) {
            scannerButton.setSpecialRequestCode(999999661);
        }
        searcher.setAdapter(null);
        searcher.setKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only a key-down of center, tab or enter triggers a lookup; every other key
                // returns false so the field handles it as normal text input.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_TAB
                        || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Input is uppercased before matching, so typed "ab12" matches a stored
                    // barcode "AB12", but a stored code containing lowercase letters can never
                    // match.
                    AuftragComponent relatedAuftragComponent = searchAuftragComponentsForBarcode(searcher.getText().toString().toUpperCase());

                    // When no component holds the code, the article is looked up in the database
                    // only to choose the message: an article with Chargen greater than 0 needs a
                    // batch selected, anything else counts as not found.
                    if (relatedAuftragComponent == null) {
                        Artikel searchArticle = btLaDAO.findArtikel(searcher.getText().toString().toUpperCase());
                        if (searchArticle != null && searchArticle.getChargen() > 0) {
                            Toaster.show(AuftragActivity.this, getString(R.string.charge_must_be_selected));
                        } else {
                            Toaster.show(AuftragActivity.this, getString(R.string.device_barcode_not_found_toast));
                        }
                    } else {
                        relatedAuftragComponent.addToCount(searcher.getText().toString().toUpperCase());
                    }

                    // The field is cleared on every outcome, and returning true consumes the key
                    // so it is not processed further.
                    searcher.setText("");
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Compares the code with both barcode and RFID of every article in every component and returns
     * the first hit, or null when nothing matches; Objects.equals tolerates articles whose barcode
     * or RFID is null.
     */
    private AuftragComponent searchAuftragComponentsForBarcode(String barcode) {
        for (Map.Entry<String, AuftragComponent> entry : auftragComponentMap.entrySet()) {
            for (Artikel artikel : entry.getValue().getArtikels()) {
                if (Objects.equals(artikel.getBarcode(), barcode) || Objects.equals(artikel.getRfId(), barcode)) {
                    return entry.getValue();
                }
            }
        }

        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for the RFID request code are handled. The scanned text is placed in the
        // searcher, which is focused so that the synthetic Enter key-down dispatched next reaches
        // its key listener and takes the same path as manual input.
        if (requestCode == 999999661) {
            if (resultCode == RESULT_OK) {
                String barcode = data.getStringExtra("SCAN_RESULT");

                searcher.setText(barcode);
                searcher.requestFocus();

                KeyEvent es = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
                dispatchKeyEvent(es);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps external scanner input going only to
        // this screen while it is in the foreground.
        app.getExternalScannerService().registerExternalScanner(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.getExternalScannerService().unregisterExternalScanner(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.bestande_settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_save) {
            // A negative actual count in any component leads to a confirmation dialog instead of
            // an immediate save.
            boolean hasCorrectAmounts = !hasIncorrectAmounts();
            if (hasCorrectAmounts) {
                onSave();
            } else {
                showAlert();
            }
            return super.onOptionsItemSelected(item);
        }

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean hasIncorrectAmounts() {
        for (Map.Entry<String, AuftragComponent> entry : auftragComponentMap.entrySet()) {
            // Any single component below zero is enough; for example, actual counts 3, 0 and -1
            // give true.
            if (entry.getValue().getAuftragActualCount() < 0.00) {
                return true;
            }
        }

        return false;
    }

    private void onSave() {
        AuftragTeileDAO auftragTeileDAO = new AuftragTeileDAO(app);
        AusrueckDAO ausrueckDAO = new AusrueckDAO(app);
        AusrueckArticleDAO ausrueckArticleDAO = new AusrueckArticleDAO(app);

        boolean removed = false;
        List<AusrueckArticle> ausrueckArticles = new ArrayList<>();

        for (Map.Entry<String, AuftragComponent> entry : auftragComponentMap.entrySet()) {
            // Only parts whose count went down are saved; parts that are unchanged or increased
            // are skipped entirely.
            if (entry.getValue().getAuftragActualCount() < entry.getValue().getAuftragInitialCount()) {

                for (Map.Entry<String, View> layout : entry.getValue().getWarehouseLayouts().entrySet()) {
                    // Each warehouse row carries its own count field; empty text stays 0, and
                    // other text is converted by NumberFormatUtil.
                    String count = ((EditText)layout.getValue().findViewById(R.id.warehouse_add_auftrag_count_edit)).getText().toString();
                    double countValue = 0.00;
                    if (!count.equals("")) {
                        countValue = NumberFormatUtil.replaceDelimiter(count);
                    }

                    // Hidden rows and rows with a zero or negative amount produce no stock change
                    // or article row.
                    if (layout.getValue().getVisibility() == View.VISIBLE) {
                        if (countValue > 0) {
                            addAusrueckArticles(entry, layout, ausrueckArticles, countValue);
                        }
                    }
                }

                // Update auftragtl
                AuftragTeile auftragTeile = entry.getValue().getAuftragTeile();
                // Ist rises by the amount removed: with Ist 2, initial 10 and actual 7, Ist
                // becomes 2 + 3 = 5.
                auftragTeile.setIst(auftragTeile.getIst() + (entry.getValue().getAuftragInitialCount() - entry.getValue().getAuftragActualCount()));
                auftragTeileDAO.update(auftragTeile);

                removed = true;
            }
        }

        // The header is written whenever any part changed, even if no warehouse row produced an
        // article.
        if (removed) {
            Ausrueck ausrueck = createAusrueck();
            ausrueckDAO.insert(ausrueck);
            // Article numbers continue from the current maximum: with a max of 40, two articles
            // get 41 and 42. Each links to the header through the header's lfdNr.
            int lfdNr = columnValueGenerator.getMaxLfdNr("AUSRUECK_ART");

            for (AusrueckArticle ausrueckArticle : ausrueckArticles) {
                ausrueckArticle.setParentlfdNr(ausrueck.getLfdNr());
                ausrueckArticle.setLfdNr(++lfdNr);
                ausrueckArticleDAO.insert(ausrueckArticle);
            }
        }

        // Closes the screen after saving, whether or not anything was written.
        super.onBackPressed();
    }

    private Ausrueck createAusrueck() {
        Ausrueck ausrueck = new Ausrueck();
        // The new header number is the current maximum plus one, e.g. 17 gives 18; it links to the
        // order through the order's lfdNr.
        ausrueck.setLfdNr(columnValueGenerator.getMaxLfdNr("AUSRUECK") + 1);
        ausrueck.setAuftragn(auftrag.getLfdNr());
        ausrueck.setIsA(5);

        return ausrueck;
    }

    /**
     * The warehouse row's map key is matched against article barcodes. Each matching article has
     * its Bestand reduced by removeCount and persisted (12 minus 4 gives 8), and one
     * AusrueckArticle is collected for onSave to number and insert.
     */
    private void addAusrueckArticles(Map.Entry<String, AuftragComponent> auftragComponentEntry,
                                     Map.Entry<String, View> layout,
                                     List<AusrueckArticle> ausrueckArticles, double removeCount) {
        for (Artikel artikel : auftragComponentEntry.getValue().getArtikels()) {
            if (Objects.equals(artikel.getBarcode(), layout.getKey())) {
                artikel.setBestand(artikel.getBestand() - removeCount);
                btLaDAO.updateFromBestandeWithoutLog(artikel);

                AusrueckArticle ausrueckArticle = new AusrueckArticle();
                ausrueckArticle.setBtLa(artikel.getLfdNr());
                ausrueckArticle.setMengeLager(removeCount);
                ausrueckArticle.setPos(artikel.getEtStamm());
                // The location UUID comes from PlaceHelper resolving the article's seven location
                // fields.
                ausrueckArticle.setStandortUUID(placeHelper.getLowestPlaceUUID(
                        artikel.getStandortNr(),
                        artikel.getStandort2(),
                        artikel.getStandort3(),
                        artikel.getStandort4(),
                        artikel.getStandort5(),
                        artikel.getStandort6(),
                        artikel.getStandort7()
                ));
                ausrueckArticles.add(ausrueckArticle);
            }
        }
    }

    /**
     * Confirms a save despite a negative count: the negative button only closes the dialog, while
     * the positive button runs onSave unchanged.
     */
    private void showAlert() {
        DialogInterface.OnClickListener dialogNegativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nothing to do
            }
        };

        DialogInterface.OnClickListener dialogPositiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onSave();
            }
        };

        YesNoDialog deleteAlert = new YesNoDialog(
                AuftragActivity.this,
                dialogPositiveListener,
                dialogNegativeListener,
                getString(R.string.auftag_higher_count),
                null,
                R.string.positive,
                R.string.negative
        );

        deleteAlert.show();
    }

    @Override
    public void handleScannerData(List<String> data) {
        // An empty list is ignored, and only the first code of a non-empty list is used. It goes
        // through the same lookup and messages as the keyboard path, then clears the searcher.
        if (!data.isEmpty()) {
            String barcode = data.get(0).toUpperCase();
            AuftragComponent relatedAuftragComponent = searchAuftragComponentsForBarcode(barcode);

            if (relatedAuftragComponent == null) {
                Artikel searchArticle = btLaDAO.findArtikel(barcode);
                if (searchArticle != null && searchArticle.getChargen() > 0) {
                    Toaster.show(AuftragActivity.this, getString(R.string.charge_must_be_selected));
                } else {
                    Toaster.show(AuftragActivity.this, getString(R.string.device_barcode_not_found_toast));
                }
            } else {
                relatedAuftragComponent.addToCount(barcode);
            }

            searcher.setText("");
        }
    }
}
