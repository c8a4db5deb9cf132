/*
 * Holds the selection state and scan handling for the article screen. processBarcode tries a code
 * first as a spare part, then as clothing, each accepted only if its item id equals that of the
 * item preselected in the intent, and otherwise as a place. Matching items go into selectedItems,
 * with charges resolved first when needed. A place triggers checkArticles, which checks stock at
 * that place and refills the static finalItems. Results reach the activity only through posted
 * LiveData values, and init must run first because processBarcode dereferences selectedAusgabeItem
 * and baseContext.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.choose_article;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.content.Intent;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.AusgabeItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.CommonChooseItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.KklagerDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ReturnReason;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ConsumerGoodsType;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ChooseArticleViewModel extends ViewModel {

    /**
     * Static, so it is shared across instances and outlives this view model. checkBtLaListValid
     * refills it with database records that passed the check, carrying the selected counts, and
     * the activity clears it in onResume.
     */
    public static final List<CommonChooseItem> finalItems = new ArrayList<>();

    /**
     * Item from the "ausgabeItem" extra; a scanned item is added only if its item id equals this
     * item's id.
     */
    private AusgabeItem selectedAusgabeItem;

    /**
     * Scanning a place with the same lfdNr as this place is reported as not found.
     */
    private Place selectedPlace;

    private ReturnReason returnReason;

    /**
     * Used only to resolve string resources for toast messages.
     */
    private Context baseContext;

    private final BtLaDAO btLaDAO;

    private final KklagerDAO kklagerDAO;

    private final PlaceHelper placeHelper;

    private final MutableLiveData<String> toastMessage = new MutableLiveData<>();

    private final MutableLiveData<Tones> playTones = new MutableLiveData<>();

    private final MutableLiveData<List<AusgabeItem>> availableCharges = new MutableLiveData<>();

    /**
     * Holds a single ArrayList that addAusgabeItem mutates in place and posts again, with the
     * newest item at index 0.
     */
    private final MutableLiveData<ArrayList<CommonChooseItem>> selectedItems = new MutableLiveData<>();

    /**
     * True means go to the summary; false means refresh the list after a failed check.
     */
    private final MutableLiveData<Boolean> goToSummary = new MutableLiveData<>();

    public ChooseArticleViewModel(BtLaDAO btLaDAO, KklagerDAO kklagerDAO, PlaceHelper placeHelper) {
        this.btLaDAO = btLaDAO;
        this.kklagerDAO = kklagerDAO;
        this.placeHelper = placeHelper;
    }

    public void init(Intent intent, Context baseContext, Searcher searcher) {
        this.baseContext = baseContext;
        selectedAusgabeItem = IntentCompatEx.getSerializableExtra(intent, "ausgabeItem", AusgabeItem.class);
        selectedPlace = IntentCompatEx.getSerializableExtra(intent, "selectedPlace", Place.class);
        returnReason = IntentCompatEx.getSerializableExtra(intent, "selectedReturnReason", ReturnReason.class);
        // Adds the preselected item at once; this requires the "ausgabeItem" extra to be present.
        processBarcode(selectedAusgabeItem.getBarcode(), searcher);
    }

    /**
     * Lookup order is spare part, then clothing, then place. For example, a spare-part code with a
     * different item id falls through to the clothing lookup and then to the place lookup. The
     * search field is cleared in every case.
     */
    public void processBarcode(String scannerData, Searcher searcher) {
        AusgabeItem searchItem = btLaDAO.getBtLaItemForAusgabe(scannerData);
        if (searchItem != null && Objects.equals(searchItem.getItemId(), selectedAusgabeItem.getItemId())) {
            tryAddSparePart(searchItem);
        } else {
            searchItem = findClothes(scannerData);
            if (searchItem != null && Objects.equals(searchItem.getItemId(), selectedAusgabeItem.getItemId())) {
                addAusgabeItem(searchItem);
            } else {
                tryAddPlace(scannerData, searcher);
            }
        }
        searcher.setText("");
    }

    private void tryAddPlace(String scannerData, Searcher searcher) {
        // A code that is not a place but matches an item falls back to the lowest place built from
        // that item's location fields. No place, or the current place, gives a fail toast and
        // tone.
        Place searchedPlace = searcher.searchPlace(scannerData);
        AusgabeItem searchedItem = searcher.searchAusgabeItem(scannerData);
        if (searchedItem != null && searchedPlace == null) {
            searchedPlace = placeHelper.getLowestPlace(searchedItem.getStandortNr(), searchedItem.getStandort2(), searchedItem.getStandort3(),
                    searchedItem.getStandort4(), searchedItem.getStandort5(), searchedItem.getStandort6(), searchedItem.getStandort7());
        }
        if (searchedPlace == null || searchedPlace.getLfdNr() == selectedPlace.getLfdNr()) {
            notifyToastMessage(baseContext.getString(R.string.search_data_not_found, scannerData));
            notifyTones(Tones.FAIL);
        } else {
            checkArticles(searchedPlace);
        }
    }


    private AusgabeItem findClothes(String scannerData) {
        return kklagerDAO.getKklagerItemForAusgabe(scannerData);
    }



    /**
     * Adds a spare part, resolving its charge first if the item has charges
     *
     * @param searchedItem item searched
     */
    void tryAddSparePart(AusgabeItem searchedItem) {
        // With no charges (null or zero) or with a charge already set, the item is added directly.
        // Otherwise the charges are looked up: one is added, several are posted for the dialog,
        // and none gives a fail toast and tone.
        if (searchedItem.getChargen() == null || searchedItem.getChargen().equals(0)) {
            addAusgabeItem(searchedItem);
        } else {
            if (searchedItem.getCharge() == null || searchedItem.getCharge().isEmpty()) {
                List<AusgabeItem> availableCharges = findCharges(searchedItem);
                if (availableCharges.size() == 1) {
                    addAusgabeItem(availableCharges.get(0));
                } else if(availableCharges.size() > 1) {
                    this.availableCharges.postValue(availableCharges);
                } else {
                    notifyToastMessage(baseContext.getString(R.string.batch_must_be_selected));
                    notifyTones(Tones.FAIL);
                }
            } else {
                addAusgabeItem(searchedItem);
            }
        }
    }

    /**
     * This method checks if the selected list of items is valid for the chosen return place.
     * If so, the summary is requested.
     */
    private void checkArticles(Place returnPlace) {
        // The validation runs first and refills finalItems before the emptiness checks. An empty
        // selection, or one where every item failed, leaves finalItems empty and shows the
        // no-device toast. If only some items failed, the same list is posted again so the list
        // shows their flags.
        if (checkBtLaListValid(selectedItems.getValue(), returnPlace) && !finalItems.isEmpty()) {
            goToSummary.postValue(true);
        } else if (finalItems.isEmpty()) {
            notifyToastMessage(baseContext.getString(R.string.no_swap_device_selected_toast));
            goToSummary.postValue(false);
        } else {
            selectedItems.postValue(selectedItems.getValue());
            notifyTones(Tones.FAIL);
            goToSummary.postValue(false);
        }
    }

    /**
     * This method checks if a list of BtLa items with their amount is even valid
     *
     * @param spareParts  the list of that should be checked
     * @param returnPlace the return place chosen by the user
     * @return a boolean, if the list is valid or not
     */
    private boolean checkBtLaListValid(List<CommonChooseItem> spareParts, Place returnPlace) {
        // Each selected item is looked up at the return place: clothing by kkStamm, otherwise by
        // etStamm and charge. Its flags are reset on every pass. A missing record marks a wrong
        // location, and stock below the requested count marks not-enough; for example, count 3
        // against stock 2 fails. The casts assume every entry is an AusgabeItem.
        boolean hasStock = true;
        finalItems.clear();
        for (int i = 0; i < spareParts.size(); i++) {
            AusgabeItem sparePartFromDB;
            if (((AusgabeItem) spareParts.get(i)).getType() == ConsumerGoodsType.CLOTHES) {
                sparePartFromDB = kklagerDAO.getKklagerItemForRueckgabe(((AusgabeItem) spareParts.get(i)).getKkStamm(), returnPlace.getLevel(), returnPlace.getLfdNr());
            } else {
                sparePartFromDB = btLaDAO.getBtLaItemForRueckgabe(((AusgabeItem) spareParts.get(i)).getEtStamm(), returnPlace.getLevel(), returnPlace.getLfdNr(), ((AusgabeItem) spareParts.get(i)).getCharge());
            }
            ((AusgabeItem) spareParts.get(i)).setWrongStandort(false);
            ((AusgabeItem) spareParts.get(i)).setNotEnough(false);
            if (sparePartFromDB == null) {
                ((AusgabeItem) spareParts.get(i)).setWrongStandort(true);
                hasStock = false;
            } else {
                // Copies the requested amount onto the database record, so the stock comparison
                // and finalItems use it.
                sparePartFromDB.setCount(((AusgabeItem) spareParts.get(i)).getCount());
            }
            if (sparePartFromDB != null && sparePartFromDB.getBestand() < sparePartFromDB.getCount()) {
                ((AusgabeItem) spareParts.get(i)).setNotEnough(true);
                hasStock = false;
            } else if (sparePartFromDB != null) {
                // At most one record is added per iteration, so finalItems.size() is never above i
                // and the index is always the current size, which appends in selection order. For
                // example, with items 0 and 2 valid and item 1 failing, i=2 gives index 1.
                finalItems.add(Math.min(i, finalItems.size()), sparePartFromDB);
            }
        }
        return hasStock;
    }

    /**
     * This method adds the article item to the list of selected items
     *
     * @param ausgabeItem the item to add
     */
    void addAusgabeItem(AusgabeItem ausgabeItem) {
        // Reuses the current list instance, which the activity's adapter also holds. contains and
        // indexOf depend on AusgabeItem's equals: a match has its count raised by one, and a new
        // item is inserted at the front.
        ArrayList<CommonChooseItem> updatedList;
        if (selectedItems.getValue() != null) {
            updatedList = selectedItems.getValue();
        } else {
            updatedList = new ArrayList<>();
        }
        if (updatedList.contains(ausgabeItem)) {
            AusgabeItem item = (AusgabeItem) updatedList.get(updatedList.indexOf(ausgabeItem));
            item.setCount(item.getCount() + 1);
        } else {
            updatedList.add(0, ausgabeItem);
        }
        selectedItems.postValue(updatedList);
        notifyTones(Tones.OK);
    }

    /**
     * Searches for charges for the item that was scanned / searched
     *
     * @param item The item, that shall be searched for
     * @return a list of {@link AusgabeItem} that contain the different charges
     */
    private List<AusgabeItem> findCharges(AusgabeItem item) {
        return btLaDAO.getChargeForAusgabeItem(item, true);
    }

    /**
     * postValue can be called from any thread and is delivered on the main thread later. If
     * several values are posted before that dispatch, observers receive only the last one.
     */
    void notifyToastMessage(String toastMessage) {
        this.toastMessage.postValue(toastMessage);
    }

    void notifyTones(Tones tones) {
        this.playTones.postValue(tones);
    }

    public MutableLiveData<String> getToastMessage() {
        return toastMessage;
    }

    public MutableLiveData<Tones> getPlayTones() {
        return playTones;
    }

    public MutableLiveData<List<AusgabeItem>> getAvailableCharges() {
        return availableCharges;
    }

    public MutableLiveData<ArrayList<CommonChooseItem>> getSelectedItems() {
        return selectedItems;
    }

    public MutableLiveData<Boolean> getGoToSummary() {
        return goToSummary;
    }

    public Place getSelectedPlace() {
        return selectedPlace;
    }

    public ReturnReason getReturnReason() {
        return returnReason;
    }

    public AusgabeItem getSelectedAusgabeItem() {
        return selectedAusgabeItem;
    }
}
