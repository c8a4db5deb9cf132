/*
 * Drives drag-and-drop and swipe-to-dismiss for a RecyclerView through ItemTouchHelper, forwarding
 * each move and swipe to an EditMenuHelperAdapter by adapter position. The layout manager decides
 * the gestures: a grid allows dragging in four directions and no swipe, while any other layout
 * allows vertical dragging and horizontal swiping. During a swipe onChildDraw fades the row with
 * the distance moved. clearView then restores full opacity and lets an EditMenuHelperViewHolder
 * clear its state.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers;

import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class EditMenuTouchHelperCallback extends ItemTouchHelper.Callback {
    private final EditMenuHelperAdapter adapter;
    public static final float ALPHA_FULL = 1.0f;

    public EditMenuTouchHelperCallback(EditMenuHelperAdapter adapter) {
        this.adapter = adapter;
    }
    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }
    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }
    @Override
    public int getMovementFlags(RecyclerView recyclerView,RecyclerView.ViewHolder viewHolder) {

        // Only GridLayoutManager and its subclasses take this branch. A LinearLayoutManager or any
        // other layout manager gets the list behaviour.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            // grid: drag in all directions, no swipe
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags,swipeFlags);
        } else {
            // list: vertical drag, horizontal swipe
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
            return makeMovementFlags(dragFlags,swipeFlags);
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,RecyclerView.ViewHolder source,RecyclerView.ViewHolder target) {
        // Items of different view types never swap places. Returning false tells ItemTouchHelper
        // that no move happened, and the adapter is not called.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        // notify the adapter
        adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Only reachable in list layouts, because the grid branch sets the swipe flags to 0.
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void clearView(RecyclerView recyclerView,RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        // onChildDraw lowers alpha during a swipe, and this sets it back so a view that gets
        // reused is not left faded.
        viewHolder.itemView.setAlpha(ALPHA_FULL);

        if (viewHolder instanceof EditMenuHelperViewHolder) {
            EditMenuHelperViewHolder dragDropViewHolder = (EditMenuHelperViewHolder) viewHolder;
            dragDropViewHolder.onItemClear();
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView,RecyclerView.ViewHolder viewHolder, float dX, float dY,int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fade out the view as it is swiped out of the parent's bounds.
            final float alpha = ALPHA_FULL - Math.abs(dX) / (float)viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            // The default drawing is skipped in this branch, so the swipe offset has to be applied
            // here.
            viewHolder.itemView.setTranslationX(dX);
        } else {
            // Dragging and the idle state use the default drawing from ItemTouchHelper.Callback.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }
}
