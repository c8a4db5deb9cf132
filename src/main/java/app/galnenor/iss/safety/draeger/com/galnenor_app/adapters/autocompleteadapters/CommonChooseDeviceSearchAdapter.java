package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters;

import android.content.Context;

import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.CreatePersonMangelActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_change.CommonChangeActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_test.CommonTestActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device_summary.DevicesSummaryActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsChecker;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;

import java.util.ArrayList;
import java.util.List;

/**
 * DeviceSearchAdapter, which retrieves device data from database. Right restricted.
 * Searches for Devices by their ident fields; the rights checked depend on the next activity.
 */
@SuppressWarnings("ALL")
public class CommonChooseDeviceSearchAdapter extends DeviceSearchAdapter {

	/**
	 * Decides which right filterByRight checks. It is compared with equals on the class, so a
	 * subclass of a listed activity matches no branch.
	 */
	private final Class<?> nextActivity;

	public CommonChooseDeviceSearchAdapter(Context context, int resource, Class<?> nextActivity) {
		super(context, resource);
		this.nextActivity = nextActivity;
	}

	@Override
	protected List<Device> search(String query) {
		List<Device> result = deviceDAO.searchByIdentFields(query);
		return filterByRight(new ArrayList<Device>(result));
	}

	@Override
	protected List<Device> filterByRight(List<Device> result) {
		List<Device> ret = new ArrayList<Device>();
		GalnenorApp application = ((GalnenorApp) context.getApplication());
		RightsChecker checker = application.getRightsChecker();
		// without ausgabemodulerechte the summary needs no filtering, bail here
		if (!application.getSystemInfo().isAusgabeModuleRechte() && nextActivity.equals(DevicesSummaryActivity.class)) {
			// Returns the list built in search itself, unfiltered.
			return result;//no rights present
		} else {
			// The summary branch below is reached here only with ausgabemodulerechte on, so a
			// device needs PLACE_CHANGE. Any activity not listed below yields an empty list.
			for (Device device : result) {
				//branch by activity
				if (nextActivity.equals(DevicesSummaryActivity.class)) {
					//branch again bei ausgabemodulerechte, then if don't have move right
					if (application.getSystemInfo().isAusgabeModuleRechte() && !checker.hasRight(device.getModulId(), RightsEnums.ModuleRight.PLACE_CHANGE)) {
						//if not then disregard and move to the next object
						continue;
					} else {
						ret.add(device);
					}
				} else if (nextActivity.equals(CommonChangeActivity.class)) {
					if (checker.hasRight(device.getModulId(), RightsEnums.ModuleRight.COLLECTIVE_CHANGE)) {
						ret.add(device);
					}
				} else if (nextActivity.equals(CommonTestActivity.class)) {
					if (checker.hasRight(device.getModulId(), RightsEnums.ModuleRight.TEST)) {
						ret.add(device);
					}
				} else if (nextActivity.equals(CreatePersonMangelActivity.class)) {
					// No right is checked for this activity, so every found device is offered.
					ret.add(device);
				}
			}
			return ret;
		}
	}

}
