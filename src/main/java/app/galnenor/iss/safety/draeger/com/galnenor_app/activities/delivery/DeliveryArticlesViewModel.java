/*
 * Holds the article list for one delivery, turns typed or picked search results into articles,
 * warehouse choices or batch choices, keeps running totals, and writes the finished delivery to
 * the database. init seeds the list, address and signature from the launching Intent. Searches run
 * through findArticles and checkCharge, which either add an article through addArticle or post a
 * choice list for the screen. Each addition recomputes the totals, and handleSave writes the order
 * header, one part row per article and the optional signature. Results reach the screen only
 * through LiveData, including toast texts and tones.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.delivery;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.content.Intent;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AuftragDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AuftragTeileDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.AdrSta;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Artikel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Auftrag;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.AuftragSign;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.AuftragTeile;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.UniqueColumnValueGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DeliveryArticlesViewModel extends ViewModel {

    public static final String ARTICLES_INTENT = "articles";
    public static final String ADDRESS_INTENT = "address";
    public static final String SIGN_INTENT = "sign";

    private final BtLaDAO btLaDAO;
    private final AuftragDAO auftragDAO;
    private final AuftragTeileDAO auftragTeileDAO;
    private final UniqueColumnValueGenerator columnValueGenerator;
    /**
     * The working list of chosen articles; addArticle, calculateTotal and the save steps read it
     * through getValue and change it in place, so the list posted by init must have arrived first.
     */
    private final MutableLiveData<List<Artikel>> selectedArticlesLiveData = new MutableLiveData<>();
    /**
     * Posted when a search matches several warehouses or several batches so the screen can offer a
     * choice; nothing else in this class reads them.
     */
    private final MutableLiveData<List<Artikel>> availableWarehousesLiveData = new MutableLiveData<>();
    private final MutableLiveData<List<Artikel>> availableChargesLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> initializedLiveData = new MutableLiveData<>();
    private final MutableLiveData<Double> totalTaxLiveData = new MutableLiveData<>();
    private final MutableLiveData<Double> totalSumLiveData = new MutableLiveData<>();
    private final MutableLiveData<String> toastMessageLiveData = new MutableLiveData<>();
    private final MutableLiveData<Tones> playTones = new MutableLiveData<>();
    private final GalnenorApp app;

    /**
     * Set by init; the search paths need it for string lookups and handleSave needs it for the
     * redirect.
     */
    private Context context;
    private AdrSta address;
    /**
     * Comes from the Intent or from setAuftragSign; null means the delivery is saved without a
     * signature.
     */
    private AuftragSign auftragSign;
    /**
     * Created by saveAuftrag and null before the first save; its key becomes the parent of the
     * part and signature rows.
     */
    private Auftrag auftrag;


    public DeliveryArticlesViewModel(GalnenorApp app, BtLaDAO btLaDAO, AuftragDAO auftragDAO, AuftragTeileDAO auftragTeileDAO) {
        this.app = app;
        this.btLaDAO = btLaDAO;
        this.auftragDAO = auftragDAO;
        this.auftragTeileDAO = auftragTeileDAO;
        columnValueGenerator = app.getColumnValueGenerator();
    }

    public void init(Context context, Intent intent) {
        this.context = context;
        // The article list arrives as a serialized ArrayList and becomes the list that addArticle
        // later changes.
        ArrayList<Artikel> artikels = IntentCompatEx.getSerializableExtra(intent, ARTICLES_INTENT, ArrayList.class);
        selectedArticlesLiveData.postValue(artikels);
        initializedLiveData.postValue(true);
        address = IntentCompatEx.getSerializableExtra(intent, ADDRESS_INTENT, AdrSta.class);
        auftragSign = IntentCompatEx.getSerializableExtra(intent, SIGN_INTENT, AuftragSign.class);
    }

    public void handleSearchItemClick(Artikel artikel) {
        // A row picked from the search list is expanded to the warehouses that hold that article,
        // then resolved the same way as a typed search.
        List<Artikel> artikelByArtikelNr = btLaDAO.findWarehousesByArticleId(artikel.getLfdNr());
        findArticles(artikelByArtikelNr);
    }

    public void handleSearchKey(String search) {
        // Typed text is first tried as an article search. Only when that finds nothing is it tried
        // as a batch code: a hit is added directly, and a miss gives a toast and a fail tone.
        List<Artikel> artikelByArtikelNr = btLaDAO.findArtikels(search);
        boolean result = findArticles(artikelByArtikelNr);
        if (!result) {
            Artikel artikelByCode = btLaDAO.findCharge(search);
            if (artikelByCode != null) {
                addArticle(artikelByCode);
            } else {
                notifyToastMessage(context.getString(R.string.search_data_not_found, search));
                notifyPlayTones(Tones.FAIL);
            }
        }
    }

    /**
     * Returns false only for an empty list, so the caller can try another lookup. One hit is
     * checked for batches. With several hits, only the first hit decides the path: if it is not
     * batch-managed (getChargen null or 0), the hits go to a warehouse choice; otherwise the
     * batches of all hits are gathered.
     */
    boolean findArticles(List<Artikel> artikelByArtikelNr) {
        if (artikelByArtikelNr.size() == 1) {
            // only article found
            checkCharge(artikelByArtikelNr.get(0));
        } else if (artikelByArtikelNr.size() > 1 && (artikelByArtikelNr.get(0).getChargen() == null || artikelByArtikelNr.get(0).getChargen().equals(0))) {
            // simply warehouse filter
            availableWarehousesLiveData.postValue(artikelByArtikelNr);
        } else if (artikelByArtikelNr.size() > 1) {
            // warehouse filter for lot/batch
            checkChargesForArticles(artikelByArtikelNr);
        } else {
            return false;
        }
        return true;
    }

    /**
     * An article without batch handling, or with a batch already set, is added as is. For a
     * batch-managed article with no batch, a single batch found is added in its place, several
     * batches are posted as a choice, and none gives a toast.
     */
    void checkCharge(Artikel artikel) {
        if (artikel.getChargen() == null || artikel.getChargen().equals(0)) {
            addArticle(artikel);
        } else if (artikel.getCharge() == null || artikel.getCharge().isEmpty()) {
            // no batch chosen yet, look up the batches of this article
            List<Artikel> charges = btLaDAO.findChargesByArticle(artikel, false);
            if (charges.size() == 1) {
                artikel = charges.get(0);
                addArticle(artikel);
            } else if (charges.size() > 1) {
                availableChargesLiveData.postValue(charges);
            } else {
                notifyToastMessage(context.getString(R.string.batch_must_be_selected));
                notifyPlayTones(Tones.FAIL);
            }
        } else {
            addArticle(artikel);
        }
    }

    /**
     * Merges the batches found for each warehouse hit, then applies the same one/many/none rule as
     * checkCharge. For example, two warehouses with one batch each give two entries and a choice
     * list, not an automatic add.
     */
    private void checkChargesForArticles(List<Artikel> artikelByArtikelNr) {
        List<Artikel> resultCharges = new ArrayList<>();
        for (Artikel ar : artikelByArtikelNr) {
            List<Artikel> charges = btLaDAO.findChargesByArticle(ar, false);
            resultCharges.addAll(charges);
        }
        if (resultCharges.size() == 1) {
            addArticle(resultCharges.get(0));
        } else if (resultCharges.size() > 1) {
            availableChargesLiveData.postValue(resultCharges);
        } else {
            notifyToastMessage(context.getString(R.string.batch_must_be_selected));
            notifyPlayTones(Tones.FAIL);
        }
    }

    /**
     * Articles are matched by getLfdNr. A new article starts at count 1 with no discount; a known
     * one has the stored row's count raised by one, so three scans of the same item give one row
     * with count 3. Totals are recomputed before the list is posted again to notify observers.
     */
    void addArticle(Artikel artikel) {
        List<Artikel> artikels = selectedArticlesLiveData.getValue();
        if (notExists(artikel)) {
            artikel.setNewCount(1d);
            artikel.setDiscount(0d);
            artikels.add(artikel);
            calculateTotal();
        } else {
            Artikel art = findArticle(artikel);
            if (art != null) {
                art.setNewCount(art.getNewCount() + 1d);
                calculateTotal();
            }
        }
        selectedArticlesLiveData.postValue(artikels);
    }

    private boolean notExists(Artikel artikel) {
        List<Artikel> artikels = selectedArticlesLiveData.getValue();
        for (Artikel art : artikels) {
            if (artikel.getLfdNr() == art.getLfdNr()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each line is price x count x (100 - discount)/100. An article with tax 0 is given the
     * default tax and keeps it. When isTaxInlcuded returns false, tax/(tax + 100) of each line is
     * counted as tax and the sum is left unchanged. Otherwise tax% of each line is added on top;
     * for example price 10, count 2, discount 10 and tax 19 give a line of 18, tax 3.42 and a sum
     * of 21.42.
     */
    void calculateTotal() {
        double tax = 0d, sum, taxCalculated, finalCount, finalSum, discountRatio;
        sum = 0d;
        List<Artikel> articles = selectedArticlesLiveData.getValue();
        if (!app.getSystemInfo().isTaxInlcuded()) {
            for (Artikel artikel : articles) {
                if (artikel.getTax() == 0) {
                    artikel.setTax(app.getSystemInfo().getDefaultTax());
                }
                taxCalculated = artikel.getTax() / (artikel.getTax() + 100);
                discountRatio = (100 - artikel.getDiscount()) / 100;
                finalCount = artikel.getPrice() * artikel.getNewCount();
                finalSum = finalCount * discountRatio;
                tax = tax + taxCalculated * (finalSum);
                sum += finalSum;
            }
        } else {
            for (Artikel artikel : articles) {
                if (artikel.getTax() == 0) {
                    artikel.setTax(app.getSystemInfo().getDefaultTax());
                }
                discountRatio = (100 - artikel.getDiscount()) / 100;
                finalCount = artikel.getPrice() * artikel.getNewCount();
                finalSum = finalCount * discountRatio;
                tax = tax + artikel.getTax() * finalSum / 100;
                sum += finalSum;
            }
            sum += tax;
        }
        totalSumLiveData.postValue(sum);
        totalTaxLiveData.postValue(tax);
    }

    private Artikel findArticle(Artikel artikel) {
        List<Artikel> artikels = selectedArticlesLiveData.getValue();
        for (Artikel art : artikels) {
            if (artikel.getLfdNr() == art.getLfdNr()) {
                return art;
            }
        }
        return null;
    }

    /**
     * Only a non-empty list is saved. If a signature is present, its getBearbeiter value must not
     * be empty, otherwise only a toast is shown. Without any signature the save goes ahead, and
     * finish then switches to the main screen.
     */
    public void handleSave(boolean finish) {
        if (isDirty() && (auftragSign == null || !Objects.equals(auftragSign.getBearbeiter(), ""))) {
            save();
            if (finish) {
                GalnenorApp.redirectToMainActivity(context);
            }
        } else if (isDirty() && auftragSign != null && Objects.equals(auftragSign.getBearbeiter(), "")) {
            notifyToastMessage(this.context.getString(R.string.abholer) + " " + this.context.getString(R.string.edit_is_empty_toast));
        }
    }

    /**
     * True when at least one article is selected.
     */
    public boolean isDirty() {
        List<Artikel> artikels = selectedArticlesLiveData.getValue();
        return !artikels.isEmpty();
    }

    /**
     * The header must be written first, because the part rows and the signature insert both take
     * the new auftrag as their parent.
     */
    private void save() {
        saveAuftrag();
        saveSpareParts();
        if (auftragSign != null) {
            auftragDAO.insertAufragnSign(auftragSign, auftrag);
        }
    }

    private void saveAuftrag() {
        // The new key is the table's current maximum plus one, so 41 gives 42. The address fields
        // copied below must have come from init.
        int lfdNr = columnValueGenerator.getMaxLfdNr("AUFTRAGN");
        auftrag = new Auftrag();
        auftrag.setLfdNr(lfdNr + 1);
        auftrag.setAddressLfdNr(this.address.getLfdNr());
        auftrag.setName1(this.address.getFirstColumnText());
        auftrag.setName2(this.address.getName2());
        auftrag.setName3(this.address.getName3());
        auftrag.setStreet(this.address.getStreet());
        auftrag.setPostcode(this.address.getPostcode());
        auftrag.setLocation(this.address.getLocation());
        auftragDAO.insertDelivery(auftrag);
    }

    private void saveSpareParts() {
        List<Artikel> artikels = selectedArticlesLiveData.getValue();
        for (Artikel artikel : artikels) {
            // The maximum is read again for each article, so each part row gets the next key,
            // provided the previous insert is already visible to the generator.
            int lfdNr = columnValueGenerator.getMaxLfdNr("AUFTRAGN_TEILE");
            AuftragTeile auftragTeile = new AuftragTeile();
            auftragTeile.setLfdNr(lfdNr + 1);
            auftragTeile.setAuftragN(auftrag.getLfdNr());
            auftragTeileDAO.insertForDelivery(auftragTeile, artikel);
            btLaDAO.updateForDelivery(artikel);
        }
    }

    public LiveData<List<Artikel>> getSelectedArticles() {
        return selectedArticlesLiveData;
    }

    public LiveData<List<Artikel>> getAvailableWarehouses() {
        return availableWarehousesLiveData;
    }

    public LiveData<List<Artikel>> getAvailableCharges() {
        return availableChargesLiveData;
    }

    public LiveData<Boolean> getInitialized() {
        return initializedLiveData;
    }

    public LiveData<Double> getTotalTax() {
        return totalTaxLiveData;
    }

    public LiveData<Double> getTotalSum() {
        return totalSumLiveData;
    }

    public void setAuftragSign(AuftragSign auftragSign) {
        this.auftragSign = auftragSign;
    }

    public AuftragSign getAuftragSign() {
        return auftragSign;
    }

    public void notifyToastMessage(String message) {
        toastMessageLiveData.postValue(message);
    }

    public LiveData<String> getToastMessageLiveData() {
        return toastMessageLiveData;
    }

    public void notifyPlayTones(Tones tone) {
        playTones.postValue(tone);
    }

    public LiveData<Tones> getPlayTones() {
        return playTones;
    }

    public AdrSta getAddress() {
        return address;
    }

    public Auftrag getAuftrag() {
        return auftrag;
    }
}
