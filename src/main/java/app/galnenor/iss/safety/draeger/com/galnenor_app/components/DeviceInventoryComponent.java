/*
 * Keeps a Device together with the LinearLayout it is drawn to; both come from the constructor and
 * can be replaced through their setters.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.components;

import android.widget.LinearLayout;

import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;

/**
 * A DeviceInventoryComponent holds its corresponding device along with the LinearLayout
 * it draws to.
 */
public class DeviceInventoryComponent {

    private LinearLayout layout;
    private Device device;
    /**
     * Starts as false, the Java default, since neither the constructor nor any setter here assigns
     * it; it is only read through isMarkIncompleteSet.
     */
    private boolean markIncompleteSet;

    public DeviceInventoryComponent(LinearLayout layout, Device device) {
        this.layout = layout;
        this.device = device;
    }

    public LinearLayout getLayout() {
        return layout;
    }

    public void setLayout(LinearLayout layout) {
        this.layout = layout;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public boolean isMarkIncompleteSet() {
        return markIncompleteSet;
    }
}
