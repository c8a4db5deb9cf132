/*
 * Holds the outgoing item list for the consumer goods screen and turns each scanned code into an
 * item at the current place. init must run before any lookup: it stores the activity, list view
 * and source Place, then fills rightsMap per goods type. The spare-part and clothes lookups first
 * try the exact stock record for a barcode at this place, then fall back to the article's records
 * at the place. tryAddItem either raises the count of a listed item or adds a new one if the
 * type's right is granted. save keeps items with a positive count, validates them, and opens the
 * summary or the location chooser with them.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.consumer_goods_aus_rueck_activity;

import android.content.Intent;
import android.widget.ListView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.choose_location.ChooseLocationActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.consumer_goods_summary.ConsumerGoodsSummaryActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.AbgangItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.AbgangItemAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.KklagerDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ModulDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Modul;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsChecker;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ConsumerGoodsType;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * View model for {@link ConsumerGoodsAusRueckActivity}.
 *
 */
public class ConsumerGoodsAusRueckViewModel {

    /**
     * A goods type whose module is not found has no entry; addItem treats a missing entry like a
     * denied right, since Boolean.TRUE.equals(null) is false.
     */
    private final Map<ConsumerGoodsType, Boolean> rightsMap = new EnumMap<>(ConsumerGoodsType.class);
    /**
     * The activity's adapter displays this same list object, so changes here show after
     * notifyChange.
     */
    private final List<AbgangItem> abgangItems = new ArrayList<>();
    private final ModulDAO modulDAO;
    private final BtLaDAO btLaDAO;
    private final KklagerDAO kklagerDAO;
    private final RightsChecker rightsChecker;
    private final PlaceHelper placeHelper;
    private ConsumerGoodsAusRueckActivity activity;
    private ListView abgangItemsListView;
    private Place place;

    public ConsumerGoodsAusRueckViewModel(GalnenorApp app) {
        this.modulDAO = new ModulDAO(app);
        this.btLaDAO = new BtLaDAO(app);
        this.kklagerDAO = new KklagerDAO(app);
        this.rightsChecker = app.getRightsChecker();
        this.placeHelper = new PlaceHelper(app);
    }

    /**
     * Dependencies are passed in directly instead of built from the app; init still has to be
     * called before use.
     */
    public ConsumerGoodsAusRueckViewModel(ModulDAO modulDAO, BtLaDAO btLaDAO, KklagerDAO kklagerDAO,
                                          RightsChecker rightsChecker, PlaceHelper placeHelper) {
        this.modulDAO = modulDAO;
        this.btLaDAO = btLaDAO;
        this.kklagerDAO = kklagerDAO;
        this.rightsChecker = rightsChecker;
        this.placeHelper = placeHelper;
    }

    public void init(Intent intent, ConsumerGoodsAusRueckActivity activity, ListView abgangItemsListView) {
        this.activity = activity;
        this.abgangItemsListView = abgangItemsListView;
        this.place = IntentCompatEx.getSerializableExtra(intent, "place", Place.class);

        initRights();
    }

    /**
     * A type is marked true only when the user holds both the CHANGE and PLACE_CHANGE rights on
     * the module's lfdNr; holding just one gives false.
     */
    void initRights() {
        Modul sparePartModul = modulDAO.findByIntNr(Modul.SPARE_PARTS_MODUL_NR);
        if (sparePartModul != null)
            rightsMap.put(ConsumerGoodsType.SPARE_PART, hasRights(sparePartModul));

        Modul medicationModul = modulDAO.findByIntNr(Modul.MEDICATIONS_MODUL_NR);
        if (medicationModul != null)
            rightsMap.put(ConsumerGoodsType.MEDICATION, hasRights(medicationModul));

        Modul clothesModul = modulDAO.findByIntNr(Modul.CLOTHES_MODUL_NR);
        if (clothesModul != null)
            rightsMap.put(ConsumerGoodsType.CLOTHES, hasRights(clothesModul));
    }

    private boolean hasRights(Modul module) {
        return module != null &&
                rightsChecker.hasRight(module.getLfdNr(), RightsEnums.ModuleRight.CHANGE) &&
                rightsChecker.hasRight(module.getLfdNr(), RightsEnums.ModuleRight.PLACE_CHANGE);
    }

    /**
     * A barcode record at the same place with a valid charge is added directly. A record found
     * elsewhere, or missing its charge, switches to its article id and searches bmTeile records at
     * this place. No record at all treats the code itself as an article id.
     */
    public boolean findItemInSpareParts(String code) {
        AbgangItem sparePart = btLaDAO.findAbgangItemByBarcode(code);
        if (sparePart != null) {
            if (itemHasSamePlace(sparePart) && checkCharge(sparePart)) {
                return tryAddItem(sparePart);
            } else {
                return findSparePartsByArtikel(sparePart.getArtikelId());
            }
        } else {
            return findSparePartsByArtikel(code);
        }
    }

    /**
     * Since && binds tighter than ||, this fails only when chargen is exactly 1 and the charge is
     * null or empty. For example, chargen 1 with charge "" fails, while chargen null, 0 or 2
     * passes.
     */
    private boolean checkCharge(AbgangItem abgangItem) {
        return abgangItem.getChargen() == null || abgangItem.getChargen() != 1 ||
                abgangItem.getCharge() != null && !abgangItem.getCharge().isEmpty();
    }

    private boolean findSparePartsByArtikel(String artikelId) {
        Integer bmTeileId = btLaDAO.findBmTeileId(artikelId);
        if (bmTeileId != null)
            return findSparePartsByArtikel(bmTeileId);
        return false;
    }

    private boolean findSparePartsByArtikel(Integer bmTeileId) {
        List<AbgangItem> sparePartsToAdd = btLaDAO.findAbgangItemsByBmTeile(bmTeileId, place);
        return tryAddSpareParts(sparePartsToAdd);
    }

    /**
     * Items with chargen null or 0 are taken as they are; any other chargen must pass the charge
     * and expiry check, so a value like 2 is always skipped. The first item not skipped is added
     * and its result returned, so one scan adds at most one item.
     */
    private boolean tryAddSpareParts(List<AbgangItem> sparePartsToAdd) {
        if (!sparePartsToAdd.isEmpty()) {
            for (AbgangItem item : sparePartsToAdd) {
                if (item.getChargen() != null && item.getChargen() != 0) {
                    if (!checkAddChargenSpareParts(item)) continue;
                }
                return tryAddItem(item);
            }
        }

        return false;
    }

    private boolean checkAddChargenSpareParts(AbgangItem item) {
        return item.getChargen() != null && item.getChargen() == 1 && item.getCharge() != null &&
                !item.getCharge().isEmpty() && checkAblaufDatum(item.getAblaufDatum());
    }

    /**
     * A missing or empty expiry date fails, and a date on or before today fails; only a future
     * date passes.
     */
    private boolean checkAblaufDatum(String dbDate) {
        if (dbDate == null || dbDate.isEmpty())
            return false;
        else {
            return !DateUtils.isDateBeforeOrEqualsToday(DateConverter.extractDateFromDbDate(dbDate));
        }
    }

    /**
     * Clothes get the same place check as spare parts but no charge check, and the fallback adds
     * the first record found.
     */
    public boolean findItemInClothes(String code) {
        AbgangItem cloth = kklagerDAO.findAbgangItemByBarcode(code);
        if (cloth != null) {
            if (itemHasSamePlace(cloth))
                return tryAddItem(cloth);
            else
                return findClothesByArtikel(cloth.getArtikelId());
        } else
            return findClothesByArtikel(code);
    }

    private boolean findClothesByArtikel(String artikelId) {
        Integer kkStammId = kklagerDAO.findKkStammId(artikelId);
        if (kkStammId != null)
            return findClothesByArtikel(kkStammId);
        return false;
    }

    private boolean findClothesByArtikel(Integer kkStammId) {
        List<AbgangItem> clothesToAdd = kklagerDAO.findAbgangItemsByKkStamm(kkStammId, place);
        return tryAddClothes(clothesToAdd);
    }

    private boolean tryAddClothes(List<AbgangItem> clothesToAdd) {
        if (!clothesToAdd.isEmpty()) {
            AbgangItem itemToAdd = clothesToAdd.get(0);
            return tryAddItem(itemToAdd);
        }

        return false;
    }

    /**
     * The helper's place ids are compared one by one with the seven standort fields, so the
     * returned array must have at least seven entries; any mismatch counts as a different place.
     */
    private boolean itemHasSamePlace(AbgangItem abgangItem) {
        int[] placeIds = placeHelper.getPlaceIds(place);

        return placeIds[0] == abgangItem.getStandortNr() &&
                placeIds[1] == abgangItem.getStandort2() &&
                placeIds[2] == abgangItem.getStandort3() &&
                placeIds[3] == abgangItem.getStandort4() &&
                placeIds[4] == abgangItem.getStandort5() &&
                placeIds[5] == abgangItem.getStandort6() &&
                placeIds[6] == abgangItem.getStandort7();
    }

    /**
     * contains and indexOf depend on AbgangItem.equals. A repeated scan of an equal item adds 1 to
     * its count without checking rights again; only new items need the type's right.
     */
    boolean tryAddItem(AbgangItem itemToAdd) {
        if (abgangItems.contains(itemToAdd)) {
            incrementCount(itemToAdd);

            return true;
        } else
            return addItem(itemToAdd);
    }

    private void incrementCount(AbgangItem spareToIncrement) {
        int index = abgangItems.indexOf(spareToIncrement);
        AbgangItem spareInList = abgangItems.get(index);
        spareInList.setRealCount(spareInList.getRealCount() + 1d);
        notifyChange();
    }

    /**
     * A new item starts at count 1; a refused item is not added, and the user gets a toast and the
     * fail tone.
     */
    private boolean addItem(AbgangItem itemToAdd) {
        if (Boolean.TRUE.equals(rightsMap.get(itemToAdd.getType()))) {
            itemToAdd.setRealCount(1d);
            abgangItems.add(itemToAdd);
            notifyChange();

            return true;
        }
        Toaster.show(activity, activity.getString(R.string.could_not_edit));
        Player.play(Tones.FAIL, activity);

        return false;
    }

    /**
     * Relies on the list view's adapter being the AbgangItemAdapter the activity set in initList.
     */
    private void notifyChange() {
        AbgangItemAdapter abgangItemAdapter = (AbgangItemAdapter) abgangItemsListView.getAdapter();
        abgangItemAdapter.notifyChanged();
    }

    /**
     * A count above the expected count blocks saving first; an empty selection gives its own
     * message; only otherwise does navigation happen.
     */
    public void save() {
        ArrayList<AbgangItem> selectedItems = extractSelectedItems();

        if (containsExceededCount(selectedItems)) {
            Toaster.show(activity, activity.getString(R.string.negative_count_is_not_allowed));
        } else if (selectedItems.isEmpty()) {
            Toaster.show(activity, activity.getString(R.string.no_articles));
        } else {
            redirectToNextActivity(selectedItems);
        }
    }

    /**
     * Items whose count is 0 or below are left out of what gets saved.
     */
    ArrayList<AbgangItem> extractSelectedItems() {
        ArrayList<AbgangItem> selectedItems = new ArrayList<>();

        for (AbgangItem item : abgangItems) {
            if (item.getRealCount() > 0d) {
                selectedItems.add(item);
            }
        }
        return selectedItems;
    }

    /**
     * For example, realCount 3 with expectedCount 2 returns true; equal counts are allowed.
     */
    boolean containsExceededCount(List<AbgangItem> items) {
        for (AbgangItem item : items) {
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
     * True only when no item is clothes and every item has a non-null, non-zero chargen; one such
     * exception routes the whole selection to location choice instead of the summary.
     */
    boolean areOnlyWithChargen(ArrayList<AbgangItem> selectedItems) {
        for (AbgangItem item : selectedItems) {
            if ((item.getType() == ConsumerGoodsType.CLOTHES) || (item.getChargen() == null) || (item.getChargen() == 0)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The next screen receives the selected items, the source place and this activity's class as
     * sourceClass.
     */
    private void redirectToNextActivity(ArrayList<AbgangItem> selectedItems, Class<?> activityClass) {
        Intent intent = new Intent(activity, activityClass);
        intent.putExtra("abgangItems", selectedItems);
        intent.putExtra("sourcePlace", place);
        intent.putExtra("sourceClass", ConsumerGoodsAusRueckActivity.class);
        activity.startActivity(intent);
    }

    /* Getter */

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
