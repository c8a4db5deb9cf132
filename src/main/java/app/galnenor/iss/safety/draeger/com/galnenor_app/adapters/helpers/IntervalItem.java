/*
 * Holds the display data for one device row: mostly text fields, plus deviceId, deviceFunc, a
 * count in hasMangels and the Device object itself. Two derived checks read the raw fields.
 * isAusgemust treats any non-empty ausgemust as set. isDeviceFunctionalWithNonDoneMangels needs
 * deviceFunc equal to 1 and a positive hasMangels. No equals or hashCode is defined, so instances
 * compare by identity.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers;

import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;

import java.io.Serializable;

public class IntervalItem implements Serializable {
    private String deviceBarcode;
    private String icon;
    private String typ;
    private String ausgemust;
    private String identifikation;
    private String modul;
    private String standort;
    private String bezeich;
    private String art;
    private String ausgabe;
    private String interval;
    private int deviceId;
    private int deviceFunc;
    private String naechste;
    /**
     * Has a setter but no getter, so callers see it only through
     * isDeviceFunctionalWithNonDoneMangels.
     */
    private int hasMangels;
    private Device device;

    public void setHasMangels(int hasMangels) {
        this.hasMangels = hasMangels;
    }

    public String getDeviceBarcode() {
        return deviceBarcode;
    }

    public void setDeviceBarcode(String deviceBarcode) {
        this.deviceBarcode = deviceBarcode;
    }

    public boolean isDeviceFunctionalWithNonDoneMangels() {
        // Example: deviceFunc=1 and hasMangels=2 give true. deviceFunc=0, or hasMangels=0 or
        // negative, gives false whatever the other value is.
        return deviceFunc == 1 && hasMangels > 0;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public boolean isAusgemust() {
        // Null and the empty string both count as not set, while any other text, even whitespace,
        // counts as set. equals is called on the literal, so a null ausgemust cannot throw here.
        return !"".equals(ausgemust) && ausgemust != null;
    }

    public String getAusgemust() {
        return ausgemust;
    }

    public void setAusgemust(String ausgemust) {
        this.ausgemust = ausgemust;
    }

    public int getDeviceFunc() {
        return deviceFunc;
    }

    public void setDeviceFunc(int deviceFun) {
        this.deviceFunc = deviceFun;
    }

    public String getAusgabe() {
        return ausgabe;
    }

    public void setAusgabe(String ausgabe) {
        this.ausgabe = ausgabe;
    }

    public String getArt() {
        return art;
    }

    public void setArt(String art) {
        this.art = art;
    }

    public String getTyp() {
        return typ;
    }

    public void setTyp(String typ) {
        this.typ = typ;
    }

    public String getStandort() {
        return standort;
    }

    public void setStandort(String standort) {
        this.standort = standort;
    }

    public String getModul() {
        return modul;
    }

    public void setModul(String modul) {
        this.modul = modul;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public String getIdentifikation() {
        return identifikation;
    }

    public void setIdentifikation(String identifikation) {
        this.identifikation = identifikation;
    }

    public String getBezeich() {
        return bezeich;
    }

    public void setBezeich(String bezeich) {
        this.bezeich = bezeich;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public String getNaechste() {
        return naechste;
    }

    public void setNaechste(String naechste) {
        this.naechste = naechste;
    }

}
