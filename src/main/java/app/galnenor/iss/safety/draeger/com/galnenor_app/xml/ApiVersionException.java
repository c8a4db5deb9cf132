/*
 * Checked exception for an unsupported API version, naming the rejected value.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.xml;

public class ApiVersionException extends Exception {

    public ApiVersionException(Integer apiVersion) {
        super("Wrong API Version: " + apiVersion);
    }
}
