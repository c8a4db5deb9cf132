package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters;

/**
 * Listener for the count change of an adapter
 */

public interface AdapterChangeListener
{
	/**
	 * Called when the count of the adapter changed
	 */
	void countChanged();
}
