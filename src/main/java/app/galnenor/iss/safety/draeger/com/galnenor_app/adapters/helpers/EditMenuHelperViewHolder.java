package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers;

public interface EditMenuHelperViewHolder {
    /**
     * EditMenuTouchHelperCallback never calls this; it calls only onItemClear.
     */
    void onItemSelected();
    /**
     * Called when the {@link ItemTouchHelper} has completed the move or swipe, and the active item
     * state should be cleared.
     */
    void onItemClear();
}
