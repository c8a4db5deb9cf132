/*
 * Shows devices in a list, one row per position, with a single line of text written into the row's
 * row2 view. setData replaces the whole content, and getView picks the text for each row. While
 * useExtendedDescription is false, getView uses the device's first-column text; otherwise it uses
 * a line built from the type's label and the device number.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;

import java.util.List;

/**
 * An adapter for populating the listView with the device names.
 */

public class DeviceOnPlaceAdapter extends ArrayAdapter<Device> {

  /**
   * Decides which text getView writes into row2; at its default of false, getFirstColumnText is
   * used.
   */
  private boolean useExtendedDescription;

  /**
   * Initializes the adapter with necessary parameters.
   *
   * @param context the  context.
   * @param resource the name of the layout file
   * @param devices the list of devices
   */
  public DeviceOnPlaceAdapter(Context context, int resource, List<Device> devices) {
    super(context, resource, devices);
  }


  /**
   * Replaces rather than appends: clear drops the current items before addAll inserts the new
   * ones, and then the list is told to redraw.
   */
  public void setData(List<Device> devicesOnPlace) {
    clear();
    addAll(devicesOnPlace);
    notifyDataSetChanged();
  }

  @NonNull
  @Override
  public View getView(int position, View convertView, @NonNull ViewGroup parent) {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    // A new row is inflated on every call and convertView is not reused, so no state from an
    // earlier position carries over into this row.
    View rowView = inflater.inflate(R.layout.main_menu_list_row, parent, false);
    Device device = getItem(position);
    if (!useExtendedDescription) {
      TextView description = rowView.findViewById(R.id.row2);
      description.setText(device.getFirstColumnText());
    } else {
      TextView description = rowView.findViewById(R.id.row2);
      description.setText(getExtendedDescription(device));
    }

    return rowView;
  }

  /**
   * Puts the type's getBezeich text and " | " before the device number only when the type and its
   * text exist and the text is non-empty. For example, "Pump" and 42 give "Pump | 42"; a null type
   * gives just "42".
   */
  private String getExtendedDescription(Device device) {
    StringBuilder result = new StringBuilder();

    if (device.getTyp() != null
        && device.getTyp().getBezeich() != null
        && !device.getTyp().getBezeich().isEmpty()) {
      result.append(device.getTyp().getBezeich());
      result.append(" | ");
    }
    result.append(device.getGeraetenr());

    return result.toString();
  }
}
