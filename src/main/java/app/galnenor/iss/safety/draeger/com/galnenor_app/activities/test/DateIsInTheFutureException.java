/*
 * Checked exception whose every construction logs an error about a future date while saving a
 * test; it carries no message or cause.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.test;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateIsInTheFutureException extends Exception {

    private static final Logger LOGGER = LoggerFactory.getLogger(DateIsInTheFutureException.class);

    public DateIsInTheFutureException() {
        LOGGER.error("TEST SAVING - Date is in the future.");
    }
}
