/*
 * Checked exception holding just a message string, with no extra fields.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.services;

public class SyncKeyException extends Exception {
    public SyncKeyException(String msg) {
        super(msg);
    }
}
