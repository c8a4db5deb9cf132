/*
 * Feeds a login field's dropdown with stored logged users and, when showPersons is set, persons
 * matching the typed text. On construction the adapter fills itself once with all logged users if
 * it is still empty. Each search runs on the task. It looks up logged users by name, or all of
 * them for an empty query, and adds person matches only for a non-empty query. The combined list
 * is then posted to the adapter's handler.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.LoggedUserDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person.PersonDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.LoggedUser;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SearchableObjectInSearcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LoginDataAdapter, which provides a list of LoggedUser's and, if enabled,
 * matching persons.
 */
public class LoginDataAdapter extends SearchAdapter {

	private static final Logger LOGGER = LoggerFactory.getLogger(LoginDataAdapter.class);

	private final boolean showPersons;

	public LoginDataAdapter(Context context, int resource, boolean showPersons) {
		super(context, resource);
		this.showPersons = showPersons;
		searchTask = getNewSearchTask();
		// Runs after the task is built. It loads the full logged-user list on the thread that
		// calls the constructor.
		setBaseData();
	}

	public void setBaseData() {
        // Only an empty adapter is filled, so calling this again does not add duplicates.
        if (getCount() == 0) {
        	List<LoggedUser> loggedUsers = findLoggedUsers(((GalnenorApp) context.getApplication()), "");
        	addAll(loggedUsers);
        	notifyDataSetChanged();
        }
	}

	@Override
	@SuppressLint("HandlerLeak")
	public SearchTask getNewSearchTask() {
		return new SearchTask() {

			@Override
			protected void doInBackground(String query) {
				// Unlike the other search adapters, an empty query is searched too, which returns
				// all logged users.
				List<SearchableObjectInSearcher> result = search(query);
				Message message = handler.obtainMessage();
				message.what = 2459;
				message.obj = result;
				handler.sendMessage(message);
			}

			private List<SearchableObjectInSearcher> search(final String query) {
				LOGGER.debug("========== search query {}", query);
				GalnenorApp application = (GalnenorApp) context.getApplication();
				List<SearchableObjectInSearcher> result = new ArrayList<SearchableObjectInSearcher>();
				result.addAll(findLoggedUsers(application, query));
				if (showPersons && !query.isEmpty()) {
					// A new PersonDAO is built for each search. Person matches follow the logged
					// users in the list.
					result.addAll(new PersonDAO(application).searchByIdentFields(query));
				}
				return result;
			}
		};
	}

	private List<LoggedUser> findLoggedUsers(GalnenorApp application, final String query) {
		LoggedUserDAO loggedUserDAO = new LoggedUserDAO(application);
		// The choice of lookup rests only on whether the query is empty.
		return query.isEmpty() ? loggedUserDAO.findAll() : loggedUserDAO.searchByName(query);
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Each row uses the platform's one-line dropdown layout and fills its text1 view.
		View view = inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);

		Object obj = getItem(pos);
		// Persons show their full name. Every other item, such as a logged user, shows its
		// toString.
		if (obj instanceof Person) {
            ((TextView) view.findViewById(android.R.id.text1)).setText(((Person) obj).getFullName());
        } else {
            ((TextView) view.findViewById(android.R.id.text1)).setText(obj.toString());
        }
		return view;
	}

}
