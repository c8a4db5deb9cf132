/*
 * Holds one row of an order as a mutable Serializable bean: quantities as doubles, identifiers as
 * ints and Strings, a boxed chargen and a reference to an AusgabeItem. Accessors store and return
 * values exactly as given, with no validation and no derived values. Nothing here ties menge,
 * delivered and newCount together, so each can be set to any double on its own.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.AusgabeItem;

import java.io.Serializable;

public class OrderRow implements Serializable {
    private String schluessel;
    private int kkStamm;
    private int lfdNr;
    /**
     * A plain int next to lfdNr. No link between the two is checked here, and both read 0 when
     * unset.
     */
    private int parentLfdNr;
    private int etStamm;
    /**
     * Quantities are doubles, so fractional amounts fit, but sums of them can carry binary
     * rounding error; for example, 0.1 + 0.2 gives 0.30000000000000004.
     */
    private double menge;
    private double delivered;
    private String bezeich;
    private String newDate;
    private String newCharge;
    private double newCount;
    /**
     * Java serialization of an OrderRow also writes this object. Whenever it is non-null it must
     * be Serializable, or writing throws NotSerializableException.
     */
    private AusgabeItem selectedItem;
    private String size;
    /**
     * A boxed Integer, unlike the int fields: it stays null until set, and unboxing it while null
     * throws NullPointerException.
     */
    private Integer chargen;

    public Integer getChargen() {
        return chargen;
    }

    public void setChargen(Integer chargen) {
        this.chargen = chargen;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public double getNewCount() {
        return newCount;
    }

    public void setNewCount(double newCount) {
        this.newCount = newCount;
    }

    public String getNewCharge() {
        return newCharge;
    }

    public void setNewCharge(String newCharge) {
        this.newCharge = newCharge;
    }

    public String getNewDate() {
        return newDate;
    }

    public void setNewDate(String newDate) {
        this.newDate = newDate;
    }

    public int getKkStamm() {
        return kkStamm;
    }

    public void setKkStamm(int kkStamm) {
        this.kkStamm = kkStamm;
    }

    public String getSchluessel() {
        return schluessel;
    }

    public void setSchluessel(String schluessel) {
        this.schluessel = schluessel;
    }

    public AusgabeItem getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(AusgabeItem selectedItem) {
        this.selectedItem = selectedItem;
    }

    public double getDelivered() {
        return delivered;
    }

    public void setDelivered(double delivered) {
        this.delivered = delivered;
    }

    public String getBezeich() {
        return bezeich;
    }

    public void setBezeich(String bezeich) {
        this.bezeich = bezeich;
    }

    public int getLfdNr() {
        return lfdNr;
    }

    public void setLfdNr(int lfdNr) {
        this.lfdNr = lfdNr;
    }

    public int getParentLfdNr() {
        return parentLfdNr;
    }

    public void setParentLfdNr(int parentLfdNr) {
        this.parentLfdNr = parentLfdNr;
    }

    public int getEtStamm() {
        return etStamm;
    }

    public void setEtStamm(int etStamm) {
        this.etStamm = etStamm;
    }

    public double getMenge() {
        return menge;
    }

    public void setMenge(double menge) {
        this.menge = menge;
    }
}
