/*
 * Carries one order row together with its delivery address as plain fields, each with a getter and
 * setter. It implements Serializable, and every field is an int or a String, so default
 * serialization covers the whole object with no extra code.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import java.io.Serializable;

/**
 * An order (AUFTRAGN) with its delivery address.
 */
public class Auftrag implements Serializable {

    /**
     * The order row's own number; addressLfdNr below is a separate number for the address row.
     */
    private int lfdNr;
    private String auftragNr;
    /**
     * Kept as text in whatever form it is supplied; nothing here parses or checks the date.
     */
    private String date;
    private String title;
    private String ihreKdnr;
    /**
     * name1 to name3, street, postcode and location are the same address fields that AdrSta holds,
     * kept here as plain strings next to the order.
     */
    private String name1;
    private String name2;
    private String name3;
    /**
     * An int, so an order whose address number was never set reads 0.
     */
    private int addressLfdNr;
    private String street;
    private String postcode;
    private String location;

    public int getLfdNr() {
        return lfdNr;
    }

    public void setLfdNr(int lfdNr) {
        this.lfdNr = lfdNr;
    }

    public String getAuftragNr() {
        return auftragNr;
    }

    public void setAuftragNr(String auftragNr) {
        this.auftragNr = auftragNr;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIhreKdnr() {
        return ihreKdnr;
    }

    public void setIhreKdnr(String ihreKdnr) {
        this.ihreKdnr = ihreKdnr;
    }

    public String getName1() {
        return name1;
    }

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

    public int getAddressLfdNr() {
        return addressLfdNr;
    }

    public void setAddressLfdNr(int addressLfdNr) {
        this.addressLfdNr = addressLfdNr;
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
}
