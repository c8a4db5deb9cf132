/*
 * Shows devices in a list. Each row has the device number, the type name, a checkbox and a
 * location text. The checkbox reads and writes the selected flag on each Device, so the selection
 * lives in the data and not in the views. The location text joins the place names from the level
 * after the adapter's level down to place 7. This lets a screen opened at one level show only the
 * deeper part of the location.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place2;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place3;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place4;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place5;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place6;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place7;

import java.util.List;

public class LoadedDevicesAdapter extends ArrayAdapter<Device> {

    /**
     * Chooses where the location text starts: level n starts at place n+1. Any value outside 1 to
     * 6 gives an empty location.
     */
    private int level;

    public LoadedDevicesAdapter(Context context, List<Device> devices, int level) {
        super(context, 0, devices);
        this.level = level;
    }

    /**
     * Only changes the Device; the checkbox shows it the next time that row is drawn, since
     * getView reads isSelected.
     */
    public void checkDevice(int position) {
        getItem(position).setSelected(true);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call. All displayed state comes from the Device at this
        // position.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.loaded_devices_row, parent, false);
        ((TextView) view.findViewById(R.id.deviceGeraetenr)).setText(getItem(position).getGeraetenr());
        ((TextView) view.findViewById(R.id.deviceType)).setText(getItem(position).getTyp().getBezeich());
        CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
        // Set before the listener is attached, so restoring the saved state does not write back
        // through the listener.
        checkbox.setChecked(getItem(position).isSelected());
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Uses the captured position to store the tick on the Device. That keeps it when
                // the row is rebuilt after scrolling.
                getItem(position).setSelected(isChecked);
            }
        });
        // All six levels are fetched whatever the level is. Each branch reads only the ones it
        // needs, but every one it reads must be non-null.
        Place2 place2 = getItem(position).getPlace2();
        Place3 place3 = getItem(position).getPlace3();
        Place4 place4 = getItem(position).getPlace4();
        Place5 place5 = getItem(position).getPlace5();
        Place6 place6 = getItem(position).getPlace6();
        Place7 place7 = getItem(position).getPlace7();
        String locationString = "";
        // Null names are skipped, and every name after the first gets a ", " prefix. Example:
        // level 3 with place4 "Hall A", place5 null, place6 "Room 2", place7 null gives "Hall A,
        // Room 2".
        if (level == 1) {
            locationString += (place2.getBezeich() != null) ? place2.getBezeich() : "";
            locationString += (place3.getBezeich() != null) ? ", " + place3.getBezeich() : "";
            locationString += (place4.getBezeich() != null) ? ", " + place4.getBezeich() : "";
            locationString += (place5.getBezeich() != null) ? ", " + place5.getBezeich() : "";
            locationString += (place6.getBezeich() != null) ? ", " + place6.getBezeich() : "";
            locationString += (place7.getBezeich() != null) ? ", " + place7.getBezeich() : "";
        } else if (level == 2) {
            locationString += (place3.getBezeich() != null) ? place3.getBezeich() : "";
            locationString += (place4.getBezeich() != null) ? ", " + place4.getBezeich() : "";
            locationString += (place5.getBezeich() != null) ? ", " + place5.getBezeich() : "";
            locationString += (place6.getBezeich() != null) ? ", " + place6.getBezeich() : "";
            locationString += (place7.getBezeich() != null) ? ", " + place7.getBezeich() : "";
        } else if (level == 3) {
            locationString += (place4.getBezeich() != null) ? place4.getBezeich() : "";
            locationString += (place5.getBezeich() != null) ? ", " + place5.getBezeich() : "";
            locationString += (place6.getBezeich() != null) ? ", " + place6.getBezeich() : "";
            locationString += (place7.getBezeich() != null) ? ", " + place7.getBezeich() : "";
        } else if (level == 4) {
            locationString += (place5.getBezeich() != null) ? place5.getBezeich() : "";
            locationString += (place6.getBezeich() != null) ? ", " + place6.getBezeich() : "";
            locationString += (place7.getBezeich() != null) ? ", " + place7.getBezeich() : "";
        } else if (level == 5) {
            locationString += (place6.getBezeich() != null) ? place6.getBezeich() : "";
            locationString += (place7.getBezeich() != null) ? ", " + place7.getBezeich() : "";
        } else if (level == 6) {
            // At the deepest level only place 7 is left to show, so no separator is ever added.
            locationString += (place7.getBezeich() != null) ? place7.getBezeich() : "";
        }
        ((TextView) view.findViewById(R.id.deviceStandort)).setText(locationString);

        return view;
    }
}
