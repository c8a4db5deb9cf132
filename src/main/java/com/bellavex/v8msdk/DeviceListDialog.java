/*
 * Shows a dialog listing nearby classic Bluetooth devices found by discovery and passes the one
 * the user taps to a callback. The constructor builds the dialog and its RecyclerView. show()
 * registers a broadcast receiver, starts discovery and starts a one-second timer that restarts
 * discovery whenever it has stopped; close() undoes all of that and dismisses the dialog. The
 * receiver fills the shared devices list and keeps it sorted, and DeviceAdapter reads that list
 * for each row. The Cancel button, a cancel and a row tap each end in close(), so show() must have
 * run before any of them.
 */
package com.bellavex.v8msdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceListDialog {
    private Context context;
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Found devices in display order; deviceReceiver writes it and DeviceAdapter reads it by
     * position, so each change is followed by notifyDataSetChanged.
     */
    private List<BluetoothDevice> devices = new ArrayList<>();
    private OnDeviceSelected onDeviceSelected;
    private DeviceAdapter deviceAdapter = new DeviceAdapter();
    private AlertDialog dialog;
    /**
     * Restarts discovery while the dialog is open; it is null before show() and after close().
     */
    private Timer scanTimer;

    /**
     * Only builds views: nothing is registered and discovery starts only in show(). onDismissed
     * may be null, and it runs on cancel only, not after a row is chosen.
     */
    DeviceListDialog(Context context, BluetoothAdapter adapter, String title, OnDeviceSelected onDeviceSelected, Runnable onDismissed ) {
        this.context = context;
        this.bluetoothAdapter = adapter;
        this.onDeviceSelected = onDeviceSelected;

        View devicesListView = View.inflate(context, R.layout.dialog_devices, null);
        RecyclerView RV = devicesListView.findViewById(R.id.deviceDialogRecyclerView);
        RV.setAdapter(deviceAdapter);
        RV.setLayoutManager(new LinearLayoutManager(context));
        RV.setHasFixedSize(true);

        dialog = (new AlertDialog.Builder(context,android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert))
                .setTitle(title)
                .setView(devicesListView)
                .setNegativeButton(android.R.string.cancel, (d, w) -> {
                    // The caller's dismissal hook runs before close() tears down the receiver and
                    // the timer.
                    if ( onDismissed != null )
                        onDismissed.run();
                    close();
                })
                .setOnCancelListener(d -> {
                    // Cancelling with the back key or a touch outside the dialog takes the same
                    // path as the Cancel button.
                    if ( onDismissed != null )
                        onDismissed.run();
                    close();
                })
                .create();
    }

    protected void show() {
        // register bluetooth receivers first
        IntentFilter bluetoothFilter;
        bluetoothFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The receiver is registered before discovery starts so that no ACTION_FOUND broadcast is
        // missed; close() unregisters it, so show() and close() must alternate.
        context.registerReceiver(deviceReceiver, bluetoothFilter);
        if ( bluetoothAdapter != null ) {
            bluetoothAdapter.startDiscovery();
        }
        dialog.show();

        // A second show() cancels the old timer so that only one keeps running.
        if ( scanTimer != null ) {
            scanTimer.cancel();
            scanTimer = null;
        }

        // wake up every 1sec to make sure we're still scanning
        scanTimer = new Timer();
        // Runs on the Timer's own thread at once and then every 1000 ms, restarting discovery
        // whenever the adapter has stopped it, since a discovery pass ends on its own.
        scanTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if ( bluetoothAdapter != null && !bluetoothAdapter.isDiscovering() )
                    bluetoothAdapter.startDiscovery();
            }
        }, 0, 1000);
    }

    /**
     * Discovery and the timer are stopped first so that no new broadcasts or restarts follow.
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, so
     * close() must follow a show() and must not run twice in a row.
     */
    protected void close() {
        if ( bluetoothAdapter != null && bluetoothAdapter.isDiscovering() )
            bluetoothAdapter.cancelDiscovery();

        if ( scanTimer != null ) {
            scanTimer.cancel();
            scanTimer = null;
        }

        context.unregisterReceiver(deviceReceiver);
        dialog.dismiss();
    }

    @FunctionalInterface
    protected interface OnDeviceSelected {
        void onDeviceSelected(BluetoothDevice device);
    }

    /**
     * BroadcastReceiver for Bluetooth.
     * After receiving this broadcast, a new Bluetooth device has been found.
     */
    private final BroadcastReceiver deviceReceiver = new BroadcastReceiver() { //create the receiver
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction(); //get the action
            if (BluetoothDevice.ACTION_FOUND.equals(action)) { //check if the action equals to BluetoothDevice.ACTION_FOUND
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE); //get the BluetoothDevice
                // An entry already listed with the same address is dropped first, so a repeat
                // broadcast replaces it rather than duplicating it; the break right after remove
                // keeps the loop from going on over the changed list.
                for ( BluetoothDevice d : devices )
                    if ( d.getAddress().equals(device.getAddress()) ) {
                        devices.remove(d);
                        deviceAdapter.notifyDataSetChanged();
                        break;
                    }
                // A device is added again only when it has a non-null name outside the three
                // excluded names, so a listed device later reported without a name leaves the
                // list.
                if (device.getName() != null && (
                        !device.getName().equals("V8-BT4") &&
                        !device.getName().equals("RT-BT4") &&
                        !device.getName().equals("RT250-BT4")    // exclude V8M readers from the list
                )) {
                    devices.add(device);
                    Log.i(V8mApplication.TAG, String.format("Classic BT device advertised: %s (%s)", device.getName() != null ? device.getName() : "(unnamed)" , device.getAddress()));
                    // Sorts by name, or by address when the name is null, using case-sensitive
                    // String.compareTo; for example "Zebra" sorts before "alpha" because uppercase
                    // letters come first.
                    Collections.sort(devices,(a, b) -> (a.getName() != null ? a.getName() : a.getAddress() ).compareTo( b.getName() != null ? b.getName() : b.getAddress()) );
                    deviceAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Binds each entry of devices to a device_cell row with a title and a logo.
     */
    private class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceCellViewHolder> {
        @Override
        public DeviceCellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.device_cell, parent, false);
            return new DeviceCellViewHolder(view);
        }

        class DeviceCellViewHolder extends RecyclerView.ViewHolder {
            private TextView title;
            private ImageView logo;

            private DeviceCellViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.deviceCellTitle);
                logo = itemView.findViewById(R.id.deviceCellLogo);
                // The click reads the row position from the view tag set in onBindViewHolder,
                // passes that device to the callback and then closes the dialog, which also stops
                // discovery.
                itemView.setOnClickListener((v) -> {
                    if (onDeviceSelected != null)
                        onDeviceSelected.onDeviceSelected(DeviceListDialog.this.devices.get ((Integer)v.getTag()));
                    close();
                });
            }
        }

        @Override
        public void onBindViewHolder(DeviceCellViewHolder holder, int position) {
            // The position is stored in the tag because the click listener is created once per
            // holder, and this lets it find whichever device is currently bound to this reused
            // view.
            holder.itemView.setTag(position);
            BluetoothDevice device = DeviceListDialog.this.devices.get(position);
            // The title is the name, or the address when the name is null, with "HC-06" and
            // "HC-02" shown as "V8-BT2"; for example a device named "HC-06" is displayed as
            // "V8-BT2".
            String deviceTitle = (device.getName()!=null?device.getName():device.getAddress())
                        .replace( "HC-06", "V8-BT2" )
                    .replace( "HC-02", "V8-BT2" );
            holder.title.setText( deviceTitle );

            // Titles containing any listed marker get the Bluetooth icon and all others get the
            // offline presence icon; after the replacement above, a device named "HC-06" matches
            // through "V8-BT2".
            if (deviceTitle.contains("RT-BT2") || deviceTitle.contains("V8-BT2") || deviceTitle.contains("HC-02")
                    || deviceTitle.contains("HC-06") || deviceTitle.contains("CC41-A") || deviceTitle.contains("REALTRACE") || deviceTitle.contains("RT250") ) {
                holder.logo.setImageResource(R.drawable.ic_bluetooth_blue_24dp);
            } else {
                holder.logo.setImageResource(android.R.drawable.presence_offline);
            }
        }

        @Override
        public int getItemCount() {
            return DeviceListDialog.this.devices.size();
        }
    }
}
