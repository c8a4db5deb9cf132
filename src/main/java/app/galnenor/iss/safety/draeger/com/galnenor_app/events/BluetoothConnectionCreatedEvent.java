/*
 * Marks the app-wide Bluetooth state as CONNECTED and invalidates the options menu so it is
 * rebuilt to reflect the new state.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.events;

import android.app.Activity;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;

public class BluetoothConnectionCreatedEvent extends AbstractEvent {

    public BluetoothConnectionCreatedEvent(Activity activity) {
        super(activity);
    }

    @Override
    public void processEvent() {
        ((GalnenorApp) activity.getApplication()).setBluetoothState(GalnenorApp.BLUETOOTH_STATE.CONNECTED);
        activity.invalidateOptionsMenu();
    }
}
