/*
 * Holds one row with seven int place levels (standortNr, standort2 to standort7) plus the Integer
 * values modul, art, typ, soll and ohneInv. Unlike the other classes here it does not implement
 * Serializable. setPlace copies a whole place path from an int array into the seven level fields
 * in one call.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

public class BmStoSoll {

    private int lfdNr;
    private int standortNr;
    private int standort2;
    private int standort3;
    private int standort4;
    private int standort5;
    private int standort6;
    private int standort7;
    /**
     * These five are boxed, so they stay null until set, while the level ints read 0.
     */
    private Integer modul;
    private Integer art;
    private Integer typ;
    private Integer soll;
    private Integer ohneInv;

    public int getLfdNr() {
        return lfdNr;
    }

    public void setLfdNr(int lfdNr) {
        this.lfdNr = lfdNr;
    }

    public int getStandortNr() {
        return standortNr;
    }

    public void setStandortNr(int standortNr) {
        this.standortNr = standortNr;
    }

    public int getStandort2() {
        return standort2;
    }

    public void setStandort2(int standort2) {
        this.standort2 = standort2;
    }

    public int getStandort3() {
        return standort3;
    }

    public void setStandort3(int standort3) {
        this.standort3 = standort3;
    }

    public int getStandort4() {
        return standort4;
    }

    public void setStandort4(int standort4) {
        this.standort4 = standort4;
    }

    public int getStandort5() {
        return standort5;
    }

    public void setStandort5(int standort5) {
        this.standort5 = standort5;
    }

    public int getStandort6() {
        return standort6;
    }

    public void setStandort6(int standort6) {
        this.standort6 = standort6;
    }

    public int getStandort7() {
        return standort7;
    }

    public void setStandort7(int standort7) {
        this.standort7 = standort7;
    }

    public Integer getModul() {
        return modul;
    }

    public void setModul(Integer modul) {
        this.modul = modul;
    }

    public Integer getArt() {
        return art;
    }

    public void setArt(Integer art) {
        this.art = art;
    }

    public Integer getTyp() {
        return typ;
    }

    public void setTyp(Integer typ) {
        this.typ = typ;
    }

    public Integer getSoll() {
        return soll;
    }

    public void setSoll(Integer soll) {
        this.soll = soll;
    }

    public Integer getOhneInv() {
        return ohneInv;
    }

    public void setOhneInv(Integer ohneInv) {
        this.ohneInv = ohneInv;
    }

    /**
     * Expects at least seven entries: index 0 goes to standortNr and indexes 1 to 6 go to
     * standort2 to standort7, so {5, 12, 3, 0, 0, 0, 0} gives standortNr 5, standort2 12,
     * standort3 3 and zeros below. Entries past index 6 are ignored. A shorter array throws
     * ArrayIndexOutOfBoundsException only after the earlier fields were written, and a null array
     * throws NullPointerException before any write.
     */
    public void setPlace(int[] placeIDs) {
        setStandortNr(placeIDs[0]);
        setStandort2(placeIDs[1]);
        setStandort3(placeIDs[2]);
        setStandort4(placeIDs[3]);
        setStandort5(placeIDs[4]);
        setStandort6(placeIDs[5]);
        setStandort7(placeIDs[6]);
    }

}
