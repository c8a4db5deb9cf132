/*
 * Carries one article line as plain fields with getters and setters and no logic between them, in
 * a class that implements Serializable. The boxed fields prStamm, prStammMaster, funktion, btLa,
 * kklager and mengeLager start as null and can be set back to null. The int fields start at 0, so
 * a 0 in lfdNr, pos or menge looks the same as a value never set.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import java.io.Serializable;

public class AusrueckArticle implements Serializable {

    private int lfdNr;
    /**
     * Stored as a plain int; nothing here checks that it matches the lfdNr of any other record.
     */
    private int parentlfdNr;
    private int pos;
    private Integer prStamm;
    private Integer prStammMaster;
    private int menge;
    /**
     * This class has a getter but no setter for plausibError, so the value stays 0 on a new
     * instance as far as the shown code goes.
     */
    private int plausibError;
    private String rueckGrund;
    private String rueckMangel;
    /**
     * Integer rather than int, so callers must handle null before unboxing, or get
     * NullPointerException.
     */
    private Integer funktion;
    private String mangel;
    private String bemerkung;
    private String geraeteNr;
    private int setTrennen;
    private Integer btLa;
    private Integer kklager;
    /**
     * A Double while menge is an int, so this value can hold fractions as well as null.
     */
    private Double mengeLager;
    /**
     * Kept as a raw String; the setter does no format check.
     */
    private String standortUUID;

    public String getStandortUUID() {
        return standortUUID;
    }

    public void setStandortUUID(String standortUUID) {
        this.standortUUID = standortUUID;
    }

    public int getLfdNr() {
        return lfdNr;
    }

    public void setLfdNr(int lfdNr) {
        this.lfdNr = lfdNr;
    }

    public int getParentlfdNr() {
        return parentlfdNr;
    }

    public void setParentlfdNr(int parentlfdNr) {
        this.parentlfdNr = parentlfdNr;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public Integer getPrStamm() {
        return prStamm;
    }

    public void setPrStamm(Integer prStamm) {
        this.prStamm = prStamm;
    }

    public Integer getPrStammMaster() {
        return prStammMaster;
    }

    public void setPrStammMaster(Integer prStammMaster) {
        this.prStammMaster = prStammMaster;
    }

    public int getMenge() {
        return menge;
    }

    public void setMenge(int menge) {
        this.menge = menge;
    }

    public int getPlausibError() {
        return plausibError;
    }

    public String getRueckGrund() {
        return rueckGrund;
    }

    public void setRueckGrund(String rueckGrund) {
        this.rueckGrund = rueckGrund;
    }

    public String getRueckMangel() {
        return rueckMangel;
    }

    public void setRueckMangel(String rueckMangel) {
        this.rueckMangel = rueckMangel;
    }

    public Integer getFunktion() {
        return funktion;
    }

    public void setFunktion(Integer funktion) {
        this.funktion = funktion;
    }

    public String getMangel() {
        return mangel;
    }

    public void setMangel(String mangel) {
        this.mangel = mangel;
    }

    public String getBemerkung() {
        return bemerkung;
    }

    public void setBemerkung(String bemerkung) {
        this.bemerkung = bemerkung;
    }

    public String getGeraeteNr() {
        return geraeteNr;
    }

    public void setGeraeteNr(String geraeteNr) {
        this.geraeteNr = geraeteNr;
    }

    public int getSetTrennen() {
        return setTrennen;
    }

    public void setSetTrennen(int setTrennen) {
        this.setTrennen = setTrennen;
    }

    public Integer getBtLa() {
        return btLa;
    }

    public void setBtLa(Integer btLa) {
        this.btLa = btLa;
    }

    public Integer getKklager() {
        return kklager;
    }

    public void setKklager(Integer kklager) {
        this.kklager = kklager;
    }

    public Double getMengeLager() {
        return mengeLager;
    }

    public void setMengeLager(Double mengeLager) {
        this.mengeLager = mengeLager;
    }

}
