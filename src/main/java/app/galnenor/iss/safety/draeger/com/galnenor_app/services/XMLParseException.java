/*
 * A Throwable subclass that carries only a message, so callers must declare or catch it.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.services;

public class XMLParseException extends Throwable {
    public XMLParseException(String message) {
        super(message);
    }
}
