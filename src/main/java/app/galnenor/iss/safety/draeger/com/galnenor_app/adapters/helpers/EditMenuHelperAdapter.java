/*
 * Receives moves and swipe dismissals from EditMenuTouchHelperCallback by adapter position; onMove
 * ignores the boolean result.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers;

public interface EditMenuHelperAdapter {
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
