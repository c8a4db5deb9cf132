/*
 * Unchecked exception that carries a message and the underlying cause.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

public class ServerApiInitException extends RuntimeException {
    /**
     * Passing the cause to super keeps its stack trace chained.
     */
    public ServerApiInitException(String message, Throwable cause){
        super(message,cause);
    }
}
