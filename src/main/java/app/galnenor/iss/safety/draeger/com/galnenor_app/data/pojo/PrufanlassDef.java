/*
 * Serializable definition record with an id, texts, a barcode, three boolean flags and an optional
 * image byte array. equals compares id, bezeich and text, while hashCode uses bezeich alone; equal
 * objects still get equal hashes. getIdentification picks a display label, bezeich when present
 * and text otherwise, while toString always returns bezeich.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import java.io.Serializable;

public class PrufanlassDef implements Serializable {

    private int id;
    private int prPgnd;
    private String bezeich;
    private String text;
    private String barcode;
    private String ausmustGrund;
    private boolean ignoreSet;
    private boolean visible;
    private boolean nurMitFf;
    /**
     * The getter and setter pass this same array reference in and out, so changes a caller makes
     * to the array show up in this object.
     */
    private byte[] image;

    public String getAusmustGrund() {
        return ausmustGrund;
    }

    public void setAusmustGrund(String ausmustGrund) {
        this.ausmustGrund = ausmustGrund;
    }


    public PrufanlassDef() {
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPrPgnd() {
        return prPgnd;
    }

    public void setPrPgnd(int prPgnd) {
        this.prPgnd = prPgnd;
    }

    public String getBezeich() {
        return bezeich;
    }

    public void setBezeich(String bezeich) {
        this.bezeich = bezeich;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public boolean isIgnoreSet() {
        return ignoreSet;
    }

    public void setIgnoreSet(boolean ignoreSet) {
        this.ignoreSet = ignoreSet;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visibility) {
        this.visible = visibility;
    }

    public boolean isNurMitFf() {
        return nurMitFf;
    }

    public void setNurMitFf(boolean nurMitFf) {
        this.nurMitFf = nurMitFf;
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    /**
     * Unlike getIdentification, this returns bezeich even when it is empty or null.
     */
    @Override
    public String toString() {
        return bezeich;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PrufanlassDef pos = (PrufanlassDef) obj;
        // A differing id ends the comparison before any string is compared.
        if (this.id != pos.id) return false;
        if (this.bezeich == null ? pos.bezeich != null : !this.bezeich.equals(pos.bezeich)) {
            return false;
        }
        // A null text equals only a null text. For example, two objects with id 5, bezeich "A" and
        // text null are equal.
        return this.text == null ? pos.text == null : this.text.equals(pos.text);
    }

    @Override
    public int hashCode() {
        return bezeich == null ? 0 : bezeich.hashCode();
    }

    /**
     * Falls back to text when bezeich is null or empty: bezeich "" with text "T" gives "T", and
     * both null gives null.
     */
    public String getIdentification() {
        if (bezeich == null || bezeich.isEmpty()) {
            return text;
        } else {
            return bezeich;
        }
    }
}
