/*
 * Backs an autocomplete list of people. Each non-empty typed query is run on the shared background
 * executor through a fresh PersonDAO, and the matches are posted to the inherited handler, which
 * swaps them into the adapter on the handler's thread. Rows reuse the base class's row layout but
 * show the person's full name, optionally followed by the personnel number.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters;

import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person.PersonDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SearchableObjectInSearcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersonSearchAdapter extends SearchAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(PersonSearchAdapter.class);

    private final boolean showPnr;

    public PersonSearchAdapter(Context context, int layoutResourceId, boolean showPnr) {
        super(context, layoutResourceId);
        searchTask = getNewSearchTask();
        this.showPnr = showPnr;
    }

    public SearchTask getNewSearchTask() {
        return new SearchTask() {
            protected void doInBackground(String query) {
                List<SearchableObjectInSearcher> people = new ArrayList<>();
                // An empty query skips the database and posts an empty list, which clears the
                // dropdown.
                if (!"".equals(query)) {
                    people = search(query);
                }
                // The result travels through the handler so the adapter is changed on the
                // handler's thread rather than on the executor thread.
                final Message msg = handler.obtainMessage();
                msg.what = SEARCH_QUERY_RESULT_CHANGED;
                msg.obj = people;
                handler.sendMessage(msg);
            }

            private List<SearchableObjectInSearcher> search(String query) {
                LOGGER.debug("========== search query {}", query);
                GalnenorApp application = (GalnenorApp)context.getApplication();
                PersonDAO personDAO = new PersonDAO(application);
                List<SearchableObjectInSearcher> result = new ArrayList<>();
                List<Person> people = personDAO.searchByIdentFields(query);
                result.addAll(people);
                return result;
            }
        };
    }

    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View rowView = inflater.inflate(R.layout.main_menu_list_row, parent, false);
        // Items are cast to Person, so every entry must have come from this adapter's own search.
        // With showPnr set, a full name F and personnel number 42 show as "F (42)".
        Person person = (Person) getItem(position);
        if (showPnr) {
            TextView row2 = rowView.findViewById(R.id.row2);
            row2.setText(person.getFullName() + " (" + person.getPersNr() + ")");
        } else {
            TextView row2 = rowView.findViewById(R.id.row2);
            row2.setText(person.getFullName());
        }
        return rowView;
    }

}
