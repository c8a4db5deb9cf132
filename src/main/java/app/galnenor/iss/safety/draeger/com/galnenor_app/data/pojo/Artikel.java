/*
 * Serializable stock record that extends BtLa and appears in searcher lists through
 * SearchableObjectInSearcher. Most members are plain accessors, and many of them override
 * inherited ones. The logic sits in createPlaceString, which resolves up to seven standort ids
 * through PlaceHelper into one comma-separated placeString, and in getFirstColumnText, which joins
 * bezeich and charge for the first list column.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ConsumerGoodsType;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

import java.io.Serializable;
import java.util.List;

public class Artikel extends BtLa implements Serializable, SearchableObjectInSearcher {

    private int lfdNr;
    private String bezeich;
    /**
     * chargen, melde, mindest, soll and verwOrt are boxed and may be null, unlike the primitive
     * fields, which default to 0. Check them before unboxing.
     */
    private Integer chargen;
    private int etStamm;
    private double bestand;
    private Double melde;
    private Double mindest;
    /**
     * Ids for place levels 1 to 7; createPlaceString treats 0 as no place at that level and skips
     * it.
     */
    private int standortNr;
    private int standort2;
    private int standort3;
    private int standort4;
    private int standort5;
    private int standort6;
    private int standort7;
    private String schluessel;
    private String charge;
    private String ablaufd;
    private String barcode;
    private Double soll;
    /**
     * Kept apart from bestand; setBestand never touches it, so callers that need both must set
     * both.
     */
    private double oldBestand;
    /**
     * Only createPlaceString writes this field; there is no setter.
     */
    private String placeString;

    private int modulId;

    private List<Artikel> charges;

    /**
     * sourceArtikel, destinationMenge and umbuchung are plain state here; no method in this class
     * reads them.
     */
    private Artikel sourceArtikel;
    private double destinationMenge;
    private boolean umbuchung;
    private double newCount;
    private String einheit;
    private double discount;
    private double tax;
    private double price;
    private ConsumerGoodsType type;
    private String rfId;
    private Integer verwOrt;

    public String getSchluessel() {
        return schluessel;
    }

    public void setSchluessel(String schluessel) {
        this.schluessel = schluessel;
    }

    public String getPlaceString() {
        return placeString;
    }

    /**
     * Level 1 assigns placeString. Levels 2 to 7 append to whatever it already holds (or start it
     * when it is still null), so repeated calls keep appending.
     */
    public void createPlaceString(PlaceHelper placeHelper){

            //get first place
            if(standortNr != 0){
                // Level 1 uses its id directly. If find returns null, placeString keeps its
                // previous value, and the later levels append to that value.
                Place p = placeHelper.getPlaceDAO(1).find(standortNr);
                if(p != null){
                    placeString = p.getBezeich();
                }
            }
            //get following places

            //Standort 2
        addPlaceString(placeHelper, 2, standort2);
            //Standort 3
        addPlaceString(placeHelper, 3, standort3);

            //Standort 4
        addPlaceString(placeHelper, 4, standort4);

        //Standort 5
        addPlaceString(placeHelper, 5, standort5);

        //Standort 6
        addPlaceString(placeHelper, 6, standort6);

        //Standort 7
        addPlaceString(placeHelper, 7, standort7);
    }

    /**
     * Takes an Integer, so a null id is skipped as well as 0; the int standort fields are boxed at
     * each call and are never null there. Example: level 1 "A", level 2 id 0 and level 3 "C" give
     * "A, C".
     */
    private void addPlaceString(PlaceHelper placeHelper, int placeOrder, Integer placeId ){
        if(placeId != null && placeId != 0){
            Place p = placeHelper.getPlaceDAO(placeOrder).find(placeId);
            if(p != null){
                // The null check decides whether this place starts the string or is joined on with
                // ", ".
                placeString = placeString == null ? p.getBezeich() : placeString + ", " + p.getBezeich();
            }
        }
    }

    public String getEinheit() {
        return einheit;
    }

    public void setEinheit(String einheit) {
        this.einheit = einheit;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public double getTax() {
        return tax;
    }

    public void setTax(double tax) {
        this.tax = tax;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public ConsumerGoodsType getType() {
        return type;
    }

    public void setType(ConsumerGoodsType type) {
        this.type = type;
    }

    public String getRfId() {
        return rfId;
    }

    public void setRfId(String rfId) {
        this.rfId = rfId;
    }

    /**
     * Returns null until setVerwOrt is called. Because the setter takes an int, this class cannot
     * reset the field to null afterwards.
     */
    @Override
    public Integer getVerwOrt() {
        return verwOrt;
    }

    public void setVerwOrt(int verwOrt) {
        this.verwOrt = verwOrt;
    }

    public double getOldBestand() {
        return oldBestand;
    }

    public void setOldBestand(double oldBestand) {
        this.oldBestand = oldBestand;
    }

    public int getModulId() {
        return modulId;
    }

    public void setModulId(int modulId) {
        this.modulId = modulId;
    }

    public List<Artikel> getCharges() {
        return charges;
    }

    public void setCharges(List<Artikel> charges) {
        this.charges = charges;
    }

    public Artikel getSourceArtikel() {
        return sourceArtikel;
    }

    public void setSourceArtikel(Artikel sourceArtikel) {
        this.sourceArtikel = sourceArtikel;
    }

    public double getDestinationMenge() {
        return destinationMenge;
    }

    public void setDestinationMenge(double destinationMenge) {
        this.destinationMenge = destinationMenge;
    }

    /**
     * Plain field access; nothing in this class derives newCount from bestand or oldBestand.
     */
    @Override
    public double getNewCount() {
        return newCount;
    }

    @Override
    public void setNewCount(double newCount) {
        this.newCount = newCount;
    }

    public boolean isUmbuchung() {
        return umbuchung;
    }

    public void setUmbuchung(boolean umbuchung) {
        this.umbuchung = umbuchung;
    }

    public String getBezeich() {
        return bezeich;
    }

    public void setBezeich(String bezeich) {
        this.bezeich = bezeich;
    }

    /**
     * Boxed, so null stays possible and is distinct from 0.
     */
    public Integer getChargen() {
        return chargen;
    }

    public void setChargen(Integer chargen) {
        this.chargen = chargen;
    }
    @Override
    public int getLfdNr() {
        return lfdNr;
    }

    @Override
    public void setLfdNr(int lfdNr) {
        this.lfdNr = lfdNr;
    }

    @Override
    public int getEtStamm() {
        return etStamm;
    }

    @Override
    public void setEtStamm(int etStamm) {
        this.etStamm = etStamm;
    }
    @Override
    public double getBestand() {
        return bestand;
    }

    @Override
    public void setBestand(double bestand) {
        this.bestand = bestand;
    }

    @Override
    public Double getMelde() {
        return melde;
    }

    @Override
    public void setMelde(Double melde) {
        this.melde = melde;
    }

    @Override
    public Double getMindest() {
        return mindest;
    }

    @Override
    public void setMindest(Double mindest) {
        this.mindest = mindest;
    }

    @Override
    public int getStandortNr() {
        return standortNr;
    }

    @Override
    public void setStandortNr(int standortNr) {
        this.standortNr = standortNr;
    }

    @Override
    public int getStandort2() {
        return standort2;
    }

    @Override
    public void setStandort2(int standort2) {
        this.standort2 = standort2;
    }

    @Override
    public int getStandort3() {
        return standort3;
    }

    @Override
    public void setStandort3(int standort3) {
        this.standort3 = standort3;
    }

    @Override
    public int getStandort4() {
        return standort4;
    }

    @Override
    public void setStandort4(int standort4) {
        this.standort4 = standort4;
    }

    @Override
    public int getStandort5() {
        return standort5;
    }

    @Override
    public void setStandort5(int standort5) {
        this.standort5 = standort5;
    }

    @Override
    public int getStandort6() {
        return standort6;
    }

    @Override
    public void setStandort6(int standort6) {
        this.standort6 = standort6;
    }

    @Override
    public int getStandort7() {
        return standort7;
    }

    @Override
    public void setStandort7(int standort7) {
        this.standort7 = standort7;
    }

    @Override
    public String getCharge() {
        return charge;
    }

    @Override
    public void setCharge(String charge) {
        this.charge = charge;
    }

    @Override
    public String getAblaufd() {
        return ablaufd;
    }

    @Override
    public void setAblaufd(String ablaufd) {
        this.ablaufd = ablaufd;
    }

    @Override
    public String getBarcode() {
        return barcode;
    }

    @Override
    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    /**
     * May be null; no default is applied here.
     */
    @Override
    public Double getSoll() {
        return soll;
    }

    @Override
    public void setSoll(Double soll) {
        this.soll = soll;
    }

    /**
     * Example: bezeich "X" with charge "7" gives "X - 7"; when charge is null, bezeich is returned
     * alone.
     */
    @Override
    public String getFirstColumnText() {
        String text = bezeich;

        if(this.charge != null)
            text += " - " + charge;

        return text;
    }

    /**
     * This class supplies no second or third column text; both of these methods return null.
     */
    @Override
    public String getSecondColumnText() {
        return null;
    }

    @Override
    public String getThirdColumnText() {
        return null;
    }
}
