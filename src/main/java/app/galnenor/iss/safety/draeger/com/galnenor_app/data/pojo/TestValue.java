/*
 * Describes one value in a test as a serializable bean, holding its bounds, unit, urteil and
 * several int settings. Its identity is its lfdNr alone: equals and hashCode ignore every other
 * field, so hash sets and maps keep one entry per lfdNr. isIncomplete uses wertTyp to decide
 * whether value, urteil or both must be non-empty. The copy constructor builds a separate object
 * that still equals the original.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import java.io.Serializable;

public class TestValue implements Serializable {
    /**
     * Public constant; isIncomplete treats it as an ordinary non-empty string, so a value or
     * urteil set to it counts as filled.
     */
    public static final String NOT_AVAILABLE = "N/A";

    private int lfdNr;
    private int prufanlassId;
    private int testValueId;
    private int testId;
    private int sort;
    /**
     * These ints are stored with no validation, and nothing in this class reads them.
     */
    private int kalkuliert;
    private int bmWerte1;
    private int wert1lp;
    private int bmWerte2;
    private int wert2lp;
    private int operation;
    private int wertTyp;
    private String bezeich;
    private String kurzel;
    private String value;
    /**
     * Bounds are kept as Strings, so this class never checks value against them numerically.
     */
    private String min;
    private String max;
    private String einheit;
    private String urteil;
    private int gesperrt;

    public String getBezeich() {
        return bezeich;
    }

    public void setBezeich(String bezeich) {
        this.bezeich = bezeich;
    }

    public String getKurzel() {
        return kurzel;
    }

    public void setKurzel(String kurzel) {
        this.kurzel = kurzel;
    }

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

    public int getTestValueId() {
        return testValueId;
    }

    public void setTestValueId(int testValueId) {
        this.testValueId = testValueId;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getMin() {
        return min;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public String getMax() {
        return max;
    }

    public void setMax(String max) {
        this.max = max;
    }

    public void setEinheit(String einheit) {
        this.einheit = einheit;
    }

    public String getEinheit() {
        return einheit;
    }

    public String getUrteil() {
        return urteil;
    }

    public void setUrteil(String urteil) {
        this.urteil = urteil;
    }

    public int getTestId() {
        return testId;
    }

    public void setTestId(int testId) {
        this.testId = testId;
    }

    public int getKalkuliert() {
        return kalkuliert;
    }

    public void setKalkuliert(int kalkuliert) {
        this.kalkuliert = kalkuliert;
    }

    public int getBmWerte1() {
        return bmWerte1;
    }

    public void setBmWerte1(int bmWerte1) {
        this.bmWerte1 = bmWerte1;
    }

    public int getWert1lp() {
        return wert1lp;
    }

    public void setWert1lp(int wert1lp) {
        this.wert1lp = wert1lp;
    }

    public int getBmWerte2() {
        return bmWerte2;
    }

    public void setBmWerte2(int bmWerte2) {
        this.bmWerte2 = bmWerte2;
    }

    public int getWert2lp() {
        return wert2lp;
    }

    public void setWert2lp(int wert2lp) {
        this.wert2lp = wert2lp;
    }

    public int getOperation() {
        return operation;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public int getWertTyp() {
        return wertTyp;
    }

    public void setWertTyp(int wertTyp) {
        this.wertTyp = wertTyp;
    }

    public int getGesperrt() {
        return gesperrt;
    }

    public void setGesperrt(int gesperrt) {
        this.gesperrt = gesperrt;
    }

    /**
     * Compares only lfdNr, so two objects with lfdNr 5 are equal even if their values differ.
     * Because it uses getClass rather than instanceof, an instance of a subclass never equals a
     * plain TestValue.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass())
            return false;

        TestValue v = (TestValue) o;
        return this.lfdNr == v.lfdNr;
    }

    /**
     * Returns lfdNr itself, which matches equals, so equal objects always share a hash.
     */
    @Override
    public int hashCode() {
        return lfdNr;
    }

    /**
     * wertTyp 0 needs both value and urteil, 1 needs only value, 2 needs only urteil, and any
     * other wertTyp is never incomplete. Example: wertTyp 2 with value null and urteil "" skips
     * the first check and returns true at the second; wertTyp 1 with value "3.5" and urteil null
     * returns false.
     */
    public boolean isIncomplete() {
        if (wertTyp == 0 || wertTyp == 1) {
            if (value == null || value.isEmpty()) {
                return true;
            }
        }

        if (wertTyp == 0 || wertTyp == 2) {
            if (urteil == null || urteil.isEmpty()) {
                return true;
            }
        }

        return false;
    }

    public TestValue() {}

    /**
     * Copies every field one by one, so later setter calls on either object leave the other
     * unchanged. The String fields share instances, which Strings allow because they are
     * immutable. Passing null throws NullPointerException at the first field read. The copy keeps
     * the same lfdNr and so equals the original.
     */
    public TestValue(final TestValue v) {
        lfdNr = v.lfdNr;
        prufanlassId = v.prufanlassId;
        testValueId = v.testValueId;
        testId = v.testId;
        sort = v.sort;
        kalkuliert = v.kalkuliert;
        bmWerte1 = v.bmWerte1;
        wert1lp = v.wert1lp;
        bmWerte2 = v.bmWerte2;
        wert2lp = v.wert2lp;
        operation = v.operation;
        wertTyp = v.wertTyp;
        bezeich = v.bezeich;
        kurzel = v.kurzel;
        value = v.value;
        min = v.min;
        max = v.max;
        einheit = v.einheit;
        urteil = v.urteil;
        gesperrt = v.gesperrt;
    }
}
