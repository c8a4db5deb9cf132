/*
 * Holds one order's header values as a mutable Serializable bean. Each getter returns its field as
 * stored, and each setter overwrites it without checks.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import java.io.Serializable;

public class Order implements Serializable {
    private String bestellNr;
    /**
     * This is a primitive int, so an unset value reads as 0 rather than null.
     */
    private int lfdNr;
    /**
     * Kept as a String; nothing here parses it or checks its format.
     */
    private String orderDate;
    private String lieferant;
    private String status;

    public String getBestellNr() {
        return bestellNr;
    }

    public void setBestellNr(String bestellNr) {
        this.bestellNr = bestellNr;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getLfdNr() {
        return lfdNr;
    }

    public void setLfdNr(int lfdNr) {
        this.lfdNr = lfdNr;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(String orderDate) {
        this.orderDate = orderDate;
    }

    public String getLieferant() {
        return lieferant;
    }

    public void setLieferant(String lieferant) {
        this.lieferant = lieferant;
    }
}
