package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers;

import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.EditMenuAdapter;

/**
 * Listener that should start the drag.
 */
public interface OnStartDragListener
{
	/**
	 * Called when the drag should start
	 *
	 * @param viewHolder viewHolder the drag specified for
	 */
	void onStartDrag(EditMenuAdapter.EditMenuViewHolder viewHolder);
}
