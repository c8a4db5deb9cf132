/*
 * Serializable holder of three int keys, a label, two nullable counters, and letzte and naechste
 * values (String, Integer km, Double H) of the same types as in PrpWart. Accessors read and
 * replace fields directly. Nothing here copies values between this type and PrpWart, so keeping
 * the two in step is up to callers.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import java.io.Serializable;

public class PrsWart implements Serializable {

    /**
     * lfdNr, deviceId and prWart are primitive ints and read 0 until set.
     */
    private int lfdNr;
    private int deviceId;
    private int prWart;
    private String naechste;
    /**
     * Integer and Double fields stay null until set, so a reader can tell an unknown reading from
     * a reading of zero. Unboxing a null one into int or double throws a NullPointerException.
     */
    private Integer naechstKm;
    private Double naechstH;
    private String letzte;
    private Integer letzteKm;
    private Double letzteH;
    private String bezeich;
    /**
     * useCnt and useCntTotal are separate fields; setting one never changes the other.
     */
    private Integer useCnt;
    private Integer useCntTotal;

    /**
     * Leaves the ints at 0 and every object field at null.
     */
    public PrsWart() {

    }

    public int getLfdNr() {
        return lfdNr;
    }

    public void setLfdNr(int lfdNr) {
        this.lfdNr = lfdNr;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public int getPrWart() {
        return prWart;
    }

    public void setPrWart(int prWart) {
        this.prWart = prWart;
    }

    public String getNaechste() {
        return naechste;
    }

    public void setNaechste(String naechste) {
        this.naechste = naechste;
    }

    public Integer getNaechstKm() {
        return naechstKm;
    }

    public void setNaechstKm(Integer naechstKm) {
        this.naechstKm = naechstKm;
    }

    public Double getNaechstH() {
        return naechstH;
    }

    public void setNaechstH(Double naechstH) {
        this.naechstH = naechstH;
    }

    public String getLetzte() {
        return letzte;
    }

    public void setLetzte(String letzte) {
        this.letzte = letzte;
    }

    public Integer getLetzteKm() {
        return letzteKm;
    }

    public void setLetzteKm(Integer letzteKm) {
        this.letzteKm = letzteKm;
    }

    public Double getLetzteH() {
        return letzteH;
    }

    public void setLetzteH(Double letzteH) {
        this.letzteH = letzteH;
    }

    public String getBezeich() {
        return bezeich;
    }

    public void setBezeich(String bezeich) {
        this.bezeich = bezeich;
    }

    public Integer getUseCnt() {
        return useCnt;
    }

    public void setUseCnt(Integer useCnt) {
        this.useCnt = useCnt;
    }

    public Integer getUseCntTotal() {
        return useCntTotal;
    }

    public void setUseCntTotal(Integer useCntTotal) {
        this.useCntTotal = useCntTotal;
    }
}
