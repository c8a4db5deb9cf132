/*
 * Narrows device search hits to those the user may read, change or move to another place, checking
 * each device's module rights in the order the search returned them. The inherited task does the
 * querying and the posting.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters;

import android.content.Context;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsChecker;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;

import java.util.ArrayList;
import java.util.List;

/**
 * SearchAdapter, which retrieves device data from database. Right restricted. Searches
 * for Devices by barcode, geraetenummer or kennzeichen.
 */
public class ChangeableDevicesOnPlaceSearchAdapter extends DeviceSearchAdapter {

	public ChangeableDevicesOnPlaceSearchAdapter(Context context, int resource) {
		super(context, resource);
	}

	@Override
	protected List<Device> filterByRight(List<Device> result) {
		List<Device> ret = new ArrayList<Device>();
		// The rights checker is fetched from the application once per filter run, not once per
		// device.
		RightsChecker checker = ((GalnenorApp) context.getApplication()).getRightsChecker();
		for (Device device : result) {
			// any of READ, CHANGE or PLACE_CHANGE is enough
			if (checker.hasRight(device.getModulId(), RightsEnums.ModuleRight.READ) || checker.hasRight(device.getModulId(), RightsEnums.ModuleRight.CHANGE) || checker.hasRight(device.getModulId(), RightsEnums.ModuleRight.PLACE_CHANGE)) {
				ret.add(device);
			}
		}
		// The original search order is kept. An empty input gives an empty list.
		return ret;
	}

}
