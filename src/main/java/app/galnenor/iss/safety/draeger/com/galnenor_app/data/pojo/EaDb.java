/*
 * Carries one operation record: the event, its start date and time, its year and number, and the
 * address. It has plain getters and setters for every field and is Serializable, so the record can
 * be serialized whole.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import java.io.Serializable;

/**
 * An operation (EA_DB): event, start date/time, year and number, and the address.
 */
public class EaDb implements Serializable {

    private int lfdNr;
    private String event;
    /**
     * Date and time are separate strings; neither is parsed or checked here.
     */
    private String date;
    private String time;
    /**
     * year is an int, while number is a String, so number is not limited to digits.
     */
    private int year;
    private String number;
    /**
     * The address is split into street, houseNr, zipCode and city, unlike the street, postcode and
     * location trio in AdrSta and Auftrag.
     */
    private String street;
    private String houseNr;
    private String zipCode;
    private String city;

    public int getLfdNr() {
        return lfdNr;
    }

    public void setLfdNr(int lfdNr) {
        this.lfdNr = lfdNr;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getHouseNr() {
        return houseNr;
    }

    public void setHouseNr(String houseNr) {
        this.houseNr = houseNr;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
