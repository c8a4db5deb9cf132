/*
 * Base for autocomplete adapters whose matches are computed off the UI thread. Typing reaches the
 * adapter's Filter, which starts a new SearchTask from getNewSearchTask for each non-empty
 * constraint and clears the current rows. The task later posts its list in a message to the
 * handler, which replaces the adapter's contents and notifies the view. A searching flag lets
 * callers suppress exactly one following search.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SearchableObjectInSearcher;

import java.util.List;

public abstract class SearchAdapter extends ArrayAdapter<SearchableObjectInSearcher> {

    /**
     * Only tags result messages so handleMessage can tell them apart from others.
     */
    protected static final int SEARCH_QUERY_RESULT_CHANGED = 2459;
    protected boolean searching;
    protected final Activity context;
    protected SearchTask searchTask;

    protected SearchAdapter(Context mContext, int layoutResourceId) {
        super(mContext, layoutResourceId);
        // The context may be a wrapper around the Activity. Subclasses call getApplication on this
        // field, and it is null when no Activity is found.
        this.context = unwrapActivity(mContext);
    }

    private Activity unwrapActivity(Context context) {
        // walks through the base contexts of wrappers to find the hosting Activity
        if (context instanceof Activity)
            return (Activity) context;

        while (context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
            if (context instanceof Activity)
                return (Activity) context;
        }
        return null;
    }

    /**
     * The Handler sends the result from the SearchTask to this function.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The no-argument Handler binds to the Looper of the thread that builds the adapter,
            // so setData runs there, normally the UI thread.
            if (msg.what == SEARCH_QUERY_RESULT_CHANGED) {

                SearchAdapter.this.setData((List<SearchableObjectInSearcher>) msg.obj);

            } else {
                super.handleMessage(msg);
            }
        }
    };

    /**
     * Clears the data stored in the ArrayList and refills it with List &lt;T&gt; data.
     * @param data A list that is used to populate the adapter.
     */
    public void setData(List<SearchableObjectInSearcher> data) {
        clear();
        addAll(data);
        notifyDataSetChanged();
    }

    public abstract SearchTask getNewSearchTask();

    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View rowView = inflater.inflate(R.layout.main_menu_list_row, parent, false);
        SearchableObjectInSearcher person = getItem(position);
        TextView row2 = rowView.findViewById(R.id.row2);
        row2.setText(person.getFirstColumnText());
        return rowView;
    }

    protected Filter filter;

    @Override
    public Filter getFilter() {
        // Created once on first request and reused for every later filtering call.
        if (filter == null) {
            filter = new SearchFilter();
        }
        return filter;
    }

    private class SearchFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // called on a worker thread by the Filter
            FilterResults filterResults = new FilterResults();
            if (constraint != null) {
                // After setSearching(true), the next non-null constraint is swallowed: no task
                // starts and the flag resets, so only one search is skipped.
                if (!searching) {
                    if (constraint.length() > 0) {
                        getNewSearchTask().execute(constraint.toString());
                    }
                } else {
                    searching = false;
                }
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Empties the list right away; the new matches arrive separately through the handler
            // once the task finishes.
            clear();
        }
    }

    public synchronized void setSearching(boolean searching) {
        this.searching = searching;
    }
}
