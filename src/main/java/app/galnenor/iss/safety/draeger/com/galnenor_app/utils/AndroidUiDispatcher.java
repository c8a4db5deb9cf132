/*
 * Delivers search results to a SearchAdapter by posting the update to the main thread's message
 * queue, so callers on any thread can hand results over without touching the adapter themselves.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import android.os.Handler;
import android.os.Looper;

import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters.SearchAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SearchableObjectInSearcher;

import java.util.List;

/* the SearchAdapter is only accessed via the main thread */
public class AndroidUiDispatcher implements UiDispatcher {

    private final SearchAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AndroidUiDispatcher(SearchAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void dispatchSearchResult(final List<SearchableObjectInSearcher> results) {
        // setData runs later on the main thread, not before this method returns, and the lambda
        // holds this same list object.
        handler.post(() -> adapter.setData(results));
    }

}
