/*
 * Base for UI events: each subclass keeps the Activity it acts on and does its work in
 * processEvent.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.events;

import android.app.Activity;

public abstract class AbstractEvent {

    protected Activity activity;

    protected AbstractEvent(Activity activity) {
        this.activity = activity;
    }

    public abstract void processEvent();

}
