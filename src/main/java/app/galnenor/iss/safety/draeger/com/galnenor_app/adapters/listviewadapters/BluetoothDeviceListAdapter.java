/*
 * Lists the Bluetooth devices already bonded with the phone, with each device's name shown above
 * its hardware address, for use in a list or a spinner. init clears the adapter and refills it
 * from the system BluetoothAdapter. getView and getDropDownView both draw their rows through
 * initView.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;

import java.util.HashSet;
import java.util.Set;

public class BluetoothDeviceListAdapter extends ArrayAdapter<BluetoothDevice> {

  public BluetoothDeviceListAdapter(Context context, int resource) {
    super(context, resource);
    init(context);
  }

  /**
   * Can be called again to refresh the list. If the Bluetooth service, the adapter or the bonded
   * set is missing, the list ends up empty rather than failing.
   */
  public void init(Context context) {
    clear();
    BluetoothManager bluetoothManager =
        (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    if (bluetoothManager == null) {
      addAll(new HashSet<>());
      return;
    }
    BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
    if (bluetoothAdapter == null) {
      addAll(new HashSet<>());
      return;
    }
    Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
    addAll(devices == null ? new HashSet<>() : devices);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    return initView(position, convertView);
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    return initView(position, convertView);
  }

  private View initView(int position, View convertView) {
    // Reuses a recycled row when one is given, so only the two texts are rebound. The layout is
    // inflated without a parent root.
    if (convertView == null)
      convertView = View.inflate(getContext(), R.layout.bluetooth_device_list_row, null);

    TextView tvBig = convertView.findViewById(R.id.bluetooth_device_list_row_big);
    TextView tvSmall = convertView.findViewById(R.id.bluetooth_device_list_row_small);

    tvBig.setText(getItem(position).getName());
    tvSmall.setText(getItem(position).getAddress());

    return convertView;
  }
}
