/*
 * Builds one device row for a slot: it inflates a row that shows the device number, hides type and
 * location, and wires a remove icon. The remove icon deletes the matching equipment entry from the
 * shared list, clears the device and calls the listener, which in the activity empties the slot.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.operation;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.AdapterChangeListener;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Equipment;

import java.util.Iterator;

public class OperationDeviceComponent {
    private Device device;
    private LinearLayout layout;
    private AdapterChangeListener listener;
    private final LayoutInflater layoutInflater;
    /**
     * Index into the shared selected persons, fixed when the row is created.
     */
    private final int personIndex;

    public OperationDeviceComponent(Device device, LayoutInflater layoutInflater, int personIndex) {
        this.layoutInflater = layoutInflater;
        this.device = device;
        this.personIndex = personIndex;
    }


    /**
     * Must be called before getLayout returns a row, and after addCountChangeListener, since the
     * remove click calls the listener.
     */
    public void initView() {
        layout = (LinearLayout) layoutInflater.inflate(R.layout.common_choose_device_row, null, false);

        TextView geraetenr = layout.findViewById(R.id.device_geraetenr);
        geraetenr.setText(device.getGeraetenr());

        layout.findViewById(R.id.device_type).setVisibility(View.GONE);
        layout.findViewById(R.id.device_standort).setVisibility(View.GONE);


        View removeIcon = layout.findViewById(R.id.remove_icon);
        removeIcon.setOnClickListener(v -> {
            Iterator<Equipment>i = OperationViewModel.equipmentList.iterator();
            while(i.hasNext()) {
                Equipment equipment = i.next();
                // An entry matches on both this row's person and device numbers.
                if(equipment.getPersonId() == OperationViewModel.selectedPersons.get(personIndex).getLfdNr()
                        && equipment.getDeviceId() == device.getLfdNr()) {
                    i.remove();
                    // Only the first matching entry is removed, even if duplicates exist.
                    break;
                }
            }
            device = null; //Device is now unassigned again
            listener.countChanged();
        });
    }

    public LinearLayout getLayout() {
        return layout;
    }

    public void addCountChangeListener(AdapterChangeListener listener) {
        this.listener = listener;
    }

    public Device getDevice() {
        return device;
    }
}
