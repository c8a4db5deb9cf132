/*
 * Holds the source and destination articles of a transfer, read from the intent extras "source"
 * and "destination", and decides whether the transfer involves a charge. init must run before any
 * other method, because all of them read the articles it sets. When the source has a charge, the
 * model looks for the destination charge with the same name, or marks that one must be created.
 * createCharge then fills that charge from the destination's places and entered quantity, so it
 * depends on setDestinationArtikelValues having run first. Stocks derived from charges count only
 * charges whose expiry date passes DateUtils.checkInterval.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.umbuchung;

import android.arch.lifecycle.ViewModel;
import android.content.Intent;
import android.widget.EditText;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Artikel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.NumberFormatUtil;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

import java.util.List;

public class UmbuchungViewModel extends ViewModel {

    private final GalnenorApp app;
    private final PlaceHelper placeHelper;

    private Artikel sourceArtikel;

    private Artikel destinationArtikel;

    /**
     * The destination charge matching the source charge, or a fresh Artikel that createCharge
     * fills in. It stays null when the source has no charge.
     */
    private Artikel destinationCharge;

    private boolean showCharge;

    /**
     * True when checkIfCharge finds no destination charge with a positive LfdNr. The activity then
     * calls createCharge.
     */
    private boolean newCharge;


    /**
     * Builds its own PlaceHelper from the app. The second constructor lets a caller pass one in
     * instead.
     */
    public UmbuchungViewModel(final GalnenorApp app) {
        this.app = app;
        this.placeHelper = new PlaceHelper(app);
    }

    public UmbuchungViewModel(final GalnenorApp app,
                              final PlaceHelper placeHelper) {
        this.app = app;
        this.placeHelper = placeHelper;
    }

    public void init(Intent intent) {
        sourceArtikel = IntentCompatEx.getSerializableExtra(intent,"source", Artikel.class);
        destinationArtikel = IntentCompatEx.getSerializableExtra(intent,"destination", Artikel.class);
        checkIfCharge();
    }

    /**
     * With a source charge, the destination's stock becomes the sum of its charges. An LfdNr of 0
     * or less means no matching destination charge exists, so one will be created. Without a
     * source charge, both stocks are recomputed only when the destination has charges, and the
     * source's only when it has charges of its own.
     */
    private void checkIfCharge(){
        if(sourceArtikel.getCharge() != null){
            showCharge = true;
            // When the destination has no charges, this empty Artikel is kept, and it becomes the
            // charge that createCharge fills.
            destinationCharge = new Artikel();
            if(!destinationArtikel.getCharges().isEmpty()){
                destinationCharge = findDestinationCharge();
                destinationArtikel.setBestand(getBestandCountByCharges(destinationArtikel.getCharges()));
            }
            if(destinationCharge.getLfdNr() <= 0){
                newCharge = true;
            }
        }else{
            if(!destinationArtikel.getCharges().isEmpty()) {
                destinationArtikel.setBestand(getBestandCountByCharges(destinationArtikel.getCharges()));
                if(!sourceArtikel.getCharges().isEmpty()) {
                    sourceArtikel.setBestand(getBestandCountByCharges(sourceArtikel.getCharges()));
                }
            }
        }
    }

    private Artikel findDestinationCharge(){
        for(int x=0;x < destinationArtikel.getCharges().size();x++){
            // The names are compared exactly, including case, and the first match is returned.
            if(destinationArtikel.getCharges().get(x).getCharge().equals(sourceArtikel.getCharge())){
                return destinationArtikel.getCharges().get(x);
            }
        }
        return new Artikel();
    }

    /**
     * Adds up Bestand only for the charges that pass the expiry check. For example, charges of 2
     * and 3 where the second fails give 2. An empty list gives 0.
     */
    private double getBestandCountByCharges(final List<Artikel> charges) {
        double bestand = 0.00;
        for (Artikel artikel : charges) {
            if (DateUtils.checkInterval(artikel.getAblaufd())) {
                bestand += artikel.getBestand();
            }
        }
        return bestand;
    }

    public void createCharge(){
        // The new LfdNr is the highest existing "BT_LA" number plus one, so a maximum of 41 gives
        // 42.
        final int newLfdNr = app.getColumnValueGenerator().getMaxLfdNr("BT_LA");
        destinationCharge.setLfdNr(newLfdNr+1);
        destinationCharge.setCharge(sourceArtikel.getCharge());
        destinationCharge.setEtStamm(destinationArtikel.getEtStamm());
        // Melde, Mindest and Soll all start at zero for the new charge.
        destinationCharge.setMelde(Double.valueOf("0"));
        destinationCharge.setMindest(Double.valueOf("0"));
        destinationCharge.setSoll(Double.valueOf("0"));
        // Both the stock and the transfer quantity of the new charge are the quantity the user
        // entered.
        destinationCharge.setBestand(destinationArtikel.getDestinationMenge());
        destinationCharge.setDestinationMenge(destinationArtikel.getDestinationMenge());
        destinationCharge.setStandortNr(destinationArtikel.getStandortNr());
        destinationCharge.setStandort2(destinationArtikel.getStandort2());
        destinationCharge.setStandort3(destinationArtikel.getStandort3());
        destinationCharge.setStandort4(destinationArtikel.getStandort4());
        destinationCharge.setStandort5(destinationArtikel.getStandort5());
        destinationCharge.setStandort6(destinationArtikel.getStandort6());
        destinationCharge.setStandort7(destinationArtikel.getStandort7());
        // Example: destination barcode "X" and charge "ab1" give "XCAB1".
        destinationCharge.setBarcode(destinationArtikel.getBarcode() + "C" + destinationCharge.getCharge().toUpperCase());
        destinationCharge.setVerwOrt(0);
        // The new charge takes its expiry date from the source article, not from the destination.
        destinationCharge.setAblaufd(sourceArtikel.getAblaufd());
    }

    /**
     * Proposes the shortfall Soll minus Bestand, capped at the source stock. For example, Soll 10,
     * Bestand 4 and source 3 give 3. The result is floored at zero.
     */
    String countMenge() {
        final double diff = destinationArtikel.getSoll() - destinationArtikel.getBestand();
        // The result is formatted with the display delimiter, so it can be placed straight into
        // the quantity field.
        return NumberFormatUtil.changeDelimiterForTextView(Double.toString(Math.max(0, diff > sourceArtikel.getBestand() ? sourceArtikel.getBestand() : diff)));
    }

    public String getSourcePlaceText() {
        // Passes the seven place levels of the source article to PlaceHelper, with 0 as the first
        // argument. The destination variant below mirrors this.
        return placeHelper.getSubPlacesText(0, sourceArtikel.getStandortNr(), sourceArtikel.getStandort2(), sourceArtikel.getStandort3(), sourceArtikel.getStandort4(), sourceArtikel.getStandort5(), sourceArtikel.getStandort6(), sourceArtikel.getStandort7());
    }

    public String getDestinationPlaceText() {
        return placeHelper.getSubPlacesText(0, destinationArtikel.getStandortNr(), destinationArtikel.getStandort2(), destinationArtikel.getStandort3(), destinationArtikel.getStandort4(), destinationArtikel.getStandort5(), destinationArtikel.getStandort6(), destinationArtikel.getStandort7());
    }

    public void setDestinationArtikelValues(final EditText mengeEdit) {
        // Marks the destination as a transfer and links the source to it, so the receiver of the
        // broadcast gets both. The text is parsed back from the display delimiter.
        destinationArtikel.setUmbuchung(true);
        destinationArtikel.setDestinationMenge(NumberFormatUtil.replaceDelimiter(mengeEdit.getText().toString()));
        destinationArtikel.setSourceArtikel(sourceArtikel);
    }

    public boolean isShowCharge() {
        return showCharge;
    }

    public Artikel getSourceArtikel() {
        return sourceArtikel;
    }

    public Artikel getDestinationArtikel() {
        return destinationArtikel;
    }

    public Artikel getDestinationCharge() {
        return destinationCharge;
    }

    public boolean isNewCharge() {
        return newCharge;
    }
}
