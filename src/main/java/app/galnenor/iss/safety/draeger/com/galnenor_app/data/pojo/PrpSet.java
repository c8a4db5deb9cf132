/*
 * Plain mutable holder for one record: twelve int fields and twelve String fields. Each getter and
 * setter reads or overwrites its field directly, with no validation, conversion or side effect.
 * Nothing is computed here, so any rule on these values lives in the code that fills and reads the
 * object. The class implements neither Serializable nor Parcelable, so it cannot be put into an
 * Intent extra or a Bundle as is.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

public class PrpSet {


    /**
     * Primitive int fields start at 0 and cannot hold null, so a reader of this object cannot tell
     * a missing source value from a real 0.
     */
    private int id;
    private int fkPrPruf;
    private int prStammMaster;
    private int prsLfdNr;
    /**
     * prufanlass is a String, not a reference to a Prufanlass object, so setting it does not link
     * the two types.
     */
    private String prufanlass;
    private String bezeichnung;
    private int typOfSet;
    private int modul;
    private int art;
    private int typ;
    private String prsGeraetenr;
    private String prsBarcode;
    /**
     * prsAktKm and prsAktBetrH are kept as text. Any arithmetic on them needs a parse by the
     * caller, and that parse fails on null or non-numeric content.
     */
    private String prsAktKm;
    private String prsAktBetrH;
    private int stammMust;
    private int pruefungMust;
    private int pruefungFocus;
    private int sortId;
    /**
     * The fields from modiD through insertBearbeiter are plain strings that start as null. This
     * class never parses or formats them, so their format is whatever the caller supplies.
     */
    private String modiD;
    private String modiZ;
    private String bearbeiter;
    private String insertD;
    private String insertZ;
    private String insertBearbeiter;

    /**
     * Leaves every int at 0 and every String at null; callers fill the object through the setters.
     */
    public PrpSet() {

    }

    public int getId() {
        return id;
    }

    /**
     * Overwrites without any check, so a duplicate, zero or negative id is accepted as given.
     */
    public void setId(int id) {
        this.id = id;
    }

    public int getFkPrPruf() {
        return fkPrPruf;
    }

    public void setFkPrPruf(int fkPrPruf) {
        this.fkPrPruf = fkPrPruf;
    }

    public int getPrStammMaster() {
        return prStammMaster;
    }

    public void setPrStammMaster(int prStammMaster) {
        this.prStammMaster = prStammMaster;
    }

    public int getPrsLfdNr() {
        return prsLfdNr;
    }

    public void setPrsLfdNr(int prsLfdNr) {
        this.prsLfdNr = prsLfdNr;
    }

    public String getPrufanlass() {
        return prufanlass;
    }

    public void setPrufanlass(String prufanlass) {
        this.prufanlass = prufanlass;
    }

    public String getBezeichnung() {
        return bezeichnung;
    }

    public void setBezeichnung(String bezeichnung) {
        this.bezeichnung = bezeichnung;
    }

    public int getTypOfSet() {
        return typOfSet;
    }

    public void setTypOfSet(int typOfSet) {
        this.typOfSet = typOfSet;
    }

    public int getModul() {
        return modul;
    }

    public void setModul(int modul) {
        this.modul = modul;
    }

    public int getArt() {
        return art;
    }

    public void setArt(int art) {
        this.art = art;
    }

    public int getTyp() {
        return typ;
    }

    public void setTyp(int typ) {
        this.typ = typ;
    }

    public String getPrsGeraetenr() {
        return prsGeraetenr;
    }

    public void setPrsGeraetenr(String prsGeraetenr) {
        this.prsGeraetenr = prsGeraetenr;
    }

    public String getPrsBarcode() {
        return prsBarcode;
    }

    public void setPrsBarcode(String prsBarcode) {
        this.prsBarcode = prsBarcode;
    }

    public String getPrsAktKm() {
        return prsAktKm;
    }

    public void setPrsAktKm(String prsAktKm) {
        this.prsAktKm = prsAktKm;
    }

    public String getPrsAktBetrH() {
        return prsAktBetrH;
    }

    public void setPrsAktBetrH(String prsAktBetrH) {
        this.prsAktBetrH = prsAktBetrH;
    }

    public int getStammMust() {
        return stammMust;
    }

    public void setStammMust(int stammMust) {
        this.stammMust = stammMust;
    }

    public int getPruefungMust() {
        return pruefungMust;
    }

    public void setPruefungMust(int pruefungMust) {
        this.pruefungMust = pruefungMust;
    }

    public int getPruefungFocus() {
        return pruefungFocus;
    }

    public void setPruefungFocus(int pruefungFocus) {
        this.pruefungFocus = pruefungFocus;
    }

    public int getSortId() {
        return sortId;
    }

    public void setSortId(int sortId) {
        this.sortId = sortId;
    }

    public String getModiD() {
        return modiD;
    }

    public void setModiD(String modiD) {
        this.modiD = modiD;
    }

    public String getModiZ() {
        return modiZ;
    }

    public void setModiZ(String modiZ) {
        this.modiZ = modiZ;
    }

    public String getBearbeiter() {
        return bearbeiter;
    }

    public void setBearbeiter(String bearbeiter) {
        this.bearbeiter = bearbeiter;
    }

    public String getInsertD() {
        return insertD;
    }

    public void setInsertD(String insertD) {
        this.insertD = insertD;
    }

    public String getInsertZ() {
        return insertZ;
    }

    public void setInsertZ(String insertZ) {
        this.insertZ = insertZ;
    }

    public String getInsertBearbeiter() {
        return insertBearbeiter;
    }

    public void setInsertBearbeiter(String insertBearbeiter) {
        this.insertBearbeiter = insertBearbeiter;
    }
}
