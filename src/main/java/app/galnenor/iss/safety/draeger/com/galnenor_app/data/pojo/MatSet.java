/*
 * Holds one settings row: an lfdNr, modul, art and typ, several int settings, a bezeichnung, a
 * sort id and three copy settings. Every int field defaults to 0 until its setter runs, and the
 * string stays null. The class has no logic of its own: it stores and returns what callers set. It
 * is Serializable, and all its fields are primitives or String.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import java.io.Serializable;

public class MatSet implements Serializable {

    /**
     * Running number of this row; no equals or hashCode uses it, so two MatSet objects are equal
     * only when they are the same object.
     */
    private int lfdNr;

    private int modul;

    private int art;

    private int typ;

    private int stammMust;

    private int pruefungMust;

    private int pruefungFocus;

    private String bezeichnung;

    private int dontDevide;

    private int sortId;
    /**
     * The three copy settings have their getters and setters grouped apart from the other fields,
     * but they behave the same way: stored and returned as given.
     */
    private int copySo123;
    private int copyAktSo;
    private int copyFunction;


    public int getCopySo123() {
        return copySo123;
    }

    public int getCopyAktSo() {
        return copyAktSo;
    }

    public int getCopyFunction() {
        return copyFunction;
    }


    public int getLfdNr() {
        return lfdNr;
    }

    public void setLfdNr(int lfdNr) {
        this.lfdNr = lfdNr;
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

    public String getBezeichnung() {
        return bezeichnung;
    }

    public void setBezeichnung(String bezeichnung) {
        this.bezeichnung = bezeichnung;
    }

    public int getDontDevide() {
        return dontDevide;
    }

    public void setDontDevide(int dontDevide) {
        this.dontDevide = dontDevide;
    }

    public int getSortId() {
        return sortId;
    }

    public void setSortId(int sortId) {
        this.sortId = sortId;
    }

    public void setCopySo123(int copySo123) {
        this.copySo123 = copySo123;
    }

    public void setCopyAktSo(int copyAktSo) {
        this.copyAktSo = copyAktSo;
    }

    public void setCopyFunction(int copyFunction) {
        this.copyFunction = copyFunction;
    }

}
