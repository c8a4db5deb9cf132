/*
 * Shows a scrollable stock list of artikels together with their charges, and runs in one of three
 * modes chosen by the title extra: a plain view when the title is null, a bestandskorr mode and an
 * umbuchung mode. fillWarehousesList loads all charges, drops those the user's module rights
 * exclude, builds the artikel list with checkFilters, gives each artikel its matching charges and
 * then creates row views in batches of 50 as the user scrolls. Barcodes come from the searcher's
 * Enter/Tab keys or from the external scanner, and each is sent to the search for the current
 * mode. The search can narrow the place filter, focus an artikel's stock field or open
 * UmbuchungActivity for a source/destination pair. Saving writes changed stock through BtLaDAO and
 * then starts a fresh instance with the same filter. The artikels list, the charges list, the
 * lfdNr-keyed component map and settingsBestandeFilter are shared by all these steps, and each
 * rebuild replaces them.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autoCompleteAdapters.PlaceSearchAdapter;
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
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.CancelChangesDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ModuleRightsController;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Implements the external scanner callback, so scanned barcodes arrive through handleScannerData,
 * but only while the activity is registered between onResume and onPause.
 */
public class BestandeActivity extends Activity implements ExternalScannerService.ExternalScannerDataHandler {

    /**
     * Extra keys used both by callers and by this class when it starts itself again. TITLE picks
     * the mode, IS_FUNC switches the action bar title, icon, menu and back behaviour, and
     * LIMIT_REACHED is sent only to SettingsBestandeActivity when a result is too large.
     */
    public final static String TITLE_INTENT = "title";
    public final static String IS_FUNC_INTENT = "isFunc";
    public final static String IS_LAGERORT_INTENT = "isLagerort";
    public final static String LAGERORT_INTENT = "lagerortArtikel";
    public final static String LIMIT_REACHED_INTENT = "limitReached";
    public final static String FILTER_INTENT = "filter";
    public final static String ICON_INTENT = "icon";
    /**
     * Null means plain view. A value equal to the umbuchung or bestandskorr string resource picks
     * that mode. checkRights treats an empty title like null.
     */
    private String title;
    private LinearLayout artikelsLayout;
    private PlaceHelper placeHelper;
    private Searcher searcher;
    private boolean isFunc;
    private GalnenorApp app;
    private BtLaDAO btLaDAO;
    /**
     * Artikels after filtering and rights checks. The first loadedItemsIndex entries are the ones
     * that already have row views, in layout order.
     */
    private List<Artikel> artikels;
    /**
     * Every charge from findAllChargen that survives the rights check. findCharges matches against
     * this list, so it must be loaded before checkFilters runs.
     */
    private List<Artikel> charges;
    /**
     * May be null when the caller passed no filter. In that case only the barcode search or the
     * full list applies, until a place selection creates a new filter.
     */
    private SettingsBestandeFilter settingsBestandeFilter;
    /**
     * Holds only rows that have been built, keyed by String.valueOf(lfdNr). The save and dirty
     * checks go through this map, so artikels that were never scrolled into view are neither saved
     * nor checked. A duplicate lfdNr replaces the map entry, while both views stay in the layout.
     */
    private Map<String, BestandeArtikelComponent> artikelComponentMap = new HashMap<>();
    /**
     * Comma-joined description of the active filters. checkFilters resets it on every run, and
     * fillFilterText adds to it.
     */
    private String filterText;
    /**
     * When set, checkFilters ignores the filter lookups and shows only this artikel with its
     * charges.
     */
    private Artikel lagerortArtikel;
    /**
     * Charges received through the umbuchArtikel broadcast, with at most one per lfdNr.
     * doUmbuchSave inserts them after the stock updates.
     */
    private List<Artikel> newCharges;
    /**
     * Set to true only by doBestandskorrSearch and never reset in this class. After the first
     * valid barcode, every later rebuild narrows the list to the searcher's current text.
     */
    private boolean bestandskorrFilterActive;
    private ScrollView scrollView;
    /**
     * Number of artikels already turned into row views. It is also the index where loadItemsViews
     * continues.
     */
    private int loadedItemsIndex = 0;

    // Umbuchung fields
    private Artikel sourceArtikel;
    /**
     * sourceArtikel is the artikel found for a scanned barcode in umbuchung mode.
     * destinationArtikel is the one findDestinationArtikel picks to receive stock from it.
     */
    private Artikel destinationArtikel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        title = getIntent().getStringExtra(TITLE_INTENT);
        isFunc = getIntent().getBooleanExtra(IS_FUNC_INTENT, false);

        // Umbuchung mode uses its own layout and is the only mode that listens for umbuchArtikel
        // broadcasts. onDestroy unregisters the receiver whatever the mode.
        if (Objects.equals(title, getString(R.string.umbuchung))) {
            setContentView(R.layout.activity_bestande_umbuchung);
            LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                    new IntentFilter("umbuchArtikel"));
        } else setContentView(R.layout.activity_bestande);

        // The action bar shows the passed title and icon only for function screens. The icon extra
        // defaults to 0 when it is missing.
        if (isFunc) {
            setTitle(title);
            getActionBar().setIcon(getIntent().getIntExtra(ICON_INTENT, 0));
        }
        lagerortArtikel = (Artikel) getIntent().getSerializableExtra(LAGERORT_INTENT);

        app = (GalnenorApp) getApplication();
        placeHelper = new PlaceHelper(app);
        btLaDAO = new BtLaDAO(app);
        settingsBestandeFilter = (SettingsBestandeFilter) getIntent().getSerializableExtra(FILTER_INTENT);

        newCharges = new ArrayList<>();

        // Order matters. The list is filled before initSearcher, which is possible only because
        // bestandskorrFilterActive is still false, so checkFilters does not read the searcher yet.
        // The scroll listener is added after the first batch of rows exists.
        initAvailableWarehousesList();
        initSearcher();
        initScrollView();
    }

    private void initAvailableWarehousesList() {
        // The container for the row views. fillWarehousesList clears it before each rebuild.
        artikelsLayout = (LinearLayout) findViewById(R.id.bestande_artikels_layout);
        fillWarehousesList();
    }

    /**
     * Replaces all seven place levels of the filter with the places of the artikel's own standort
     * numbers. A row click in plain view then narrows the list to that artikel's place, and the
     * other filter settings are left as they were.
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

    private void fillWarehousesList() {
        // Charges are reloaded on every rebuild, so stock changes saved elsewhere show up here.
        // They are rights-checked as charges (isArtikels false) before checkFilters attaches them
        // to artikels.
        charges = btLaDAO.findAllChargen();
        checkRights(charges, false);
        artikels = checkFilters();
        // The size limit is checked before the artikel rights check, so artikels removed later
        // still count. With 1001 results the settings screen opens with the limit flag and the
        // current filter, and the old rows stay on screen. With 1000 results the list is shown.
        if (artikels.size() > 1000) {
            Intent intent = new Intent(this, SettingsBestandeActivity.class);
            intent.putExtra(LIMIT_REACHED_INTENT, true);
            intent.putExtra(FILTER_INTENT, settingsBestandeFilter);
            startActivity(intent);
        } else {
            // The artikel rights check has to run after checkFilters, because for artikels with
            // modulId 0 checkArtikelRights reads the modulId of the first attached charge.
            checkRights(artikels, true);

            artikelsLayout.removeAllViews();
            artikelComponentMap.clear();
            // Resetting the map and the index together with the layout keeps the three in step, so
            // the next loadItemsViews starts again at the first artikel.
            loadedItemsIndex = 0;

            // Load the first 50 items; more are loaded when scrolling to the bottom
            loadItemsViews();
        }
    }

    private void loadItemsViews() {
        // Adds at most 50 rows per call, starting at loadedItemsIndex. With 120 artikels, the
        // first call builds 0–49, the second 50–99, the third 100–119, and any later call adds
        // nothing.
        for (int i = 0; i < 50; i++) {
            if (loadedItemsIndex < artikels.size()) {
                final BestandeArtikelComponent bestandeArtikelComponent;

                // The two boolean constructor arguments differ by mode: (true, false) for
                // bestandskorr, (false, true) for umbuchung and (false, false) otherwise.
                if (Objects.equals(title, getString(R.string.bestandskorr)))
                    bestandeArtikelComponent = new BestandeArtikelComponent(artikels.get(loadedItemsIndex),
                            LayoutInflater.from(getBaseContext()), placeHelper, true, false, app);

                else if (Objects.equals(title, getString(R.string.umbuchung)))
                    bestandeArtikelComponent = new BestandeArtikelComponent(artikels.get(loadedItemsIndex),
                            LayoutInflater.from(getBaseContext()), placeHelper, false, true, app);

                else bestandeArtikelComponent = new BestandeArtikelComponent(artikels.get(loadedItemsIndex),
                        LayoutInflater.from(getBaseContext()), placeHelper, false, false, app);

                artikelComponentMap.put(String.valueOf(artikels.get(loadedItemsIndex).getLfdNr()),
                        bestandeArtikelComponent);
                bestandeArtikelComponent.initView();

                // Row clicks matter only in plain view. They create a filter if none exists,
                // replace its place levels with the clicked artikel's places and rebuild the whole
                // list.
                bestandeArtikelComponent.getLayout().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (title == null) {
                            if (settingsBestandeFilter == null) settingsBestandeFilter = new SettingsBestandeFilter();

                            addPlaceToFilterById(bestandeArtikelComponent.getArtikel());
                            fillWarehousesList();
                        }
                    }
                });

                artikelsLayout.addView(bestandeArtikelComponent.getLayout());
                loadedItemsIndex++;
            }
        }
    }

    /**
     * Picks one of four rights filters, based on whether the list holds charges or artikels and on
     * whether a title is set. Each filter removes entries through the iterator, so the caller's
     * list is changed in place.
     */
    private void checkRights(List<Artikel> artikels, boolean isArtikels) {
        ModuleRightsController moduleRightsController = new ModuleRightsController(app);

        Iterator<Artikel> artikelIterator = artikels.iterator();

        // The part title != null && equals("") reduces to an empty title, so this branch covers
        // charges in plain view or with an empty title.
        if (!isArtikels && (title == null || title != null && Objects.equals(title, ""))) {
            checkChargeBestandeRights(artikelIterator, moduleRightsController);
        } else if (!isArtikels) {
            checkChargeRights(artikelIterator, moduleRightsController);
        } else if (title != null && !Objects.equals(title, "")) {
            checkArtikelBestandeRights(artikelIterator, moduleRightsController);
        } else {
            checkArtikelRights(artikelIterator, moduleRightsController);
        }
    }

    /**
     * A charge is kept only if the user has ARTIKEL_CHANGE on its modulId. When modulId is above 0
     * it also needs ARTIKEL_READ. For modulId 0 or below the read check is skipped, but the change
     * check still runs with that id.
     */
    private void checkChargeBestandeRights(Iterator<Artikel> artikelIterator,
                                           ModuleRightsController moduleRightsController) {
        while (artikelIterator.hasNext()) {
            Artikel artikel = artikelIterator.next();
            boolean removeArtikel = false;

            if (artikel.getModulId() > 0 && !moduleRightsController.hasRightOnModulAndRight(artikel.getModulId(), ModuleRightEnum.ARTIKEL_READ))
                removeArtikel = true;
            else if (!moduleRightsController.hasRightOnModulAndRight(artikel.getModulId(), ModuleRightEnum.ARTIKEL_CHANGE))
                removeArtikel = true;

            if (removeArtikel)
                artikelIterator.remove();
        }
    }

    /**
     * Removes a charge only when its modulId is above 0 and the change right on that module is
     * missing. Charges with modulId 0 or below are always kept.
     */
    private void checkChargeRights(Iterator<Artikel> artikelIterator,
                                   ModuleRightsController moduleRightsController) {
        while (artikelIterator.hasNext()) {
            Artikel artikel = artikelIterator.next();
            boolean removeArtikel = false;

            if (artikel.getModulId() > 0 && !moduleRightsController.hasRightOnModulAndRight(artikel.getModulId(), ModuleRightEnum.ARTIKEL_CHANGE))
                removeArtikel = true;

            if (removeArtikel)
                artikelIterator.remove();
        }
    }

    /**
     * An artikel with modulId above 0 needs both the read and the change right on its module. An
     * artikel with modulId 0 that has charges is judged by the module of its first charge. An
     * artikel with modulId 0 and no charges, or with a negative modulId, passes both tests.
     */
    private void checkArtikelRights(Iterator<Artikel> artikelIterator,
                                    ModuleRightsController moduleRightsController) {
        while (artikelIterator.hasNext()) {
            Artikel artikel = artikelIterator.next();
            boolean removeArtikel = false;
            boolean removeCharge = false;

            if (artikel.getModulId() > 0 && (!hasReadRight(artikel.getModulId(), moduleRightsController)
                    || !hasChangeRight(artikel.getModulId(), moduleRightsController)))
                removeArtikel = true;
            if (artikel.getModulId() == 0 && artikel.getCharges() != null && !artikel.getCharges().isEmpty() && (
                    !hasReadRight(artikel.getCharges().get(0).getModulId(), moduleRightsController)
                            || !hasChangeRight(artikel.getCharges().get(0).getModulId(), moduleRightsController)))
                removeCharge = true;

            if (removeArtikel || removeCharge)
                artikelIterator.remove();
        }
    }

    private boolean hasReadRight(int modulId, ModuleRightsController moduleRightsController) {
        return moduleRightsController.hasRightOnModulAndRight(modulId, ModuleRightEnum.ARTIKEL_READ);
    }

    private boolean hasChangeRight(int modulId, ModuleRightsController moduleRightsController) {
        return moduleRightsController.hasRightOnModulAndRight(modulId, ModuleRightEnum.ARTIKEL_CHANGE);
    }

    /**
     * Same structure as checkArtikelRights, but only the change right is required. It is used for
     * artikels whenever a non-empty title is set.
     */
    private void checkArtikelBestandeRights(Iterator<Artikel> artikelIterator,
                                            ModuleRightsController moduleRightsController) {
        while (artikelIterator.hasNext()) {
            Artikel artikel = artikelIterator.next();
            boolean removeArtikel = false;
            boolean removeCharge = false;

            if (artikel.getModulId() > 0 && !hasChangeRight(artikel.getModulId(), moduleRightsController))
                removeArtikel = true;
            if (artikel.getModulId() == 0 && artikel.getCharges() != null && !artikel.getCharges().isEmpty() && (
                    !hasChangeRight(artikel.getCharges().get(0).getModulId(), moduleRightsController)))
                removeCharge = true;

            if (removeArtikel || removeCharge)
                artikelIterator.remove();
        }
    }

    /**
     * Builds the artikel list and the filter description together, and shows the text in
     * filters_text when it is not empty. There are three paths: filter present without a lagerort
     * artikel, lagerort artikel present, or neither.
     */
    private List<Artikel> checkFilters() {
        filterText = "";
        List<Artikel> filteredArtikels = new ArrayList<>();

        // Within this branch the standort, material and barcode lookups run in turn. Each
        // non-skipped step replaces the list from the step before, while their descriptions pile
        // up. With both a place and a material filter active, the list comes from
        // findArtikelsByMat, and the text names both the place and the material.
        if (settingsBestandeFilter != null && lagerortArtikel == null) {
            if (settingsBestandeFilter.hasAtLeastOneStandortActive()) {
                filteredArtikels = btLaDAO.findAllArtikelsByFilteredStandorts(settingsBestandeFilter);
                fillStandortFilterText();
            }

            if (settingsBestandeFilter.getModulFilter() != null && settingsBestandeFilter.getModulFilter().getLfdNr() > 0) {
                filteredArtikels = btLaDAO.findArtikelsByMat(settingsBestandeFilter,
                        settingsBestandeFilter.hasAtLeastOneStandortActive());
                // The material text always starts with the modul name. The art and typ names are
                // added only when their lfdNr is above 0.
                String textToFill = getString(R.string.mat_hierarchy) + ": " + settingsBestandeFilter.getModulFilter().getBezeich();

                if (settingsBestandeFilter.getArtFilter() != null && settingsBestandeFilter.getArtFilter().getLfdNr() > 0)
                    textToFill += ", " + settingsBestandeFilter.getArtFilter().getBezeich();
                if (settingsBestandeFilter.getTypFilter() != null && settingsBestandeFilter.getTypFilter().getLfdNr() > 0)
                    textToFill += ", " + settingsBestandeFilter.getTypFilter().getBezeich();

                fillFilterText(textToFill);
            }

            if (bestandskorrFilterActive) {
                filteredArtikels = btLaDAO.findArtikelsByBarcode(searcher.getText().toString().toUpperCase(),
                        settingsBestandeFilter, settingsBestandeFilter.hasAtLeastOneStandortActive());
                // When the first hit is a charge, the search runs again with the barcode part
                // before the first "C", so the whole artikel appears instead of the single charge.
                // For example, "1234C5" becomes "1234".
                if (filteredArtikels.size() > 0 && filteredArtikels.get(0).getCharge() != null) {
                    String[] arr = filteredArtikels.get(0).getBarcode().split("C");
                    filteredArtikels = btLaDAO.findArtikelsByBarcode(arr[0],
                            settingsBestandeFilter, settingsBestandeFilter.hasAtLeastOneStandortActive());
                }
                // The barcode text is added only when something was found. A barcode search with
                // no hits therefore adds no text of its own.
                if (filteredArtikels.size() > 0)
                    fillFilterText(getString(R.string.barcode) + ": " + searcher.getText().toString());
            }

            // The full list is loaded only when no lookup found anything and no filter text was
            // added. If a place filter matches nothing, its text is still added, so the list stays
            // empty.
            if (filteredArtikels.isEmpty() && filterText.equals(""))
                filteredArtikels = btLaDAO.findAllArtikels();

            // Charges must be attached before checkDate, which reads each artikel's charges.
            findCharges(filteredArtikels);

            // Count filtering runs before date filtering, so checkDate only sees artikels that
            // passed the stock checks.
            filteredArtikels = checkCounts(filteredArtikels);
            filteredArtikels = checkDate(filteredArtikels);
        } else if (lagerortArtikel != null) {
            filteredArtikels.add(lagerortArtikel);
            findCharges(filteredArtikels);
            fillStandortFilterText();
            fillFilterText(getString(R.string.artikel) + ": " + filteredArtikels.get(0).getBezeich());
        } else {
            // With no filter, only a barcode search applies. It follows the same charge-to-artikel
            // second lookup as the filtered branch, but without standort restriction.
            if (bestandskorrFilterActive) {
                // For a charge barcode, search again with the part before the "C"
                filteredArtikels = btLaDAO.findArtikelsByBarcode(searcher.getText().toString().toUpperCase(), null, false);
                if (filteredArtikels.size() > 0 && filteredArtikels.get(0).getCharge() != null) {
                    String[] arr = filteredArtikels.get(0).getBarcode().split("C");
                    filteredArtikels = btLaDAO.findArtikelsByBarcode(arr[0], null, false);
                }
                if (filteredArtikels.size() > 0)
                    fillFilterText(getString(R.string.barcode) + ": " + searcher.getText().toString());
            } else filteredArtikels = btLaDAO.findAllArtikels();

            findCharges(filteredArtikels);
        }

        if (!filterText.equals("")) {
            ((TextView) findViewById(R.id.filters_text)).setText(filterText);
            ((TextView) findViewById(R.id.filters_text)).setVisibility(View.VISIBLE);
        }

        return filteredArtikels;
    }

    /**
     * Unset place levels are passed as 0. The resulting place path is prefixed with the place
     * label and added to the filter text.
     */
    private void fillStandortFilterText() {
        fillFilterText(getString(R.string.place) + ": " + placeHelper.getSubPlacesText(0,
                settingsBestandeFilter.getPlace1() != null ? settingsBestandeFilter.getPlace1().getLfdNr() : 0,
                settingsBestandeFilter.getPlace2() != null ? settingsBestandeFilter.getPlace2().getLfdNr() : 0,
                settingsBestandeFilter.getPlace3() != null ? settingsBestandeFilter.getPlace3().getLfdNr() : 0,
                settingsBestandeFilter.getPlace4() != null ? settingsBestandeFilter.getPlace4().getLfdNr() : 0,
                settingsBestandeFilter.getPlace5() != null ? settingsBestandeFilter.getPlace5().getLfdNr() : 0,
                settingsBestandeFilter.getPlace6() != null ? settingsBestandeFilter.getPlace6().getLfdNr() : 0,
                settingsBestandeFilter.getPlace7() != null ? settingsBestandeFilter.getPlace7().getLfdNr() : 0));
    }

    /**
     * Assigns to each artikel the charges with the same stamm and places
     *
     * @param filteredArtikels artikels
     */
    private void findCharges(List<Artikel> filteredArtikels) {
        // Each artikel's charge list is replaced, not extended. An artikel with etStamm 7 at
        // places (1, 2, 0, 0, 0, 0, 0) gets every loaded charge with etStamm 7 and exactly those
        // seven numbers. The cost grows with the number of artikels times the number of charges.
        for (Artikel artikel : filteredArtikels) {
            List<Artikel> filteredCharges = new ArrayList<>();

            for (Artikel charge : charges) {
                if (charge.getEtStamm() == artikel.getEtStamm() && charge.getStandortNr() == artikel.getStandortNr() &&
                        charge.getStandort2() == artikel.getStandort2() && charge.getStandort3() == artikel.getStandort3() &&
                        charge.getStandort4() == artikel.getStandort4() && charge.getStandort5() == artikel.getStandort5() &&
                        charge.getStandort6() == artikel.getStandort6() && charge.getStandort7() == artikel.getStandort7())
                    filteredCharges.add(charge);
            }

            artikel.setCharges(filteredCharges);
        }
    }

    /**
     * Same matching rule as findCharges, for a single artikel. showUmbuchung uses it because
     * sourceArtikel comes from findArtikel and has no charges attached.
     */
    private void findChargesForSingleArtikel(Artikel filteredArtikel) {
        List<Artikel> filteredCharges = new ArrayList<>();

        for (Artikel charge : charges) {
            if (charge.getEtStamm() == filteredArtikel.getEtStamm() && charge.getStandortNr() == filteredArtikel.getStandortNr() &&
                    charge.getStandort2() == filteredArtikel.getStandort2() && charge.getStandort3() == filteredArtikel.getStandort3() &&
                    charge.getStandort4() == filteredArtikel.getStandort4() && charge.getStandort5() == filteredArtikel.getStandort5() &&
                    charge.getStandort6() == filteredArtikel.getStandort6() && charge.getStandort7() == filteredArtikel.getStandort7())
                filteredCharges.add(charge);
        }

        filteredArtikel.setCharges(filteredCharges);
    }

    /**
     * Keeps artikels with at least one charge expiring on or after dateFrom and, if dateTo is set,
     * on or before dateTo, or, with only dateTo, on or before dateTo. Artikels without charges never
     * match, and break adds each artikel once.
     * If nothing matches, the input list is returned unchanged, so an empty result shows
     * everything.
     */
    private List<Artikel> checkDate(List<Artikel> filteredArtikels) {
        List<Artikel> newFilteredArtikels = new ArrayList<>();

        if (settingsBestandeFilter.getDateFrom() != null) {
            for (int i = 0; i < filteredArtikels.size(); i++) {
                // getCharges() is never null here, because findCharges always sets a list before
                // checkDate runs.
                for (int j = 0; j < filteredArtikels.get(i).getCharges().size(); j++) {
                    if (DateUtils.isDateAfterOrEquals(filteredArtikels.get(i).getCharges().get(j).getAblaufd(),
                            settingsBestandeFilter.getDateFrom())) { // Date higher than dateFrom
                        if (settingsBestandeFilter.getDateTo() != null) { // If dateTo is set
                            if (DateUtils.isDateBeforeOrEquals(filteredArtikels.get(i).getCharges().get(j).getAblaufd(),
                                    settingsBestandeFilter.getDateTo())) { // Date lower than dateTo
                                newFilteredArtikels.add(filteredArtikels.get(i));
                            } else continue; // Date higher than dateTo, check the next charge
                        } else newFilteredArtikels.add(filteredArtikels.get(i));
                        break;
                    }
                }
            }
        } else if (settingsBestandeFilter.getDateTo() != null) {
            for (int i = 0; i < filteredArtikels.size(); i++) {
                for (int j = 0; j < filteredArtikels.get(i).getCharges().size(); j++) {
                    // The arguments are swapped compared with the branch above: this tests that
                    // the charge expires on or before dateTo.
                    if (DateUtils.isDateAfterOrEquals(settingsBestandeFilter.getDateTo(),
                            filteredArtikels.get(i).getCharges().get(j).getAblaufd())) {
                        newFilteredArtikels.add(filteredArtikels.get(i));
                        break;
                    }
                }
            }
        }
        // The date text is added even when no artikel matched. The list is then returned
        // unchanged, but the description still names the dates.
        if (settingsBestandeFilter.getDateFrom() != null && settingsBestandeFilter.getDateTo() != null)
            fillFilterText(getString(R.string.settings_date_from) + ": " + settingsBestandeFilter.getDateFrom() + ", "
                    + getString(R.string.to) + ": " + settingsBestandeFilter.getDateTo());
        else if (settingsBestandeFilter.getDateFrom() != null)
            fillFilterText(getString(R.string.settings_date_from) + ": " + settingsBestandeFilter.getDateFrom());
        else if (settingsBestandeFilter.getDateTo() != null)
            fillFilterText(getString(R.string.to) + ": " + settingsBestandeFilter.getDateTo());

        return newFilteredArtikels.isEmpty() ? filteredArtikels : newFilteredArtikels;
    }

    /**
     * Only the first enabled option applies, in the order mindest, melde, soll. Mindest and melde
     * keep an artikel when the limit is above 0 and at least the stock: mindest 5 with bestand 5
     * is kept. Soll needs the limit to be strictly greater: soll 5 with bestand 5 is dropped.
     * Unlike checkDate, an empty result stays empty.
     */
    private List<Artikel> checkCounts(List<Artikel> filteredArtikels) {
        List<Artikel> newFilteredArtikels = new ArrayList<>();

        if (settingsBestandeFilter.isMindestOption()) {
            for (int i = 0; i < filteredArtikels.size(); i++) {
                if (filteredArtikels.get(i).getMindest() != null && filteredArtikels.get(i).getMindest() > 0 &&
                        filteredArtikels.get(i).getMindest() >= filteredArtikels.get(i).getBestand())
                    newFilteredArtikels.add(filteredArtikels.get(i));
            }
            fillFilterText(getString(R.string.settings_mindest));
        } else if (settingsBestandeFilter.isMeldeOption()) {
            for (int i = 0; i < filteredArtikels.size(); i++) {
                if (filteredArtikels.get(i).getMelde() != null && filteredArtikels.get(i).getMelde() > 0 &&
                        filteredArtikels.get(i).getMelde() >= filteredArtikels.get(i).getBestand())
                    newFilteredArtikels.add(filteredArtikels.get(i));
            }
            fillFilterText(getString(R.string.settings_melde));
        } else if (settingsBestandeFilter.isSollOption()) {
            for (int i = 0; i < filteredArtikels.size(); i++) {
                if (filteredArtikels.get(i).getSoll() != null && filteredArtikels.get(i).getSoll() > 0 &&
                        filteredArtikels.get(i).getSoll() > filteredArtikels.get(i).getBestand())
                    newFilteredArtikels.add(filteredArtikels.get(i));
            }
            fillFilterText(getString(R.string.settings_soll));
        } else return filteredArtikels;

        return newFilteredArtikels;
    }

    private void fillFilterText(String filterTextToAdd) {
        // Empty input is ignored, and later parts are joined with ", ". Adding "A" and then "B"
        // gives "A, B".
        if (!filterTextToAdd.equals("")) {
            if (filterText.equals(""))
                filterText += filterTextToAdd;
            else filterText += ", " + filterTextToAdd;
        }
    }

    private void initSearcher() {
        searcher = (Searcher) findViewById(R.id.deviceSearcher);

        // The adapter is cleared first, and only plain view gets a place suggestion adapter.
        // Umbuchung only changes the hint, and bestandskorr keeps the layout's own hint.
        searcher.setAdapter(null);

        if (title == null) {
            searcher.setHint(R.string.search_place);
            searcher.setAdapter(new PlaceSearchAdapter(this, R.layout.main_menu_list_row));
        } else if (Objects.equals(title, getString(R.string.umbuchung))) {
            searcher.setHint(R.string.search_warehouse);
        }

        searcher.setKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Enter, D-pad center and Tab act only on key-down, so the search does not run
                // twice. The text is upper-cased, sent to the search for the current mode, then
                // cleared, and the key is consumed. All other keys return false and reach the
                // field as usual.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN
                        && (keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_TAB)) {
                    if (Objects.equals(title, getString(R.string.umbuchung)))
                        doUmbuchungSearch(searcher.getText().toString().toUpperCase());
                    else if (Objects.equals(title, getString(R.string.bestandskorr)))
                        doBestandskorrSearch(searcher.getText().toString().toUpperCase());
                    else doPlaceSearch(searcher.getText().toString().toUpperCase());

                    searcher.setText("");
                    return true;
                } else return false;
            }
        });

        searcher.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Suggestion picks matter only in plain view. The old place levels are cleared
                // before the picked place and its parents are set, so no deeper level of an
                // earlier selection remains.
                if (title == null) {
                    Place place = ((Place) searcher.getAdapter().getItem(position));

                    if (place != null) {
                        if (settingsBestandeFilter == null)
                            settingsBestandeFilter = new SettingsBestandeFilter();
                        else removePlacesFromFilter();
                        addPlaceToFilter(place);
                        fillWarehousesList();
                    }
                }
                searcher.setText("");
            }
        });
    }

    /**
     * Waits 300 ms on a background thread. Then, back on the UI thread in onPostExecute, it looks
     * the barcode up again and moves focus into that artikel's row. Focus moves only if the row is
     * already built and in artikelComponentMap; rows beyond the loaded batches get no focus.
     */
    private void findAndFocusArtikelAsync(String barcode) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Short delay before looking up and focusing the artikel
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                Artikel artikel = null;
                List<Artikel> artikelList = btLaDAO.findArtikelsByBarcode(barcode.toUpperCase(), null, false);

                // A charge barcode is resolved to its parent artikel, because rows are keyed by
                // the artikel's lfdNr and not by the charge's.
                if (artikelList != null && !artikelList.isEmpty() && artikelList.get(0).getCharge() != null)
                    artikel = btLaDAO.findArtikelByCharge(artikelList.get(0));
                else if (artikelList != null && !artikelList.isEmpty())
                    artikel = artikelList.get(0);

                if (artikel != null) {
                    BestandeArtikelComponent bestandeArtikelComponent = artikelComponentMap.get(String.valueOf(artikel.getLfdNr()));

                    if (bestandeArtikelComponent != null) {
                        // Artikels with charges get focus on the charge stock field inside
                        // charges_layout. Artikels without charges get focus on their own stock
                        // edit field.
                        if (bestandeArtikelComponent.getArtikel().getCharges().size() > 0)
                            bestandeArtikelComponent.getLayout().findViewById(R.id.charges_layout)
                                    .findViewById(R.id.charge_bestand).requestFocus();
                        else
                            bestandeArtikelComponent.getLayout().findViewById(R.id.bestande_bestand_edit).requestFocus();
                    }
                }
            }
        }.execute();
    }

    /**
     * Clears all seven levels before a new place is applied. Otherwise, switching from a level-5
     * selection to a level-3 place would keep the old levels 4 and 5.
     */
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
     * Fills the filter from the picked level upwards. A level-3 place sets place3, then recurses
     * with its parent to set place2, then place1, where the recursion stops. Levels outside 1–7
     * set nothing. Each cast requires the place object to match its level.
     */
    private void addPlaceToFilter(Place place) {
        // Assign current place, then its parent places recursively
        switch (place.getLevel()) {
            case 1:
                settingsBestandeFilter.setPlace1((Place1) place);
                break;
            case 2:
                settingsBestandeFilter.setPlace2((Place2) place);
                addPlaceToFilter(placeHelper.getParentPlace(place));
                break;
            case 3:
                settingsBestandeFilter.setPlace3((Place3) place);
                addPlaceToFilter(placeHelper.getParentPlace(place));
                break;
            case 4:
                settingsBestandeFilter.setPlace4((Place4) place);
                addPlaceToFilter(placeHelper.getParentPlace(place));
                break;
            case 5:
                settingsBestandeFilter.setPlace5((Place5) place);
                addPlaceToFilter(placeHelper.getParentPlace(place));
                break;
            case 6:
                settingsBestandeFilter.setPlace6((Place6) place);
                addPlaceToFilter(placeHelper.getParentPlace(place));
                break;
            case 7:
                settingsBestandeFilter.setPlace7((Place7) place);
                addPlaceToFilter(placeHelper.getParentPlace(place));
                break;
            default:
                break;
        }
    }

    /**
     * Looks through the whole artikels list, loaded or not, for another entry (different lfdNr)
     * with the same etStamm, a soll set and soll above bestand. Returns true when a destination is
     * left after the check against the displayed row.
     */
    private boolean findDestinationArtikel() {
        boolean res = false;
        int lastPos = -1;

        if (sourceArtikel != null && artikelComponentMap.size() >= 1) {
            for (int i = 0; i < artikels.size(); i++) {
                if (artikels.get(i).getSoll() != null && artikels.get(i).getEtStamm() == sourceArtikel.getEtStamm() &&
                        artikels.get(i).getSoll() > artikels.get(i).getBestand() &&
                        artikels.get(i).getLfdNr() != sourceArtikel.getLfdNr()) {
                    // When the source is a charge and the candidate has charges, the break leaves
                    // only the charge loop, so the scan goes on and the last such candidate wins.
                    // The else branch breaks the outer loop, so there the first candidate wins.
                    if (sourceArtikel.getCharge() != null && artikels.get(i).getCharges().size() > 0) {
                        for (Artikel charge : artikels.get(i).getCharges()) {
                            if (charge.getLfdNr() != sourceArtikel.getLfdNr()) {
                                lastPos = i;
                                destinationArtikel = artikels.get(i);
                                break;
                            }
                        }
                    } else {
                        destinationArtikel = artikels.get(i);
                        lastPos = i;
                        break;
                    }
                }
            }
        }

        // Artikel with same stammnr not shown in the filters, create a layout for it
        if (destinationArtikel != null && !artikelComponentMap.containsKey(String.valueOf(destinationArtikel.getLfdNr()))) {
            // A destination without a row yet gets one built at once, so the transfer can be shown
            // and saved from the list.
            createArtikelLayout(lastPos);
        } else if (destinationArtikel != null && artikelComponentMap.containsKey(String.valueOf(destinationArtikel.getLfdNr()))) {
            // Artikel already displayed, check if its values are still the same
            Artikel changedArtikel = artikelComponentMap.get(String.valueOf(destinationArtikel.getLfdNr())).getArtikel();
            if (changedArtikel.getSoll() != null && changedArtikel.getEtStamm() == sourceArtikel.getEtStamm() &&
                    changedArtikel.getSoll() > changedArtikel.getBestand() &&
                    changedArtikel.getLfdNr() != sourceArtikel.getLfdNr()) {
                destinationArtikel = changedArtikel;
            } else destinationArtikel = null;
        }

        if (destinationArtikel != null) res = true;

        return res;
    }

    private BestandeArtikelComponent createArtikelLayout(int position) {
        final BestandeArtikelComponent bestandeArtikelComponent;

        // Always uses the umbuchung row configuration (false, true), since only
        // findDestinationArtikel calls this.
        bestandeArtikelComponent = new BestandeArtikelComponent(artikels.get(position),
                LayoutInflater.from(getBaseContext()), placeHelper, false, true, app);

        artikelComponentMap.put(String.valueOf(artikels.get(position).getLfdNr()),
                bestandeArtikelComponent);
        bestandeArtikelComponent.initView();

        bestandeArtikelComponent.getLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (title == null) {
                    if (settingsBestandeFilter == null)
                        settingsBestandeFilter = new SettingsBestandeFilter();

                    addPlaceToFilterById(bestandeArtikelComponent.getArtikel());
                    fillWarehousesList();
                }
            }
        });

        artikelsLayout.addView(bestandeArtikelComponent.getLayout());
        // Moving the artikel to index loadedItemsIndex - 1 keeps the rule that the first
        // loadedItemsIndex entries are the built rows, so loadItemsViews will not build it a
        // second time. With 50 rows loaded and position 120, the row is appended, the index
        // becomes 51, the artikel moves to index 50, and the former entries 50–119 shift to
        // 51–120.
        loadedItemsIndex++;
        artikels.remove(position);
        artikels.add(loadedItemsIndex - 1, bestandeArtikelComponent.getArtikel());

        return bestandeArtikelComponent;
    }

    /**
     * Empfängt geänderte Artikel aus der Umbuchung und aktualisiert deren Anzeige
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only in umbuchung mode, the only mode that registers this receiver.
            if (Objects.equals(title, getString(R.string.umbuchung))) {
                BestandeArtikelComponent bestandeArtikelComponent;
                Artikel changedArtikel = (Artikel) intent.getSerializableExtra("artikel");

                bestandeArtikelComponent = artikelComponentMap.get(String.valueOf(changedArtikel.getLfdNr()));
                if (bestandeArtikelComponent != null) {
                    // The index is read before initView. The child at that index is then replaced
                    // with getLayout(), so the updated row keeps its place in the list.
                    int layoutPosition = artikelsLayout.indexOfChild(bestandeArtikelComponent.getLayout());
                    bestandeArtikelComponent.setArtikel(changedArtikel);
                    bestandeArtikelComponent.setUmbuchung(true);
                    bestandeArtikelComponent.initView();
                    artikelsLayout.removeViewAt(layoutPosition);
                    artikelsLayout.addView(bestandeArtikelComponent.getLayout(), layoutPosition);
                    artikelsLayout.invalidate();
                }

                if (intent.getSerializableExtra("newCharge") != null) {
                    Artikel newCharge = (Artikel) intent.getSerializableExtra("newCharge");
                    boolean replaced = false;
                    // Lookup by lfdNr keeps one entry per charge. A repeated broadcast for the
                    // same charge overwrites the stored one at its old position, so the insert
                    // order does not change.
                    for (int i = 0; i < newCharges.size(); i++) { // Replace an already stored charge with the same lfdNr
                        if (newCharges.get(i).getLfdNr() == newCharge.getLfdNr()) {
                            newCharges.remove(i);
                            newCharges.add(i, newCharge);
                            replaced = true;
                            break;
                        }
                    }
                    if (!replaced) newCharges.add(newCharge); // If not stored yet
                }
            }
        }
    };

    /**
     * Startet Umbuchung für zwei definierte Artikel
     */
    private void showUmbuchung() {
        // Runs only after findDestinationArtikel has succeeded. The source gets its charges
        // attached here, and both artikels are passed to UmbuchungActivity as Serializable extras.
        if (destinationArtikel != null) {
            Intent intent = new Intent(this, UmbuchungActivity.class);
            findChargesForSingleArtikel(sourceArtikel);
            intent.putExtra("source", sourceArtikel);
            intent.putExtra("destination", destinationArtikel);
            startActivity(intent);
        }
    }

    @Override
    public void handleScannerData(List<String> dataList) {
        // Only the first scanned value is used. The dispatch matches the searcher's key listener,
        // and the field is cleared afterwards.
        if (!dataList.isEmpty()) {
            if (Objects.equals(title, getString(R.string.umbuchung)))
                doUmbuchungSearch(dataList.get(0).toUpperCase());
            else if (Objects.equals(title, getString(R.string.bestandskorr)))
                doBestandskorrSearch(dataList.get(0).toUpperCase());
            else doPlaceSearch(dataList.get(0).toUpperCase());
            searcher.setText("");
        }
    }

    private void doUmbuchungSearch(String barcode) {
        // findArtikel is called once in the check and once more for the assignment. Both calls
        // must return the same artikel.
        if (btLaDAO.checkIfBarcodeExists(barcode) && btLaDAO.findArtikel(barcode) != null) {
            sourceArtikel = btLaDAO.findArtikel(barcode);

            // The transfer is refused when the artikel needs charges (getChargen() > 0) but the
            // barcode did not resolve to a charge, when a charge fails DateUtils.checkInterval on
            // its expiry date, or when no destination is found. Short-circuit evaluation means
            // findDestinationArtikel runs only if the first two checks pass.
            if ((sourceArtikel.getChargen() > 0 && sourceArtikel.getCharge() == null) ||
                    (sourceArtikel.getCharge() != null &&
                            !DateUtils.checkInterval(sourceArtikel.getAblaufd())) ||
                    (!findDestinationArtikel())) {
                Toaster.show(this, getString(R.string.cant_assign_item));
                searcher.setText("");
            } else if (findDestinationArtikel() && sourceArtikel != null) {
                showUmbuchung();
            }
        } else {
            Toaster.show(this, getString(R.string.device_barcode_not_found_toast));
            searcher.setText("");
        }
    }

    private void doBestandskorrSearch(final String barcode) {
        // A known barcode switches on barcode filtering, rebuilds the list narrowed to the
        // searcher's text and then focuses the matching row. An unknown barcode only shows a toast
        // and leaves the list as it was.
        if (btLaDAO.checkIfBarcodeExists(barcode)) {
            bestandskorrFilterActive = true;
            fillWarehousesList();
            findAndFocusArtikelAsync(barcode);
        } else
            Toaster.show(this, getString(R.string.device_barcode_not_found_toast));
    }

    /**
     * A found place replaces the filter's place levels and rebuilds the list. An unknown non-empty
     * text shows a toast. An empty text, such as Enter on a blank field, just rebuilds the list
     * with the current filter.
     */
    private void doPlaceSearch(String searchText) {
        Place place = searcher.searchPlace(searchText.toUpperCase());

        if (place != null) {
            if (settingsBestandeFilter == null)
                settingsBestandeFilter = new SettingsBestandeFilter();
            else removePlacesFromFilter();
            addPlaceToFilter(place);
            fillWarehousesList();
        } else if (!searchText.equals(""))
            Toaster.show(this, getString(R.string.search_data_not_found, searchText));
        else fillWarehousesList();
    }

    private void initScrollView() {
        scrollView = (ScrollView) findViewById(R.id.bestande_scroll);

        final ViewTreeObserver observer = scrollView.getViewTreeObserver();
        observer.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // The last child of the ScrollView holds all rows. The bottom is reached when its
                // height minus the viewport height minus the scroll offset is exactly 0.
                View view = scrollView.getChildAt(scrollView.getChildCount() - 1);

                // Check if user reached the bottom of the ScrollView
                if (view.getHeight() - scrollView.getHeight() - scrollView.getScrollY() == 0) {
                    // loadedItemsIndex never goes above artikels.size(), so this always calls
                    // loadItemsViews. When every row is built, that call adds nothing.
                    if (loadedItemsIndex <= artikels.size())
                        loadItemsViews();
                }
            }
        });
    }

    private void onSave()
    {
        // Saves according to the mode, then starts a new instance with the current filter and
        // lagerort artikel. No title or function flag is passed, so that instance opens in plain
        // view with freshly loaded stock.
        if (Objects.equals(title, getString(R.string.umbuchung)))
            doUmbuchSave();
        else if (Objects.equals(title, getString(R.string.bestandskorr)))
            doBestandskorrSave();

        Intent bestandIntent = new Intent(this, BestandeActivity.class);
        if (lagerortArtikel != null) {
            bestandIntent.putExtra(LAGERORT_INTENT, lagerortArtikel);
            bestandIntent.putExtra(IS_LAGERORT_INTENT, true);
        }
        bestandIntent.putExtra(FILTER_INTENT, settingsBestandeFilter);
        startActivity(bestandIntent);
    }

    private void doBestandskorrSave() {
        // Writes only rows that have been built. An artikel or charge is written when its bestand
        // differs from oldBestand, and each write is tagged with the bestandskorr label.
        for (Map.Entry<String, BestandeArtikelComponent> artikel : artikelComponentMap.entrySet()) {
            // Check if bestand for Artikel is same
            Artikel artikel1 = artikel.getValue().getArtikel();
            if (artikel1.getOldBestand() != artikel1.getBestand()) {
                btLaDAO.updateFromBestande(artikel1, getString(R.string.bestandskorr));
            }

            // Check if bestand for all charges in this Artikel is same
            if (artikel1.getCharges() != null && artikel1.getCharges().size() > 0) {
                for (Artikel charge : artikel1.getCharges()) {
                    if (charge.getOldBestand() != charge.getBestand())
                        btLaDAO.updateFromBestande(charge, getString(R.string.bestandskorr));
                }
            }
        }
    }

    private void doUmbuchSave() {
        for (Map.Entry<String, BestandeArtikelComponent> artikel : artikelComponentMap.entrySet()) {
            Artikel artikel1 = artikel.getValue().getArtikel();

            // Only rows with a positive transfer amount and a chosen source are booked. Rows the
            // user did not touch are skipped.
            if (artikel1.getDestinationMenge() > 0 && artikel1.getSourceArtikel() != null) {
                // Different source charge selected
                if (artikel1.getSourceArtikel().getCharge() != null) {
                    Artikel artikelSource = artikel1.getSourceArtikel();
                    artikelSource.setBestand(artikelSource.getBestand() - artikel1.getDestinationMenge());
                    artikelSource.setDestinationMenge(artikel1.getDestinationMenge() * -1);

                    for (int i = 0; i < artikel1.getCharges().size(); i++) {
                        if (artikel1.getCharges().get(i).getCharge().equals(artikelSource.getCharge())) {
                            artikel1.getCharges().get(i).setBestand(artikel1.getCharges().get(i).getBestand() + artikel1.getDestinationMenge());
                            artikel1.getCharges().get(i).setDestinationMenge(artikel1.getDestinationMenge());
                            btLaDAO.updateFromBestande(artikel1.getCharges().get(i), getString(R.string.umbuchung));
                            break;
                        }
                    }
                    btLaDAO.updateFromBestande(artikelSource, getString(R.string.umbuchung));
                } else {
                    // Without source charges, the destination artikel gets the amount and the
                    // source artikel loses it. Both are written with the umbuchung label.
                    artikel1.setBestand(artikel1.getBestand() + artikel1.getDestinationMenge());
                    btLaDAO.updateFromBestande(artikel1, getString(R.string.umbuchung));

                    Artikel artikelSource = artikel1.getSourceArtikel();
                    artikelSource.setBestand(artikelSource.getBestand() - artikel1.getDestinationMenge());
                    artikelSource.setDestinationMenge(artikel1.getDestinationMenge() * -1);
                    btLaDAO.updateFromBestande(artikelSource, getString(R.string.umbuchung));

                    // The loop continues with the next entry after a non-charge transfer.
                }
            }
        }

        // New charges are inserted only after all stock updates of the loop.
        if (newCharges.size() > 0) {
            for (Artikel artikel : newCharges)
                btLaDAO.insert(artikel);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The scanner is registered here and released in onPause, so scans reach only the activity
        // in the foreground.
        app.getExternalScannerService().registerExternalScanner(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.getExternalScannerService().unregisterExternalScanner(this);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Function screens with unsaved changes ask through CancelChangesDialog, and OK then
        // performs the normal back. Other screens with changes go back directly. Without changes,
        // a non-function screen opens MainMenuActivity instead of going back.
        if (isDirty()) {
            DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!isFunc)
                        startActivity(new Intent(BestandeActivity.this, MainMenuActivity.class));
                    else BestandeActivity.super.onBackPressed();
                }
            };
            if (isFunc)
                new CancelChangesDialog(this, okClickListener, null).show();
            else BestandeActivity.super.onBackPressed();
        } else if (!isFunc)
            startActivity(new Intent(this, MainMenuActivity.class));
        else super.onBackPressed();
    }

    /**
     * Bestandskorr compares newCount with bestand for the built rows and their charges. Umbuchung
     * checks the isUmbuchung flag of every artikel in the list. Every other mode is never dirty.
     */
    private boolean isDirty() {
        if (Objects.equals(title, getString(R.string.bestandskorr))) {
            for (Map.Entry<String, BestandeArtikelComponent> artikel : artikelComponentMap.entrySet()) {
                // Check if bestand for Artikel is same
                Artikel artikel1 = artikel.getValue().getArtikel();
                if (artikel1.getNewCount() != artikel1.getBestand()) return true;

                // Check if bestand for all charges in this Artikel is same
                if (artikel1.getCharges() != null && artikel1.getCharges().size() > 0) {
                    for (Artikel charge : artikel1.getCharges()) {
                        if (charge.getNewCount() != charge.getBestand()) return true;
                    }
                }
            }
        } else if (Objects.equals(title, getString(R.string.umbuchung))) {
            for (Artikel artikel : artikels) {
                if (artikel.isUmbuchung()) return true;
            }
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Function screens get the settings menu. Screens started with the lagerort flag get the
        // lagerort menu, and all others get the default menu.
        if (isFunc) getMenuInflater().inflate(R.menu.bestande_settings_menu, menu);
        else if (getIntent().getBooleanExtra(IS_LAGERORT_INTENT, false))
            getMenuInflater().inflate(R.menu.bestande_lagerort_menu, menu);
        else getMenuInflater().inflate(R.menu.bestande_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        ModuleRightsController moduleRightsController = new ModuleRightsController(app);

        // The filter is handed to SettingsBestandeActivity as it is, and may be null.
        if (id == R.id.action_settings) {
            Intent filterIntent = new Intent(this, SettingsBestandeActivity.class);
            filterIntent.putExtra(FILTER_INTENT, settingsBestandeFilter);
            startActivity(filterIntent);
        } else if (id == R.id.action_bestandskorr && moduleRightsController.hasRightAtLeastOnOneModule(ModuleRightEnum.ARTIKEL_CHANGE)) {
            Intent bestandskorrIntent = new Intent(this, BestandeActivity.class);
            bestandskorrIntent.putExtra(IS_FUNC_INTENT, true);
            bestandskorrIntent.putExtra(TITLE_INTENT, getString(R.string.bestandskorr));
            bestandskorrIntent.putExtra(FILTER_INTENT, settingsBestandeFilter);
            bestandskorrIntent.putExtra(ICON_INTENT, R.drawable.ico_bestandskorr);
            if (getIntent().getBooleanExtra(IS_LAGERORT_INTENT, false))
                bestandskorrIntent.putExtra(LAGERORT_INTENT, lagerortArtikel);
            startActivity(bestandskorrIntent);
        } else if (id == R.id.action_umbuchung && moduleRightsController.hasRightAtLeastOnOneModule(ModuleRightEnum.ARTIKEL_CHANGE)) {
            Intent bestandskorrIntent = new Intent(this, BestandeActivity.class);
            bestandskorrIntent.putExtra(IS_FUNC_INTENT, true);
            bestandskorrIntent.putExtra(TITLE_INTENT, getString(R.string.umbuchung));
            bestandskorrIntent.putExtra(ICON_INTENT, R.drawable.ico_umbuchung);
            bestandskorrIntent.putExtra(FILTER_INTENT, settingsBestandeFilter);
            startActivity(bestandskorrIntent);
        } else if (id == R.id.action_save) {
            onSave();
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_open) {
            Intent lagerortIntent = new Intent(this, LagerortActivity.class);

            lagerortIntent.putExtra(LAGERORT_INTENT, lagerortArtikel);
            lagerortIntent.putExtra(FILTER_INTENT, settingsBestandeFilter);
            startActivity(lagerortIntent);
        }

        return super.onOptionsItemSelected(item);
    }
}
