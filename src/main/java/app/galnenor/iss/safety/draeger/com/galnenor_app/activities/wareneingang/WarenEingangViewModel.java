/*
 * Runs goods receipt for one order. init loads the order's positions and builds one row component
 * per position. A scanned barcode is looked up in the spare-part store table first and the
 * clothing store table second, and the match goes to the first position that fits. Results reach
 * the UI only through LiveData fields: toasts, tones, warehouse and batch choice lists, the row to
 * focus and whether the end button is enabled. initForEndActivity instead takes an order and its
 * fulfilled positions from an intent, and saveEndActivity writes stock changes, new warehouses,
 * batches and the order.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.wareneingang;

import android.app.Activity;
import android.app.Dialog;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.AusgabeItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.OrderRowComponent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtBestellDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtBestellPosDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.KklagerDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.BtLa;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Kklager;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Order;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.OrderRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.UniqueColumnValueGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class WarenEingangViewModel extends ViewModel {

    /**
     * Every LiveData here is set with postValue, so it may be set from any thread. If several
     * posts arrive before the main thread runs, observers see only the latest value.
     */
    private final MutableLiveData<String> toastMessage = new MutableLiveData<>();
    private final MutableLiveData<Tones> playTones = new MutableLiveData<>();
    private final MutableLiveData<List<AusgabeItem>> availableWarehousesLiveData = new MutableLiveData<>();
    private final MutableLiveData<List<AusgabeItem>> availableChargesLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> endButtonEnabled = new MutableLiveData<>();
    /**
     * Keyed by String.valueOf of each position's lfdNr. Every lookup must build its key the same
     * way.
     */
    private final MutableLiveData<Map<String, OrderRowComponent>> orderRowComponents = new MutableLiveData<>();
    private final MutableLiveData<OrderRowComponent> itemToFocus = new MutableLiveData<>();
    private final BtBestellPosDAO btBestellPosDAO;
    private final BtLaDAO btLaDAO;
    private final KklagerDAO kklagerDAO;
    private final BtBestellDAO btBestellDAO;
    private final PlaceHelper placeHelper;
    private final UniqueColumnValueGenerator columnValueGenerator;
    /**
     * Filled only by init, from the database. It stays null when the intent carries no order.
     */
    private List<OrderRow> orderRows;
    private Context baseContext;
    private Order orderForEnd;
    /**
     * Set only by initForEndActivity. The save methods and maxReservedWarehouseId iterate over it.
     */
    private List<OrderRow> fulfilledOrderRowsEnd;
    private int lastWarehouseIndex;
    private int lastClothesWarehouseIndex;
    /**
     * Stored with each warehouse list that showAvailableWarehouses posts, and exposed through
     * isShowChargesAfter. true goes with the list built in findArticles; false goes with the
     * spare-part fallback list in checkCharge.
     */
    private boolean showChargesAfter;


    /**
     * The app is used only to obtain the shared column value generator. The DAOs and the place
     * helper are kept for the life of the view model.
     */
    public WarenEingangViewModel(GalnenorApp app, BtBestellPosDAO btBestellPosDAO, BtLaDAO btLaDAO, KklagerDAO kklagerDAO,
                                 BtBestellDAO btBestellDAO, PlaceHelper placeHelper) {

        this.btBestellPosDAO = btBestellPosDAO;
        this.btLaDAO = btLaDAO;
        this.kklagerDAO = kklagerDAO;
        this.btBestellDAO = btBestellDAO;
        this.placeHelper = placeHelper;

        columnValueGenerator = app.getColumnValueGenerator();


        // Start one past the highest BT_LA and KKLAGER lfdNr at creation time.
        // createNewWarehouseForPlace hands out ids from the counter of the row's table and
        // increments it, so warehouses created in one session get distinct ids even before any of
        // them is inserted.
        lastWarehouseIndex = columnValueGenerator.getMaxLfdNr("BT_LA") + 1;
        lastClothesWarehouseIndex = columnValueGenerator.getMaxLfdNr("KKLAGER") + 1;
    }


    /**
     * context must be an Activity, because fillLayout casts it. Positions are fetched by the lfdNr
     * of the order serialized under the "order" extra.
     */
    public void init(Intent intent, Context context, LayoutInflater inflater, Searcher returnSearchView, Searcher chargeSearchView) {

        this.baseContext = context;

        Order order = IntentCompatEx.getSerializableExtra(intent, "order", Order.class);
        if (order != null) orderRows = btBestellPosDAO.findByParent(order.getLfdNr());

        fillLayout(inflater, returnSearchView, chargeSearchView);
    }

    /**
     * Unlike init, no rows are read from the database. Selected items, new counts, batches and
     * dates arrive with the serialized "orderRows" extra.
     */
    public void initForEndActivity(Intent intent){

        orderForEnd = IntentCompatEx.getSerializableExtra(intent, "order", Order.class);

        fulfilledOrderRowsEnd = IntentCompatEx.getSerializableExtra(intent, "orderRows", ArrayList.class);

    }

    /**
     * Each component gets checkEndButton as its count change listener, so editing a count
     * re-evaluates the end button. The map is posted, so getValue returns it only after the main
     * thread has applied it.
     */
    private void fillLayout(LayoutInflater inflater, Searcher returnSearchView, Searcher chargeSearchView) {

        Map<String, OrderRowComponent> map = new HashMap<>();

        for (OrderRow row : orderRows) {

            OrderRowComponent rowComponent = new OrderRowComponent(inflater, row, this,
                    returnSearchView, (Activity) baseContext, chargeSearchView);
            rowComponent.addCountChangeListener(this::checkEndButton);
            map.put(String.valueOf(row.getLfdNr()), rowComponent);
        }

        orderRowComponents.postValue(map);
    }

    /**
     * BT_LA items are tried first; the clothing store is queried only when that yields nothing. If
     * findArticles accepts neither result, for example an empty list, the user gets a not-found
     * toast and a fail tone.
     */
    public void handleSearchKey(String barcode) {

        List<AusgabeItem> ausgabeItems = btLaDAO.getAusgabeItemsByBarcodes(barcode);

        if (ausgabeItems.isEmpty())
            ausgabeItems = kklagerDAO.getAusgabeItemsByBarcode(barcode);

        if (!findArticles(ausgabeItems, barcode)) {

            notifyToastMessage(baseContext.getString(R.string.search_data_not_found, barcode));
            notifyPlayTones(Tones.FAIL);
        }
    }

    /**
     * Uppercases the typed text and resolves it in three steps: an existing warehouse in the list
     * with that barcode, then a listed warehouse at the place the text names, then a new in-memory
     * warehouse at that place. If no place is found, only a toast is shown, without a tone.
     */
    public void handleWarehouseSearchKey(Searcher searcher, List<AusgabeItem> warehouseList, Dialog dialog, OrderRow orderRow) {

        String barcode = searcher.getText().toString().toUpperCase();

        Place place = searcher.searchPlace(barcode);

        AusgabeItem item = findExistingItem(barcode, warehouseList);

        if (item != null) {
            chooseItem(item, dialog, orderRow);
        } else {
            if (place != null) {
                AusgabeItem ausgabeItem = placeHasWarehouse(place, warehouseList);
                if (ausgabeItem != null) {
                    chooseItem(ausgabeItem, dialog, orderRow);
                    return;
                }
            }
            if (place != null) {
                chooseItem(createNewWarehouseForPlace(place, orderRow), dialog, orderRow);
            } else {
                notifyToastMessage(baseContext.getString(R.string.search_data_not_found, barcode));
            }
        }
    }

    /**
     * The selection, batch and date are cleared before the batch check. canBeAddedToRow accepts
     * only a row without a selection, so otherwise the chosen warehouse could not replace an
     * earlier one. The null barcode passed on by chooseWarehouse skips the fallback branch of
     * checkCharge.
     */
    private void chooseItem(AusgabeItem item, Dialog dialog, OrderRow orderRow) {
        dialog.cancel();
        orderRow.setSelectedItem(null); //zweistufige Auswahl, zunächst Warehouse dann ggf. Charge
        orderRow.setNewCharge(null);
        orderRow.setNewDate(null);
        chooseWarehouse(item, true);
    }

    /**
     * The comparison ignores case because both sides are uppercased (the caller already uppercases
     * the scanned text). Items without a barcode are skipped, and the first match wins.
     */
    private AusgabeItem findExistingItem(String barcode, List<AusgabeItem> warehouseList) {
        for (AusgabeItem ausgabeItem : warehouseList) {
            if (ausgabeItem.getBarcode() != null
                    && ausgabeItem.getBarcode().toUpperCase().equals(barcode)) {
                return ausgabeItem;
            }
        }

        return null;
    }

    /**
     * Matches an item whose place id equals the place's lfdNr. The first such item in list order
     * is returned.
     */
    private AusgabeItem placeHasWarehouse(Place place, List<AusgabeItem> warehouseList) {
        for (AusgabeItem ausgabeItem : warehouseList) {
            if (ausgabeItem.getPlace() == place.getLfdNr()) {
                return ausgabeItem;
            }
        }

        return null;
    }

    /**
     * One item goes straight to the batch check. With several items, only the first one's batch
     * flag decides the path. Example: three items whose first has chargen null or 0 post a
     * warehouse list. If that first item has chargen 1, the batches of all three are collected. An
     * empty list returns false, and the caller reports not found.
     */
    boolean findArticles(List<AusgabeItem> ausgabeItems, String barcode) {

        if (ausgabeItems.size() == 1) {

            checkCharge(ausgabeItems.get(0), barcode);
            return true;

        } else if (ausgabeItems.size() > 1 && (ausgabeItems.get(0).getChargen() == null || ausgabeItems.get(0).getChargen().equals(0))) {

            showAvailableWarehouses(ausgabeItems, true);
            return true;

        } else if (ausgabeItems.size() > 1) {

            checkChargesForArticles(ausgabeItems);
            return true;
        }

        return false;
    }


    /**
     * Only an item with chargen 1 and no batch of its own needs a batch lookup. One batch is added
     * directly, and several are offered as a list. With none found, a scanned code that differs
     * from the item barcode, ignoring case, falls back to the spare part's warehouses. The item
     * itself is added otherwise. Items without batch handling, or already carrying a batch, are
     * added as they are.
     */
    void checkCharge(AusgabeItem ausgabeItem, String barcode) {

        boolean hasCharge = Objects.equals(ausgabeItem.getChargen(), 1);
        boolean hasBarcode = ausgabeItem.getCharge() != null && !ausgabeItem.getCharge().isEmpty();

        if (hasCharge && !hasBarcode) {

            List<AusgabeItem> ausgabeItems = btLaDAO.getChargeForAusgabeItem(ausgabeItem, true);

            if (ausgabeItems.size() == 1) {

                addToCorrectRow(ausgabeItems.get(0));

            } else if (ausgabeItems.size() > 1) {

                notifyAvailableCharges(ausgabeItems);

            } else if (barcode != null && !Objects.equals(barcode.toUpperCase(), ausgabeItem.getBarcode().toUpperCase())) {

                //no batch found for a code other than the item's barcode: fall back to the warehouses of the spare part

                List<AusgabeItem> climb = btLaDAO.findByEtStamm(ausgabeItem.getEtStamm());

                // If the fallback also finds nothing, the method ends with no toast and no tone.
                if (climb.size() == 1) {
                    addToCorrectRow(climb.get(0));
                } else if (climb.size() > 1) {
                    showAvailableWarehouses(climb, false);
                }

            } else {

                addToCorrectRow(ausgabeItem);
            }
        } else {

            addToCorrectRow(ausgabeItem);
        }
    }

    /**
     * The flag must be stored before the list is posted, so an observer reacting to the list reads
     * the matching value.
     */
    private void showAvailableWarehouses(List<AusgabeItem> ausgabeItems, boolean showChargesAfter) {
        this.showChargesAfter = showChargesAfter;
        notifyAvailableWarehouses(ausgabeItems);
    }

    /**
     * Batches of all items are collected into one list. Example: two items with one batch each
     * give two entries, which are offered for choice. Zero batches produce a
     * batch-must-be-selected toast and a fail tone.
     */
    private void checkChargesForArticles(List<AusgabeItem> ausgabeItems) {

        List<AusgabeItem> chargenListe = new ArrayList<>();

        for (AusgabeItem ausgabeItem : ausgabeItems) {
            chargenListe.addAll(btLaDAO.getChargeForAusgabeItem(ausgabeItem, false));
        }

        if (chargenListe.size() == 1) {
            addToCorrectRow(chargenListe.get(0));
        } else if (chargenListe.size() > 1) {
            notifyAvailableCharges(chargenListe);
        } else {
            notifyToastMessage(baseContext.getString(R.string.batch_must_be_selected));
            notifyPlayTones(Tones.FAIL);
        }
    }


    /**
     * Rows are checked in list order, and only the first match is used. An empty row with the same
     * spare part, or the same clothing article and size, takes the item. A row already holding the
     * same item id is only focused, so scanning an article twice just focuses its row. Both cases
     * play OK. If no row matches, a toast and a fail tone follow.
     */
    public void addToCorrectRow(AusgabeItem ausgabeItem) {

        for (OrderRow orderRow : orderRows) {

            if (canBeAddedToRow(ausgabeItem, orderRow) || itemExists(ausgabeItem, orderRow)) {

                if (orderRow.getSelectedItem() == null) {
                    addNewArticle(ausgabeItem, orderRow);
                } else {
                    focusItemAsync(orderRow);
                }

                notifyPlayTones(Tones.OK);
                return;

            }
        }

        notifyToastMessage(baseContext.getString(R.string.artikel_not_found_or_exists));
        notifyPlayTones(Tones.FAIL);
    }

    private boolean itemExists(AusgabeItem ausgabeItem, OrderRow orderRow) {

        // Item ids are compared with Objects.equals, so a row without a selection never matches.
        return orderRow.getSelectedItem() != null && Objects.equals(orderRow.getSelectedItem().getItemId(), ausgabeItem.getItemId());
    }

    /**
     * Spare-part rows match on a positive equal etStamm. Clothing rows also need the row size to
     * equal the item's eigenSchaften exactly, including case, and a row without a size never
     * matches. A row that already has a selection never accepts.
     */
    private boolean canBeAddedToRow(AusgabeItem ausgabeItem, OrderRow orderRow) {
        boolean addToSparePartRow = orderRow.getEtStamm() > 0 && orderRow.getEtStamm() == ausgabeItem.getEtStamm();
        boolean addToClothingRowSize = //may only be added if size supports ordered article size
                orderRow.getKkStamm() > 0
                        && orderRow.getKkStamm() == ausgabeItem.getKkStamm()
                        && orderRow.getSize() != null
                        && orderRow.getSize().equals(ausgabeItem.getEigenSchaften());

        return orderRow.getSelectedItem() == null && (addToSparePartRow || addToClothingRowSize);
    }

    /**
     * Assumes the component map has already been applied. A missing component skips the refresh
     * and the focus, but the end button is still re-evaluated.
     */
    private void addNewArticle(AusgabeItem ausgabeItem, OrderRow orderRow) {

        orderRow.setSelectedItem(ausgabeItem);

        OrderRowComponent component = orderRowComponents.getValue().get(String.valueOf(orderRow.getLfdNr()));

        if (component != null) {
            component.notifyChanged();
            focusItemAsync(orderRow);
        }

        checkEndButton();
    }

    private void focusItemAsync(OrderRow orderRow) {

        OrderRowComponent component = orderRowComponents.getValue().get(String.valueOf(orderRow.getLfdNr()));

        if (component != null) {
            // Only posts the component; the actual focusing is left to whoever observes
            // itemToFocus.
            itemToFocus.postValue(component);
        }
    }

    /**
     * Sets each row's new count to what is still open. Example: ordered 10 and delivered 4 give 6.
     * A fully delivered row gets 0 or less, so isOrderComplete treats it as incomplete.
     */
    public void setItemsCountToOrdered() {

        for (OrderRow orderRow : orderRows) {

            orderRow.setNewCount(orderRow.getMenge() - orderRow.getDelivered());

            OrderRowComponent component = orderRowComponents.getValue().get(String.valueOf(orderRow.getLfdNr()));

            if (component != null) {
                component.notifyChanged();
            }
        }
        checkEndButton();
    }

    /**
     * The button is enabled as soon as any single row is complete, not only when all rows are.
     */
    public void checkEndButton() {

        boolean complete = false;

        for (OrderRow orderRow : orderRows) {
            if (isOrderComplete(orderRow)) {
                complete = true;
                break;
            }
        }

        endButtonEnabled.postValue(complete);
    }

    /**
     * Uses the same test as checkEndButton and keeps the order of orderRows.
     */
    public List<OrderRow> getAllFulfilledOrderRows() {

        List<OrderRow> orderRowsFulfilled = new ArrayList<>();

        for (OrderRow orderRow : orderRows) {

            if (isOrderComplete(orderRow)) {
                orderRowsFulfilled.add(orderRow);
            }
        }

        return orderRowsFulfilled;
    }

    /**
     * A row needs a selection and a count above 0. If the selected item has batch handling
     * (chargen neither null nor 0), the row also needs a non-empty batch and date. Example: count
     * 3 and chargen 1 with a batch but an empty date gives false.
     */
    private boolean isOrderComplete(OrderRow orderRow) {

        AusgabeItem selectedItem = orderRow.getSelectedItem();

        boolean correctRow = selectedItem != null
                && !(orderRow.getNewCount() <= 0);

        if (!correctRow) {
            return false;
        }

        boolean correctItem = selectedItem.getChargen() == null
                || selectedItem.getChargen() == 0
                || (orderRow.getNewCharge() != null && !orderRow.getNewCharge().isEmpty() && orderRow.getNewDate() != null && !orderRow.getNewDate().isEmpty());

        return correctItem;
    }


    /**
     * showCharge true runs the batch check with a null barcode, so a batch-managed item without
     * batches is added as it is. false skips the batch check entirely.
     */
    public void chooseWarehouse(AusgabeItem ausgabeItem, boolean showCharge) {

        if (showCharge) {

            checkCharge(ausgabeItem, null);

        } else {

            addToCorrectRow(ausgabeItem);
        }
    }


    /**
     * A spare part takes precedence. A clothing article is searched with its size when the size is
     * non-empty, and without it otherwise. A row with neither gets the immutable empty list.
     */
    public List<AusgabeItem> getAvailableArticles(OrderRow orderRow) {

        List<AusgabeItem> list = Collections.emptyList();

        if (orderRow.getEtStamm() > 0) {

            list = btLaDAO.findByEtStamm(orderRow.getEtStamm());

        } else if (orderRow.getKkStamm() > 0 && orderRow.getSize() != null && !Objects.equals(orderRow.getSize(), "")) {

            list = kklagerDAO.findByKkStammAndSize(orderRow.getKkStamm(), orderRow.getSize());

        } else if (orderRow.getKkStamm() > 0) {

            list = kklagerDAO.findByKkStamm(orderRow.getKkStamm());
        }

        return list;
    }


    /**
     * initForEndActivity must have run first. Store records are written before the order insert
     * and the position updates.
     */
    public void saveEndActivity(String supplier) {

        updateBtLaAndKkLager();
        updateOrder(supplier);

    }

    /**
     * Existing items, and rows with chargen 1, keep stock on the selected record when the new
     * batch and date equal the item's own. Two nulls also count as equal, so a plain existing
     * warehouse is just topped up. A differing batch or date creates a new batch record. A
     * warehouse made on this screen without batch handling is only inserted.
     */
    private void updateBtLaAndKkLager() {

        for (OrderRow orderRow : fulfilledOrderRowsEnd) {

            if (!orderRow.getSelectedItem().isCreatedInWareneingang() || (orderRow.getChargen() != null && orderRow.getChargen() == 1)) {

                if (Objects.equals(orderRow.getNewCharge(), orderRow.getSelectedItem().getCharge()) && Objects.equals(orderRow.getNewDate(), orderRow.getSelectedItem().getAblaufDatum())) {

                    if (orderRow.getEtStamm() > 0) {
                        updateItem(orderRow);
                    } else {
                        updateClothes(orderRow);
                    }

                } else {

                    // A warehouse created on this screen has no table row yet, so it is inserted
                    // here before its batch record.
                    if (orderRow.getSelectedItem().isCreatedInWareneingang()) {

                        createWarehouse(orderRow);
                    }
                    createCharge(orderRow);
                }

            } else {
                createWarehouse(orderRow);
            }
        }
    }


    private void createCharge(OrderRow orderRow) {

        // Read fresh from the table on every call. Rows inserted earlier in the same save loop,
        // including a warehouse inserted just before at 446, are already counted, and ids reserved
        // for warehouses created on this screen are skipped, so each charge gets the next free
        // number.
        int nextIndex = Math.max(columnValueGenerator.getMaxLfdNr("BT_LA"), maxReservedWarehouseId()) + 1;

        // The batch record sits at the same location as the selected warehouse. Missing location
        // parts become 0, and stock equals the received count.
        BtLa la = new BtLa();
        AusgabeItem selectedItem = orderRow.getSelectedItem();

        la.setLfdNr(nextIndex);
        la.setCharge(orderRow.getNewCharge());
        la.setEtStamm(orderRow.getEtStamm());
        la.setMelde(null);
        la.setMindest(null);
        la.setSoll(null);
        la.setBestand(orderRow.getNewCount());
        la.setStandortNr(selectedItem.getStandortNr() != null ? selectedItem.getStandortNr() : 0);
        la.setStandort2(selectedItem.getStandort2() != null ? selectedItem.getStandort2() : 0);
        la.setStandort3(selectedItem.getStandort3() != null ? selectedItem.getStandort3() : 0);
        la.setStandort4(selectedItem.getStandort4() != null ? selectedItem.getStandort4() : 0);
        la.setStandort5(selectedItem.getStandort5() != null ? selectedItem.getStandort5() : 0);
        la.setStandort6(selectedItem.getStandort6() != null ? selectedItem.getStandort6() : 0);
        la.setStandort7(selectedItem.getStandort7() != null ? selectedItem.getStandort7() : 0);
        // Example: warehouse barcode B and batch "ab" give "BCAB". The batch is uppercased and
        // appended after the letter C.
        la.setBarcode(selectedItem.getBarcode() + "C" + la.getCharge().toUpperCase());
        la.setVerwOrt(2);
        la.setAblaufd(orderRow.getNewDate());

        btLaDAO.insert(la);

        // A warehouse marked 99 is switched to 2 and written back when it receives a new batch.
        if (selectedItem.getVerwOrt() != null && selectedItem.getVerwOrt() == 99) {

            selectedItem.setVerwOrt(2);
            btLaDAO.updateFromAusgabeItem(selectedItem);
        }

        // From here on the row refers to the new batch record rather than the warehouse.
        orderRow.getSelectedItem().setItemId(la.getLfdNr());
    }

    /**
     * Returns the highest id held by a selected item created on this screen, or 0 if there is
     * none. Clothing items count too, because only the created flag is checked.
     */
    private int maxReservedWarehouseId() {
        int max = 0;
        for (OrderRow row : fulfilledOrderRowsEnd) {
            AusgabeItem item = row.getSelectedItem();
            if (item != null && item.isCreatedInWareneingang() && item.getItemId() > max) {
                max = item.getItemId();
            }
        }
        return max;
    }

    /**
     * Dispatches on the item's own stamm fields. If both are 0 or less, nothing is inserted.
     */
    private void createWarehouse(OrderRow orderRow) {

        AusgabeItem ausgabeItem = orderRow.getSelectedItem();

        if (ausgabeItem.getEtStamm() > 0) {
            createSparePartWarehouse(orderRow, ausgabeItem);
        } else if (ausgabeItem.getKkStamm() > 0) {
            createClothesWarehouse(orderRow, ausgabeItem);
        }


    }

    /**
     * The new clothing record takes its size from the row. Its limits are 0.0, and it holds the
     * received count as stock.
     */
    private void createClothesWarehouse(OrderRow orderRow, AusgabeItem ausgabeItem) {

        Kklager kklager = new Kklager();

        // The lfdNr is the id reserved by createNewWarehouseForPlace from the KKLAGER counter.
        kklager.setLfdNr(ausgabeItem.getItemId());
        kklager.setKkStamm(orderRow.getKkStamm());
        kklager.setMelde(0.0);
        kklager.setMindest(0.0);
        kklager.setSoll(0.0);
        kklager.setBestand(orderRow.getNewCount());
        kklager.setStandortNr(ausgabeItem.getStandortNr() != null ? ausgabeItem.getStandortNr() : 0);
        kklager.setStandort2(ausgabeItem.getStandort2() != null ? ausgabeItem.getStandort2() : 0);
        kklager.setStandort3(ausgabeItem.getStandort3() != null ? ausgabeItem.getStandort3() : 0);
        kklager.setStandort4(ausgabeItem.getStandort4() != null ? ausgabeItem.getStandort4() : 0);
        kklager.setStandort5(ausgabeItem.getStandort5() != null ? ausgabeItem.getStandort5() : 0);
        kklager.setStandort6(ausgabeItem.getStandort6() != null ? ausgabeItem.getStandort6() : 0);
        kklager.setStandort7(ausgabeItem.getStandort7() != null ? ausgabeItem.getStandort7() : 0);
        kklager.setBarcode(ausgabeItem.getBarcode());
        // Sets the selected item's barcode to the value just copied from it, so both stay
        // identical.
        orderRow.getSelectedItem().setBarcode(kklager.getBarcode());
        kklager.setEigenschaften(orderRow.getSize());
        kklager.setVerwOrt(2);


        kklagerDAO.insert(kklager);
    }

    /**
     * Uses the id reserved from the BT_LA counter. The limits stay null, and no batch or expiry
     * date is set on the warehouse row.
     */
    private void createSparePartWarehouse(OrderRow orderRow, AusgabeItem ausgabeItem) {

        BtLa la = new BtLa();

        la.setLfdNr(ausgabeItem.getItemId());
        la.setEtStamm(orderRow.getEtStamm());
        la.setMelde(null);
        la.setMindest(null);
        la.setSoll(null);
        la.setBestand(orderRow.getNewCount());
        la.setStandortNr(ausgabeItem.getStandortNr() != null ? ausgabeItem.getStandortNr() : 0);
        la.setStandort2(ausgabeItem.getStandort2() != null ? ausgabeItem.getStandort2() : 0);
        la.setStandort3(ausgabeItem.getStandort3() != null ? ausgabeItem.getStandort3() : 0);
        la.setStandort4(ausgabeItem.getStandort4() != null ? ausgabeItem.getStandort4() : 0);
        la.setStandort5(ausgabeItem.getStandort5() != null ? ausgabeItem.getStandort5() : 0);
        la.setStandort6(ausgabeItem.getStandort6() != null ? ausgabeItem.getStandort6() : 0);
        la.setStandort7(ausgabeItem.getStandort7() != null ? ausgabeItem.getStandort7() : 0);
        la.setBarcode(ausgabeItem.getBarcode());
        la.setVerwOrt(2);

        btLaDAO.insert(la);
    }

    /**
     * Builds the warehouse only in memory; the tables are written later by createWarehouse during
     * saveEndActivity. The counter is post-incremented: with lastWarehouseIndex 57, the item gets
     * 57 and the counter moves to 58. chargen is copied from the row, so the later batch check
     * applies.
     */
    public AusgabeItem createNewWarehouseForPlace(Place selectedPlace, OrderRow orderRow) {
        AusgabeItem ausgabeItem = new AusgabeItem();

        ausgabeItem.setItemId(orderRow.getEtStamm() > 0 ? lastWarehouseIndex++ : lastClothesWarehouseIndex++);//innerer Zähler, key ist die nächste lfdNr
        ausgabeItem.setPlace(placeHelper.getPlaceIds(selectedPlace));
        ausgabeItem.setBarcode(createWarehouseBarcode(selectedPlace.getLevel(), ausgabeItem.getItemId(), orderRow));
        ausgabeItem.setEtStamm(orderRow.getEtStamm());
        ausgabeItem.setKkStamm(orderRow.getKkStamm());
        ausgabeItem.setEigenSchaften(orderRow.getSize());
        ausgabeItem.createPlaceString(placeHelper);
        ausgabeItem.setCreatedInWareneingang(true);
        ausgabeItem.setChargen(orderRow.getChargen());

        return ausgabeItem;
    }

    private String createWarehouseBarcode(int level, int lfdNr, OrderRow orderRow) {
        // % binds tighter than +, so both numbers are cut to their last five digits. Example:
        // etStamm 1234567, level 2 and lfdNr 100321 give "A34567S2N321". Clothing rows have
        // etStamm 0 and get "A0".
        return "A" + orderRow.getEtStamm() % 100000 + "S" + level + "N" + (lfdNr % 100000);
    }


    /**
     * Adds the received count to the item's stock: 5 on hand plus 3 received gives 8. A 99 mark is
     * cleared to null before the BT_LA record is written back.
     */
    private void updateItem(OrderRow orderRow) {

        AusgabeItem ausgabeItem = orderRow.getSelectedItem();

        ausgabeItem.setBestand(ausgabeItem.getBestand() + orderRow.getNewCount());

        if (ausgabeItem.getVerwOrt() != null && ausgabeItem.getVerwOrt() == 99) {

            ausgabeItem.setVerwOrt(null);
        }

        btLaDAO.updateFromAusgabeItem(ausgabeItem);

    }

    /**
     * Same as updateItem, but the record is written back to the clothing store table.
     */
    private void updateClothes(OrderRow orderRow) {

        AusgabeItem ausgabeItem = orderRow.getSelectedItem();

        ausgabeItem.setBestand(ausgabeItem.getBestand() + orderRow.getNewCount());

        if (ausgabeItem.getVerwOrt() != null && ausgabeItem.getVerwOrt() == 99) {

            ausgabeItem.setVerwOrt(null);
        }

        kklagerDAO.updateFromAusgabeItem(ausgabeItem);
    }


    /**
     * The order is inserted with the supplier text passed to saveEndActivity. Then each fulfilled
     * position is updated, in list order.
     */
    private void updateOrder(String company) {

        btBestellDAO.insert(orderForEnd, company);

        for (OrderRow orderRow : fulfilledOrderRowsEnd) {
            btBestellPosDAO.update(orderRow);
        }
    }

    private void notifyToastMessage(String text) {
        toastMessage.postValue(text);
    }

    private void notifyPlayTones(Tones tone) {
        playTones.postValue(tone);
    }

    private void notifyAvailableCharges(List<AusgabeItem> ausgabeItems) {
        availableChargesLiveData.postValue(ausgabeItems);
    }

    private void notifyAvailableWarehouses(List<AusgabeItem> ausgabeItems) {
        availableWarehousesLiveData.postValue(ausgabeItems);
    }

    /**
     * Each getter returns the field itself rather than a copy. Callers therefore observe the same
     * LiveData and the same lists, and their changes are seen by this view model.
     */
    public MutableLiveData<Map<String, OrderRowComponent>> getOrderRowComponents() {
        return orderRowComponents;
    }

    public MutableLiveData<String> getToastMessage() {
        return toastMessage;
    }

    public MutableLiveData<List<AusgabeItem>> getAvailableWarehousesLiveData() {
        return availableWarehousesLiveData;
    }

    public MutableLiveData<List<AusgabeItem>> getAvailableChargesLiveData() {
        return availableChargesLiveData;
    }

    public MutableLiveData<Boolean> getEndButtonEnabled() {
        return endButtonEnabled;
    }

    public boolean isShowChargesAfter() {
        return showChargesAfter;
    }

    public MutableLiveData<Tones> getPlayTones() {
        return playTones;
    }

    public List<OrderRow> getOrderRows() {
        return orderRows;
    }

    public MutableLiveData<OrderRowComponent> getItemToFocus() {
        return itemToFocus;
    }

    public List<OrderRow> getFulfilledOrderRowsEnd() {
        return fulfilledOrderRowsEnd;
    }
}
