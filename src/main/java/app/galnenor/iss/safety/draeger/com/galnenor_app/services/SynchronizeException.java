/*
 * Checked exception whose only content is the message given to its constructor.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.services;

public class SynchronizeException extends Exception {
    public SynchronizeException(String message) {
        super(message);
    }
}
