/*
 * Holds one address row for a search list as plain mutable fields. As a SearchableObjectInSearcher
 * it fills the columns from those fields: name1 in the first, the customer number in the second
 * and nothing in the third.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

/**
 * An address (ADR_STA) found by customer number or name.
 */
public class AdrSta implements SearchableObjectInSearcher {

    private int lfdNr;
    private String customerNumber;
    private String name1;
    private String name2;
    private String name3;
    private String street;
    private String postcode;
    private String location;

    public int getLfdNr() {
        return lfdNr;
    }

    public void setLfdNr(int lfdNr) {
        this.lfdNr = lfdNr;
    }

    public String getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber(String customerNumber) {
        this.customerNumber = customerNumber;
    }

    /**
     * name1 has a setter but no plain getter; other code reads it only through getFirstColumnText.
     */
    public void setName1(String name1) {
        this.name1 = name1;
    }

    public String getName2() {
        return name2;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }

    public String getName3() {
        return name3;
    }

    public void setName3(String name3) {
        this.name3 = name3;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * A null name1 is passed through as is; no default text is put in its place.
     */
    @Override
    public String getFirstColumnText() {
        return name1;
    }

    @Override
    public String getSecondColumnText() {
        return customerNumber;
    }

    @Override
    public String getThirdColumnText() {
        // Null here because an address offers no value for the third column.
        return null;
    }
}
