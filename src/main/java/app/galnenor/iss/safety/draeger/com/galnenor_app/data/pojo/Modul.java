/*
 * A MAT with an lfdNr, a bezeich and an intNr, plus named module numbers. setText and setBezeich
 * both write bezeich, which toString returns. isWithKm checks intNr as text against "600", the
 * digits of VEHICLES_MODUL_NR.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import java.io.Serializable;

public class Modul implements MAT, Serializable {

    public static final int CLOTHES_MODUL_NR = 1400;
    public static final int VEHICLES_MODUL_NR = 600;
    public static final int MEDICATIONS_MODUL_NR = 950;
    public static final int SPARE_PARTS_MODUL_NR = 900;

    private int lfdNr;
    private String bezeich;
    private String intNr;

    public Modul() {
    }

    /**
     * Copies all three fields from the given Modul; a null argument throws NullPointerException at
     * the first getter call.
     */
    public Modul(Modul modul) {
        this.lfdNr = modul.getLfdNr();
        this.bezeich = modul.getBezeich();
        this.intNr = modul.getIntNr();
    }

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

    public String getIntNr() {
        return intNr;
    }

    /**
     * True only when intNr is exactly the string "600"; a null intNr gives false because the
     * literal is the receiver of equals.
     */
    public boolean isWithKm() {
        return "600".equals(intNr);
    }

    public void setIntNr(String intNr) {
        this.intNr = intNr;
    }

    /**
     * The MAT text setter writes bezeich, so getBezeich and toString change with it.
     */
    @Override
    public void setText(String text) {
        this.bezeich = text;
    }

    /**
     * Returns bezeich as is, which stays null until set.
     */
    @Override
    public String toString() {
        return bezeich;
    }
}
