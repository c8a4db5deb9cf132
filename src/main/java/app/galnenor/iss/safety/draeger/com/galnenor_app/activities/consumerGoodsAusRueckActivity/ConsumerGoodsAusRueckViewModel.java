/*
 * Builds the list of goods to book out of one source place by scanning barcodes, then hands the
 * chosen items to the next screen. init must run before any scan or save, because it reads the
 * source place and fills the rights map that addItem checks. A spare-part or clothes scan first
 * tries a direct barcode match at the source place, and otherwise falls back to any stock of the
 * same article there. A hit raises the count of an item already listed, or appends the item if the
 * user holds rights for its type. save keeps the items with a positive count, rejects counts above
 * the expected stock, and opens either the summary screen or the location chooser.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.consumerGoodsAusRueckActivity;

import android.content.Intent;
import android.widget.ListView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.ConsumerGoodsSummaryActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.chooseLocation.ChooseLocationActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.AbgangItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.AbgangItemAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.KklagerDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ModulDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Modul;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ModuleRightEnum;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place;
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

public class ConsumerGoodsAusRueckViewModel {

    /**
     * Items shown in the list view; the adapter is told of every change through notifyChange, and
     * save selects from this list.
     */
    private List<AbgangItem> abgangItems;
    private ConsumerGoodsAusRueckActivity activity;
    /**
     * Source place read from the intent in init; scanned items are matched against it, stock is
     * queried for it, and it is passed on as sourcePlace.
     */
    private Place place;
    private ModulDAO modulDAO;
    private BtLaDAO btLaDAO;
    private KklagerDAO kklagerDAO;
    private ModuleRightsController rightsController;
    private PlaceHelper placeHelper;
    private ListView abgangItemsListView;
    /**
     * Per goods type, whether both CHANGE and PLACE_CHANGE are granted; a type with no entry is
     * treated as having no right in addItem.
     */
    private Map<ConsumerGoodsType, Boolean> rightsMap = new HashMap<>();

    /**
     * Builds the DAOs and place helper from the application object and takes the rights controller
     * from it.
     */
    public ConsumerGoodsAusRueckViewModel(GalnenorApp app) {
        abgangItems = new ArrayList<>();
        modulDAO = new ModulDAO(app);
        btLaDAO = new BtLaDAO(app);
        kklagerDAO = new KklagerDAO(app);
        rightsController = app.getModuleRightsController();
        placeHelper = new PlaceHelper(app);
    }

    /**
     * Same state as the other constructor, but every collaborator is supplied by the caller.
     */
    public ConsumerGoodsAusRueckViewModel(ModulDAO modulDAO, BtLaDAO btLaDAO, KklagerDAO kklagerDAO, ModuleRightsController rightsController, PlaceHelper placeHelper) {
        abgangItems = new ArrayList<>();
        this.modulDAO = modulDAO;
        this.btLaDAO = btLaDAO;
        this.kklagerDAO = kklagerDAO;
        this.rightsController = rightsController;
        this.placeHelper = placeHelper;
    }

    public void init(Intent intent, ConsumerGoodsAusRueckActivity activity, ListView abgangItemsListView) {
        this.activity = activity;
        this.abgangItemsListView = abgangItemsListView;

        // If the extra is missing, place stays null and is handed unchanged to the place helper
        // and the DAOs.
        place = (Place) intent.getSerializableExtra("place");

        initRights();
    }

    /**
     * Looks up modules 900, 950 and 1400 and records the rights for SPARE_PART, MEDICATION and
     * CLOTHES in that order; a module that is not found leaves its type out of the map, so addItem
     * refuses that type.
     */
    void initRights() {
        Modul modul = modulDAO.findByIntNr(900);
        if (modul != null) {
            rightsMap.put(ConsumerGoodsType.SPARE_PART, hasRights(modul));
        }

        Modul medicationModul = modulDAO.findByIntNr(950);
        if (medicationModul != null) {
            rightsMap.put(ConsumerGoodsType.MEDICATION, hasRights(medicationModul));
        }

        Modul clothesModul = modulDAO.findByIntNr(1400);
        if (clothesModul != null) {
            rightsMap.put(ConsumerGoodsType.CLOTHES, hasRights(clothesModul));
        }
    }

    /**
     * True only when the controller grants both CHANGE and PLACE_CHANGE for the module's lfdNr.
     */
    private boolean hasRights(Modul modul) {
        return modul != null && rightsController.hasRight(modul.getLfdNr(), ModuleRightEnum.CHANGE) && rightsController.hasRight(modul.getLfdNr(), ModuleRightEnum.PLACE_CHANGE);
    }

    /**
     * Returns whether the scan added or counted an item. A barcode hit is used directly only when
     * it lies at the source place and passes checkCharge; otherwise its article id is searched for
     * other stock at the source place. With no hit at all, the raw barcode is treated as an
     * article.
     */
    public boolean findItemInSpareParts(String barcodeValue) {
        AbgangItem item = btLaDAO.findAbgangItemByBarcode(barcodeValue);
        if (item != null) {
            if (itemHasSamePlace(item) && checkCharge(item)) {
                return tryAddItem(item);
            } else
                return findSparePartsByArtikel(item.getArtikelId());
        } else
            return findSparePartsByArtikel(barcodeValue);
    }

    private boolean checkCharge(AbgangItem item) {
        // Passes when chargen is null or anything but 1, or when chargen is 1 and a non-empty
        // charge is set; for example, chargen 1 with a null charge fails.
        return item.getChargen() == null || item.getChargen() != 1 || (item.getCharge() != null && !item.getCharge().isEmpty());
    }

    /**
     * Resolves the article to its bmTeile id; an unknown article ends the search with false.
     */
    private boolean findSparePartsByArtikel(String artikel) {
        Integer bmTeileId = btLaDAO.findBmTeileId(artikel);
        if (bmTeileId != null)
            return findSparePartsByArtikel(bmTeileId);
        else
            return false;
    }

    private boolean findSparePartsByArtikel(Integer bmTeileId) {
        // Lists the stock of that part at the source place only.
        List<AbgangItem> abgangItems = btLaDAO.findAbgangItemsByBmTeile(bmTeileId, place);
        return tryAddSpareParts(abgangItems);
    }

    /**
     * The loop stops at the first candidate that has no chargen (null or 0), or that has chargen 1
     * with a charge and an expiry after today, and returns that item's tryAddItem result even when
     * it is refused. Items with any other chargen value, such as 2, are skipped.
     */
    private boolean tryAddSpareParts(List<AbgangItem> abgangItems) {
        if (!abgangItems.isEmpty()) {

            for (AbgangItem item : abgangItems) {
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

    /**
     * Null or empty dates fail. Otherwise the stored date is converted and must lie strictly after
     * today, so a date equal to today also fails.
     */
    private boolean checkAblaufDatum(String ablaufDatum) {
        if (ablaufDatum != null && !ablaufDatum.isEmpty()) {
            return !DateUtils.isDateBeforeOrEqualsToday(DateConverter.extractDateFromDbDate(ablaufDatum));
        }
        return false;
    }

    /**
     * Same two-step lookup as for spare parts, but a barcode hit only needs a matching place; no
     * charge check applies here.
     */
    public boolean findItemInClothes(String barcodeValue) {
        AbgangItem item = kklagerDAO.findAbgangItemByBarcode(barcodeValue);
        if (item != null) {
            if (itemHasSamePlace(item))
                return tryAddItem(item);
            else {
                return findClothesByArtikel(item.getArtikelId());
            }
        } else
            return findClothesByArtikel(barcodeValue);
    }

    private boolean findClothesByArtikel(String artikel) {
        Integer kkStammId = kklagerDAO.findKkStammId(artikel);
        if (kkStammId != null)
            return findClothesByArtikel(kkStammId);
        else
            return false;
    }

    private boolean findClothesByArtikel(Integer kkStammId) {
        List<AbgangItem> abgangItems = kklagerDAO.findAbgangItemsByKkStamm(kkStammId, place);
        return tryAddClothes(abgangItems);
    }

    /**
     * Takes only the first stock item, in whatever order the DAO returns them.
     */
    private boolean tryAddClothes(List<AbgangItem> abgangItems) {
        if (!abgangItems.isEmpty()) {
            return tryAddItem(abgangItems.get(0));
        }
        return false;
    }

    /**
     * Compares the seven place ids from the helper, in order, with the item's standort fields; any
     * single difference means a different place. The helper must return at least seven ids.
     */
    private boolean itemHasSamePlace(AbgangItem item) {
        int[] placeIds = placeHelper.getPlaceIds(this.place);
        return placeIds[0] == item.getStandortNr() && placeIds[1] == item.getStandort2() && placeIds[2] == item.getStandort3() && placeIds[3] == item.getStandort4() && placeIds[4] == item.getStandort5() && placeIds[5] == item.getStandort6() && placeIds[6] == item.getStandort7();
    }

    /**
     * Duplicates are found through contains and indexOf, so AbgangItem's equals decides them. A
     * repeat scan only raises the count and does not consult the rights map again; a new item goes
     * through the rights check.
     */
    boolean tryAddItem(AbgangItem item) {
        if (abgangItems.contains(item)) {
            incrementCount(item);
            return true;
        } else {
            return addItem(item);
        }
    }

    /**
     * Updates the listed instance found by equals, not the scanned object, so the row already
     * shown gains one.
     */
    private void incrementCount(AbgangItem item) {
        int index = abgangItems.indexOf(item);
        AbgangItem abgangItem = abgangItems.get(index);
        abgangItem.setRealCount(abgangItem.getRealCount() + 1);
        notifyChange();
    }

    /**
     * A new item starts at a count of 1. Without a TRUE entry for its type, a toast and a fail
     * tone are played and nothing is added.
     */
    private boolean addItem(AbgangItem item) {
        if (Boolean.TRUE.equals(rightsMap.get(item.getType()))) {
            item.setRealCount(1);
            abgangItems.add(item);
            notifyChange();
            return true;
        } else {
            Toaster.show(activity, activity.getString(R.string.could_not_edit));
            Player.play(Tones.FAIL, activity);
            return false;
        }
    }

    private void notifyChange() {
        // Casts the list view's adapter to AbgangItemAdapter; init must already have set the list
        // view.
        AbgangItemAdapter adapter = (AbgangItemAdapter) this.abgangItemsListView.getAdapter();
        adapter.notifyChanged();
    }

    /**
     * The over-count check runs first. An empty selection then gets the no-articles toast, and
     * only a valid, non-empty selection leaves the screen.
     */
    public void save() {
        ArrayList<AbgangItem> selectedItems = extractSelectedItems();
        if (containsExceededCount(selectedItems)) {
            Toaster.show(activity, activity.getString(R.string.negative_count_is_not_allowed));
        } else {
            if (selectedItems.isEmpty()) {
                Toaster.show(activity, activity.getString(R.string.no_articles));
            } else {
                redirectToNextActivity(selectedItems);
            }
        }
    }

    /**
     * Keeps the items with a count above 0; the others stay in the list but are not passed on.
     */
    ArrayList<AbgangItem> extractSelectedItems() {
        ArrayList<AbgangItem> selectedItems = new ArrayList<>();
        for (AbgangItem item : abgangItems) {
            if (item.getRealCount() > 0)
                selectedItems.add(item);
        }
        return selectedItems;
    }

    /**
     * True as soon as one item's count exceeds its expected count; for example, a count of 3
     * against an expected 2 blocks saving.
     */
    boolean containsExceededCount(List<AbgangItem> selectedItems) {
        for (AbgangItem item : selectedItems) {
            if (item.getRealCount() > item.getExpectedCount())
                return true;
        }
        return false;
    }

    private void redirectToNextActivity(ArrayList<AbgangItem> selectedItems) {
        if (areOnlyWithChargen(selectedItems)) {
            redirectToNextActivity(selectedItems, ConsumerGoodsSummaryActivity.class);
        } else {
            redirectToNextActivity(selectedItems, ChooseLocationActivity.class);
        }
    }

    /**
     * True only if no item is clothes and every item has a chargen other than null and 0; in that
     * case the summary screen follows, otherwise the location chooser.
     */
    boolean areOnlyWithChargen(ArrayList<AbgangItem> selectedItems) {
        for (AbgangItem item : selectedItems) {
            if (item.getType() == ConsumerGoodsType.CLOTHES || item.getChargen() == null || item.getChargen() == 0)
                return false;
        }
        return true;
    }

    /**
     * Sends the selected items, the source place and this activity's class under the keys
     * abgangItems, sourcePlace and sourceClass.
     */
    private void redirectToNextActivity(ArrayList<AbgangItem> selectedItems, Class nextActivity) {
        Intent intent = new Intent(activity, nextActivity);
        intent.putExtra("abgangItems", selectedItems);
        intent.putExtra("sourcePlace", place);
        intent.putExtra("sourceClass", ConsumerGoodsAusRueckActivity.class);
        activity.startActivity(intent);
    }

    public List<AbgangItem> getAbgangItems() {
        return abgangItems;
    }

    public ConsumerGoodsAusRueckActivity getActivity() {
        return activity;
    }

    public ListView getAbgangItemsListView() {
        return abgangItemsListView;
    }

    public Place getPlace() {
        return place;
    }

    public Map<ConsumerGoodsType, Boolean> getRightsMap() {
        return rightsMap;
    }
}
