/*
 * Shows a list of devices to choose from, inflating a new row for each position with the item's
 * typ name and device number. Each item is cast to Device, so the list must hold Device objects
 * despite the generic type.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;

import java.util.List;

public class DeviceChoiceAdapter<T> extends ArrayAdapter<T> {


    public DeviceChoiceAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T item = getItem(position);
        // Rows are not recycled; each call inflates a fresh view.
        View rowView = LayoutInflater.from(getContext()).inflate(R.layout.choose_device_list_item, parent, false);
        setInfo(rowView,(Device)item);
        return rowView;
    }

    private void setInfo(View rowView, Device item) {
        TextView textView= (TextView) rowView.findViewById(R.id.device_type_ident);
        // Each row reads "typ name, device number", or only the device number when no typ is set.
        textView.setText(item.getTyp() != null ? item.getTyp().getBezeich()+", "+item.getGeraetenr() : ""+item.getGeraetenr());
    }
}
