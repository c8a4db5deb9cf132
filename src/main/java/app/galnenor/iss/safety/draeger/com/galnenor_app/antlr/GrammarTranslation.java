/*
 * Holds eleven string values, each reached only through its own getter and setter, with no checks,
 * defaults or derived state. Every field is null until its setter runs, and setting one never
 * changes another. Callers must therefore fill each value they later read.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.antlr;

public class GrammarTranslation {

    /**
     * Each field holds whatever string was last set, including null or empty, because no setter
     * filters its argument.
     */
    private String lehrgang;
    private String tauglichkeit;
    private String fahrerlaubnis;
    private String abzeichen;
    private String ausweis;
    private String dienstellung;
    private String dienstgrad;
    private String aktivejahre;
    private String mindestalter;
    /**
     * The two operator strings are stored and returned exactly like the other nine; nothing in
     * this class joins values with them or checks that they differ.
     */
    private String andOperator;
    private String orOperator;

    /**
     * Getters return the stored reference as is; if the setter was never called, they return null.
     */
    public String getAndOperator() {
        return andOperator;
    }

    public void setAndOperator(String andOperator) {
        this.andOperator = andOperator;
    }

    public String getOrOperator() {
        return orOperator;
    }

    public void setOrOperator(String orOperator) {
        this.orOperator = orOperator;
    }

    public String getLehrgang() {
        return lehrgang;
    }

    public void setLehrgang(String lehrgang) {
        this.lehrgang = lehrgang;
    }

    public String getTauglichkeit() {
        return tauglichkeit;
    }

    public void setTauglichkeit(String tauglichkeit) {
        this.tauglichkeit = tauglichkeit;
    }

    public String getFahrerlaubnis() {
        return fahrerlaubnis;
    }

    public void setFahrerlaubnis(String fahrerlaubnis) {
        this.fahrerlaubnis = fahrerlaubnis;
    }

    public String getAbzeichen() {
        return abzeichen;
    }

    public void setAbzeichen(String abzeichen) {
        this.abzeichen = abzeichen;
    }

    public String getAusweis() {
        return ausweis;
    }

    public void setAusweis(String ausweis) {
        this.ausweis = ausweis;
    }

    public String getDienstellung() {
        return dienstellung;
    }

    public void setDienstellung(String dienstellung) {
        this.dienstellung = dienstellung;
    }

    public String getDienstgrad() {
        return dienstgrad;
    }

    public void setDienstgrad(String dienstgrad) {
        this.dienstgrad = dienstgrad;
    }

    public String getAktivejahre() {
        return aktivejahre;
    }

    public void setAktivejahre(String aktivejahre) {
        this.aktivejahre = aktivejahre;
    }

    public String getMindestalter() {
        return mindestalter;
    }

    public void setMindestalter(String mindestalter) {
        this.mindestalter = mindestalter;
    }
}
