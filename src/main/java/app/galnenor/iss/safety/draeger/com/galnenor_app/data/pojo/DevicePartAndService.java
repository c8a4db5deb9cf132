/*
 * Plain mutable holder for one displayed row of a part, result or service, with ids, a stock
 * amount, a result value, several prices and text fields behind getters and setters. Identity
 * rests on lfdNr alone, since equals and hashCode use only that field. toString yields bezeich, so
 * code that prints the object gets that text.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

/**
 * Klasse für die Anzeige von
 * <ul>
 * <li>Bauteilen</li>
 * <li>Bauresultaten</li>
 * <li>Dienstleistungen</li>
 * </ul>
 */
public class DevicePartAndService {

    /**
     * The only key for equals and hashCode, so two instances with the same lfdNr are equal even if
     * every other field differs.
     */
    private int lfdNr;
    private int partId;
    private int prufanlassId;
    private int btLa;
    private double bestand;
    // Der Wert der Bauresultate
    private double value;
    private int sortId;
    // Einzelpreis
    private double eprice;
    // Einkaufpreis
    private double ekprice;
    // Summenpreis
    private double price;

    private int testId;
    private String unit;
    private String bezeich;
    private String key;

    public double getBestand() {
        return bestand;
    }

    public void setBestand(double bestand) {
        this.bestand = bestand;
    }

    public int getBtLa() {
        return btLa;
    }

    public void setBtLa(int btLa) {
        this.btLa = btLa;
    }

    public int getLfdNr() {
        return lfdNr;
    }

    public void setLfdNr(int lfdNr) {
        this.lfdNr = lfdNr;
    }

    public int getPartId() {
        return partId;
    }

    public void setPartId(int partId) {
        this.partId = partId;
    }

    public int getPrufanlassId() {
        return prufanlassId;
    }

    public void setPrufanlassId(int prufanlassId) {
        this.prufanlassId = prufanlassId;
    }

    public int getSortId() {
        return sortId;
    }

    public void setSortId(int sortId) {
        this.sortId = sortId;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public double getEPrice() {
        return eprice;
    }

    public void setEPrice(double eprice) {
        this.eprice = eprice;
    }

    public double getEKPrice() {
        return ekprice;
    }

    public void setEKPrice(double ekprice) {
        this.ekprice = ekprice;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getBezeich() {
        return bezeich;
    }

    public void setBezeich(String bezeich) {
        this.bezeich = bezeich;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getTestId() {
        return testId;
    }

    public void setTestId(int testId) {
        this.testId = testId;
    }

    @Override
    public boolean equals(Object o) {
        // An exact class match is required, so a subclass instance is never equal to a
        // DevicePartAndService, and null yields false.
        if (o == null || getClass() != o.getClass()) return false;

        DevicePartAndService that = (DevicePartAndService) o;

        return lfdNr == that.lfdNr;
    }

    @Override
    public int hashCode() {
        // Returning lfdNr directly keeps hashCode consistent with equals, because equal objects
        // share lfdNr and therefore share the hash.
        return lfdNr;
    }

    @Override
    public String toString() {
        // Returns bezeich unchanged, so an instance whose bezeich was never set prints as null
        // rather than as an empty string.
        return bezeich;
    }
}
