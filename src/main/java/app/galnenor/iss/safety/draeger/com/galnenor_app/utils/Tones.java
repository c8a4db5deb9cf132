/*
 * Two-valued outcome marker with constants OK and FAIL.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

public enum Tones {
    OK,
    FAIL
}
