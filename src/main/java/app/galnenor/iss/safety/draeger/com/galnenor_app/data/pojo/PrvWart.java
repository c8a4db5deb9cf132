/*
 * Mutable record of eight int fields and one String, with no explicit constructor, so a new
 * instance holds 0 in every int and null in useCntReset. Unlike in PrpWart, kmInt and betrHInt are
 * primitive ints here, so an absent value cannot be told apart from 0. The class is not
 * Serializable.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

public class PrvWart {

    private int lfdNr;
    private int prufanlassId;
    private int prWartId;
    private int sortId;
    private int interval;
    private int kmInt;
    private int betrHInt;
    private int einheit;
    /**
     * useCntReset is text, not a number or a boolean, so any test on it compares strings and must
     * handle null.
     */
    private String useCntReset;

    public int getLfdNr() {
        return lfdNr;
    }

    public void setLfdNr(int lfdNr) {
        this.lfdNr = lfdNr;
    }

    public int getPrufanlassId() {
        return prufanlassId;
    }

    public void setPrufanlassId(int prufanlassId) {
        this.prufanlassId = prufanlassId;
    }

    public int getPrWartId() {
        return prWartId;
    }

    public void setPrWartId(int prWartId) {
        this.prWartId = prWartId;
    }

    public int getSortId() {
        return sortId;
    }

    public void setSortId(int sortId) {
        this.sortId = sortId;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getKmInt() {
        return kmInt;
    }

    public void setKmInt(int kmInt) {
        this.kmInt = kmInt;
    }

    public int getBetrHInt() {
        return betrHInt;
    }

    public void setBetrHInt(int betrHInt) {
        this.betrHInt = betrHInt;
    }

    public int getEinheit() {
        return einheit;
    }

    public void setEinheit(int einheit) {
        this.einheit = einheit;
    }

    public String getUseCntReset() {
        return useCntReset;
    }

    public void setUseCntReset(String useCntReset) {
        this.useCntReset = useCntReset;
    }
}
