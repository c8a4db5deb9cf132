/*
 * On a lost connection the app-wide Bluetooth state falls back from CONNECTED to ON, and the
 * options menu is invalidated so it is rebuilt.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.events;

import android.app.Activity;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;

public class BluetoothConnectionLostEvent extends AbstractEvent {

    public BluetoothConnectionLostEvent(Activity activity) {
        super(activity);
    }

    @Override
    public void processEvent() {
        ((GalnenorApp) activity.getApplication()).setBluetoothState(GalnenorApp.BLUETOOTH_STATE.ON);
        activity.invalidateOptionsMenu();
    }
}
