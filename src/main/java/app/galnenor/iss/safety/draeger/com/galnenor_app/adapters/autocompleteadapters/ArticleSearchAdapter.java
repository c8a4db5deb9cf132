/*
 * Searches articles by barcode or article barcode for an autocomplete list. The hits pass through
 * a subclass's filterByRight, and the result is posted to the adapter's handler. An empty query
 * posts an empty list without touching the database.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Artikel;

import java.util.ArrayList;
import java.util.List;

/**
 * ArticleSearchAdapter, which retrieves article data from database. Right restricted.
 * Searches for articles by barcode or article barcode.
 */
public abstract class ArticleSearchAdapter extends SearchAdapter {

	protected ArticleSearchAdapter(Context context, int resource) {
		super(context, resource);
		searchTask = getNewSearchTask();
	}

	/**
	 * This initializer runs after the superclass constructor returns and before the constructor
	 * body. So context is already set here, and the DAO exists before the task is created.
	 */
	protected BtLaDAO btLaDAO = new BtLaDAO((GalnenorApp) context.getApplication());

	@Override
	@SuppressLint("HandlerLeak")
	public SearchTask getNewSearchTask() {
		return new SearchTask() {

			@Override
			protected void doInBackground(String query) {
				List r = new ArrayList<>();
				if (!"".equals(query)) {
					List<Artikel> result = search(query);
					r = result;
				}
				Message message = handler.obtainMessage();
				message.what = 2459;
				message.obj = r;
				handler.sendMessage(message);
			}
		};
	}

	protected List<Artikel> search(String query) {
		List<Artikel> result = btLaDAO.findArtikelsByBarcodeOrArticleBarcode(query);
		// The subclass filters a fresh copy of the DAO's list, which it may change freely.
		return filterByRight(new ArrayList<Artikel>(result));
	}

	protected abstract List<Artikel> filterByRight(List<Artikel> result);

}
