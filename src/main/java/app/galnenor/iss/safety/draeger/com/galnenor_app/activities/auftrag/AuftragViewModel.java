/*
 * Holds the parts of one Auftrag and turns the quantities scanned for them into stock withdrawals.
 * init loads each AuftragTeile with the articles that match it under the place filter, wraps them
 * in AuftragComponent objects and keeps these in a map keyed by part number, which search,
 * validation and save all read. handleSearchKey adds a scanned code to the first component that
 * lists it. onSave then lowers article stock, raises each part's Ist by the amount taken, and
 * writes one Ausrueck header with an AusrueckArticle for each article taken. Results reach the
 * activity through LiveData for the component list, the toast text and the finished save.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.auftrag;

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
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.BtLa;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.PlaceFilter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class AuftragViewModel extends ViewModel {
    private final MutableLiveData<List<AuftragComponent>> auftragComponents = new MutableLiveData<>();
    private final MutableLiveData<String> toastMessage = new MutableLiveData<>();
    private final MutableLiveData<Boolean> saveStatus = new MutableLiveData<>();
    /**
     * Keyed by String.valueOf of the part's lfdNr. Two parts with the same number would leave only
     * the last one in the map, while both stay in the posted list.
     */
    private final Map<String, AuftragComponent> auftragComponentMap = new HashMap<>();
    private final GalnenorApp app;
    private final BtLaDAO btLaDAO;
    private final AuftragTeileDAO auftragTeileDAO;
    private final AusrueckDAO ausrueckDAO;
    private final AusrueckArticleDAO ausrueckArticleDAO;
    private final PlaceHelper placeHelper;

    private Auftrag auftrag;
    private PlaceFilter placeFilter;


    public AuftragViewModel(GalnenorApp app,
                            BtLaDAO btLaDAO,
                            AuftragTeileDAO auftragTeileDAO,
                            AusrueckDAO ausrueckDAO,
                            AusrueckArticleDAO ausrueckArticleDAO,
                            PlaceHelper placeHelper) {
        this.app = app;
        this.btLaDAO = btLaDAO;
        this.auftragTeileDAO = auftragTeileDAO;
        this.ausrueckDAO = ausrueckDAO;
        this.ausrueckArticleDAO = ausrueckArticleDAO;
        this.placeHelper = placeHelper;

    }

    public void init(Auftrag auftrag, PlaceFilter placeFilter, AuftragActivity context) {
        this.auftrag = auftrag;
        this.placeFilter = placeFilter;
        loadAuftragComponents(context);
    }



    /**
     * All DAO reads run synchronously on the calling thread; only the finished list is posted.
     */
    private void loadAuftragComponents(AuftragActivity context) {
        List<AuftragTeile> auftragTeileList = auftragTeileDAO.findByAuftrag(auftrag.getLfdNr());
        List<AuftragComponent> list = new ArrayList<>();
        for (AuftragTeile auftragTeile : auftragTeileList) {
            List<Artikel> artikelList = btLaDAO.findArtikelsByBmTeile(auftragTeile.getBmTeile(), placeFilter);
            AuftragComponent component = new AuftragComponent(auftragTeile, context.getLayoutInflater(), artikelList);
            component.initView(app, placeHelper);
            auftragComponentMap.put(String.valueOf(auftragTeile.getLfdNr()), component);
            list.add(component);
        }
        auftragComponents.postValue(list);
    }

    /**
     * Returns the first component that has an article whose barcode or RFID equals the code
     * exactly, or null. HashMap iteration order decides which component wins when several list the
     * same code.
     */
    public AuftragComponent searchAuftragComponentsForBarcode(String barcode) {
        for (AuftragComponent component : auftragComponentMap.values()) {
            for (Artikel artikel : component.getArtikels()) {
                if (Objects.equals(artikel.getBarcode(), barcode) || Objects.equals(artikel.getRfId(), barcode)) {
                    return component;
                }
            }
        }
        return null;
    }

    public void handleSearchKey(Context context, String barcodeInput) {
        // The code is upper-cased before the exact comparison in the search; handleScannerData has
        // already upper-cased scanned codes, and this covers typed ones too.
        String barcode = barcodeInput.toUpperCase();
        AuftragComponent foundComponent = searchAuftragComponentsForBarcode(barcode);

        // A code outside this Auftrag gets one of two toasts: a known article with chargen above
        // zero needs a charge chosen, and anything else counts as not found.
        if (foundComponent == null) {
            Artikel artikel = btLaDAO.findArtikel(barcode);
            if (artikel != null && artikel.getChargen() > 0) {
                notifyToastMessage(context.getString(R.string.charge_must_be_selected));
            } else {
                notifyToastMessage(context.getString(R.string.device_barcode_not_found_toast));
            }
        } else {
            foundComponent.addToCount(barcode);
        }
    }

    /**
     * True as soon as any component's actual count is below zero; the activity then asks for
     * confirmation before saving.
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
     * Nothing is written unless at least one component had an actual count below its initial
     * count. Otherwise no save status is posted and the screen stays open.
     */
    public void onSave() {
        List<AusrueckArticle> ausrueckArticleList = new ArrayList<>();

        if (processAuftragComponents(ausrueckArticleList)) {
            Ausrueck ausrueck = createAusrueck();
            ausrueckDAO.insert(ausrueck);

            // Article numbers continue from the table maximum. With a maximum of 40 and three
            // articles, they get 41, 42 and 43, all pointing at the header inserted just before.
            int return_int = app.getColumnValueGenerator().getMaxLfdNr("AUSRUECK_ART");
            for (AusrueckArticle o : ausrueckArticleList) {
                o.setParentlfdNr(ausrueck.getLfdNr());
                o.setLfdNr(++return_int);
                ausrueckArticleDAO.insert(o);
            }

            notifySaveStatus();
        }
    }

    /**
     * Each component whose actual count is below its initial count first books its taken articles,
     * then raises the part's Ist by the difference. For example, initial 10, actual 4 and Ist 2
     * give an Ist of 8. Returns whether any part changed.
     */
    private boolean processAuftragComponents(List<AusrueckArticle> ausrueckArticleList) {
        boolean hasChanges = false;

        for (AuftragComponent auftragComponent : auftragComponentMap.values()) {
            if (auftragComponent.getAuftragActualCount() < auftragComponent.getAuftragInitialCount()) {
                addAusrueckArticles(auftragComponent, ausrueckArticleList);
                AuftragTeile auftragTeile = auftragComponent.getAuftragTeile();

                double diff = auftragComponent.getAuftragInitialCount() - auftragComponent.getAuftragActualCount();
                double result = auftragTeile.getIst() + diff;
                auftragTeile.setIst(result);
                auftragTeileDAO.update(auftragTeile);
                hasChanges = true;
            }
        }

        return hasChanges;
    }

    private Ausrueck createAusrueck() {
        Ausrueck ausrueck = new Ausrueck();
        // The header number is the AUSRUECK maximum plus one, read at save time.
        ausrueck.setLfdNr(app.getColumnValueGenerator().getMaxLfdNr("AUSRUECK") + 1);
        ausrueck.setAuftragn(auftrag.getLfdNr());
        ausrueck.setIsA(5);
        return ausrueck;
    }

    /**
     * Only articles with a non-null count taken from the warehouse are booked. Each one has its
     * stock lowered by that count and its verwOrt checked, is saved without a log entry, and gets
     * an AusrueckArticle placed at the lowest of its seven place levels.
     */
    private void addAusrueckArticles(AuftragComponent component, List<AusrueckArticle> ausrueckArticleList) {
        for (Artikel artikel : component.getArtikels()) {
            boolean has_chargen = artikel.getCharge() != null && !Objects.equals(artikel.getCharge(), "");
            Double newCountFromWarehouse = component.getNewCountFromWarehouse(artikel.getBarcode());

            if (newCountFromWarehouse != null) {
                artikel.setBestand(artikel.getBestand() - newCountFromWarehouse);
                // An article that has no charge, has no soll, mindest or melde, and is down to
                // zero or below (stock 5 minus 5 taken, say) gets verwOrt 99. Every other case
                // checks the parent warehouse record instead.
                if (!has_chargen && canUpdateEmptyVerwOrt(artikel) && artikel.getBestand() <= 0) {
                    artikel.setVerwOrt(99);
                }else{
                    updateParent(artikel);
                }
                btLaDAO.updateFromBestandeWithoutLog(artikel);

                AusrueckArticle ausrueckArticle = new AusrueckArticle();
                ausrueckArticle.setBtLa(artikel.getLfdNr());
                ausrueckArticle.setMengeLager(newCountFromWarehouse);
                ausrueckArticle.setPos(artikel.getEtStamm());
                ausrueckArticle.setStandortUUID(placeHelper.getLowestPlaceUUID(
                        artikel.getStandortNr(),
                        artikel.getStandort2(),
                        artikel.getStandort3(),
                        artikel.getStandort4(),
                        artikel.getStandort5(),
                        artikel.getStandort6(),
                        artikel.getStandort7()
                ));
                ausrueckArticleList.add(ausrueckArticle);
            }
        }
    }

    /**
     * Looks up the warehouse record for the article's charge. When that record has no soll,
     * mindest or melde, the stock of its charges is summed: a total of zero or less, such as 0 and
     * 0, sets verwOrt 99, while 3 and -1 (total 2) leave it as is. The cast requires the record to
     * be an Artikel instance.
     */
    private void updateParent(Artikel artikel){
        BtLa stockRecord = btLaDAO.findWarehouseByCharge(artikel);
        if(stockRecord != null && canUpdateEmptyVerwOrt((Artikel) stockRecord)){
            double bestMen = 0;
            List<BtLa> parts = btLaDAO.findChargesForWarehouse(stockRecord);
            for(BtLa part : parts){
                bestMen += part.getBestand();
            }
            if(bestMen <=0){
                stockRecord.setVerwOrt(99);
                btLaDAO.update(stockRecord);
            }
        }
    }

    /**
     * True only when soll, mindest and melde are all null, so a record with any stock limit never
     * gets verwOrt 99 through this check.
     */
    boolean canUpdateEmptyVerwOrt(Artikel artikel) {
        return  artikel.getSoll() == null &&
                artikel.getMindest() == null &&
                artikel.getMelde() == null;
    }


    public MutableLiveData<List<AuftragComponent>> getAuftragComponents() {
        return auftragComponents;
    }

    public void registerScanner(AuftragActivity context) {
        app.getExternalScannerService().registerExternalScanner(context);
    }

    public void unregisterScanner(AuftragActivity context) {
        app.getExternalScannerService().unregisterExternalScanner(context);
    }

    public LiveData<String> getToastMessage() {
        return toastMessage;
    }

    /**
     * postValue hands the value to the main thread later, so observers see it asynchronously; the
     * activity resets it to null after showing it.
     */
    public void notifyToastMessage(String message) {
        toastMessage.postValue(message);
    }

    public LiveData<Boolean> getSaveStatus() {
        return saveStatus;
    }

    /**
     * Only true is ever posted; the activity finishes when it sees it.
     */
    public void notifySaveStatus() {
        saveStatus.postValue(true);
    }

    public Map<String, AuftragComponent> getAuftragComponentMap() {
        return auftragComponentMap;
    }
}
