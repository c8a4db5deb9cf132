/*
 * Empty marker interface; AusgabeItem implements it.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers;

public interface CommonChooseItem {
}
