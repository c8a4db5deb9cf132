/*
 * Builds one location-level row: a label plus a place spinner. add binds an adapter for the
 * wrapped device at this row's level, preselects the starting place, and marks the row dirty
 * whenever the picked place's name differs from it. The row is then added to its group, and
 * visibility and usability are set up only once the device is loaded.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;

public class StandortRowCreatePlace extends StandortRow{


    public StandortRowCreatePlace(Activity activity, LinearLayout group, int level, EditsManager editsManager) {
        super(activity,group,level,editsManager);
    }

    @Override
    public EditRow add(String bezeich, String origin) {
        label = (TextView) content.findViewById(R.id.deviceinfo_label);
        label.setText(bezeich);
        spinner = (Spinner) content.findViewById(R.id.standord_dropdown);
        adapter = new StandortAdapter(activity,wrapper.getDevice(),level);
        spinner.setAdapter(adapter);
        // An empty origin means there is nothing to preselect, so the spinner keeps its default
        // position.
        if (!"".equals(origin))
            spinner.setSelection(adapter.getIdOf(origin));
        // Saved before the listener is installed, because each selection is compared against this
        // field.
        this.origin = origin;
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Place place = (Place) spinner.getItemAtPosition(position);
                // Compared by name, so picking a different place with the same name as origin
                // leaves the row clean.
                isDirty = !StandortRowCreatePlace.this.origin.equals(place.getBezeich());

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        group.addView(content);
        if (wrapper.getDevice().isLoaded()) {
            setUpVisibility();
            setUpUsability();
        }
        return this;
    }


}
