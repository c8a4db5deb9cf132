/*
 * Mutable record of one stock entry. It holds a kkStamm reference, the amounts bestand, melde and
 * mindest, an optional soll, and a seven-level location stored as plain int ids, standortNr and
 * standort2 to standort7. It also holds a barcode, eigenschaften, punkte and several optional
 * references. Each value is set through its own setter, except that setPlace(int[]) can fill the
 * whole location in one call from an array ordered from the top level down.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

public class Kklager {

    private int lfdNr;
    private int kkStamm;
    /**
     * A double, unlike the int ids beside it, so fractional sort positions survive a round trip
     * through its setter and getter.
     */
    private double sortid;
    private double bestand;
    private double melde, mindest;
    /**
     * soll, verwOrt, ohneInv and personId are boxed and start as null when unset, while the
     * primitive fields start at 0 or 0.0.
     */
    private Double soll;
    /**
     * One int per location level, each 0 when that level is never set.
     */
    private int standortNr, standort2, standort3, standort4, standort5, standort6, standort7;
    private String barcode;
    private int istgebraucht;
    private String eigenschaften;
    private int punkte;
    private Integer verwOrt;
    private Integer ohneInv;
    private Integer personId;

    public void setLfdNr(int id) {
        this.lfdNr = id;
    }

    public int getLfdNr() {
        return this.lfdNr;
    }

    public void setKkStamm(int kkStamm) {
        this.kkStamm = kkStamm;
    }

    public int getKkStamm() {
        return this.kkStamm;
    }

    public void setBestand(double std) {
        this.bestand = std;
    }

    public double getBestand() {
        return this.bestand;
    }

    public void setMelde(double std) {
        this.melde = std;
    }

    public double getMelde() {
        return this.melde;
    }

    public void setMindest(double std) {
        this.mindest = std;
    }

    public double getMindest() {
        return this.mindest;
    }

    public void setSortid(double sortid) {
        this.sortid = sortid;
    }

    public double getSortid() {
        return sortid;
    }

    public int getIstgebraucht() {
        return istgebraucht;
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

    public String getEigenschaften() {
        return eigenschaften;
    }

    public void setEigenschaften(String eigenschaften) {
        this.eigenschaften = eigenschaften;
    }

    public int getPunkte() {
        return punkte;
    }

    public void setPunkte(int punkte) {
        this.punkte = punkte;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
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

    public Double getSoll() {
        return soll;
    }

    public void setSoll(Double soll) {
        this.soll = soll;
    }

    public Integer getOhneInv() {
        return ohneInv;
    }

    public void setOhneInv(Integer ohneInv) {
        this.ohneInv = ohneInv;
    }

    // Expects the seven location levels in order, standortNr first
    public void setPlace(int[] ints) {
        // Only the first seven elements are read, so a longer array has its extras ignored. A
        // shorter one throws ArrayIndexOutOfBoundsException after the leading levels are already
        // written, and a null array throws NullPointerException before any change. For {10, 20, 0,
        // 0, 0, 0, 0}, standortNr becomes 10, standort2 becomes 20 and the rest become 0.
        setStandortNr(ints[0]);
        setStandort2(ints[1]);
        setStandort3(ints[2]);
        setStandort4(ints[3]);
        setStandort5(ints[4]);
        setStandort6(ints[5]);
        setStandort7(ints[6]);
    }


}
