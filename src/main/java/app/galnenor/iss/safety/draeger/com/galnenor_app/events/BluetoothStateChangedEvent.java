/*
 * Lets GalnenorApp recompute its Bluetooth state through its no-argument setter, then invalidates
 * the options menu so the activity rebuilds it.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.events;

import android.app.Activity;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;

public class BluetoothStateChangedEvent extends AbstractEvent {

    public BluetoothStateChangedEvent(Activity activity) {
        super(activity);
    }

    @Override
    public void processEvent() {
        ((GalnenorApp) activity.getApplication()).setBluetoothState();
        activity.invalidateOptionsMenu();
    }
}
