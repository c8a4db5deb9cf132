/*
 * Holds one address as four strings set once by the constructor; the public final fields are never
 * reassigned, and null is stored unchecked.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.operation;

public class EaDbAddress
{
    public final String street;
    public final String zipCode;
    public final String houseNr;
    public final String city;

    public EaDbAddress(String street, String zipCode, String houseNr, String city)
    {
        this.street = street;
        this.zipCode = zipCode;
        this.houseNr = houseNr;
        this.city = city;
    }
}
