/*
 * Mutable record with no explicit constructor. The implicit no-arg constructor leaves int fields
 * at 0, wrapper fields at null and the boolean at false. Counters and readings mix primitive int
 * with nullable Integer and Double, so only the wrapper fields can show an absent value (null)
 * apart from zero. Each accessor reads or replaces one field directly; nothing is derived, rounded
 * or checked here, so values such as fortschreiben and aufrunden only take effect in code that
 * reads them.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

public class PrpWart {

    private int id;
    private int prPrufId;
    private int prWartId;
    private String bezeich;
    /**
     * intervall is a String, while kmInt and betrHInt are nullable Integers. A caller that unboxes
     * kmInt or betrHInt into an int gets a NullPointerException when the value is null.
     */
    private String intervall;
    private Integer kmInt;
    private Integer betrHInt;
    /**
     * lSd and nSd are strings. In the pairs below, the km values are Integer and the H values are
     * Double, so km holds whole numbers, H allows fractions, and comparing the two needs a
     * conversion.
     */
    private String lSd;
    private String nSd;
    private Integer lKmSd;
    private Double lHSd;
    private Integer nKmSd;
    private Double nHSd;
    /**
     * letzte and naechste follow the same pattern: a String plus an Integer km value and a Double
     * H value for each, all nullable.
     */
    private String letzte;
    private String naechste;
    private Integer letzteKm;
    private Double letzteH;
    private Integer naechstKm;
    private Double naechstH;
    /**
     * einheit, prStammMaster, fortschreiben and aufrunden are primitive ints, so they read as 0
     * until set and are never null.
     */
    private int einheit;
    private int prStammMaster;
    /**
     * useCnt and useCntTotal both stay null until set, so code that adds to them must handle null
     * first; setting one never changes the other.
     */
    private Integer useCnt;
    private Integer useCntTotal;
    private int fortschreiben;
    private int aufrunden;

    /**
     * The only boolean field. It starts false, and this class never sets it itself, so it stays
     * false until a caller passes true to setChangedByPrufanlass.
     */
    private boolean changedByPrufanlass;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPrPrufId() {
        return prPrufId;
    }

    public void setPrPrufId(int prPrufId) {
        this.prPrufId = prPrufId;
    }

    public int getPrWartId() {
        return prWartId;
    }

    public void setPrWartId(int prWartId) {
        this.prWartId = prWartId;
    }

    public String getBezeich() {
        return bezeich;
    }

    public void setBezeich(String bezeich) {
        this.bezeich = bezeich;
    }

    public String getIntervall() {
        return intervall;
    }

    public void setIntervall(String intervall) {
        this.intervall = intervall;
    }

    public Integer getKmInt() {
        return kmInt;
    }

    public void setKmInt(Integer kmInt) {
        this.kmInt = kmInt;
    }

    public Integer getBetrHInt() {
        return betrHInt;
    }

    public void setBetrHInt(Integer betrHInt) {
        this.betrHInt = betrHInt;
    }

    /**
     * The accessor names keep the lowercase letter after get and set, as in getlSd and setnSd, so
     * callers must use this exact spelling.
     */
    public String getlSd() {
        return lSd;
    }

    public void setlSd(String lSd) {
        this.lSd = lSd;
    }

    public String getnSd() {
        return nSd;
    }

    public void setnSd(String nSd) {
        this.nSd = nSd;
    }

    public Integer getlKmSd() {
        return lKmSd;
    }

    public void setlKmSd(Integer lKmSd) {
        this.lKmSd = lKmSd;
    }

    public Double getlHSd() {
        return lHSd;
    }

    public void setlHSd(Double lHSd) {
        this.lHSd = lHSd;
    }

    public Integer getnKmSd() {
        return nKmSd;
    }

    public void setnKmSd(Integer nKmSd) {
        this.nKmSd = nKmSd;
    }

    public Double getnHSd() {
        return nHSd;
    }

    public void setnHSd(Double nHSd) {
        this.nHSd = nHSd;
    }

    public String getLetzte() {
        return letzte;
    }

    public void setLetzte(String letzte) {
        this.letzte = letzte;
    }

    public String getNaechste() {
        return naechste;
    }

    public void setNaechste(String naechste) {
        this.naechste = naechste;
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

    public int getEinheit() {
        return einheit;
    }

    public void setEinheit(int einheit) {
        this.einheit = einheit;
    }

    public int getPrStammMaster() {
        return prStammMaster;
    }

    public void setPrStammMaster(int prStammMaster) {
        this.prStammMaster = prStammMaster;
    }

    public Integer getUseCnt() {
        return useCnt;
    }

    public void setUseCnt(Integer useCnt) {
        this.useCnt = useCnt;
    }

    public int getFortschreiben() {
        return fortschreiben;
    }

    public void setFortschreiben(int fortschreiben) {
        this.fortschreiben = fortschreiben;
    }

    public int getAufrunden() {
        return aufrunden;
    }

    public void setAufrunden(int aufrunden) {
        this.aufrunden = aufrunden;
    }

    public boolean isChangedByPrufanlass() {
        return changedByPrufanlass;
    }

    public void setChangedByPrufanlass(boolean changedByPrufanlass) {
        this.changedByPrufanlass = changedByPrufanlass;
    }

    public Integer getUseCntTotal() {
        return useCntTotal;
    }

    public void setUseCntTotal(Integer useCntTotal) {
        this.useCntTotal = useCntTotal;
    }
}
