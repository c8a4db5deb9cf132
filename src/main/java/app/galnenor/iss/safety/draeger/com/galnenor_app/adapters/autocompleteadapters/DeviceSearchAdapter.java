/*
 * Base for device autocomplete lists. The background task looks devices up by barcode, GeraeteNr
 * or Kennzeichen, hands them to the subclass's filterByRight, and posts the kept devices to the
 * adapter's handler. An empty query posts an empty list without querying.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * DeviceSearchAdapter, which retrieves device data from database. Right restricted.
 * Searches for Devices by barcode, geraetenummer or kennzeichen.
 */
public abstract class DeviceSearchAdapter extends SearchAdapter {

	protected DeviceSearchAdapter(Context context, int resource) {
		super(context, resource);
		searchTask = getNewSearchTask();
	}

	/**
	 * Set by a field initializer, which runs after the superclass constructor, so it can read
	 * context. Subclass constructors can already use this field.
	 */
	protected DeviceDAO deviceDAO = new DeviceDAO((GalnenorApp) context.getApplication());

	@Override
	@SuppressLint("HandlerLeak")
	public SearchTask getNewSearchTask() {
		return new SearchTask() {

			@Override
			protected void doInBackground(String query) {
				List r = new ArrayList<>();
				if (!"".equals(query)) {
					List<Device> result = search(query);
					r = result;
				}
				Message message = handler.obtainMessage();
				message.what = 2459;
				message.obj = r;
				handler.sendMessage(message);
			}
		};
	}

	protected List<Device> search(String query) {
		// The hits are collected into a new list, so filterByRight works on a list of its own.
		List<Device> result = new ArrayList<Device>();
		result.addAll(deviceDAO.searchByBarcodeOrGeraeteNrOrKennzeichen(query));
		return filterByRight(result);
	}

	protected abstract List<Device> filterByRight(List<Device> result);

}
