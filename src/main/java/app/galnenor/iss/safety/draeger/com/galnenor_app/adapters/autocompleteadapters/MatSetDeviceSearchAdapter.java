package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters;

import android.content.Context;

import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MatSet;

import java.util.ArrayList;
import java.util.List;

public class MatSetDeviceSearchAdapter extends DeviceSearchAdapter {

    private final MatSet matSet;

    public MatSetDeviceSearchAdapter(Context context, int layoutResourceId, MatSet matSet) {
        super(context, layoutResourceId);
        this.matSet = matSet;
    }

    /**
     * Returns the filtered list of matching devices.
     * @param query The query for the search.
     * @return List of devices by query
     */
    @Override
    protected List<Device> search(String query) {
        List<Device> result = new ArrayList<>();
        result.addAll(deviceDAO.searchByIdentFields(query));
        return filterByMat(result);
    }

    protected List<Device> filterByMat(List<Device> toFilter) {
        List<Device> result = new ArrayList<>();
        for (Device device : toFilter) {
            if ((matSet.getModul() == 0 || matSet.getModul() == device.getModulId()) &&  // only matching module
                    (matSet.getArt() == 0 || matSet.getArt() == device.getArtId()) &&  //only matching device art
                    (matSet.getTyp() == 0 || matSet.getTyp() == device.getTypId())) {  //only matching device type
                result.add(device);
            }
        }
        return result;
    }

    @Override
    protected List<Device> filterByRight(List<Device> search) {
        return search;
    }

}
