/*
 * Lists three record states: NEW, UPDATED and UNCHANGED.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

public enum RecordState {
    NEW,
    UPDATED,
    UNCHANGED
}
