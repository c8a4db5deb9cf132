/*
 * Collects consumer goods scanned at one place into a list with counts, then passes the counted
 * items to a follow-up screen. Barcodes arrive from the search field's key listener, from an
 * external scanner through handleScannerData, or from a camera scan that is replayed as an Enter
 * key. All three routes run findConsumerGoods, which tries the spare-part lookup (btLaDAO) first
 * and the clothes lookup (kklagerDAO) second. An item is added only if rightsMap, filled once in
 * onCreate, grants its type, and scanning the same item again raises its realCount. The Bluetooth
 * receiver and the external scanner registration are created in onResume and released in onPause.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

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
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.AbgangItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.AbgangItemAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.KklagerDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ModulDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Modul;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ModuleRightEnum;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.YesNoDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.receivers.BluetoothBroadcastReceiver;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ConsumerGoodsType;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ModuleRightsController;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConsumerGoodsAusRueckActivity extends Activity implements ExternalScannerService.ExternalScannerDataHandler {

    private ModulDAO modulDAO;
    private BtLaDAO btLaDAO;
    private KklagerDAO kklagerDAO;
    private PlaceHelper placeHelper;
    private GalnenorApp app;
    private Searcher searcher;
    /**
     * Read from the intent extra "place". Every article lookup is limited to it, and it is
     * forwarded as "sourcePlace".
     */
    private Place place;
    private ModuleRightsController rightsController;
    /**
     * A new receiver is created on each resume, and onPause unregisters the one from that cycle.
     */
    private BluetoothBroadcastReceiver bluetoothReceiver;

    /**
     * Shared with the AbgangItemAdapter, so every change must be followed by notifyChange. Items
     * are matched with equals, so a repeated scan raises realCount instead of adding a second row.
     */
    private List<AbgangItem> abgangItems = new ArrayList<>();
    private ListView abgangItemsListView;

    /**
     * A type missing from the map, because its module was not found, counts as having no right in
     * addItem.
     */
    private Map<ConsumerGoodsType, Boolean> rightsMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consumer_goods);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        app = (GalnenorApp) getApplication();
        placeHelper = new PlaceHelper(app);
        modulDAO = new ModulDAO(app);
        btLaDAO = new BtLaDAO(app);
        kklagerDAO = new KklagerDAO(app);
        rightsController = new ModuleRightsController(app);
        place = (Place) getIntent().getSerializableExtra("place");
        // The rights must be loaded before any scan can reach addItem.
        initRights();
        initSearch();
        initList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bluetoothReceiver = app.getExternalScannerService().createAndRegisterBluetoothReceiver(this);
        app.getExternalScannerService().registerExternalScanner(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(bluetoothReceiver);
        app.getExternalScannerService().unregisterExternalScanner(this);
    }

    /**
     * Maps module numbers 900, 950 and 1400 to SPARE_PART, MEDICATION and CLOTHES. For example, if
     * module 1400 is not found, CLOTHES never enters the map and every clothes item is refused
     * with the could_not_edit toast.
     */
    private void initRights() {
        Modul spareParts = modulDAO.findByIntNr(900);
        if (spareParts != null) {
            rightsMap.put(ConsumerGoodsType.SPARE_PART, hasRights(spareParts));
        }
        Modul medications = modulDAO.findByIntNr(950);
        if (medications != null) {
            rightsMap.put(ConsumerGoodsType.MEDICATION, hasRights(medications));
        }
        Modul clothes = modulDAO.findByIntNr(1400);
        if (clothes != null) {
            rightsMap.put(ConsumerGoodsType.CLOTHES, hasRights(clothes));
        }
    }

    private boolean hasRights(Modul module) {
        // Both CHANGE and PLACE_CHANGE on the module's lfdNr are required, and either one missing
        // yields false.
        return module != null && rightsController.hasRight(module.getLfdNr(), ModuleRightEnum.CHANGE) && rightsController.hasRight(module.getLfdNr(), ModuleRightEnum.PLACE_CHANGE);
    }

    private void initSearch() {
        searcher = (Searcher) findViewById(R.id.consumerGoodsSearcher);
        searcher.setAdapter(new EmptySearchAdapter(this, R.layout.main_menu_list_row));
        searcher.setKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down event is handled, so the matching key-up does not run the
                // lookup a second time.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_TAB:
                        case KeyEvent.KEYCODE_ENTER: {
                            // Upper-cased the same way as external scanner input.
                            String value = searcher.getText().toString().toUpperCase();
                            findConsumerGoods(value);
                            searcher.setText("");
                            // Returning true consumes the key, so the default handling, such as
                            // moving focus on Tab, does not run.
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    private void initList() {
        abgangItemsListView = (ListView) findViewById(R.id.abgang_items_list);
        AbgangItemAdapter adapter = new AbgangItemAdapter(this, R.layout.abgang_record_list_row, abgangItems, false);
        abgangItemsListView.setAdapter(adapter);
    }

    private void findConsumerGoods(String barcode) {
        // A false from the spare-part search, including one caused by refused rights, falls
        // through to the clothes search. The not-found tone plays only when both searches return
        // false.
        if (!findItemInSpareParts(barcode)) {
            if (!findItemInClothes(barcode)) {
                Toaster.show(this, getString(R.string.device_barcode_not_found_toast));
                Player.play(Tones.FAIL, this);
            }
        }
        // Focus goes back to the field so the next scan lands in it.
        searcher.requestFocus();
    }

    /**
     * Searches the spare part by barcode. If it is at the current place and its charge is valid, it is added directly,
     * otherwise the first suitable item of the same article at the current place is used.
     * If the barcode is unknown, it is treated as an article number.
     *
     * @return True if an item was added or counted
     */
    private boolean findItemInSpareParts(String barcode) {
        AbgangItem item = btLaDAO.findAbgangItemByBarcode(barcode);
        if (item != null) {
            // When the scanned item is at another place or fails the charge check, the search
            // switches to any item of the same article at this place.
            if (itemHasSamePlace(item) && checkCharge(item)) {
                return tryAddItem(item);
            } else {
                return findSparePartsByArtikel(item.getArtikelId());
            }
        } else {
            // An unknown barcode is retried as an article number.
            return findSparePartsByArtikel(barcode);
        }
    }

    private boolean checkCharge(AbgangItem item) {
        // Do not check the charge if the item has no chargen(charge) flag
        // If item chargen(charge) flag == 1, the charge field must be filled
        return item.getChargen() == null || item.getChargen() != 1 || (item.getCharge() != null && !item.getCharge().isEmpty());
    }

    private boolean findSparePartsByArtikel(String artikel) {
        // A null id means the article is unknown, and the search returns false.
        Integer bmTeileId = btLaDAO.findBmTeileId(artikel);
        if (bmTeileId != null) {
            return findSparePartsByArtikel(bmTeileId);
        }
        return false;
    }

    private boolean findSparePartsByArtikel(Integer bmTeileId) {
        // Only items at the current place are returned, so the place check is already done.
        List<AbgangItem> items = btLaDAO.findAbgangItemsByBmTeile(bmTeileId, place);
        return tryAddSpareParts(items);
    }

    /**
     * Picks the first item with chargen null or 0, or with chargen 1 plus a non-empty charge and
     * an unexpired date. An item with any other chargen value never qualifies. Only that first
     * match is tried: if tryAddItem refuses it, later items are not tried.
     */
    private boolean tryAddSpareParts(List<AbgangItem> items) {
        if (!items.isEmpty()) {
            // select first item with valid chargen/chargendatum data
            for (AbgangItem item : items) {
                if (item.getChargen() == null || item.getChargen() == 0 || checkAddChargenSpareParts(item)) {
                    return tryAddItem(item);
                }
            }
        }
        return false;
    }

    private boolean checkAddChargenSpareParts(AbgangItem item) {
        return item.getChargen() != null && item.getChargen() == 1 && item.getCharge() != null && !item.getCharge().isEmpty() && checkAblaufDatum(item.getAblaufDatum());
    }

    private boolean checkAblaufDatum(String ablaufDatum) {
        // The expiry date must lie strictly after today. A date equal to today, an empty string or
        // null fails.
        return ablaufDatum != null && !ablaufDatum.isEmpty() && !DateUtils.isDateBeforeOrEqualsToday(DateConverter.extractDateFromDbDate(ablaufDatum));
    }

    /**
     * Searches the clothes by barcode. If it is at the current place, it is added directly,
     * otherwise the first item of the same article at the current place is used.
     * If the barcode is unknown, it is treated as an article number.
     *
     * @return True if an item was added or counted
     */
    private boolean findItemInClothes(String barcode) {
        AbgangItem item = kklagerDAO.findAbgangItemByBarcode(barcode);
        if (item != null) {
            // Clothes have no charge check, so only the place decides between adding directly and
            // searching by article.
            if (itemHasSamePlace(item)) {
                return tryAddItem(item);
            } else {
                return findClothesByArtikel(item.getArtikelId());
            }
        } else {
            return findClothesByArtikel(barcode);
        }
    }

    private boolean findClothesByArtikel(String artikel) {
        Integer clothesId = kklagerDAO.findKkStammId(artikel);
        if (clothesId != null) {
            return findClothesByArtikel(clothesId);
        }
        return false;
    }

    private boolean findClothesByArtikel(Integer clothesId) {
        List<AbgangItem> items = kklagerDAO.findAbgangItemsByKkStamm(clothesId, place);
        return tryAddClothes(items);
    }

    private boolean tryAddClothes(List<AbgangItem> items) {
        // Takes the first item at the place without any filtering. An empty list yields false.
        if (!items.isEmpty()) {
            return tryAddItem(items.get(0));
        }
        return false;
    }

    private boolean itemHasSamePlace(AbgangItem item) {
        // The place helper supplies the seven place ids, and all seven must equal the item's
        // Standort fields for a match.
        int[] places = placeHelper.getPlaceIds(place);
        return places[0] == item.getStandortNr() &&
                places[1] == item.getStandort2() &&
                places[2] == item.getStandort3() &&
                places[3] == item.getStandort4() &&
                places[4] == item.getStandort5() &&
                places[5] == item.getStandort6() &&
                places[6] == item.getStandort7();
    }

    /**
     * Try to increment count in internal list or add new item to internal list
     */
    private boolean tryAddItem(AbgangItem item) {
        // Relies on AbgangItem.equals. Scanning the same item twice leaves one entry with
        // realCount 2. Incrementing skips the rights check, because the entry passed it when it
        // was first added.
        if (abgangItems.contains(item)) {
            incrementCount(item);
            return true;
        } else {
            return addItem(item);
        }
    }

    private void incrementCount(AbgangItem item) {
        int idx = abgangItems.indexOf(item);
        // The instance already in the list is updated, not the newly scanned object.
        AbgangItem abgangItem = abgangItems.get(idx);
        abgangItem.setRealCount(abgangItem.getRealCount() + 1);
        notifyChange();
    }

    private boolean addItem(AbgangItem item) {
        // Boolean.TRUE.equals treats both a missing type and false as no right.
        if (Boolean.TRUE.equals(rightsMap.get(item.getType()))) {
            // A newly added item starts with a count of 1.
            item.setRealCount(1);
            abgangItems.add(item);
            notifyChange();
            return true;
        } else {
            Toaster.show(this, getString(R.string.could_not_edit));
            Player.play(Tones.FAIL, this);
            return false;
        }
    }

    private void notifyChange() {
        // This is the adapter set in initList, which is built over the same abgangItems list.
        AbgangItemAdapter adapter = (AbgangItemAdapter) abgangItemsListView.getAdapter();
        adapter.notifyChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both menu resources are inflated into the same menu.
        getMenuInflater().inflate(R.menu.menu_loaded_devices, menu);
        getMenuInflater().inflate(R.menu.loaded_devices, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Goes through the confirmation dialog like the hardware back key.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem saveItem = menu.findItem(R.id.action_save);
        // The listener is attached again on every prepare. Returning false lets the normal menu
        // dispatch continue to onOptionsItemSelected, which passes action_save on to super.
        saveItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                save();
                return false;
            }
        });
        return true;
    }

    /**
     * Verify items and redirect to the next activity
     */
    private void save() {
        ArrayList<AbgangItem> items = extractSelectedItems();
        // The over-count check comes before the empty check. For example, a realCount of 3 against
        // an expectedCount of 2 shows the negative-count toast. When no item has a count above 0,
        // the no_articles toast is shown.
        if (containsExceededCount(items)) {
            Toaster.show(this, getString(R.string.negative_count_is_not_allowed));
        } else if (items.isEmpty()) {
            Toaster.show(this, getString(R.string.no_articles));
        } else {
            redirectToNextActivity(items);
        }
    }

    private ArrayList<AbgangItem> extractSelectedItems() {
        ArrayList<AbgangItem> selectedItems = new ArrayList<>();
        for (AbgangItem item : abgangItems) {
            // Items with a count of 0 or less are left out of what is passed on.
            if (item.getRealCount() > 0) {
                selectedItems.add(item);
            }
        }
        return selectedItems;
    }

    private boolean containsExceededCount(List<AbgangItem> items) {
        for (AbgangItem item : items) {
            // A realCount above the expected count is rejected. Equal counts are accepted.
            if (item.getRealCount() > item.getExpectedCount()) {
                return true;
            }
        }
        return false;
    }

    /**
     * If all items are spare parts or medications with a chargen flag, don't ask for a destination and redirect to the summary activity.
     */
    private void redirectToNextActivity(ArrayList<AbgangItem> items) {
        // A mix with even one clothes item, or one item without chargen, goes to
        // ChooseLocationActivity.
        if (areOnlyWithChargen(items)) {
            redirectToNextActivity(items, ConsumerGoodsSummaryActivity.class);
        } else {
            redirectToNextActivity(items, ChooseLocationActivity.class);
        }
    }

    /**
     * @return True if no item is clothes and every item has a non-zero chargen flag
     */
    private boolean areOnlyWithChargen(ArrayList<AbgangItem> items) {
        for (AbgangItem item : items) {
            // Any non-null, non-zero chargen value counts as having chargen.
            if (item.getType() == ConsumerGoodsType.CLOTHES || item.getChargen() == null || item.getChargen() == 0) {
                return false;
            }
        }
        return true;
    }

    private void redirectToNextActivity(ArrayList<AbgangItem> items, Class activityClass) {
        Intent intent = new Intent(this, activityClass);
        // The items and the place travel as serializable extras. sourceClass tells the next
        // activity which screen started it.
        intent.putExtra("abgangItems", items);
        intent.putExtra("sourcePlace", place);
        intent.putExtra("sourceClass", ConsumerGoodsAusRueckActivity.class);
        startActivity(intent);
    }

    @Override
    public void handleScannerData(List<String> data) {
        // Only the first scanned value is used. An empty list is ignored.
        if (!data.isEmpty()) {
            String value = data.get(0).toUpperCase();
            findConsumerGoods(value);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 278978989: request code of the camera barcode scan
        if (requestCode == 278978989 && resultCode == RESULT_OK) {
            String result = intent.getStringExtra("SCAN_RESULT");
            // The result is written into the search field and an Enter key-down is dispatched, so
            // it takes the same path as typed input, including clearing the field.
            searcher.setText(result);
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        }
    }


    @Override
    public void onBackPressed() {
        // Back never leaves directly; it always asks before discarding the scanned list.
        showConfirmBackDialog();
    }

    private void showConfirmBackDialog() {
        // Choosing No leaves the activity open with its list unchanged.
        DialogInterface.OnClickListener listenerNo = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nothing
            }
        };

        DialogInterface.OnClickListener listenerYes = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                forceBack();
            }
        };
        YesNoDialog dialog = new YesNoDialog(this, listenerYes, listenerNo, getString(R.string.discard_changes_question), null, R.string.positive, R.string.negative);
        dialog.show();
    }

    private void forceBack() {
        // Calls super directly, because calling onBackPressed here would open the dialog again.
        super.onBackPressed();
    }
}
