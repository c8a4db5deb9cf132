/*
 * Runs the given event by calling its processEvent on the caller's thread.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.events;

public class EventsProcessor {

    public void processEvent(AbstractEvent event) {
        event.processEvent();
    }
}
