/*
 * Base for autocomplete lists of LaufkarteDevice records. The background task looks them up by
 * barcode, GeraeteNr or Kennzeichen, passes them through the subclass's filterByRight, and posts
 * what remains to the adapter's handler. An empty query posts an empty list and skips the
 * database.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.LaufkarteDeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.LaufkarteDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * SearchAdapter, which retrieves device data from database. Right restricted. Searches
 * for Devices by barcode, geraetenummer or kennzeichen.
 */
public abstract class LaufkarteDeviceSearchAdapter extends SearchAdapter {

    /**
     * Although this is declared above the constructor, the initializer still runs only after
     * super(context, resource) returns, so context is set by then.
     */
    protected LaufkarteDeviceDAO laufkarteDeviceDAO = new LaufkarteDeviceDAO((GalnenorApp) context.getApplication());

    protected LaufkarteDeviceSearchAdapter(Context context, int resource) {
        super(context, resource);
        searchTask = getNewSearchTask();
    }

    @SuppressLint("HandlerLeak")
	@Override
    public SearchTask getNewSearchTask() {
        return new SearchTask() {

            @Override
            protected void doInBackground(String query) {
                List r = new ArrayList<>();
                if (!"".equals(query)) {
                    List<LaufkarteDevice> result = search(query);
                    r = result;
                }
                Message message = handler.obtainMessage();
                // The results are sent under message code 2459, the same code the other search
                // adapters use, with the list as obj.
                message.what = 2459;
                message.obj = r;
                handler.sendMessage(message);
            }
        };
    }

    protected List<LaufkarteDevice> search(String query) {
        // The hits are collected into a new list, so the filter gets its own copy.
        List<LaufkarteDevice> result = new ArrayList<LaufkarteDevice>();
        result.addAll(laufkarteDeviceDAO.searchByBarcodeOrGeraeteNrOrKennzeichen(query));
        return filterByRight(result);
    }

    protected abstract List<LaufkarteDevice> filterByRight(List<LaufkarteDevice> result);

}
