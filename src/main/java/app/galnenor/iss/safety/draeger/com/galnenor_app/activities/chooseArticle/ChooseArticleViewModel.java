/*
 * Holds the state and rules of article selection. Each barcode is first tried as an article with
 * the same item id as the one the screen was opened for, and otherwise leads to a place. Matching
 * articles join the selected list, and batch-managed ones are resolved to a batch first. A place
 * other than the starting one triggers a stock check of every selected item there. Results reach
 * the activity only through MutableLiveData set with postValue, and the checked stock records stay
 * in the static finalItems list, which the activity clears on resume.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.chooseArticle;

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
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ReturnReason;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ConsumerGoodsType;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ChooseArticleViewModel extends ViewModel {
    /**
     * Shared by all instances. Each stock check rebuilds it with the records found at the target
     * place, carrying the selected counts.
     */
    public static ArrayList<CommonChooseItem> finalItems =
            new ArrayList<>();
    private final PlaceHelper placeHelper;
    private final KklagerDAO kklagerDAO;
    private final BtLaDAO btLaDAO;
    private final MutableLiveData<String> toastMessage = new MutableLiveData<>();
    private final MutableLiveData<Tones> playTones = new MutableLiveData<>();
    private final MutableLiveData<List<AusgabeItem>> availableCharges = new MutableLiveData<>();
    private final MutableLiveData<ArrayList<CommonChooseItem>> selectedItems = new MutableLiveData<>();
    private final MutableLiveData<Boolean> goToSummary = new MutableLiveData<>();
    private Place selectedPlace;
    private ReturnReason returnReason;
    private Context baseContext;
    /**
     * Item the screen was opened for; only barcodes that resolve to the same item id are added.
     */
    private AusgabeItem selectedAusgabeItem;

    public ChooseArticleViewModel(BtLaDAO btLaDAO, KklagerDAO kklagerDAO, PlaceHelper placeHelper) {
        this.btLaDAO = btLaDAO;
        this.kklagerDAO = kklagerDAO;
        this.placeHelper = placeHelper;
    }

    /**
     * Requires the ausgabeItem and selectedPlace extras. The opening item's own barcode is
     * processed at once, so when it resolves it becomes the first selected entry.
     */
    public void init(Intent intent, Context context, Searcher searcher) {
        this.baseContext = context;
        selectedAusgabeItem = (AusgabeItem) intent.getSerializableExtra("ausgabeItem");
        selectedPlace = (Place) intent.getSerializableExtra("selectedPlace");
        returnReason = (ReturnReason) intent.getSerializableExtra("selectedReturnReason");
        processBarcode(selectedAusgabeItem.getBarcode(), searcher);
    }

    /**
     * Cases are tried in order: spare part, then clothes, then place. The searcher text is cleared
     * in every case.
     */
    public void processBarcode(String data, Searcher searcher) {
        AusgabeItem ausgabeItem = btLaDAO.getBtLaItemForAusgabe(data);
        if (ausgabeItem != null && Objects.equals(ausgabeItem.getItemId(), selectedAusgabeItem.getItemId())) {
            tryAddSparePart(ausgabeItem);
        } else {
            AusgabeItem clothesItem = findClothes(data);
            if (clothesItem != null && Objects.equals(clothesItem.getItemId(), selectedAusgabeItem.getItemId())) {
                addAusgabeItem(clothesItem);
            } else {
                // A barcode that is neither a matching article nor a place is tried as an item
                // through the searcher.
                Place place = searcher.searchPlace(data);
                AusgabeItem item = searcher.searchAusgabeItem(data);
                if (item != null && place == null) {
                    // Such an item stands for the place that placeHelper.getLowestPlace derives
                    // from its seven location fields.
                    place = placeHelper.getLowestPlace(item.getStandortNr(),
                            item.getStandort2(),
                            item.getStandort3(),
                            item.getStandort4(),
                            item.getStandort5(),
                            item.getStandort6(),
                            item.getStandort7());
                }
                // No place at all, or the starting place itself (same lfdNr), is reported as not
                // found with the FAIL tone.
                if (place != null && place.getLfdNr() != selectedPlace.getLfdNr()) {
                    checkArticles(place);
                } else {
                    notifyToastMessage(baseContext.getString(R.string.search_data_not_found, data));
                    notifyTones(Tones.FAIL);
                }
            }
        }
        searcher.setText("");
    }

    private AusgabeItem findClothes(String data) {
        return kklagerDAO.getKklagerItemForAusgabe(data);
    }

    /**
     * if the [AusgabeItem] is managed in batches and has none set, looks up its batches:
     * a single one is added, several are offered for choice, none gives an error.
     * Otherwise the [AusgabeItem] is added.
     * @param item bound to the barcode
     */
    void tryAddSparePart(AusgabeItem item) {
        // chargen null or 0 means the item is not batch-managed.
        if (item.getChargen() != null && !item.getChargen().equals(0)) {
            if (item.getCharge() != null && !item.getCharge().isEmpty()) {
                addAusgabeItem(item);
            } else {
                List<AusgabeItem> charges = findCharges(item);
                if (charges.size() == 1) {
                    addAusgabeItem(charges.get(0));
                } else if (charges.size() > 1) {
                    // Several batches go to the activity's dialog, and nothing is added until one
                    // is picked.
                    availableCharges.postValue(charges);
                } else {
                    notifyToastMessage(baseContext.getString(R.string.batch_must_be_selected));
                    notifyTones(Tones.FAIL);
                }
            }
        } else {
            addAusgabeItem(item);
        }
    }

    private void checkArticles(Place place) {
        // checkBtLaListValid always runs first, so finalItems is rebuilt. True is posted only when
        // every item passed and at least one record was collected. If none was collected, a toast
        // is shown and false is posted. If some items failed and others passed, nothing is posted.
        if (checkBtLaListValid(selectedItems.getValue(), place) && !finalItems.isEmpty()) {
            goToSummary.postValue(true);
        } else if (finalItems.isEmpty()) {
            notifyToastMessage(baseContext.getString(R.string.no_swap_device_selected_toast));
            goToSummary.postValue(false);
        }
    }

    /**
     * Looks up each selected item's stock record at the given place: clothes by kkStamm, all
     * others by etStamm and batch. A missing record marks the item wrongStandort. A bestand below
     * the selected count marks it notEnough; for example, count 3 against bestand 2 fails. Only
     * records that pass both tests enter finalItems. Every entry is cast to AusgabeItem.
     */
    private boolean checkBtLaListValid(List<CommonChooseItem> items, Place place) {
        // Cleared first so that records from an earlier place scan are dropped.
        finalItems.clear();
        boolean processable = true;
        for (int i = 0; i < items.size(); i++) {
            AusgabeItem item;
            if (((AusgabeItem) items.get(i)).getType() == ConsumerGoodsType.CLOTHES) {
                item = kklagerDAO.getKklagerItemForRueckgabe(
                        ((AusgabeItem) items.get(i)).getKkStamm(),
                        place.getLevel(),
                        place.getLfdNr()
                );
            } else {
                item = btLaDAO.getBtLaItemForRueckgabe(
                        ((AusgabeItem) items.get(i)).getEtStamm(),
                        place.getLevel(),
                        place.getLfdNr(),
                        ((AusgabeItem) items.get(i)).getCharge()
                );
            }
            if (item == null) {
                ((AusgabeItem) items.get(i)).setWrongStandort(true);
                processable = false;
            } else {
                item.setCount(((AusgabeItem) items.get(i)).getCount());
            }
            if (item != null
                    && item.getBestand() < item.getCount()) {
                ((AusgabeItem) items.get(i)).setNotEnough(true);
                processable = false;
            } else if (item != null) {
                finalItems.add(item);
            }
        }
        return processable;
    }

    /**
     * Changes and reposts the same list instance. A duplicate, as judged by the item's equals,
     * raises the existing entry's count by one rather than by the new item's count. A new item
     * goes to index 0, so the latest scan shows on top. Every call plays the OK tone.
     */
    void addAusgabeItem(AusgabeItem ausgabeItem) {
        ArrayList<CommonChooseItem> items;
        if (selectedItems.getValue() != null) {
            items = selectedItems.getValue();
        } else {
            items = new ArrayList<>();
        }
        if (items.contains(ausgabeItem)) {
            AusgabeItem listItem = (AusgabeItem) items.get(items.indexOf(ausgabeItem));
            listItem.setCount(listItem.getCount() + 1);
        } else {
            items.add(0, ausgabeItem);
        }
        selectedItems.postValue(items);
        notifyTones(Tones.OK);
    }

    private List<AusgabeItem> findCharges(AusgabeItem item) {
        return btLaDAO.getChargeForAusgabeItem(item, true);
    }

    void notifyToastMessage(String toastMessage) {
        // postValue lets these notifiers be called from any thread, and observers receive the
        // values on the main thread.
        this.toastMessage.postValue(toastMessage);
    }

    void notifyTones(Tones tone) {
        playTones.postValue(tone);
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
