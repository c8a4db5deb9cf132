/*
 * Holds one Serializable row with a seven-level place path (standortNr, standort2 to standort7),
 * several numeric values and the texts charge, barcode and ablaufd. Every member is a plain
 * accessor except setPlace. That method copies a place path from an int array into the seven level
 * fields, in the same order as the setPlace of BmStoSoll.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import java.io.Serializable;

public class BtLa implements Serializable {

    private int lfdNr;
    private int etStamm;
    private int standortNr;
    private int standort2;
    private int standort3;
    private int standort4;
    private int standort5;
    private int standort6;
    private int standort7;
    /**
     * newCount and bestand are primitive doubles that read 0.0 when never set. melde, mindest and
     * soll are Double and stay null until set, so unboxing one of them unset throws
     * NullPointerException.
     */
    private double newCount;
    private double bestand;
    private Double melde;
    private Double mindest;
    private String charge;
    private String barcode;
    /**
     * verwOrt, personId and ohneInv are Integer and likewise null until set.
     */
    private Integer verwOrt;
    /**
     * Kept as a String; the setter does no parsing or format check.
     */
    private String ablaufd;
    private Double soll;
    private Integer personId;
    private Integer ohneInv;

    public double getNewCount() {
        return newCount;
    }

    public void setNewCount(double newCount) {
        this.newCount = newCount;
    }

    public int getLfdNr() {
        return lfdNr;
    }

    public void setLfdNr(int lfdNr) {
        this.lfdNr = lfdNr;
    }

    public int getEtStamm() {
        return etStamm;
    }

    public void setEtStamm(int etStamm) {
        this.etStamm = etStamm;
    }

    public double getBestand() {
        return bestand;
    }

    public void setBestand(double bestand) {
        this.bestand = bestand;
    }

    public Double getMelde() {
        return melde;
    }

    public void setMelde(Double melde) {
        this.melde = melde;
    }

    public Double getMindest() {
        return mindest;
    }

    public void setMindest(Double mindest) {
        this.mindest = mindest;
    }

    public int getStandortNr() {
        return standortNr;
    }

    public void setStandortNr(int standortNr) {
        this.standortNr = standortNr;
    }

    public int getStandort2() {
        return standort2;
    }

    public void setStandort2(int standort2) {
        this.standort2 = standort2;
    }

    public int getStandort3() {
        return standort3;
    }

    public void setStandort3(int standort3) {
        this.standort3 = standort3;
    }

    public int getStandort4() {
        return standort4;
    }

    public void setStandort4(int standort4) {
        this.standort4 = standort4;
    }

    public int getStandort5() {
        return standort5;
    }

    public void setStandort5(int standort5) {
        this.standort5 = standort5;
    }

    public int getStandort6() {
        return standort6;
    }

    public void setStandort6(int standort6) {
        this.standort6 = standort6;
    }

    public int getStandort7() {
        return standort7;
    }

    public void setStandort7(int standort7) {
        this.standort7 = standort7;
    }

    public String getCharge() {
        return charge;
    }

    public void setCharge(String charge) {
        this.charge = charge;
    }

    public String getAblaufd() {
        return ablaufd;
    }

    public void setAblaufd(String ablaufd) {
        this.ablaufd = ablaufd;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public Double getSoll() {
        return soll;
    }

    public void setSoll(Double soll) {
        this.soll = soll;
    }

    public Integer getVerwOrt() {
        return verwOrt;
    }

    public void setVerwOrt(Integer verwOrt) {
        this.verwOrt = verwOrt;
    }

    public Integer getPersonId() {
        return personId;
    }

    public void setPersonId(Integer personId) {
        this.personId = personId;
    }

    public Integer getOhneInv() {
        return ohneInv;
    }

    public void setOhneInv(Integer ohneInv) {
        this.ohneInv = ohneInv;
    }

    /**
     * Index 0 fills standortNr and indexes 1 to 6 fill standort2 to standort7, so {4, 9, 0, 0, 0,
     * 0, 0} gives standortNr 4, standort2 9 and 0 in the rest. The array needs at least seven
     * entries: a shorter one throws ArrayIndexOutOfBoundsException after the fields before the
     * missing index were already written. Extra entries are ignored.
     */
    public void setPlace(int[] placeIDs) {
        setStandortNr(placeIDs[0]);
        setStandort2(placeIDs[1]);
        setStandort3(placeIDs[2]);
        setStandort4(placeIDs[3]);
        setStandort5(placeIDs[4]);
        setStandort6(placeIDs[5]);
        setStandort7(placeIDs[6]);
    }
}
