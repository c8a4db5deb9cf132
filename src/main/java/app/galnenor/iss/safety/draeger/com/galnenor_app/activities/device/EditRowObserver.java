/*
 * Callback receiving the changed row and the value passed to notifyChanged.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device;

public interface EditRowObserver {
    void onRowChanged(EditRow editRow, Object source);
}
