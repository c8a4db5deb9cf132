/*
 * Loads stock articles through BtLaDAO, removes those the user's rights don't allow, wraps them in
 * BestandeArtikelComponent items and publishes them through LiveData in pages of 50. init reads
 * the intent extras and calls initAvailableWarehousesList, which every later reload also uses.
 * That method checks the result count, runs the filter query, builds the filter summary, prunes by
 * rights, resets the page index and posts a fresh component map. The title extra picks the mode in
 * search and save handling: stock correction (bestandskorr), transfer (umbuchung), or plain place
 * browsing. The lists, the map and the filter object are shared by all handlers, so init must run
 * before any other method because most of them read baseContext.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.bestande;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.BestandeArtikelComponent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Artikel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SettingsBestandeFilter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place1;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place2;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place3;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place4;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place5;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place6;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place7;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class BestandeViewModel extends ViewModel {

    /**
     * Keys of the intent extras read by init. FILTER_INTENT and LAGERORT_INTENT carry Serializable
     * objects; TITLE_INTENT carries a string that is compared with localized resource strings to
     * choose the mode.
     */
    public static final String FILTER_INTENT = "filter";
    public static final String TITLE_INTENT = "title";
    public static final String LAGERORT_INTENT = "lagerortArtikel";
    public static final String LIMIT_REACHED_INTENT = "limitReached";

    /**
     * Receives the comma-joined summary of the active filters after each successful reload.
     */
    private final MutableLiveData<String> filterTextData = new MutableLiveData<>();
    /**
     * When set from the intent, the list holds only this one article with its charges, and the
     * filter query is not run.
     */
    private Artikel lagerortArtikel;
    /**
     * Rebuilt from "" on every applyFilters call and appended to only through fillFilterText.
     */
    private String filterText;
    private SettingsBestandeFilter settingsBestandeFilter;
    private String title;
    private Context baseContext;
    private LayoutInflater layoutInflater;
    /**
     * Posted by findDestinationArtikel on each transfer scan, including a null value when no
     * target qualifies.
     */
    private final MutableLiveData<Artikel> destinationArtikel = new MutableLiveData<>();
    private Artikel sourceArtikel;
    /**
     * Position in articles of the next article to wrap in a component. It is reset to 0 on reload
     * and advanced once per component created.
     */
    private int loadedItemsIndex;
    private final MutableLiveData<String> toastMessage = new MutableLiveData<>();
    private final MutableLiveData<BestandeArtikelComponent> artikelComponentLiveData = new MutableLiveData<>();
    /**
     * Components keyed by String.valueOf(lfdNr), so a later article with the same lfdNr replaces
     * the earlier one. The save and dirty checks iterate its current value.
     */
    private final MutableLiveData<Map<String, BestandeArtikelComponent>> artikelComponentMap = new MutableLiveData<>();
    private final MutableLiveData<Boolean> limitReached = new MutableLiveData<>();

    /**
     * Starts as "" in the constructor because checkLimit and applyFilter call toUpperCase on it.
     */
    private String searchText;
    /**
     * Set only to true, only in doBestandskorrSearch. It is passed to both DAO queries.
     */
    private boolean bestandskorrFilterActive;
    /**
     * Page size: each loadItemsViews call adds up to this many components.
     */
    private static final int LOADED_ITEMS_PER_TIME = 50;
    /**
     * Charges queued by updateNewCharges and written by doUmbuchSave through insertNewCharges.
     */
    private final List<Artikel> newCharges = new ArrayList<>();

    /**
     * Current filtered, rights-pruned list. Each reload replaces it, and createArtikelLayout
     * reorders it.
     */
    private List<Artikel> articles = new ArrayList<>();
    private final GalnenorApp app;
    private final BtLaDAO btLaDAO;
    private final PlaceHelper placeHelper;

    public BestandeViewModel(GalnenorApp app, BtLaDAO btLaDAO, PlaceHelper placeHelper) {
        this.app = app;
        this.btLaDAO = btLaDAO;
        this.placeHelper = placeHelper;
        searchText = "";
    }

    /**
     * isOrientationChange is passed through to loadItemsViews. There it decides whether components
     * get their views and click listeners right away.
     */
    public void init(Intent intent, Context baseContext, LayoutInflater layoutInflater, boolean isOrientationChange) {
        title = intent.getStringExtra(TITLE_INTENT);
        lagerortArtikel = IntentCompatEx.getSerializableExtra(intent, LAGERORT_INTENT, Artikel.class);
        settingsBestandeFilter = IntentCompatEx.getSerializableExtra(intent, FILTER_INTENT, SettingsBestandeFilter.class);
        this.baseContext = baseContext;
        this.layoutInflater = layoutInflater;
        initAvailableWarehousesList(isOrientationChange);
    }

    /**
     * Reloads everything unless the DAO count exceeds 1000. In that case only limitReached is
     * posted, and articles and the component map keep their old values.
     */
    private void initAvailableWarehousesList(boolean isOrientationChange) {
        if (!checkLimit()) {
            limitReached.postValue(true);
            return;
        }

        // The filter query must run before the rights pruning, which removes entries from the
        // returned list in place.
        articles = applyFilters();
        checkRights(articles);
        // loadItemsViews starts at loadedItemsIndex, so this reset makes the first page begin at
        // article 0.
        loadedItemsIndex = 0;
        filterTextData.postValue(filterText);
        loadItemsViews(articles, true, isOrientationChange);
    }

    /**
     * Uses the same arguments as applyFilter, so it counts what the query would return. A count of
     * 1000 still passes; 1001 fails.
     */
    private boolean checkLimit() {
        return btLaDAO.findAllArtikelsByFilterCount(settingsBestandeFilter, bestandskorrFilterActive, searchText.toUpperCase()) <= 1000;
    }

    /**
     * With a non-empty title, the stock modes need the CHANGE right. With a null or empty title,
     * READ or CHANGE is enough. Articles are pruned first, then the charges of the remaining
     * articles. An article kept in the first pass stays even if all its charges are then removed.
     */
    private void checkRights(List<Artikel> articles) {
        Iterator<Artikel> artikelIterator = articles.iterator();
        if (title != null && !Objects.equals(title, "")) {
            checkArtikelBestandeRights(artikelIterator);

            for (Artikel artikel : articles) {
                if (!artikel.getCharges().isEmpty()) {
                    checkChargeBestandeRights(artikel.getCharges().iterator());
                }
            }
        } else {
            checkArtikelRights(artikelIterator);

            for (Artikel artikel : articles) {
                if (!artikel.getCharges().isEmpty()) {
                    checkChargeRights(artikel.getCharges().iterator());
                }
            }
        }
    }

    /**
     * Resets filterText, then gets the articles either from the filter query or from the single
     * lagerortArtikel with its charges loaded. Summary parts are added in this order: article,
     * barcode, then place, material, limit option and dates from initFilterText. Example: lagerort
     * article "Pump" with barcode search "ab12" gives "<artikel>: Pump, <barcode>: AB12" followed
     * by any filter parts.
     */
    private List<Artikel> applyFilters() {
        filterText = "";
        List<Artikel> articles = new ArrayList<>();
        if (lagerortArtikel == null) {
            articles = applyFilter();
        } else {
            lagerortArtikel.setCharges(btLaDAO.findChargesByArticle(lagerortArtikel, true));
            articles.add(lagerortArtikel);
            fillFilterText(baseContext.getString(R.string.artikel) + ": " + articles.get(0).getBezeich());
        }

        // The barcode part is added only in stock-correction search and only with a non-empty
        // searchText, whichever branch produced the list.
        if (bestandskorrFilterActive && searchText != null && !Objects.equals(searchText, "")) {
            fillFilterText(baseContext.getString(R.string.barcode) + ": " + searchText.toUpperCase());
        }

        initFilterText();
        return articles;
    }

    private List<Artikel> applyFilter() {
        return btLaDAO.findAllArtikelsByFilter(settingsBestandeFilter, bestandskorrFilterActive, searchText.toUpperCase());
    }

    /**
     * Skips empty parts and puts ", " only between parts. Example: "" plus "A" gives "A", then
     * plus "B" gives "A, B". It relies on this.filterText having been set to "" by applyFilters.
     */
    private void fillFilterText(String filterText) {
        if (!filterText.isEmpty()) {
            if (this.filterText.isEmpty()) {
                this.filterText += filterText;
            } else {
                this.filterText += ", " + filterText;
            }
        }
    }

    /**
     * A null filter adds nothing. The date flags are computed once here because both the
     * limit-option part and the date part depend on them.
     */
    private void initFilterText() {
        if (settingsBestandeFilter != null) {
            boolean hasDateFrom = settingsBestandeFilter.getDateFrom() != null;
            boolean hasDateTo = settingsBestandeFilter.getDateTo() != null;
            boolean hasBothDates = hasDateFrom && hasDateTo;

            if (settingsBestandeFilter.hasAtLeastOneStandortActive()) {
                fillStandortFilterText();
            }

            // The module part counts only with lfdNr > 0. A module with lfdNr 0 adds nothing, even
            // if an art or typ filter is set.
            if (settingsBestandeFilter.getModulFilter() != null && settingsBestandeFilter.getModulFilter().getLfdNr() > 0) {
                fillMatFilterText();
            }

            fillNumbersFilterText(hasBothDates);
            fillDateFilterText(hasBothDates, hasDateFrom, hasDateTo);
        }
    }

    /**
     * Builds one summary part: art and typ names are appended to the module name only if their
     * lfdNr is also > 0, giving "<label>: Modul, Art, Typ".
     */
    private void fillMatFilterText() {
        StringBuilder matText = new StringBuilder(baseContext.getString(R.string.mat_hierarchy) + ": " + settingsBestandeFilter.getModulFilter().getBezeich());

        if (settingsBestandeFilter.getArtFilter() != null && settingsBestandeFilter.getArtFilter().getLfdNr() > 0) {
            matText.append(", ").append(settingsBestandeFilter.getArtFilter().getBezeich());
        }

        if (settingsBestandeFilter.getTypFilter() != null && settingsBestandeFilter.getTypFilter().getLfdNr() > 0) {
            matText.append(", ").append(settingsBestandeFilter.getTypFilter().getBezeich());
        }

        fillFilterText(matText.toString());
    }

    private void fillStandortFilterText() {
        // Unset place levels reach getSubPlacesText as lfdNr 0 through getPlaceLfdNr.
        String standortText = placeHelper.getSubPlacesText(0,
                getPlaceLfdNr(settingsBestandeFilter.getPlace1()),
                getPlaceLfdNr(settingsBestandeFilter.getPlace2()),
                getPlaceLfdNr(settingsBestandeFilter.getPlace3()),
                getPlaceLfdNr(settingsBestandeFilter.getPlace4()),
                getPlaceLfdNr(settingsBestandeFilter.getPlace5()),
                getPlaceLfdNr(settingsBestandeFilter.getPlace6()),
                getPlaceLfdNr(settingsBestandeFilter.getPlace7()));
        fillFilterText(baseContext.getString(R.string.place) + ": " + standortText);
    }

    private int getPlaceLfdNr(Place place) {
        return place != null ? place.getLfdNr() : 0;
    }

    /**
     * At most one limit option is shown, checked in the order mindest, melde, soll, and none when
     * both dates are set. Example: mindest and soll both on shows only the mindest label.
     */
    private void fillNumbersFilterText(boolean hasBothDates) {
        if (!hasBothDates) {
            if (settingsBestandeFilter.isMindestOption()) {
                fillFilterText(baseContext.getString(R.string.settings_mindest));
            } else if (settingsBestandeFilter.isMeldeOption()) {
                fillFilterText(baseContext.getString(R.string.settings_melde));
            } else if (settingsBestandeFilter.isSollOption()) {
                fillFilterText(baseContext.getString(R.string.settings_soll));
            }
        }
    }

    /**
     * Both dates produce a single part "from: X, to: Y"; a single date produces only its own
     * label. Dates are added through string concatenation, so their toString form appears.
     */
    private void fillDateFilterText(boolean hasBothDates, boolean hasDateFrom, boolean hasDateTo) {
        if (hasBothDates) {
            fillFilterText(baseContext.getString(R.string.settings_date_from) + ": " + settingsBestandeFilter.getDateFrom() + ", " +
                    baseContext.getString(R.string.to) + ": " + settingsBestandeFilter.getDateTo());
        } else if (hasDateFrom) {
            fillFilterText(baseContext.getString(R.string.settings_date_from) + ": " + settingsBestandeFilter.getDateFrom());
        } else if (hasDateTo) {
            fillFilterText(baseContext.getString(R.string.to) + ": " + settingsBestandeFilter.getDateTo());
        }
    }

    /**
     * Removes charges with modulId > 0 that lack CHANGE. Charges with modulId 0 are kept without a
     * check. Removal goes through the iterator, so it changes the charge list of the parent
     * article.
     */
    private void checkChargeBestandeRights(Iterator<Artikel> artikelIterator) {
        while (artikelIterator.hasNext()) {
            Artikel artikel = artikelIterator.next();
            if (artikel.getModulId() > 0 && !hasChangeRight(artikel)) {
                artikelIterator.remove();
            }
        }
    }
    /**
     * Removes a charge with modulId > 0 only when it has neither READ nor CHANGE.
     */
    private void checkChargeRights(Iterator<Artikel> artikelIterator) {
        while (artikelIterator.hasNext()) {
            Artikel artikel = artikelIterator.next();
            if (artikel.getModulId() > 0 && !hasReadRight(artikel) && !hasChangeRight(artikel)) {
                artikelIterator.remove();
            }
        }
    }

    /**
     * && binds tighter than ||. An article with modulId > 0 is judged on its own rights. One with
     * modulId 0 is judged on its first charge only. One with modulId 0 and no charges is always
     * kept.
     */
    private void checkArtikelRights(Iterator<Artikel> artikelIterator) {
        while (artikelIterator.hasNext()) {
            Artikel artikel = artikelIterator.next();
            boolean remove = artikel.getModulId() > 0 && !hasReadRight(artikel) && !hasChangeRight(artikel)
                || artikel.getModulId() == 0 && artikel.getCharges() != null && !artikel.getCharges().isEmpty() && !hasReadRight(artikel.getCharges().get(0)) && !hasChangeRight(artikel.getCharges().get(0));
            if (remove) {
                artikelIterator.remove();
            }
        }
    }

    private boolean hasReadRight(Artikel artikel) {
        return app.getRightsChecker().hasRight(artikel, RightsEnums.EtRight.READ);
    }

    private boolean hasChangeRight(Artikel artikel) {
        return app.getRightsChecker().hasRight(artikel, RightsEnums.EtRight.CHANGE);
    }

    /**
     * CHANGE-only version of checkArtikelRights, with the same modulId > 0 / first-charge split.
     */
    private void checkArtikelBestandeRights(Iterator<Artikel> artikelIterator) {
        while (artikelIterator.hasNext()) {
            Artikel artikel = artikelIterator.next();
            boolean remove = artikel.getModulId() > 0 && !hasChangeRight(artikel)
                    || artikel.getModulId() == 0 && artikel.getCharges() != null && !artikel.getCharges().isEmpty() && !hasChangeRight(artikel.getCharges().get(0));
            if (remove) {
                artikelIterator.remove();
            }
        }
    }

    /**
     * fromFilter true, or no map yet, starts a new HashMap. Otherwise components are added to the
     * existing map object, which is posted again. Example: with 120 articles, successive calls
     * cover indexes 0-49, 50-99 and 100-119; a fourth call adds nothing but still posts the map.
     */
    public void loadItemsViews(List<Artikel> array, boolean fromFilter, boolean isOrientationChange) {
        Map<String, BestandeArtikelComponent> tempList = artikelComponentMap.getValue() == null || fromFilter ? new HashMap<>() : artikelComponentMap.getValue();

        for (int i = 0; i < LOADED_ITEMS_PER_TIME; i++) {
            if (loadedItemsIndex < array.size()) {
				BestandeArtikelComponent component;
	            // Mode flags given to the component: (true, false) for stock correction, (false,
	            // true) for transfer, and (false, false) otherwise.
	            if (Objects.equals(title, baseContext.getString(R.string.bestandskorr))) {
                    component = new BestandeArtikelComponent(array.get(loadedItemsIndex), layoutInflater, placeHelper,true, false, app);
                } else if (Objects.equals(title, baseContext.getString(R.string.umbuchung))) {
                    component = new BestandeArtikelComponent(array.get(loadedItemsIndex), layoutInflater, placeHelper,false, true, app);
                } else {
                    component = new BestandeArtikelComponent(array.get(loadedItemsIndex), layoutInflater, placeHelper,false, false, app);

                }
                tempList.put(String.valueOf(array.get(loadedItemsIndex).getLfdNr()), component);

                // Without this flag, components are posted without initView or a click listener.
                if (isOrientationChange) {
                    component.initView();
                    setComponentOnClickListener(component);
                }

                loadedItemsIndex++;
            }
        }
        artikelComponentMap.postValue(tempList);
    }

    /**
     * Clicks act only when title is null. The filter is narrowed to the clicked article's seven
     * place levels and reloaded with isOrientationChange true, so the new components get views and
     * listeners at once. Other filter settings are kept.
     */
    private void setComponentOnClickListener(BestandeArtikelComponent component) {
        component.getLayout().setOnClickListener((view) -> {
            if (title == null) {
                if (settingsBestandeFilter == null) {
                    settingsBestandeFilter = new SettingsBestandeFilter();
                }

                addPlaceToFilterById(component.getArtikel());
                initAvailableWarehousesList(true);
            }
        });
    }

    /**
     * A null place is ignored. All place levels are cleared before the new place is added, so the
     * earlier location does not mix with it. Non-place filter settings stay.
     */
    public void handleSearchItemClick(Place place, boolean isOrientationChange) {
        if (place != null) {
            if (settingsBestandeFilter == null) {
                settingsBestandeFilter = new SettingsBestandeFilter();
            } else {
                removePlacesFromFilter();
            }
            placeHelper.addPlaceToFilter(settingsBestandeFilter, place);
            initAvailableWarehousesList(isOrientationChange);
        }
    }

    private void removePlacesFromFilter() {
        settingsBestandeFilter.setPlace1(null);
        settingsBestandeFilter.setPlace2(null);
        settingsBestandeFilter.setPlace3(null);
        settingsBestandeFilter.setPlace4(null);
        settingsBestandeFilter.setPlace5(null);
        settingsBestandeFilter.setPlace6(null);
        settingsBestandeFilter.setPlace7(null);
    }

    /**
     * The search text is uppercased before either barcode search; doPlaceSearch uppercases it
     * itself.
     */
    public void handleSearchKey(Searcher searcher, boolean isOrientationChange) {
        if (Objects.equals(title, baseContext.getString(R.string.umbuchung))) {
            doUmbuchungSearch(searcher.getText().toString().toUpperCase());
        } else if (Objects.equals(title, baseContext.getString(R.string.bestandskorr))) {
            doBestandskorrSearch(searcher.getText().toString().toUpperCase());
        } else {
            doPlaceSearch(searcher, isOrientationChange);
        }
    }

    /**
     * The barcode must exist and resolve to an article. It is rejected when it is batch-managed
     * (chargen > 0) but has no charge, when its charge's expiry date fails
     * DateUtils.checkInterval, or when no destination is found. Each rejection shows a toast and
     * clears searchText.
     */
    private void doUmbuchungSearch(String barcode) {
        if (btLaDAO.checkIfBarcodeExists(barcode)) {
            Artikel sourceArtikel = btLaDAO.findArtikel(barcode);

            if (sourceArtikel != null) {
                // Because || short-circuits, findDestinationArtikel runs here only when the first
                // two tests pass. On acceptance it has already run once, and the else branch runs
                // it again before the source charges are loaded.
                if (sourceArtikel.getChargen() != null && sourceArtikel.getChargen() > 0 && sourceArtikel.getCharge() == null || sourceArtikel.getCharge() != null && !DateUtils.checkInterval(sourceArtikel.getAblaufd())
                        || !findDestinationArtikel(sourceArtikel)) {
                    notifyToastMessage(baseContext.getString(R.string.cant_assign_item));
                    searchText = "";
                } else {
                    if (findDestinationArtikel(sourceArtikel)) {
                        findChargesForSingleArtikel(sourceArtikel);
                    }
                }
            } else {
                notifyToastMessage(baseContext.getString(R.string.device_barcode_not_found_toast));
                searchText = "";
            }
        } else {
            notifyToastMessage(baseContext.getString(R.string.device_barcode_not_found_toast));
            searchText = "";
        }
    }

    /**
     * Requires a loaded component map, whose value it reads directly. It takes the first eligible
     * article, locates it in articles, then reuses or creates its component. It posts the result
     * even when null and returns whether it is non-null.
     */
    private boolean findDestinationArtikel(Artikel sourceArtikel) {
        boolean found = false;

        if (sourceArtikel != null && !artikelComponentMap.getValue().isEmpty()) {
            Artikel destinationArtikel = findMatchingDestinationArticle(sourceArtikel);
            int index = destinationArtikel != null ? articles.indexOf(destinationArtikel) : -1;
            destinationArtikel = retrieveOrCreateLayout(sourceArtikel, destinationArtikel, index);
            this.destinationArtikel.postValue(destinationArtikel);

            if (destinationArtikel != null) {
                found = true;
            }
        }

        return found;
    }

    /**
     * Returns the first eligible article in list order, or null.
     */
    private Artikel findMatchingDestinationArticle(Artikel sourceArtikel) {
        Artikel destinationArtikel = null;

        for (Artikel artikel : articles) {
            if (isEligibleDestinationArticle(sourceArtikel, artikel)) {
                destinationArtikel = artikel;
                break;
            }
        }
        return destinationArtikel;
    }

    /**
     * The destination must share etStamm with the source, have a soll above its bestand, differ in
     * lfdNr and pass hasDifferentCharge. Example: soll 10, bestand 7 qualifies; soll 7, bestand 7
     * does not.
     */
    private boolean isEligibleDestinationArticle(Artikel sourceArtikel, Artikel destinationArtikel) {
        return destinationArtikel.getSoll() != null && destinationArtikel.getEtStamm() == sourceArtikel.getEtStamm()
                && destinationArtikel.getSoll() > destinationArtikel.getBestand() && destinationArtikel.getLfdNr() != sourceArtikel.getLfdNr()
                && hasDifferentCharge(destinationArtikel, sourceArtikel);
    }

    /**
     * A source without a charge always passes. Otherwise it passes if any destination charge has
     * an lfdNr other than the source's. Example: destination charges with lfdNr {5} and source 5
     * fail; {5, 8} pass; no charges fail.
     */
    private boolean hasDifferentCharge(Artikel destinationArtikel, Artikel sourceArtikel) {
        if (sourceArtikel.getCharge() == null) {
            return true;
        } else {
            for (Artikel charge : destinationArtikel.getCharges()) {
                if (charge.getLfdNr() != sourceArtikel.getLfdNr()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A destination without a component (beyond the loaded pages) gets one created and is returned
     * unchanged. One that already has a component is rechecked through the map and may come back
     * null. A null destination returns null.
     */
    private Artikel retrieveOrCreateLayout(Artikel sourceArtikel, Artikel destinationArtikel, int index) {
        if (destinationArtikel != null && !artikelComponentMap.getValue().containsKey(String.valueOf(destinationArtikel.getLfdNr()))) {
            createArtikelLayout(index);
        } else if (destinationArtikel != null && artikelComponentMap.getValue().containsKey(String.valueOf(destinationArtikel.getLfdNr()))) {
            destinationArtikel = retrieveDestinationArticleFromComponentsMap(sourceArtikel, destinationArtikel);
        }
        return destinationArtikel;
    }

    /**
     * Uses the Artikel held by the component instead of the one in articles. It repeats the soll,
     * etStamm and lfdNr tests but not the charge test, and returns null when they fail.
     */
    private Artikel retrieveDestinationArticleFromComponentsMap(Artikel sourceArtikel, Artikel destinationArtikel) {
        destinationArtikel = artikelComponentMap.getValue().get(String.valueOf(destinationArtikel.getLfdNr())).getArtikel();
        return destinationArtikel.getSoll() != null && destinationArtikel.getEtStamm() == sourceArtikel.getEtStamm()
                && destinationArtikel.getSoll() > destinationArtikel.getBestand() && destinationArtikel.getLfdNr() != sourceArtikel.getLfdNr() ? destinationArtikel
                : null;
    }

    /**
     * Keeps the scanned article as sourceArtikel and loads its charges with the same flag that
     * applyFilters uses.
     */
    private void findChargesForSingleArtikel(Artikel artikel) {
        sourceArtikel = artikel;
        sourceArtikel.setCharges(btLaDAO.findChargesByArticle(sourceArtikel, true));
    }

    /**
     * Builds a transfer-mode component with its view and click listener and puts it straight into
     * the current map value, without posting. The article is then moved to the end of the loaded
     * range. Example: with 50 loaded and a match at index 73, loadedItemsIndex becomes 51 and the
     * article moves from 73 to 50, so the next page skips it.
     */
    private BestandeArtikelComponent createArtikelLayout(int index) {
        BestandeArtikelComponent component = new BestandeArtikelComponent(articles.get(index), LayoutInflater.from(app), placeHelper, false, true, app);
        component.initView();

        artikelComponentMap.getValue().put(String.valueOf(articles.get(index).getLfdNr()), component);
        setComponentOnClickListener(component);

        loadedItemsIndex++;
        articles.remove(index);
        articles.add(loadedItemsIndex - 1, component.getArtikel());
        return component;
    }

    /**
     * Replaces all seven place levels with the places looked up from the article's standort
     * fields. Each result is cast to the matching PlaceN type.
     */
    private void addPlaceToFilterById(Artikel artikel) {
        settingsBestandeFilter.setPlace1((Place1) placeHelper.getPlaceById(artikel.getStandortNr(), 1));
        settingsBestandeFilter.setPlace2((Place2) placeHelper.getPlaceById(artikel.getStandort2(), 2));
        settingsBestandeFilter.setPlace3((Place3) placeHelper.getPlaceById(artikel.getStandort3(), 3));
        settingsBestandeFilter.setPlace4((Place4) placeHelper.getPlaceById(artikel.getStandort4(), 4));
        settingsBestandeFilter.setPlace5((Place5) placeHelper.getPlaceById(artikel.getStandort5(), 5));
        settingsBestandeFilter.setPlace6((Place6) placeHelper.getPlaceById(artikel.getStandort6(), 6));
        settingsBestandeFilter.setPlace7((Place7) placeHelper.getPlaceById(artikel.getStandort7(), 7));
    }

    /**
     * The existence check uses the barcode argument, but the reload query uses the searchText
     * field and the now-active bestandskorr flag. Focusing is scheduled after the reload.
     */
    private void doBestandskorrSearch(String barcode) {
        if (btLaDAO.checkIfBarcodeExists(barcode)) {
            bestandskorrFilterActive = true;
            initAvailableWarehousesList(true);
            findAndFocusArtikelAsync();
        } else {
            notifyToastMessage(baseContext.getString(R.string.device_barcode_not_found_toast));
        }
    }

    private void findAndFocusArtikelAsync() {
        // Wait 300 ms on the main thread before looking up and focusing the found article
        Handler handler = new Handler(Looper.getMainLooper());
        // postValue delivers the reloaded map to observers later on the main thread, so the lookup
        // is deferred rather than run inline.
        handler.postDelayed(() -> {
            Artikel artikel = findArticleByBarcode();

            if (artikel != null) {
                focusComponent(artikel);
            }
        }, 300);
    }

    /**
     * Uses the first article of the filtered list. If that entry has a charge, its article is
     * resolved through findArtikelByCharge. An empty or null list gives null.
     */
    private Artikel findArticleByBarcode() {
        Artikel artikel;
		if (articles != null && !articles.isEmpty() && articles.get(0).getCharge() != null) {
            artikel = btLaDAO.findArtikelByCharge(articles.get(0));
        } else {
            artikel = articles != null && !articles.isEmpty() ? articles.get(0) : null;
        }
        return artikel;
    }

    /**
     * Articles with charges focus the first charge_bestand view found inside charges_layout;
     * others focus bestande_bestand_edit. Nothing happens when the article has no component.
     */
    private void focusComponent(Artikel artikel) {
        BestandeArtikelComponent component = artikelComponentMap.getValue().get(String.valueOf(artikel.getLfdNr()));

        if (component != null) {
            if (!component.getArtikel().getCharges().isEmpty()) {
                component.getLayout().findViewById(R.id.charges_layout).findViewById(R.id.charge_bestand).requestFocus();
            } else {
                component.getLayout().findViewById(R.id.bestande_bestand_edit).requestFocus();
            }
        }
    }

    /**
     * A found place replaces the place levels and reloads. Text that matches no place shows a
     * toast naming it. Empty text reloads with the current filter unchanged.
     */
    private void doPlaceSearch(Searcher searcher, boolean isOrientationChange) {
        String searchString = searcher.getText().toString().toUpperCase();
        Place place = searcher.searchPlace(searchString);
        if (place != null) {
            if (settingsBestandeFilter == null) {
                settingsBestandeFilter = new SettingsBestandeFilter();
            } else {
                removePlacesFromFilter();
            }
            placeHelper.addPlaceToFilter(settingsBestandeFilter, place);
            initAvailableWarehousesList(isOrientationChange);
        } else if (!searchString.isEmpty()) {
            notifyToastMessage(baseContext.getString(R.string.search_data_not_found, searchString));
        } else {
            initAvailableWarehousesList(isOrientationChange);
        }
    }

    /**
     * For each component whose article has destinationMenge > 0 and a source article, books a
     * charge or plain transfer, then inserts the queued new charges. The order follows HashMap
     * iteration, which is unspecified.
     */
    void doUmbuchSave() {

        for (Map.Entry<String, BestandeArtikelComponent> entry : artikelComponentMap.getValue().entrySet()) {
            Artikel currentArtikel = entry.getValue().getArtikel();

            double destinationMenge = currentArtikel.getDestinationMenge();
            if (destinationMenge > 0) {
                Artikel sourceArtikel = currentArtikel.getSourceArtikel();

                if (sourceArtikel != null) {
                    if (sourceArtikel.getCharge() != null) {
                        processChargeUmbuchung(currentArtikel, sourceArtikel, destinationMenge);
                    } else {
                        processNormalUmbuchung(currentArtikel, sourceArtikel, destinationMenge);
                    }
                }
            }
        }
        insertNewCharges();
    }

    /**
     * The source is decreased first, which also stores -menge as its destinationMenge. The
     * matching destination charge is then increased by the destination's destinationMenge. The
     * source is saved with the transfer log text, and its parent warehouse is checked for
     * emptiness once the source reaches 0 or less.
     */
    private void processChargeUmbuchung(Artikel destination, Artikel source, double menge) {
        decreaseSource(source, menge);
        updateArticleCharges(destination, source);
        btLaDAO.updateFromBestande(source, baseContext.getString(R.string.umbuchung));

        if (source.getBestand() <= 0) {
            updateWarehouseIfEmpty(source);
        }
    }

    /**
     * The destination is increased and saved before the source is decreased. Example: source
     * bestand 5, menge 5 leaves 0, so verwOrt becomes 99 if the source has no soll, mindest or
     * melde.
     */
    private void processNormalUmbuchung(Artikel destination, Artikel source, double menge) {
        increaseDestination(destination, menge);
        btLaDAO.updateFromBestande(destination, baseContext.getString(R.string.umbuchung));

        decreaseSource(source, menge);
        if (source.getBestand() <= 0 && canUpdateEmptyVerwOrt(source)) {
            source.setVerwOrt(99);
        }
        btLaDAO.updateFromBestande(source, baseContext.getString(R.string.umbuchung));
    }

    /**
     * Example: bestand 10, amount 3 gives bestand 7 and destinationMenge -3.
     */
    private void decreaseSource(Artikel artikel, double amount) {
        artikel.setBestand(artikel.getBestand() - amount);
        artikel.setDestinationMenge(amount * -1);
    }

    private void increaseDestination(Artikel artikel, double amount) {
        artikel.setBestand(artikel.getBestand() + amount);
    }

    /**
     * Finds the article in articles that holds this charge. If that article has no limits and its
     * charges' bestand values sum to 0 or less, it is set to verwOrt 99 and saved without a log
     * entry. Example: charges 0 and 0 mark it; 0 and 2 do not.
     */
    private void updateWarehouseIfEmpty(Artikel charge) {
        Artikel warehouse = findWarehouseForCharge(charge);
        if (warehouse != null && canUpdateEmptyVerwOrt(warehouse)) {
            double totalStock = 0;
            List<Artikel> charges = warehouse.getCharges();
            if (charges != null) {
                for (int i = 0; i < charges.size(); i++) {
                    totalStock += charges.get(i).getBestand();
                }
            }

            if (totalStock <= 0) {
                warehouse.setVerwOrt(99);
                btLaDAO.updateFromBestandeWithoutLog(warehouse);
            }
        }
    }

    /**
     * Linear search over every article's charges, matched by lfdNr. Returns the first owner, or
     * null.
     */
    private Artikel findWarehouseForCharge(Artikel targetCharge) {
        for (int i = 0; i < articles.size(); i++) {
            Artikel warehouse = articles.get(i);
            List<Artikel> charges = warehouse.getCharges();

            if (charges != null) {
                for (int j = 0; j < charges.size(); j++) {
                    if (charges.get(j).getLfdNr() == targetCharge.getLfdNr()) {
                        return warehouse;
                    }
                }
            }
        }
        return null;
    }

    /**
     * True only when soll, mindest and melde are all null; only then do empty articles get verwOrt
     * 99.
     */
    boolean canUpdateEmptyVerwOrt(Artikel article) {
        return article.getSoll() == null && article.getMindest() == null && article.getMelde() == null;
    }

    /**
     * Calls equals on each destination charge's getCharge(), so those values must be non-null.
     * Only the first match is booked. Example: destinationMenge 4 added to a charge with bestand 6
     * gives 10. With no match nothing is saved here.
     */
    private void updateArticleCharges(Artikel currentArtikel, Artikel sourceArtikel) {
        for (int i = 0; i < currentArtikel.getCharges().size(); i++) {
            if (currentArtikel.getCharges().get(i).getCharge().equals(sourceArtikel.getCharge())) {
                Artikel updatedArtikel = currentArtikel.getCharges().get(i);
                updatedArtikel.setBestand(updatedArtikel.getBestand() + currentArtikel.getDestinationMenge());
                updatedArtikel.setDestinationMenge(currentArtikel.getDestinationMenge());
                btLaDAO.updateFromBestande(updatedArtikel, baseContext.getString(R.string.umbuchung));
                break;
            }
        }
    }

    private void insertNewCharges() {
        if (!newCharges.isEmpty()) {
            for (Artikel artikel : newCharges) {
                btLaDAO.insert(artikel);
            }
        }
    }

    /**
     * An article counts as charge-managed only when chargen is exactly 1. Others are saved only if
     * bestand differs from oldBestand; verwOrt 99 is set before saving when the result is 0 or
     * less and no limits exist.
     */
    void doBestandskorrSave() {
        for (Map.Entry<String, BestandeArtikelComponent> entry : artikelComponentMap.getValue().entrySet()) {
            Artikel currentArtikel = entry.getValue().getArtikel();

            boolean isChargeArtikel = currentArtikel.getChargen() != null && currentArtikel.getChargen() == 1;

            if (!isChargeArtikel && currentArtikel.getOldBestand() != currentArtikel.getBestand()) {
                if (currentArtikel.getBestand() <= 0 && canUpdateEmptyVerwOrt(currentArtikel)) {
                    currentArtikel.setVerwOrt(99);
                }
                btLaDAO.updateFromBestande(currentArtikel, baseContext.getString(R.string.bestandskorr));
            }

            if (isChargeArtikel) {
                updateCharges(currentArtikel);
            }
        }
    }

    /**
     * Saves each changed charge and sums the bestand of all charges. A sum of 0 or less on an
     * article without limits sets verwOrt 99 and saves it without a log entry. Null or empty
     * charges do nothing.
     */
    private void updateCharges(Artikel currentArtikel) {
        if (currentArtikel.getCharges() != null && !currentArtikel.getCharges().isEmpty()) {
            double newAmount = 0;

            for (Artikel charge : currentArtikel.getCharges()) {
                if (charge.getOldBestand() != charge.getBestand()) {
                    btLaDAO.updateFromBestande(charge, baseContext.getString(R.string.bestandskorr));
                }
                newAmount += charge.getBestand();
            }

            if (newAmount <= 0 && canUpdateEmptyVerwOrt(currentArtikel)) {
                currentArtikel.setVerwOrt(99);
                btLaDAO.updateFromBestandeWithoutLog(currentArtikel);
            }
        }
    }
    /**
     * Stock correction checks every component's article and charges for a newCount differing from
     * bestand. Transfer checks for any article flagged isUmbuchung. Any other title always reports
     * clean.
     */
    boolean isDirty() {
        if (Objects.equals(title, baseContext.getString(R.string.bestandskorr))) {
            for (Map.Entry<String, BestandeArtikelComponent> entry : artikelComponentMap.getValue().entrySet()) {
                if (isBestandskorrDirty(entry.getValue().getArtikel())) {
                    return true;
                }
            }
        } else if (Objects.equals(title, baseContext.getString(R.string.umbuchung))) {
            return isUmbuchungDirty();
        }
        return false;
    }

    /**
     * Charges are examined only when the article's own newCount matches its bestand.
     */
    private static boolean isBestandskorrDirty(Artikel artikel) {
        if (artikel.getNewCount() != artikel.getBestand()) {
            return true;
        } else if (artikel.getCharges() != null && !artikel.getCharges().isEmpty()){
            for (Artikel charge : artikel.getCharges()) {
                if (charge.getNewCount() != charge.getBestand()) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isUmbuchungDirty() {
        for (Artikel currentArtikel : articles) {
            if (currentArtikel.isUmbuchung()) {
                return true;
            }
        }
        return false;
    }

    /**
     * An entry with the same lfdNr is replaced at its index. Any other artikel is appended.
     */
    void updateNewCharges(Artikel artikel) {
        // A null artikel leaves the list unchanged. Since this is the only place entries are
        // added, the list holds at most one entry per lfdNr.
        if (artikel != null) {
            for (int i = 0; i < newCharges.size(); i++) {
                if (newCharges.get(i).getLfdNr() == artikel.getLfdNr()) {
                    newCharges.remove(i);
                    newCharges.add(i, artikel);
                    return;
                }
            }

            newCharges.add(artikel);
        }
    }

    /**
     * Takes effect on the next reload. A failed transfer scan resets it to "".
     */
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public MutableLiveData<String> getFilterTextData() {
        return filterTextData;
    }

    public SettingsBestandeFilter getSettingsBestandeFilter() {
        return settingsBestandeFilter;
    }

    public Artikel getLagerortArtikel() {
        return lagerortArtikel;
    }

    public LiveData<String> getToastMessage() {
        return toastMessage;
    }

    /**
     * Uses postValue, so it can be called off the main thread. If several values are posted before
     * the main thread runs, observers see only the last one.
     */
    public void notifyToastMessage(String toastMessage) {
        this.toastMessage.postValue(toastMessage);
    }

    public MutableLiveData<Artikel> getDestinationArtikel() {
        return destinationArtikel;
    }

    public Artikel getSourceArtikel() {
        return sourceArtikel;
    }

    public LiveData<BestandeArtikelComponent> getArtikelComponentLiveData() {
        return artikelComponentLiveData;
    }

    public int getLoadedItemsIndex() {
        return loadedItemsIndex;
    }

    /**
     * The save and dirty checks iterate the current value of this map, and createArtikelLayout
     * adds to it without posting.
     */
    public MutableLiveData<Map<String, BestandeArtikelComponent>> getArtikelComponentMap() {
        return artikelComponentMap;
    }

    public List<Artikel> getArticles() {
        return articles;
    }

    public MutableLiveData<Boolean> getLimitReached() {
        return limitReached;
    }
}
