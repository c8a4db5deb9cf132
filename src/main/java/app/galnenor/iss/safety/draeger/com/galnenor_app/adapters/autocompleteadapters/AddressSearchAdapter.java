/*
 * Searches stored addresses by customer number or name for an autocomplete list and posts the
 * matches to the adapter's handler. An empty query skips the database, and the task posts an empty
 * list instead. Otherwise search queries the DAO and passes a copy of the hits to filterByRight,
 * which each subclass supplies to drop addresses the user may not see.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AdrStaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.AdrSta;

import java.util.ArrayList;
import java.util.List;

/**
 * AddressSearchAdapter, which retrieves address data from database. Searches for
 * addresses by customer number or name.
 */
public abstract class AddressSearchAdapter extends SearchAdapter {

	protected AddressSearchAdapter(Context context, int resource) {
		super(context, resource);
		// The DAO is built from the application of the adapter's context. The second constructor
		// takes a DAO from the caller instead.
		adrStaDAO = new AdrStaDAO(((GalnenorApp) this.context.getApplication()));
		searchTask = getNewSearchTask();
	}

	protected AddressSearchAdapter(Context context, int resource, AdrStaDAO adrStaDAO) {
		super(context, resource);
		this.adrStaDAO = adrStaDAO;
		searchTask = getNewSearchTask();
	}

	protected AdrStaDAO adrStaDAO;

	@Override
	@SuppressLint("HandlerLeak")
	public SearchTask getNewSearchTask() {
		return new SearchTask() {

			@Override
			protected void doInBackground(String query) {
				List r = new ArrayList<>();
				if (!"".equals(query)) {
					List<AdrSta> result = search(query);
					r = result;
				}
				Message message = handler.obtainMessage();
				// The list travels as obj under message code 2459, so the handler receives it on
				// its own thread rather than the background one.
				message.what = 2459;
				message.obj = r;
				handler.sendMessage(message);
			}
		};
	}

	protected List<AdrSta> search(String query) {
		List<AdrSta> result = adrStaDAO.findAllByCustomerNumberOrName(query);
		// The filter works on a new list copied from the DAO result, so the subclass may change it
		// freely.
		return filterByRight(new ArrayList<AdrSta>(result));
	}

	protected abstract List<AdrSta> filterByRight(List<AdrSta> result);

}
