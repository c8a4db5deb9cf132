/*
 * Holds a Typ entry with an lfdNr, a bezeich, an Art plus a separate artId, and an intNr. It
 * fulfils MAT through getLfdNr, getBezeich and setText.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import java.io.Serializable;

public class Typ implements MAT, Serializable {
    private int lfdNr;
    private String bezeich;
    private Art art;
    private int artId;
    private String intNr;

    @Override
    public int getLfdNr() {
        return lfdNr;
    }

    public void setLfdNr(int lfdNr) {
        this.lfdNr = lfdNr;
    }

    @Override
    public String getBezeich() {
        return bezeich;
    }

    public void setBezeich(String bezeich) {
        this.bezeich = bezeich;
    }

    public Art getArt() {
        return art;
    }

    public void setArt(Art art) {
        this.art = art;
    }

    public int getArtId() {
        return artId;
    }

    public void setArtId(int artId) {
        this.artId = artId;
    }

    public String getIntNr() {
        return intNr;
    }

    public void setIntNr(String intNr) {
        this.intNr = intNr;
    }

    /**
     * setText and setBezeich write the same field, so text set through MAT is what getBezeich and
     * toString return.
     */
    @Override
    public void setText(String text) {
        bezeich = text;
    }

    /**
     * Returns null when bezeich was never set.
     */
    @Override
    public String toString() {
        return bezeich;
    }

    public Typ() {}

    /**
     * Copies field values, but art is the same Art reference as in the source, so both objects
     * share it. artId is copied on its own and is not derived from art.
     */
    public Typ(final Typ typ) {
        lfdNr = typ.getLfdNr();
        bezeich = typ.getBezeich();
        art = typ.getArt();
        artId = typ.getArtId();
        intNr = typ.getIntNr();
    }
}
