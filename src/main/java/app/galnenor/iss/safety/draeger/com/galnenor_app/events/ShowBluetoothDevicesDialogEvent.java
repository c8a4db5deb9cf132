/*
 * Lets the user pick a paired Bluetooth device and starts BluetoothService with it. processEvent
 * first reports a missing adapter, or asks for Bluetooth to be enabled, through the application's
 * event handling. It then calls showDialog, which does nothing without an adapter. Picking a row
 * passes the device at that position to the service as the "btdevice" extra.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.events;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.BluetoothDeviceListAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.BluetoothService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShowBluetoothDevicesDialogEvent extends AbstractEvent {
	private static final Logger LOGGER = LoggerFactory.getLogger(ShowBluetoothDevicesDialogEvent.class);
	private BluetoothAdapter bluetoothAdapter;

	public ShowBluetoothDevicesDialogEvent(Activity activity) {
		super(activity);
		// Null when the hardware has no Bluetooth; processEvent and showDialog both check for
		// that.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	@Override
	public void processEvent() {
		if (bluetoothAdapter == null) {
			((GalnenorApp) activity.getApplication()).processEvent(new ShowBluetoothNotAvailableMessageEvent(activity));
		}
		else if (!bluetoothAdapter.isEnabled()) {
			((GalnenorApp) activity.getApplication()).processEvent(new BluetoothButtonEvent(activity));
		}
		// Runs even after the enable request is raised, so the dialog opens straight away rather
		// than waiting for Bluetooth to come on.
		showDialog();
	}

	private void showDialog() {
		if (bluetoothAdapter != null) {
			Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
			// Copied from the set into a list so that the row index passed to onClick maps to one
			// device; the set has no positions of its own.
			final List<BluetoothDevice> devicesAvailableList = new ArrayList<>();
			for (BluetoothDevice bluetoothDevice : pairedDevices) {
				devicesAvailableList.add(bluetoothDevice);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getString(R.string.bluetooth_choose_device_dialog));
			builder.setAdapter(new BluetoothDeviceListAdapter(activity.getBaseContext(), R.layout.bluetooth_device_list_row), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startBluetoothService(devicesAvailableList.get(which));
				}
			});
			builder.show();
		}
	}

	public void startBluetoothService(BluetoothDevice bluetoothDevice) {
		Intent serviceIntent = new Intent(activity, BluetoothService.class);
		serviceIntent.putExtra("btdevice", bluetoothDevice);
		activity.startService(serviceIntent);
		LOGGER.debug("nastartoval som servis - klikol som na " + "");
	}
}
