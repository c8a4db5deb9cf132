/*
 * Menu names in which some constants carry a display text with spaces, umlauts or punctuation,
 * while the rest print as their own names.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

public enum MenuName {
    AUSMUSTERUNGSGRUND, BESITZER, KATEGORIE, HERSTELLER, LIEFERANT, EIGENTUMER("EIGENTÜMER"), EINHEIT, LEHRGANGSORT, BEZEICHNUNG_DER_UNTERSUCHUNG("BEZEICHNUNG DER UNTERSUCHUNG"), AUFLAGEN_UNTERSUCHUNG("AUFLAGEN - UNTERSUCHUNG"), AUFLAGEN_UNTERSUCHUNG2("AUFLAGEN - UNTERSUCHUNG2"), AUFLAGEN_STICHWORT("AUFLAGEN STICHWORT"), BEGRUNDUNG("BEGRÜNDUNG"), BEGRUNDUNG_RUCKST("BEGRÜNDUNG/RÜCKST.");

    private String name;

    private MenuName() {
    }

    private MenuName(String name) {
        this.name = name;
    }

    /**
     * Example: EIGENTUMER prints as "EIGENTÜMER", but HERSTELLER was built with the no-argument
     * constructor, so its name is null and it prints as "HERSTELLER".
     */
    public String toString() {
        return name != null ? name : super.toString();
    }
}
