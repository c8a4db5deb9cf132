/*
 * Event whose processEvent has an empty body, so handling it has no effect.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.events;

import android.app.Activity;

public class ShowBluetoothNotAvailableMessageEvent extends AbstractEvent {
	public ShowBluetoothNotAvailableMessageEvent(Activity activity) {
		super(activity);
	}

	@Override
	public void processEvent() {
	}
}
