/*
 * Holds a byte array, sign, together with two int numbers, lfdNr and parentlfdNr, in a
 * Serializable holder with plain accessors.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import java.io.Serializable;

public class AusrueckSign implements Serializable {

    private int lfdNr;
    private int parentlfdNr;
    private byte[] sign;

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

    /**
     * Returns the stored array itself, not a copy, and setSign keeps the caller's array the same
     * way, so a change made through either reference shows up in this object.
     */
    public byte[] getSign() {
        return sign;
    }

    public void setSign(byte[] sign) {
        this.sign = sign;
    }


}
