/*
 * Drives the screen for a single order (Auftrag). init loads the order's parts. For each part it
 * builds an AuftragComponent that holds the articles matching the part and the current place
 * filter, and publishes them through LiveData. A scanned or typed key is matched against every
 * component's article barcodes and RFIDs: a match adds to that component's count, and no match
 * posts a toast instead. onSave books every part whose actual count fell below its initial count.
 * It lowers article stock, raises the part's Ist, inserts one Ausrueck header with its article
 * rows, and then posts the save status. init must run first, because the component map is filled
 * only there.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.auftragActivity;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.AuftragComponent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AuftragTeileDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AusrueckArticleDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AusrueckDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Artikel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Auftrag;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.AuftragTeile;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Ausrueck;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.AusrueckArticle;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PlaceFilter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class AuftragViewModel extends ViewModel {

    private final GalnenorApp app;
    private final BtLaDAO btLaDAO;
    private final AuftragTeileDAO auftragTeileDAO;
    private final AusrueckDAO ausrueckDAO;
    private final AusrueckArticleDAO ausrueckArticleDAO;
    private final PlaceHelper placeHelper;

    /**
     * Holds the component list, which is posted once per load in the order the DAO returned the
     * parts.
     */
    private final MutableLiveData<List<AuftragComponent>> auftragComponents = new MutableLiveData<>();
    private final MutableLiveData<String> toastMessage = new MutableLiveData<>();
    private final MutableLiveData<Boolean> saveStatus = new MutableLiveData<>();

    private Auftrag auftrag;
    private PlaceFilter placeFilter;
    /**
     * Keyed by the part's lfdNr as text. If two parts shared an lfdNr, the map would keep only the
     * last one while the posted list kept both. Search, validation and save all iterate this map,
     * not the list.
     */
    private Map<String, AuftragComponent> auftragComponentMap = new HashMap<>();

    public AuftragViewModel(GalnenorApp app, BtLaDAO btLaDAO, AuftragTeileDAO auftragTeileDAO, AusrueckDAO ausrueckDAO, AusrueckArticleDAO ausrueckArticleDAO, PlaceHelper placeHelper) {
        this.app = app;
        this.btLaDAO = btLaDAO;
        this.auftragTeileDAO = auftragTeileDAO;
        this.ausrueckDAO = ausrueckDAO;
        this.ausrueckArticleDAO = ausrueckArticleDAO;
        this.placeHelper = placeHelper;
    }

    /**
     * Must be called before any search or save. The map is never cleared, so a second call adds to
     * or overwrites entries from the first one.
     */
    public void init(Auftrag auftrag, PlaceFilter placeFilter, AuftragActivity activity) {
        this.auftrag = auftrag;
        this.placeFilter = placeFilter;
        loadAuftragComponents(activity);
    }

    private void loadAuftragComponents(AuftragActivity activity) {
        // Needs init to have set auftrag; the parts are looked up by the order's lfdNr.
        List<AuftragTeile> teileList = auftragTeileDAO.findByAuftrag(auftrag.getLfdNr());
        List<AuftragComponent> components = new ArrayList<>();
        for (AuftragTeile teile : teileList) {
            List<Artikel> artikels = btLaDAO.findArtikelsByBmTeile(teile.getBmTeile(), placeFilter);
            // The component inflates its views with the activity's inflater, so each component is
            // tied to that activity's views.
            AuftragComponent component = new AuftragComponent(teile, activity.getLayoutInflater(), artikels);
            component.initView(app, placeHelper);
            auftragComponentMap.put(String.valueOf(teile.getLfdNr()), component);
            components.add(component);
        }
        // postValue can be called from any thread; observers receive the list later on the main
        // thread.
        auftragComponents.postValue(components);
    }

    /**
     * Linear scan of every component's articles. A code is compared with both the barcode and the
     * RFID, and Objects.equals tolerates null fields. If a code occurs in several components,
     * whichever HashMap iteration reaches first wins. Returns null when nothing matches.
     */
    public AuftragComponent searchAuftragComponentsForBarcode(String code) {
        for (AuftragComponent component : auftragComponentMap.values()) {
            for (Artikel artikel : component.getArtikels()) {
                if (Objects.equals(artikel.getBarcode(), code) || Objects.equals(artikel.getRfId(), code)) {
                    return component;
                }
            }
        }
        return null;
    }

    public void handleSearchKey(Context context, String key) {
        // The key is upper-cased before every lookup, so "ab12" is matched as "AB12". A stored
        // code in lower case can therefore never match.
        AuftragComponent component = searchAuftragComponentsForBarcode(key.toUpperCase());
        if (component == null) {
            Artikel artikel = btLaDAO.findArtikel(key.toUpperCase());
            // The article exists but carries batches (Chargen above 0), so it cannot be counted
            // without a batch. Any other miss, including an unknown article, gets the not-found
            // message.
            if (artikel != null && artikel.getChargen().intValue() > 0) {
                notifyToastMessage(context.getString(R.string.charge_must_be_selected));
            } else {
                notifyToastMessage(context.getString(R.string.device_barcode_not_found_toast));
            }
        } else {
            component.addToCount(key.toUpperCase());
        }
    }

    /**
     * True as soon as any component's actual count is negative; false when the map is empty.
     */
    public boolean hasIncorrectAmounts() {
        for (AuftragComponent component : auftragComponentMap.values()) {
            if (component.getAuftragActualCount() < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing is inserted and no save status is posted when no component changed. Parts and stock
     * are already updated before the header row is inserted.
     */
    public void onSave(String text) {
        List<AusrueckArticle> list = new ArrayList<>();
        if (processAuftragComponents(list, text)) {
            Ausrueck ausrueck = createAusrueck();
            ausrueckDAO.insert(ausrueck);
            // Article numbers continue from the current maximum. With a maximum of 40, three
            // articles get 41, 42 and 43.
            int maxLfdNr = app.getColumnValueGenerator().getMaxLfdNr("AUSRUECK_ART");
            for (AusrueckArticle article : list) {
                // Uses the header number set in createAusrueck, so every article row points to the
                // header inserted just above.
                article.setParentlfdNr(ausrueck.getLfdNr());
                article.setLfdNr(++maxLfdNr);
                ausrueckArticleDAO.insert(article);
            }
            notifySaveStatus();
        }
    }

    private boolean processAuftragComponents(List<AusrueckArticle> list, String text) {
        boolean changed = false;
        for (AuftragComponent component : auftragComponentMap.values()) {
            // Only parts whose count dropped are booked, and the drop is added to Ist. With
            // initial 5 and actual 2, Ist grows by 3 and the part is written back.
            if (component.getAuftragActualCount() < component.getAuftragInitialCount()) {
                addAusrueckArticles(component, list);
                AuftragTeile auftragTeile = component.getAuftragTeile();
                auftragTeile.setIst(auftragTeile.getIst() + (component.getAuftragInitialCount() - component.getAuftragActualCount()));
                auftragTeileDAO.update(auftragTeile);
                changed = true;
            }
        }
        return changed;
    }

    private Ausrueck createAusrueck() {
        Ausrueck ausrueck = new Ausrueck();
        // The header number is the current maximum of AUSRUECK plus one, and the header is linked
        // to this order's lfdNr.
        ausrueck.setLfdNr(app.getColumnValueGenerator().getMaxLfdNr("AUSRUECK") + 1);
        ausrueck.setAuftragn(auftrag.getLfdNr());
        ausrueck.setIsA(5);
        return ausrueck;
    }

    private void addAusrueckArticles(AuftragComponent component, List<AusrueckArticle> list) {
        for (Artikel artikel : component.getArtikels()) {
            // A null result means nothing was taken for this barcode, and the article is skipped.
            Double newCountFromWarehouse = component.getNewCountFromWarehouse(artikel.getBarcode());
            if (newCountFromWarehouse != null) {
                // Stock is reduced by the taken amount and written without a log entry. For
                // example, stock 10 with 3 taken becomes 7.
                artikel.setBestand(artikel.getBestand() - newCountFromWarehouse);
                btLaDAO.updateFromBestandeWithoutLog(artikel);
                AusrueckArticle article = new AusrueckArticle();
                article.setBtLa(artikel.getLfdNr());
                article.setMengeLager(newCountFromWarehouse);
                article.setPos(artikel.getEtStamm());
                // The location UUID is resolved from the article's seven location columns.
                article.setStandortUUID(placeHelper.getLowestPlaceUUID(artikel.getStandortNr(), artikel.getStandort2(), artikel.getStandort3(), artikel.getStandort4(), artikel.getStandort5(), artikel.getStandort6(), artikel.getStandort7()));
                list.add(article);
            }
        }
    }

    /**
     * Unlike the other getters, this returns the mutable type, so callers can also post to it.
     */
    public MutableLiveData<List<AuftragComponent>> getAuftragComponents() {
        return auftragComponents;
    }

    /**
     * Delegates to the app's external scanner service. It is paired with unregisterScanner for the
     * same activity.
     */
    public void registerScanner(AuftragActivity activity) {
        app.getExternalScannerService().registerExternalScanner(activity);
    }

    public void unregisterScanner(AuftragActivity activity) {
        app.getExternalScannerService().unregisterExternalScanner(activity);
    }

    public LiveData<String> getToastMessage() {
        return toastMessage;
    }

    public void notifyToastMessage(String message) {
        toastMessage.postValue(message);
    }

    public LiveData<Boolean> getSaveStatus() {
        return saveStatus;
    }

    public void notifySaveStatus() {
        saveStatus.postValue(true);
    }

    /**
     * Returns the internal map itself, so changes made by a caller affect search and save.
     */
    public Map<String, AuftragComponent> getAuftragComponentMap() {
        return auftragComponentMap;
    }
}
