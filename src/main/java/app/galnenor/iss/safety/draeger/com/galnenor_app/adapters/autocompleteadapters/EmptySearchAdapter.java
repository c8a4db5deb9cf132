/*
 * An autocomplete adapter whose task neither queries nor posts anything, so a search leaves the
 * list as it is.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * EmptySearchAdapter, which does nothing.
 */
public class EmptySearchAdapter extends SearchAdapter {

	public EmptySearchAdapter(Context context, int resource) {
		super(context, resource);
		searchTask = getNewSearchTask();
	}

	@Override
	@SuppressLint("HandlerLeak")
	public SearchTask getNewSearchTask() {
		return new SearchTask() {

			// Since no message is sent, the handler gets no results for any query.
			@Override
			protected void doInBackground(String query) {
				// no db search here by default
			}
		};
	}

}
