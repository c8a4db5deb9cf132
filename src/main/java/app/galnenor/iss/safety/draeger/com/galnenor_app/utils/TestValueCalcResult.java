/*
 * Holds a verdict and a value as strings. The no-argument constructor starts both as empty
 * strings.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

public class TestValueCalcResult {
    private String urteil;
    private String value;

    public TestValueCalcResult() {
        this.urteil = "";
        this.value = "";
    }

    public TestValueCalcResult(String urteil, String value) {
        this.urteil = urteil;
        this.value = value;
    }

    public String getUrteil() {
        return urteil;
    }

    public void setUrteil(String urteil) {
        this.urteil = urteil;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
