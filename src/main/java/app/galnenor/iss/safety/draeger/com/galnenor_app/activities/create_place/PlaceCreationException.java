/*
 * Unchecked exception carrying a message and cause; callers need not declare it.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.create_place;

public class PlaceCreationException extends RuntimeException {
    public PlaceCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
