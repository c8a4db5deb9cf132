/*
 * Asks the system to enable Bluetooth through its standard request dialog; the outcome returns to
 * the activity's onActivityResult with request code 2460.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.events;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

public class BluetoothButtonEvent extends AbstractEvent {

    public BluetoothButtonEvent(Activity activity) {
        super(activity);
    }

    @Override
    public void processEvent() {
        Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(enableBluetoothIntent, 2460);
    }
}
