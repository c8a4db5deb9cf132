/*
 * Lists the devices chosen for a place, each with its first-column text and a remove button that
 * takes it out of the adapter. setData replaces the whole contents at once.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;

import java.util.List;

/**
 * List Adapter for devices at a place.
 */
public class SelectedDeviceOnPlaceAdapter extends ArrayAdapter<Device> {

    public SelectedDeviceOnPlaceAdapter(Context context, int resource, List<Device> devices) {
        super(context, resource, devices);
    }

    /**
     * Clears the adapter, adds all the given devices and then refreshes the list.
     */
    public void setData(List<Device> data) {
        this.clear();
        this.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        View cell = LayoutInflater.from(getContext()).inflate(R.layout.place_activity_selected_devices_row, viewGroup, false);
        Device device = getItem(position);

        TextView textView = ((TextView) cell.findViewById(R.id.row2));
        textView.setText(device.getFirstColumnText());

        LinearLayout removeButton = ((LinearLayout) cell.findViewById(R.id.remove));
        // The tag holds the row's position at the time it was drawn, and the click handler reads
        // it back. The refresh after a removal redraws the rows, so the tags match the shortened
        // list.
        removeButton.setTag(position);
        removeButton.setOnClickListener(click -> {
            // Removes the item at the tagged position. For example, tag 2 removes the third
            // device.
            remove(getItem((int) click.getTag()));
            notifyDataSetChanged();
        });
        return cell;
    }
}
