/*
 * Narrows device search results to devices whose module the application's RightsChecker grants
 * read access on.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters;

import android.content.Context;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsChecker;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;

import java.util.ArrayList;
import java.util.List;

public class ReadableDevicesOnPlaceSearchAdapter extends DeviceSearchAdapter {

    public ReadableDevicesOnPlaceSearchAdapter(Context context, int layoutResourceId) {
        super(context, layoutResourceId);
    }

    /**
     * Keeps the input order and builds a new list. A device stays only if hasRight returns true
     * for its module id with READ, so an empty input, or no readable modules, gives an empty list.
     */
    @Override
    protected List<Device> filterByRight(List<Device> toFilter) {
        List<Device> result = new ArrayList<>();
        RightsChecker rc = ((GalnenorApp)context.getApplication()).getRightsChecker();
        for (Device device : toFilter) {
            if (rc.hasRight(device.getModulId(), RightsEnums.ModuleRight.READ)) {
                result.add(device);
            }
        }
        return result;
    }
}
