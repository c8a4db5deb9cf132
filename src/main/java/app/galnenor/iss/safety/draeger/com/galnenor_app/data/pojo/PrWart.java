/*
 * Holds one record of six values, four ints and two Strings, as a mutable bean whose getters and
 * setters store values unchecked.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

/**
 * Unlike Order, OrderRow and PrStamm, this class does not implement Serializable, so Java
 * serialization of any object graph that reaches a PrWart throws NotSerializableException.
 */
public class PrWart {
    private String prufanlass;
    private String bezeich;
    private int priority;
    private int interval;
    private int einheit;
    private int lfdNr;

    public int getLfdNr() {
        return lfdNr;
    }

    public void setLfdNr(int lfdNr) {
        this.lfdNr = lfdNr;
    }

    public String getPrufanlass() {
        return prufanlass;
    }

    public void setPrufanlass(String prufanlass) {
        this.prufanlass = prufanlass;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getEinheit() {
        return einheit;
    }

    public void setEinheit(int einheit) {
        this.einheit = einheit;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getBezeich() {
        return bezeich;
    }

    public void setBezeich(String bezeich) {
        this.bezeich = bezeich;
    }
}
