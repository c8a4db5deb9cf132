/*
 * Backs a stock list screen. It loads articles and their charges from BtLaDAO, driven by a
 * SettingsBestandeFilter, a single article passed in the intent, or a search text. It then drops
 * the entries the ModuleRightsController does not allow and exposes the rest as
 * BestandeArtikelComponent objects in a LiveData map keyed by each article's lfdNr. init must run
 * first, because it supplies the Context, inflater, title and filter that almost every other
 * method reads. The title chooses the mode: the bestandskorr title edits counts and saves them
 * through doBestandskorrSave, the umbuchung title scans a source, matches a destination and books
 * the move through doUmbuchSave, and a null title lets a click or place search narrow the place
 * filter and reload. Results and messages leave the class only through postValue on its LiveData
 * fields.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.bestandeActivity;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.BestandeArtikelComponent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Artikel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ModuleRightEnum;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place1;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place2;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place3;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place4;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place5;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place6;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place7;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SettingsBestandeFilter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ModuleRightsController;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Holds the screen state across configuration changes; every load path funnels into
 * initAvailableWarehousesList, which rebuilds articles, filterText and the component map together.
 */
public class BestandeViewModel extends ViewModel {

    /**
     * Intent extra key read by init for the SettingsBestandeFilter; TITLE_INTENT and
     * LAGERORT_INTENT below are the keys for the mode title and the single article.
     */
    public static final String FILTER_INTENT = "filter";
    private final BtLaDAO btLaDAO;
    /**
     * Receives the human readable summary of the active filters each time the list is rebuilt.
     */
    private final MutableLiveData<String> filterTextData = new MutableLiveData<>();
    private String title;
    /**
     * When set by the intent, the list shows only this article with its charges and the filter
     * query is skipped.
     */
    private Artikel lagerortArtikel;
    public static final String TITLE_INTENT = "title";
    public static final String LAGERORT_INTENT = "lagerortArtikel";
    /**
     * Intent extra key kept next to the others; this class itself signals the limit through the
     * limitReached LiveData rather than an extra.
     */
    public static final String LIMIT_REACHED_INTENT = "limitReached";
    private SettingsBestandeFilter settingsBestandeFilter;
    /**
     * Built fresh on every rebuild by applyFilters, then posted through filterTextData.
     */
    private String filterText;
    private Context baseContext;
    private final GalnenorApp app;
    /**
     * Posted by findDestinationArtikel with the matched transfer target, or null when no target
     * qualifies.
     */
    private final MutableLiveData<Artikel> destinationArtikel = new MutableLiveData<>();
    private final MutableLiveData<String> toastMessage = new MutableLiveData<>();
    /**
     * The scanned article of the last accepted umbuchung search, with its charges loaded from the
     * DAO.
     */
    private Artikel sourceArtikel;
    private PlaceHelper placeHelper;
    private LayoutInflater layoutInflater;
    private final MutableLiveData<BestandeArtikelComponent> artikelComponentLiveData = new MutableLiveData<>();
    /**
     * Count of entries in articles that have been turned into components, and the position the
     * next loadItemsViews batch starts from.
     */
    private int loadedItemsIndex;
    /**
     * Components keyed by String.valueOf(lfdNr); two articles with the same lfdNr share a key, and
     * the later one overwrites the earlier.
     */
    private final MutableLiveData<Map<String, BestandeArtikelComponent>> artikelComponentMap = new MutableLiveData<>();
    private String searchText;
    /**
     * Set to true when the filter would return more than 1000 rows, in which case the list is not
     * rebuilt.
     */
    private final MutableLiveData<Boolean> limitReached = new MutableLiveData<>();
    private ModuleRightsController rightsController;
    /**
     * Only doBestandskorrSearch sets this, always to true, and nothing in the class clears it, so
     * once set every later query keeps the barcode restriction.
     */
    private boolean bestandskorrFilterActive;
    /**
     * Charges created during a transfer, collected by updateNewCharges and inserted by
     * doUmbuchSave after the bookings.
     */
    private List<Artikel> newCharges = new ArrayList<>();
    /**
     * The filtered, rights-checked list; createArtikelLayout reorders it, so positions below
     * loadedItemsIndex always match loaded components.
     */
    private List<Artikel> articles = new ArrayList<>();

    public BestandeViewModel(GalnenorApp app, BtLaDAO btLaDAO, PlaceHelper placeHelper, ModuleRightsController moduleRightsController) {
        this.app = app;
        this.btLaDAO = btLaDAO;
        this.placeHelper = placeHelper;
        this.rightsController = moduleRightsController;
        // Starts empty so that the toUpperCase calls in checkLimit and applyFilter work before
        // setSearchText is ever called.
        this.searchText = "";
    }

    /**
     * Must be called before any search, click or save, since those read baseContext and title from
     * here; it also triggers the first load of up to 50 components.
     */
    public void init(Intent intent, Context baseContext, LayoutInflater layoutInflater, boolean isTablet) {
        this.title = intent.getStringExtra(BestandeViewModel.TITLE_INTENT);
        this.lagerortArtikel = (Artikel) intent.getSerializableExtra(BestandeViewModel.LAGERORT_INTENT);
        this.settingsBestandeFilter = (SettingsBestandeFilter) intent.getSerializableExtra(BestandeViewModel.FILTER_INTENT);
        this.baseContext = baseContext;
        this.layoutInflater = layoutInflater;
        this.initAvailableWarehousesList(isTablet);
    }

    /**
     * Rebuild sequence: count check, query, rights pruning, filter text, then the first page of
     * components. loadedItemsIndex is reset before loadItemsViews with clearExistingMap true, so
     * paging restarts at zero and the old map is discarded.
     */
    private void initAvailableWarehousesList(boolean isTablet) {
        // Over the limit, articles, filterText and the map keep their previous values; only
        // limitReached is posted.
        if (!checkLimit()) {
            this.limitReached.postValue(true);
        } else {
            articles = applyFilters();
            checkRights(articles);
            this.loadedItemsIndex = 0;
            this.filterTextData.postValue(filterText);

            loadItemsViews(articles, true, isTablet);
        }
    }

    private boolean checkLimit() {
        // Counts with the same filter, flag and upper-cased search text that applyFilter later
        // queries with; a count of 1000 passes, and 1001 fails.
        return this.btLaDAO.findAllArtikelsByFilterCount(settingsBestandeFilter, bestandskorrFilterActive, searchText.toUpperCase()) <= 1000;
    }

    /**
     * Prunes the list in place through iterators. A null or empty title requires both read and
     * change rights on articles, while any other title requires only the change right. Charges are
     * filtered after their articles in both cases.
     */
    private void checkRights(List<Artikel> articles) {
        Iterator<Artikel> it = articles.iterator();
        if (title == null || Objects.equals(title, "")) {
            checkArtikelRights(it, rightsController);
            // Charges are pruned only for articles that survived the article pass, since removed
            // ones are no longer in the list.
            for (Artikel artikel : articles) {
                if (!artikel.getCharges().isEmpty()) {
                    Iterator<Artikel> chargeIt = artikel.getCharges().iterator();
                    checkChargeRights(chargeIt, rightsController);
                }
            }
        } else {
            checkArtikelBestandeRights(it, rightsController);
            for (Artikel a : articles) {
                if (!a.getCharges().isEmpty()) {
                    Iterator<Artikel> chargeIterator = a.getCharges().iterator();
                    checkChargeBestandeRights(chargeIterator, rightsController);
                }
            }
        }
    }

    /**
     * filterText is reset first because fillFilterText only appends; without the reset each reload
     * would repeat the previous summary.
     */
    private List<Artikel> applyFilters() {
        filterText = "";
        List<Artikel> availableWarehouses = new ArrayList<>();
        if (this.lagerortArtikel == null) {
            availableWarehouses = applyFilter();
        } else {
            // The passed article is completed with its charges from the DAO and becomes the only
            // list entry; its description starts the filter text.
            this.lagerortArtikel.setCharges(btLaDAO.findChargesByArticle(this.lagerortArtikel, true));
            availableWarehouses.add(this.lagerortArtikel);
            fillFilterText(baseContext.getString(R.string.artikel) + ": " + availableWarehouses.get(0).getBezeich());
        }
        // The barcode part is shown only after a bestandskorr search switched the flag on, and
        // only for a non-empty search text.
        if (bestandskorrFilterActive) {
            if (searchText != null && !Objects.equals(searchText, "")) {
                fillFilterText(baseContext.getString(R.string.barcode) + ": " + searchText.toUpperCase());
            }
        }

        initFilterText();
        return availableWarehouses;
    }

    private List<Artikel> applyFilter() {
        return this.btLaDAO.findAllArtikelsByFilter(this.settingsBestandeFilter, bestandskorrFilterActive, searchText.toUpperCase());
    }

    /**
     * Joins parts with ", " and ignores empty parts. For example, an empty text plus "P" gives
     * "P", and adding "Q" then gives "P, Q".
     */
    private void fillFilterText(String s) {
        if (!s.isEmpty()) {
            if (this.filterText.isEmpty()) {
                this.filterText = this.filterText + s;
            } else {
                this.filterText = this.filterText + ", " + s;
            }
        }
    }

    /**
     * Adds place, material hierarchy, one threshold option and date range in that order; nothing
     * is added when no filter was passed.
     */
    private void initFilterText() {
        if (this.settingsBestandeFilter != null) {
            boolean dateFrom = this.settingsBestandeFilter.getDateFrom() != null;
            boolean dateTo = this.settingsBestandeFilter.getDateTo() != null;
            boolean dateFromTo = dateFrom && dateTo;

            if (this.settingsBestandeFilter.hasAtLeastOneStandortActive()) {
                fillStandortFilterText();
            }

            if (settingsBestandeFilter.getModulFilter() != null && settingsBestandeFilter.getModulFilter().getLfdNr() > 0) {
                fillMatFilterText();
            }

            // The threshold option is shown only when the two dates are not both set, and only the
            // first of mindest, melde or soll that is active is listed.
            if (!dateFromTo) {
                if (this.settingsBestandeFilter.isMindestOption()) {
                    fillFilterText(baseContext.getString(R.string.settings_mindest));
                } else if (this.settingsBestandeFilter.isMeldeOption()) {
                    fillFilterText(baseContext.getString(R.string.settings_melde));
                } else if (this.settingsBestandeFilter.isSollOption()) {
                    fillFilterText(baseContext.getString(R.string.settings_soll));
                }
            }

            // Both dates give one combined part; a single date gives only its own label and value.
            if (dateFromTo) {
                fillFilterText(baseContext.getString(R.string.settings_date_from) + ": " + this.settingsBestandeFilter.getDateFrom() + ", " + baseContext.getString(R.string.to) + ": " + this.settingsBestandeFilter.getDateTo());
            } else if (dateFrom) {
                fillFilterText(baseContext.getString(R.string.settings_date_from) + ": " + this.settingsBestandeFilter.getDateFrom());
            } else if (dateTo) {
                fillFilterText(baseContext.getString(R.string.to) + ": " + this.settingsBestandeFilter.getDateTo());
            }
        }
    }

    /**
     * The material hierarchy part lists module, then art, then typ descriptions; art and typ are
     * included only when present with an lfdNr above zero.
     */
    private void fillMatFilterText() {
        String st = baseContext.getString(R.string.mat_hierarchy) + ": " + settingsBestandeFilter.getModulFilter().getBezeich();
        if (settingsBestandeFilter.getArtFilter() != null && settingsBestandeFilter.getArtFilter().getLfdNr() > 0) {
            st = st + ", " + settingsBestandeFilter.getArtFilter().getBezeich();
        }
        if (settingsBestandeFilter.getTypFilter() != null && settingsBestandeFilter.getTypFilter().getLfdNr() > 0) {
            st = st + ", " + settingsBestandeFilter.getTypFilter().getBezeich();
        }
        fillFilterText(st);
    }

    /**
     * A missing place level is passed as 0, so placeHelper receives all seven level numbers even
     * when only some are set.
     */
    private void fillStandortFilterText() {
        fillFilterText(baseContext.getString(R.string.place) + ": " +
                placeHelper.getSubPlacesText(0, (settingsBestandeFilter.getPlace1() != null ?
                                settingsBestandeFilter.getPlace1().getLfdNr() : 0),
                        (settingsBestandeFilter.getPlace2() != null ? settingsBestandeFilter.getPlace2().getLfdNr() : 0),
                        (settingsBestandeFilter.getPlace3() != null ? settingsBestandeFilter.getPlace3().getLfdNr() : 0),
                        (settingsBestandeFilter.getPlace4() != null ? settingsBestandeFilter.getPlace4().getLfdNr() : 0),
                        (settingsBestandeFilter.getPlace5() != null ? settingsBestandeFilter.getPlace5().getLfdNr() : 0),
                        (settingsBestandeFilter.getPlace6() != null ? settingsBestandeFilter.getPlace6().getLfdNr() : 0),
                        (settingsBestandeFilter.getPlace7() != null ? settingsBestandeFilter.getPlace7().getLfdNr() : 0)));
    }

    /**
     * Keeps a charge whose module id is 0 or not positive regardless of rights, and removes it
     * only when it belongs to a module without the ARTIKEL_CHANGE right.
     */
    private void checkChargeBestandeRights(Iterator<Artikel> it, ModuleRightsController modulRightsController) {
        while (it.hasNext()) {
            Artikel charge = it.next();
            if (
                (charge.getModulId() > 0 && !modulRightsController.hasRightOnModulAndRight(charge.getModulId(), ModuleRightEnum.ARTIKEL_CHANGE))) {
                it.remove();
            }
        }
        return;
    }

    /**
     * Same rule as checkChargeBestandeRights: charges with a positive module id need
     * ARTIKEL_CHANGE to stay.
     */
    private void checkChargeRights(Iterator<Artikel> it, ModuleRightsController modulRightsController) {
        while (it.hasNext()) {
            Artikel artikel = it.next();
            if (
                    (artikel.getModulId() > 0 && !modulRightsController.hasRightOnModulAndRight(artikel.getModulId(), ModuleRightEnum.ARTIKEL_CHANGE))) {
                it.remove();
            }
        }
        return;
    }

    /**
     * An article with a positive module id must hold both read and change rights on that module.
     * An article with module id 0 is judged by the module of its first charge instead, and it is
     * kept when it has no charges at all.
     */
    private void checkArtikelRights(Iterator<Artikel> it, ModuleRightsController modulRightsController) {
        while (it.hasNext()) {
            Artikel artikel = it.next();

            boolean artikelShouldBeRemoved =
                    (artikel.getModulId() > 0 && !hasReadRight(artikel.getModulId(), modulRightsController))
                            ||
                            (artikel.getModulId() > 0 && !hasChangeRight(artikel.getModulId(), modulRightsController));

            // The first charge stands in for the whole article here; charges after it are checked
            // only later by checkChargeRights.
            boolean chargeShouldBeRemoved =
                    (artikel.getModulId() == 0 && artikel.getCharges() != null &&
                            !artikel.getCharges().isEmpty() &&
                            !hasReadRight(artikel.getCharges().get(0).getModulId(), modulRightsController)
                            ||
                            (artikel.getModulId() == 0 && artikel.getCharges() != null &&
                                    !artikel.getCharges().isEmpty() &&
                                    !hasChangeRight(artikel.getCharges().get(0).getModulId(), modulRightsController)));


            if (artikelShouldBeRemoved || chargeShouldBeRemoved) {
                it.remove();
            }

        }
        return;
    }

    /**
     * Thin wrappers over hasRightOnModulAndRight so the removal conditions read per right.
     */
    private boolean hasReadRight(int id, ModuleRightsController modulRightsController) {
        return modulRightsController.hasRightOnModulAndRight(id, ModuleRightEnum.ARTIKEL_READ);

    }

    private boolean hasChangeRight(int id, ModuleRightsController modulRightsController) {
        return modulRightsController.hasRightOnModulAndRight(id, ModuleRightEnum.ARTIKEL_CHANGE);
    }


    /**
     * Variant used for titled modes: only ARTIKEL_CHANGE is required, on the article's own module
     * or, for module id 0, on its first charge's module.
     */
    private void checkArtikelBestandeRights(Iterator<Artikel> it, ModuleRightsController modulRightsController) {
        while (it.hasNext()) {
            Artikel artikel = it.next();

            boolean artikelShouldBeRemoved =
                    (artikel.getModulId() > 0 && !hasChangeRight(artikel.getModulId(), modulRightsController));

            boolean chargeShouldBeRemoved =
                    artikel.getModulId() == 0 && artikel.getCharges() != null &&
                            !artikel.getCharges().isEmpty() &&
                            !hasChangeRight(artikel.getCharges().get(0).getModulId(), modulRightsController);


            if (artikelShouldBeRemoved || chargeShouldBeRemoved) {
                it.remove();
            }

        }
        return;
    }

    /**
     * Adds at most 50 components per call, starting at loadedItemsIndex. For example, with 120
     * articles the first call covers indices 0 to 49, the second 50 to 99 and the third 100 to
     * 119; later calls add nothing but post the map again.
     */
    public void loadItemsViews(List<Artikel> availableWarehouses, boolean clearExistingMap, boolean isTablet) {
        // With clearExistingMap false, the current map object is extended in place, so earlier
        // pages stay in it.
        Map<String, BestandeArtikelComponent> map = artikelComponentMap.getValue() == null || clearExistingMap ? new HashMap<>() : artikelComponentMap.getValue();

        for (int i = 0; i < 50; i++) {
            if (this.loadedItemsIndex < availableWarehouses.size()) {
                BestandeArtikelComponent component;
                // Component flags follow the title: bestandskorr gives true,false, umbuchung gives
                // false,true, and any other title gives false,false.
                if (Objects.equals(title, baseContext.getString(R.string.bestandskorr))) {
                    component = new BestandeArtikelComponent(availableWarehouses.get(loadedItemsIndex), layoutInflater, placeHelper, true, false, this.app);
                } else if (Objects.equals(title, baseContext.getString(R.string.umbuchung))) {
                    component = new BestandeArtikelComponent(availableWarehouses.get(loadedItemsIndex), layoutInflater, placeHelper, false, true, this.app);
                } else {
                    component = new BestandeArtikelComponent(availableWarehouses.get(loadedItemsIndex), layoutInflater, placeHelper, false, false, this.app);
                }
                map.put(String.valueOf(availableWarehouses.get(this.loadedItemsIndex).getLfdNr()), component);
                // Views and click handlers are created here only on tablets; otherwise the
                // components are posted without initView.
                if (isTablet) {
                    component.initView();
                    setComponentOnClickListener(component);
                }
                this.loadedItemsIndex++;
            }
        }
        // postValue delivers on the main thread later, so getValue may still return the previous
        // map right after this call.
        this.artikelComponentMap.postValue(map);
    }

    /**
     * The click narrows the place filter only when title is null; an empty title, though treated
     * as untitled by checkRights, leaves the click without effect.
     */
    private void setComponentOnClickListener(final BestandeArtikelComponent bestandeArtikelComponent) {
        bestandeArtikelComponent.getLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (title == null) {
                    if (settingsBestandeFilter == null) {
                        settingsBestandeFilter = new SettingsBestandeFilter();
                    }
                    // Copies all seven place levels of the clicked article into the filter, then
                    // rebuilds with tablet layout.
                    addPlaceToFilterById(bestandeArtikelComponent.getArtikel());
                    initAvailableWarehousesList(true);
                }
            }
        });
    }

    /**
     * A null place is ignored. An existing filter has its old place levels cleared first, so
     * deeper levels of a previous selection cannot survive under the new place.
     */
    public void handleSearchItemClick(Place place, boolean isTablet) {
        if (place != null) {
            if (settingsBestandeFilter == null) {
                settingsBestandeFilter = new SettingsBestandeFilter();
            } else {
                removePlacesFromFilter();
            }
            addPlaceToFilter(place);
            initAvailableWarehousesList(isTablet);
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
     * Fills the filter upward by recursion. A level 3 place sets Place3, then its parent sets
     * Place2, then that parent sets Place1, where recursion stops. Each level must be an instance
     * of the matching PlaceN class or the cast throws, and a level outside 1 to 7 sets nothing.
     */
    private void addPlaceToFilter(Place place) {
        int level = place.getLevel();
        switch (level) {
            case 1:
                this.settingsBestandeFilter.setPlace1((Place1) place);
                break;
            case 2:
                this.settingsBestandeFilter.setPlace2((Place2) place);
                addPlaceToFilter(placeHelper.getParentPlace(place));
                break;
            case 3:
                this.settingsBestandeFilter.setPlace3((Place3) place);
                addPlaceToFilter(placeHelper.getParentPlace(place));
                break;
            case 4:
                this.settingsBestandeFilter.setPlace4((Place4) place);
                addPlaceToFilter(placeHelper.getParentPlace(place));
                break;
            case 5:
                this.settingsBestandeFilter.setPlace5((Place5) place);
                addPlaceToFilter(placeHelper.getParentPlace(place));
                break;
            case 6:
                this.settingsBestandeFilter.setPlace6((Place6) place);
                addPlaceToFilter(placeHelper.getParentPlace(place));
                break;
            case 7:
                this.settingsBestandeFilter.setPlace7((Place7) place);
                addPlaceToFilter(placeHelper.getParentPlace(place));
                break;
        }
    }

    /**
     * Dispatches on the title: umbuchung and bestandskorr treat the upper-cased text as a barcode,
     * and any other title treats it as a place search.
     */
    public void handleSearchKey(Searcher searcher, boolean isTablet) {
        if (Objects.equals(title, baseContext.getString(R.string.umbuchung)))
            doUmbuchungSearch(searcher.getText().toString().toUpperCase());
        else if (Objects.equals(title, baseContext.getString(R.string.bestandskorr)))
            doBestandskorrSearch(searcher.getText().toString().toUpperCase());
        else doPlaceSearch(searcher, isTablet);
    }

    /**
     * Accepts the scan only if the barcode exists and resolves to an article. The scan is rejected
     * with a toast and a cleared search text in three cases: the article has chargen above 0 but
     * no charge, it has a charge whose getAblaufd() fails DateUtils.checkInterval, or no transfer
     * destination is found.
     */
    private void doUmbuchungSearch(String barcode) {
        if (btLaDAO.checkIfBarcodeExists(barcode) && btLaDAO.findArtikel(barcode) != null) {
            Artikel searchedArtikel = btLaDAO.findArtikel(barcode);
            // && binds tighter than ||, so this reads as three alternatives.
            // findDestinationArtikel runs here with side effects, posting a destination and
            // possibly adding a component, and it runs again in the else-if below.
            if (searchedArtikel.getChargen() > 0 && searchedArtikel.getCharge() == null || searchedArtikel.getCharge() != null && !DateUtils.checkInterval(searchedArtikel.getAblaufd()) || !findDestinationArtikel(searchedArtikel)) {
                notifyToastMessage(baseContext.getString(R.string.cant_assign_item));
                searchText = "";
            } else if (findDestinationArtikel(searchedArtikel)) {
                findChargesForSingleArtikel(searchedArtikel);
            }
        } else {
            notifyToastMessage(baseContext.getString(R.string.device_barcode_not_found_toast));
            searchText = "";
        }
    }

    /**
     * Requires a map that has already been posted; the list must have been loaded before an
     * umbuchung scan. success mirrors whether a destination survived the lookup and the layout
     * check.
     */
    private boolean findDestinationArtikel(Artikel sourceArtikel) {
        boolean success = false;
        if (sourceArtikel != null && !artikelComponentMap.getValue().isEmpty()) {
            Artikel destinationArtikel = findMatchingDestinationArticle(sourceArtikel);
            // The index is taken before retrieveOrCreateLayout, which may move that article within
            // articles.
            int destinationLfd = destinationArtikel != null ? this.articles.indexOf(destinationArtikel) : -1;

            destinationArtikel = retrieveOrCreateLayout(sourceArtikel, destinationArtikel, destinationLfd);

            this.destinationArtikel.postValue(destinationArtikel);
            success = destinationArtikel != null;
        }

        return success;
    }

    /**
     * Returns the first eligible entry in list order, so the earliest matching article wins when
     * several qualify.
     */
    private Artikel findMatchingDestinationArticle(Artikel sourceArtikel) {
        for (Artikel destination : this.articles) {
            if (isEligibleDestinationArticle(sourceArtikel, destination)) {
                return destination;
            }
        }
        return null;
    }

    /**
     * Eligible means a soll is set, the etStamm is the same, the stock is below soll (soll 10 with
     * bestand 7 qualifies, bestand 10 does not), and it is a different article. A source with a
     * charge additionally needs a destination holding some charge with another lfdNr.
     */
    private boolean isEligibleDestinationArticle(Artikel sourceArtikel, Artikel destinationArtikel) {
        return destinationArtikel.getSoll() != null && destinationArtikel.getEtStamm() == sourceArtikel.getEtStamm()
                && destinationArtikel.getSoll() > destinationArtikel.getBestand() && destinationArtikel.getLfdNr() != sourceArtikel.getLfdNr()
                && (sourceArtikel.getCharge() == null || hasDifferentCharge(destinationArtikel, sourceArtikel));
    }

    /**
     * True as soon as one charge has an lfdNr different from the source; a destination without
     * charges returns false, so charged sources never match it.
     */
    private boolean hasDifferentCharge(Artikel destinationArtikel, Artikel sourceArtikel) {
        for (Artikel charge : destinationArtikel.getCharges()) {
            if (charge.getLfdNr() != sourceArtikel.getLfdNr()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A destination not yet shown gets a component built at its list position. One already shown
     * is re-checked against the component's own Artikel instance, whose values may have been
     * edited on screen.
     */
    private Artikel retrieveOrCreateLayout(Artikel sourceArtikel, Artikel destinationArtikel, int destinationLfd) {
        if (destinationArtikel != null && !artikelComponentMap.getValue().containsKey(String.valueOf(destinationArtikel.getLfdNr()))) {
            createArtikelLayout(destinationLfd);
        } else if (destinationArtikel != null && artikelComponentMap.getValue().containsKey(String.valueOf(destinationArtikel.getLfdNr()))) {
            destinationArtikel = retrieveDestinationArticleFromComponentsMap(sourceArtikel, destinationArtikel);
        }
        return destinationArtikel;
    }

    /**
     * Repeats the soll, etStamm, stock and lfdNr checks on the component's Artikel but not the
     * charge check; null is returned when, for example, edits have filled it up to soll.
     */
    private Artikel retrieveDestinationArticleFromComponentsMap(Artikel sourceArtikel, Artikel destinationArtikel) {
        BestandeArtikelComponent component = artikelComponentMap.getValue()
                .get(String.valueOf(destinationArtikel.getLfdNr()));
        Artikel foundDestinationArtikel = component.getArtikel();

        if (foundDestinationArtikel.getSoll() != null && foundDestinationArtikel.getEtStamm() == sourceArtikel.getEtStamm()
                && foundDestinationArtikel.getSoll() > foundDestinationArtikel.getBestand()
                && foundDestinationArtikel.getLfdNr() != sourceArtikel.getLfdNr()) {
            destinationArtikel = foundDestinationArtikel;
        } else {
            destinationArtikel = null;
        }
        return destinationArtikel;
    }


    /**
     * Loads the scanned article's charges and keeps it as sourceArtikel for the transfer booking.
     */
    private void findChargesForSingleArtikel(Artikel artikel) {
        artikel.setCharges(this.btLaDAO.findChargesByArticle(artikel, true));
        sourceArtikel = artikel;
    }

    /**
     * Builds an umbuchung-mode component, adds it straight into the current map without posting,
     * and moves the article to the end of the loaded block so paging will not build it twice. For
     * example, with 50 loaded and the destination at index 80, loadedItemsIndex becomes 51 and the
     * article moves from 80 to 50.
     */
    private BestandeArtikelComponent createArtikelLayout(int lfd) {
        BestandeArtikelComponent newComponent = new BestandeArtikelComponent(articles.get(lfd), LayoutInflater.from(app), placeHelper, false, true, app);
        newComponent.initView();
        artikelComponentMap.getValue().put(String.valueOf(articles.get(lfd).getLfdNr()), newComponent);
        setComponentOnClickListener(newComponent);
        loadedItemsIndex++;

        articles.remove(lfd);
        articles.add(loadedItemsIndex - 1, newComponent.getArtikel());
        return newComponent;
    }

    /**
     * Replaces every place level with the article's own location numbers, resolved per level by
     * placeHelper.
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
     * An unknown barcode only produces a toast. A known one switches on the barcode restriction
     * and rebuilds in tablet layout, which queries with the searchText field set through
     * setSearchText rather than with this barcode argument, then focuses the result.
     */
    private void doBestandskorrSearch(String barcode) {
        if (btLaDAO.checkIfBarcodeExists(barcode)) {
            bestandskorrFilterActive = true;
            initAvailableWarehousesList(true);
            findAndFocusArtikelAsync(barcode);
        } else {
            notifyToastMessage(baseContext.getString(R.string.device_barcode_not_found_toast));
        }
    }

    /**
     * The 300 ms pause runs off the main thread; onPostExecute then runs on the main thread,
     * giving the map posted by the rebuild time to reach the LiveData before focusComponent reads
     * it.
     */
    private void findAndFocusArtikelAsync(String barcode) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag instead of swallowing it; the focus step still
                    // runs afterwards.
                    Thread.currentThread().interrupt();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Artikel artikelFound = findArticleByBarcode();
                if (artikelFound != null) {
                    focusComponent(artikelFound);
                }
            }
        }.execute();
    }

    /**
     * Takes the first article of the filtered list. When that entry carries a charge, the DAO
     * resolves the article for that charge, so the focus lands on the component keyed by that
     * article's lfdNr. An empty list yields null.
     */
    private Artikel findArticleByBarcode() {
        Artikel artikel;

        if (articles != null && !articles.isEmpty() && articles.get(0).getCharge() != null) {
            artikel = btLaDAO.findArtikelByCharge(articles.get(0));
        } else if (articles != null && !articles.isEmpty()) {
            artikel = articles.get(0);
        } else {
            artikel = null;
        }

        return artikel;
    }

    /**
     * Focuses the charge count field when the component has charges, otherwise the article count
     * field. findViewById returns the first matching view, so the first charge row gets the focus.
     */
    private void focusComponent(Artikel artikel) {
        BestandeArtikelComponent artikelComponent = artikelComponentMap.getValue().get(String.valueOf(artikel.getLfdNr()));

        if (artikelComponent != null) {
            if (!artikelComponent.getArtikel().getCharges().isEmpty()) {
                artikelComponent.getLayout().findViewById(R.id.charges_layout).findViewById(R.id.charge_bestand).requestFocus();
            } else {
                artikelComponent.getLayout().findViewById(R.id.bestande_bestand_edit).requestFocus();
            }
        }
    }

    /**
     * Same place-filter replacement as handleSearchItemClick when the text matches a place.
     * Unmatched non-empty text only produces a toast, and empty text rebuilds with the unchanged
     * filter.
     */
    private void doPlaceSearch(Searcher searcher, boolean isTablet) {
        String searchTextUpper = searcher.getText().toString().toUpperCase();
        Place place = searcher.searchPlace(searchTextUpper);
        if (place != null) {
            if (settingsBestandeFilter == null) {
                settingsBestandeFilter = new SettingsBestandeFilter();
            } else {
                removePlacesFromFilter();
            }
            addPlaceToFilter(place);
            initAvailableWarehousesList(isTablet);
        } else {
            if (!searchTextUpper.isEmpty()) {
                notifyToastMessage(baseContext.getString(R.string.search_data_not_found, searchTextUpper));
            } else {
                initAvailableWarehousesList(isTablet);
            }
        }
    }

    /**
     * Books transfers for every component with a positive destination quantity and a source. For a
     * source without a charge, destination bestand 3, source bestand 12 and quantity 5 result in 8
     * and 7, with the source saved at quantity -5. New charges are inserted after all updates.
     */
    void doUmbuchSave() {
        for (Map.Entry<String, BestandeArtikelComponent> entry : artikelComponentMap.getValue().entrySet()) {
            Artikel destinationArtikel = entry.getValue().getArtikel();

            if (destinationArtikel.getDestinationMenge() > 0 && destinationArtikel.getSourceArtikel() != null) { // destinationArtikel i.e. artikel from the list that gets checked on
                // For a charged source, the destination article itself is not saved; instead, its
                // charge with the same charge value is increased and saved by
                // updateArticleCharges.
                if (destinationArtikel.getSourceArtikel().getCharge() != null) { // if the source artikel is a charge
                    Artikel sourceArtikel = destinationArtikel.getSourceArtikel(); // getting the source artikel we retrieved from bar code scan
                    sourceArtikel.setBestand(sourceArtikel.getBestand() - destinationArtikel.getDestinationMenge()); // we decrease the bestand of the source artikel from the bar code scan
                    sourceArtikel.setDestinationMenge(destinationArtikel.getDestinationMenge() * -1); // set the destination menge to a negative number
                    updateArticleCharges(destinationArtikel, sourceArtikel);
                    this.btLaDAO.updateFromBestande(sourceArtikel, baseContext.getString(R.string.umbuchung));
                } else {
                    destinationArtikel.setBestand(destinationArtikel.getBestand() + destinationArtikel.getDestinationMenge());
                    this.btLaDAO.updateFromBestande(destinationArtikel, baseContext.getString(R.string.umbuchung));
                    Artikel sourceArtikel = destinationArtikel.getSourceArtikel();
                    sourceArtikel.setBestand(sourceArtikel.getBestand() - destinationArtikel.getDestinationMenge());
                    sourceArtikel.setDestinationMenge(destinationArtikel.getDestinationMenge() * -1);
                    this.btLaDAO.updateFromBestande(sourceArtikel, baseContext.getString(R.string.umbuchung));
                }
            }
        }
        insertNewCharges();
    }

    /**
     * Matches on the charge value with equals and updates only the first match; without a match,
     * no destination charge is changed.
     */
    private void updateArticleCharges(Artikel destinationArtikel, Artikel sourceArtikel) {
        for (int i = 0; i < destinationArtikel.getCharges().size(); i++) {
            if (destinationArtikel.getCharges().get(i).getCharge().equals(sourceArtikel.getCharge())) {
                Artikel newCharge = destinationArtikel.getCharges().get(i);
                newCharge.setBestand(newCharge.getBestand() + destinationArtikel.getDestinationMenge());
                newCharge.setDestinationMenge(destinationArtikel.getDestinationMenge());
                this.btLaDAO.updateFromBestande(newCharge, baseContext.getString(R.string.umbuchung));
                break;
            }
        }
    }

    /**
     * Inserts every collected charge; calling the save twice inserts them again, since the list is
     * not cleared here.
     */
    private void insertNewCharges() {
        if (!newCharges.isEmpty()) {
            for (Artikel a : newCharges) {
                this.btLaDAO.insert(a);
            }
        }
    }

    /**
     * Saves the article and each of its charges independently, each only when its bestand differs
     * from its old bestand, so unchanged rows produce no update.
     */
    void doBestandskorrSave() {

        for (Map.Entry<String, BestandeArtikelComponent> entry : artikelComponentMap.getValue().entrySet()) {
            Artikel destinationArtikel = entry.getValue().getArtikel();

            if (destinationArtikel.getOldBestand() != destinationArtikel.getBestand()) {
                this.btLaDAO.updateFromBestande(destinationArtikel, baseContext.getString(R.string.bestandskorr));
            }

            if (destinationArtikel.getCharges() != null && !destinationArtikel.getCharges().isEmpty()) {
                for (Artikel charge : destinationArtikel.getCharges()) {
                    if (charge.getOldBestand() != charge.getBestand()) {
                        this.btLaDAO.updateFromBestande(charge, baseContext.getString(R.string.bestandskorr));
                    }
                }
            }
        }

    }

    /**
     * Titles other than bestandskorr and umbuchung are never dirty. Bestandskorr compares newCount
     * with bestand, while doBestandskorrSave compares oldBestand with bestand.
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
     * Dirty when the article's newCount differs from its bestand, or else when any charge's
     * newCount differs from that charge's bestand.
     */
    private static boolean isBestandskorrDirty(Artikel artikel) {
        if (artikel.getNewCount() != artikel.getBestand()) {
            return true;
        } else if (artikel.getCharges() != null && artikel.getCharges().size() > 0) {
            for (Artikel charge : artikel.getCharges()) {
                if (charge.getNewCount() != charge.getBestand()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks all articles, including those not yet turned into components.
     */
    private boolean isUmbuchungDirty() {

        for (Artikel artikel : articles) {
            if (artikel.isUmbuchung()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Keeps one entry per lfdNr, replacing in place to preserve order. For example, [A(1), B(2)]
     * with B'(2) becomes [A, B']. A new lfdNr is appended, and null is ignored.
     */
    void updateNewCharges(Artikel newArtikelCharge) {

        if (newArtikelCharge != null) {
            boolean replaced = false;
            for (int i = 0; i < newCharges.size(); i++) {
                if (newCharges.get(i).getLfdNr() == newArtikelCharge.getLfdNr()) {
                    newCharges.remove(i);
                    newCharges.add(i, newArtikelCharge);
                    replaced = true;
                    break;
                }
            }

            if (!replaced) {
                newCharges.add(newArtikelCharge);
            }
        }
    }

    /**
     * Used by the next query; must not be null, because checkLimit and applyFilter upper-case it
     * without a null check.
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

    public void notifyToastMessage(String s) {
        this.toastMessage.postValue(s);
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

    /**
     * Number of articles already turned into components; comparing it with getArticles().size()
     * shows whether another loadItemsViews page remains.
     */
    public int getLoadedItemsIndex() {
        return loadedItemsIndex;
    }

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
