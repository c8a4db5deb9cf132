/*
 * Collects articles that match the item passed in the intent, then checks them against a scanned
 * place's stock before moving on to DevicesSummaryActivity. Barcodes come from the search field's
 * key listener or from handleScannerData, and both go through processBarcode. That method tries
 * spare-part stock first, then clothes, and finally treats the code as a place. Matching items are
 * gathered in the static selectedItems list, with a running total shown in the counter. A place
 * scan fills the static finalItems list with the stock rows found there; selectedItems is cleared
 * in onCreate and finalItems in onResume. When a spare part has several batches, a charge dialog
 * opens, and chooseCharge is its callback.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.AusgabeItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.CommonChooseItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.AdapterChangeListener;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.ChargeChoiceAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.CommonChooseSelectedItemAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.KklagerDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ReturnReason;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ConsumerGoodsType;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ChooseArticleActivity extends Activity implements ExternalScannerService.ExternalScannerDataHandler {

    /**
     * Static, so the list outlives this activity instance. New distinct items are inserted at
     * index 0, and repeated scans raise the count of an existing entry instead.
     */
    public static ArrayList<CommonChooseItem> selectedItems = new ArrayList<>();
    /**
     * Filled by checkBtLaListValid with the rows looked up at the scanned place. It is not put
     * into the summary intent, so this static field is the only way to reach it.
     */
    public static ArrayList<CommonChooseItem> finalItems = new ArrayList<>();
    private GalnenorApp application;
    private BtLaDAO btLaDAO;
    private KklagerDAO kklagerDAO;
    private Searcher searcher;
    private ListView selectedArticlesListView;
    private TextView counter;
    private Dialog chargeChoiceDialog;
    /**
     * Sum of the counts of all selected items, recomputed in initListener.
     */
    private int count;
    private AusgabeItem selectedAusgabeItem;
    private Place selectedPlace;
    private ReturnReason returnReason;
    private PlaceHelper placeHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this clear, the static list would still hold the entries of an earlier instance
        // of this screen.
        selectedItems.clear();
        setContentView(R.layout.activity_choose_article);
        application = (GalnenorApp) getApplication();
        btLaDAO = new BtLaDAO(application);
        kklagerDAO = new KklagerDAO(application);

        selectedAusgabeItem = (AusgabeItem) getIntent().getSerializableExtra("ausgabeItem");
        selectedPlace = (Place) getIntent().getSerializableExtra("selectedPlace");
        returnReason = (ReturnReason) getIntent().getSerializableExtra("selectedReturnReason");
        placeHelper = new PlaceHelper(application);

        // initList and initCounter must run before processBarcode below. addAusgabeItem needs the
        // list adapter, and the count listener writes into counter.
        initList();
        initCounter();
        initSearcher();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The intent's item is processed as if it had been scanned. When its barcode resolves to
        // the same item id, the list starts with that entry.
        processBarcode(selectedAusgabeItem.getBarcode());
        searcher.requestFocus();
    }


    private void initList() {
        selectedArticlesListView = findViewById(R.id.selectedArticlesList);
        CommonChooseSelectedItemAdapter listAdapter = new CommonChooseSelectedItemAdapter(this, R.layout.common_choose_device_row, false,
                selectedItems, null, searcher, null, false, true);
        // Every count change in the adapter recomputes the total shown in the counter.
        listAdapter.addCountChangeListener(new AdapterChangeListener() {
            @Override
            public void countChanged() {
                initListener();
            }
        });
        selectedArticlesListView.setAdapter(listAdapter);
    }

    private void initCounter() {
        counter = findViewById(R.id.articleCountValue);
    }

    private void initSearcher() {
        searcher = findViewById(R.id.deviceSearcher);
        searcher.setAdapter(null);
        // A key-down of DPAD_CENTER, TAB or ENTER submits the upper-cased text. Returning true
        // consumes the key, and any other key passes through.
        searcher.setKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_TAB)
                                || (keyCode == KeyEvent.KEYCODE_ENTER))) {
                    processBarcode(searcher.getText().toString().toUpperCase());
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Resolution order: a spare-part row with the selected item id, then a clothes row with that
     * id, and otherwise a place. A barcode matching an article with a different id also falls
     * through to the place branch.
     */
    private void processBarcode(String barcode) {
        AusgabeItem btLaEntry = btLaDAO.getBtLaItemForAusgabe(barcode);
        if (btLaEntry != null && Objects.equals(btLaEntry.getItemId(), selectedAusgabeItem.getItemId())) {
            tryAddSparePart(btLaEntry);
        } else {
            AusgabeItem kklagerEntry = findClothes(barcode);
            if (kklagerEntry != null && Objects.equals(kklagerEntry.getItemId(), selectedAusgabeItem.getItemId())) {
                addAusgabeItem(kklagerEntry);
            } else {
                Place place = searcher.searchPlace(barcode);
                AusgabeItem articleEntry = searcher.searchAusgabeItem(barcode);
                // The article's stored location levels are used only when the barcode itself is
                // not a place.
                if (articleEntry != null && place == null) {
                    place = placeHelper.getLowestPlace(articleEntry.getStandortNr(), articleEntry.getStandort2(),
                            articleEntry.getStandort3(), articleEntry.getStandort4(), articleEntry.getStandort5(),
                            articleEntry.getStandort6(), articleEntry.getStandort7());
                }
                // A place whose lfdNr equals the one passed in the intent is reported as not
                // found, the same as an unknown code.
                if (place != null && place.getLfdNr() != selectedPlace.getLfdNr()) {
                    checkArticles(place);
                } else {
                    Toaster.show(this, getString(R.string.search_data_not_found, barcode));
                    Player.play(Tones.FAIL, this);
                }
            }
        }
        // The field is cleared on every path, so the next scan starts from empty text.
        searcher.setText("");
    }

    private AusgabeItem findClothes(final String barcode) {
        return kklagerDAO.getKklagerItemForAusgabe(barcode);
    }

    /**
     * A non-null chargen other than 0 marks a batch-managed part. If the scanned row already
     * carries a charge, it is added directly. Otherwise the lookup decides: one batch is added,
     * several open the dialog, and none gives the fail tone. Parts that are not batch-managed are
     * added as they are.
     */
    private void tryAddSparePart(AusgabeItem btLaEntry) {
        if (btLaEntry.getChargen() != null && !btLaEntry.getChargen().equals(0)) {
            if (btLaEntry.getCharge() != null && !btLaEntry.getCharge().isEmpty()) {
                addAusgabeItem(btLaEntry);
            } else {
                List<AusgabeItem> availableCharges = findCharges(btLaEntry);
                if (availableCharges.size() == 1) {
                    addAusgabeItem(availableCharges.get(0));
                } else if (availableCharges.size() > 1) {
                    showAvailableCharges(availableCharges);
                } else {
                    Toaster.show(this, getString(R.string.batch_must_be_selected));
                    Player.play(Tones.FAIL, this);
                }
            }
        } else {
            addAusgabeItem(btLaEntry);
        }
    }

    private void checkArticles(Place place) {
        // Cleared first, so rows from an earlier check do not pile up when a place is scanned
        // again.
        finalItems.clear();
        boolean valid = checkBtLaListValid(selectedItems, place);
        ((CommonChooseSelectedItemAdapter)selectedArticlesListView.getAdapter()).notifyChanged();
        // The flow continues only if every item passed and at least one row was collected. An
        // invalid non-empty list stays on this screen, with its flags shown, and no toast.
        if (valid && !finalItems.isEmpty()) {
            Intent nextIntent = new Intent(this, DevicesSummaryActivity.class);
            nextIntent.putExtra("selectedPlace", selectedPlace);
            nextIntent.putExtra("ausgabe", false);
            nextIntent.putExtra("articles", true);
            nextIntent.putExtra("returnReason", returnReason);
            startActivity(nextIntent);
        } else if (selectedItems.isEmpty()) {
            Toaster.show(this, getString(R.string.no_swap_device_selected_toast));
        }
    }

    // Marks items missing at the given place or short in stock; valid ones are collected in finalItems
    private boolean checkBtLaListValid(List<CommonChooseItem> items, Place sourcePlace) {
        boolean isValid = true;
        AusgabeItem tempItem;
        for (int i = 0; i < items.size(); i++) {
            // Clothes are looked up by kkStamm at the place's level and lfdNr. Other items are
            // looked up by etStamm plus their charge, so that batch must be held at that place.
            if (((AusgabeItem)items.get(i)).getType() == ConsumerGoodsType.CLOTHES) {
                tempItem = kklagerDAO.getKklagerItemForRueckgabe(((AusgabeItem)items.get(i)).getKkStamm(), sourcePlace.getLevel(), sourcePlace.getLfdNr());
            } else {
                tempItem = btLaDAO.getBtLaItemForRueckgabe(((AusgabeItem)items.get(i)).getEtStamm(), sourcePlace.getLevel(), sourcePlace.getLfdNr(), ((AusgabeItem)items.get(i)).getCharge());
            }
            if (tempItem == null) {
                isValid = false;
                ((AusgabeItem)items.get(i)).setWrongStandort(true);
            } else {
                // The requested quantity is copied onto the looked-up row, so the stock comparison
                // below uses it.
                tempItem.setCount(((AusgabeItem) items.get(i)).getCount());
            }
            // Example: with bestand 3 and count 5 the item is flagged and left out of finalItems.
            // With bestand 5 and count 5 it is added.
            if (tempItem != null && tempItem.getBestand() < tempItem.getCount()) {
                isValid = false;
                ((AusgabeItem)items.get(i)).setNotEnough(true);
            } else if (tempItem != null) {
                finalItems.add(tempItem);
            }
        }
        return isValid;
    }

    private void addAusgabeItem(AusgabeItem item) {
        // contains and indexOf rely on AusgabeItem's equals to spot a repeat, which adds one to
        // the existing count instead of a second row.
        if (selectedItems.contains(item)) {
            int index = selectedItems.indexOf(item);
            AusgabeItem addedItem = (AusgabeItem) selectedItems.get(index);
            addedItem.setCount(addedItem.getCount() + 1);
        } else {
            selectedItems.add(0, item);
        }
        ((CommonChooseSelectedItemAdapter)selectedArticlesListView.getAdapter()).notifyChanged();
        // The OK tone is played on both paths, whether a new row was added or a count was raised.
        Player.play(Tones.OK, this);
    }

    private List<AusgabeItem> findCharges(AusgabeItem btLaEntry) {
        return btLaDAO.getChargeForAusgabeItem(btLaEntry, true);
    }

    private void showAvailableCharges(final List<AusgabeItem> availableCharges) {
        // Kept in a field so that chooseCharge can close the dialog. The cancel button, the back
        // key or a touch outside dismisses it without adding anything.
        chargeChoiceDialog = new Dialog(this);
        chargeChoiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        chargeChoiceDialog.setContentView(R.layout.choose_charge_layout);
        Button cancelBtn = chargeChoiceDialog.findViewById(R.id.cancel_button);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chargeChoiceDialog.cancel();
            }
        });
        ChargeChoiceAdapter adapter = new ChargeChoiceAdapter(this, R.layout.choose_charge_list_item, availableCharges, false);
        ListView chargeChoiceList = chargeChoiceDialog.findViewById(R.id.choose_charge_list);
        chargeChoiceList.setAdapter(adapter);
        chargeChoiceDialog.setCanceledOnTouchOutside(true);
        chargeChoiceDialog.setCancelable(true);
        chargeChoiceDialog.show();
    }

    /**
     * This public entry point handles a batch picked from the dialog. It needs
     * showAvailableCharges to have run first, since it cancels chargeChoiceDialog.
     */
    public void chooseCharge(AusgabeItem ausgabeItem) {
        chargeChoiceDialog.cancel();
        addAusgabeItem(ausgabeItem);
    }

    private void initListener() {
        // Reset before summing, because the method runs on every count change. Only AusgabeItem
        // entries count, so items with counts 2 and 1 show " 3".
        count = 0;
        for (CommonChooseItem item : selectedItems) {
            if (item instanceof AusgabeItem) {
                count += ((AusgabeItem) item).getCount();
            }
        }
        counter.setText(" " + count);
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
    public void handleScannerData(List<String> data) {
        // Only the first entry of a scan batch is used, and an empty batch is ignored.
        if (!data.isEmpty()) {
            processBarcode(data.get(0).toUpperCase());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also runs on coming back from the summary screen, so rows from the last check are
        // dropped.
        finalItems.clear();
    }
}
