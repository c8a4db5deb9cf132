/*
 * Opens PlaceActivity for a clicked place, passing the place's LfdNr as the _id extra and its
 * level as the level extra. The place must be non-null, because processEvent dereferences it.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.events;

import android.app.Activity;
import android.content.Intent;

import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.place.PlaceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;

public class DeviceItemClickedEvent extends AbstractEvent {

    private final Place place;

    public DeviceItemClickedEvent(Activity activity, Place place) {
        super(activity);
        this.place = place;
    }

    @Override
    public void processEvent() {

        Intent intent = new Intent(activity, PlaceActivity.class);
        intent.putExtra("_id", place.getLfdNr());
        intent.putExtra("level", place.getLevel());
        activity.startActivity(intent);
    }
}
