/*
 * Filters device search hits for a location swap with device1. device1 itself is left out, and
 * every other device needs both LOCATION_SWAP and READ on its module.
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
public class LocationSwapDeviceSearchAdapter extends DeviceSearchAdapter {

    /**
     * The device already chosen for the swap, compared by equals against each hit.
     */
    private final Device device1;

    public LocationSwapDeviceSearchAdapter(Context context, int resource, Device device1) {
        super(context, resource);
        this.device1 = device1;
    }

    @Override
    protected List<Device> filterByRight(List<Device> result) {
        List<Device> ret = new ArrayList<Device>();
        RightsChecker checker = ((GalnenorApp) context.getApplication()).getRightsChecker();
        for (Device device : result) {
            // device1 is compared first, so rights are checked only for other devices. For
            // example, a hit equal to device1 is dropped even if both rights are granted.
            if (!device1.equals(device) && checker.hasRight(device.getModulId(), RightsEnums.ModuleRight.LOCATION_SWAP) && checker.hasRight(device.getModulId(), RightsEnums.ModuleRight.READ)) {
                ret.add(device);
            }
        }
        return ret;
    }

}
