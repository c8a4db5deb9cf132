/*
 * Wires the action buttons of the device screen: location, loaded devices, open person, hidden
 * fields, MangelActivity, camera and gallery. The device activity calls each init method with the
 * layout it belongs to. Some inflate a layout and append it to activityDeviceLayout, while others
 * look up views already present in the passed photos layout. Activities started for a result
 * report back to DeviceActivity under request codes 123, 963852741 and 147852380.
 * getStandortButton returns null until initStandortAndLoadDevicesButtons has run.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.inventory.InventoryActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.mangel.MangelActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.person_info.PersonInfoActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.PhotoViewManager;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.StandortsGroupLayout;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person.PersonDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.events.DeviceItemClickedEvent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DeviceActivityUtils;

import java.util.ArrayList;

public class DeviceButtonsManager {
    private final GalnenorApp app;
    private final Device device;
    private final DeviceActivity deviceActivity;
    private final LayoutInflater layoutInflater;
    private final boolean hasChangeRight;
    private final LinearLayout activityDeviceLayout;
    private final int availablePlaceLevels;
    private final DeviceActivityUtils deviceActivityUtils;
    /**
     * Assigned only in initStandortAndLoadDevicesButtons; null before.
     */
    private Button standortButton;

    public DeviceButtonsManager(GalnenorApp app, Device device, DeviceActivity deviceActivity, LayoutInflater layoutInflater, boolean hasChangeRight, LinearLayout activityDeviceLayout, DeviceActivityUtils deviceActivityUtils) {
        this.app = app;
        this.device = device;
        this.deviceActivity = deviceActivity;
        this.layoutInflater = layoutInflater;
        this.hasChangeRight = hasChangeRight;
        this.activityDeviceLayout = activityDeviceLayout;
        this.deviceActivityUtils = deviceActivityUtils;

        // Read once here, so later changes to the system info are not seen by this manager.
        availablePlaceLevels = app.getSystemInfo().getPlaceLevels();
    }

    public void initStandortAndLoadDevicesButtons(StandortsGroupLayout standortsGroupLayout) {
        LinearLayout deviceButtonsLayout = (LinearLayout) layoutInflater.inflate(R.layout.device_buttons, null);

        standortButton = deviceButtonsLayout.findViewById(R.id.standortButton);
        standortButton.setOnClickListener(view -> {
            // The place is resolved at click time, so it reflects the current selection in
            // standortsGroupLayout; a null result makes the click do nothing.
            Place place = deviceActivityUtils.getLowestSelectedPlace(standortsGroupLayout, availablePlaceLevels, device);
            if (place != null) {
                app.processEvent(new DeviceItemClickedEvent(deviceActivity, place));
            }
        });

        // Resolved once at setup; without a vehicle place the loaded-devices button keeps the
        // visibility its layout gives it.
        Place vehiclePlace = deviceActivityUtils.getVehiclePlace(device, availablePlaceLevels);

        if (vehiclePlace != null) {
            Button loadedDevices = deviceButtonsLayout.findViewById(R.id.loadedDevicesButton);
            loadedDevices.setOnClickListener(view -> {
                Intent intent = new Intent(deviceActivity, InventoryActivity.class);
                // The Place travels inside the Intent, so it must be Serializable or Parcelable
                // for this putExtra call to compile.
                intent.putExtra("place", vehiclePlace);
                deviceActivity.startActivity(intent);
            });
            loadedDevices.setVisibility(View.VISIBLE);
        }

        // Appended last, so the button bar follows whatever was added to activityDeviceLayout
        // before this call.
        activityDeviceLayout.addView(deviceButtonsLayout);
    }

    public void initOpenPersonButton(LinearLayout photos) {
        ImageView openPersonButton = photos.findViewById(R.id.open_person_button);

        // A null or zero person id both mean no person; the button is shown only if PersonDAO also
        // finds the record.
        if (device.getPersonId() != null && device.getPersonId() != 0) {
            Person person = new PersonDAO(app).find(device.getPersonId());

            if (person != null) {
                openPersonButton.setVisibility(View.VISIBLE);
                openPersonButton.setOnClickListener(v -> {
                    Intent intent = new Intent(deviceActivity, PersonInfoActivity.class);
                    intent.putExtra("person", person);
                    deviceActivity.startActivity(intent);
                });
            }
        }
    }

    public void initHiddenFieldsButton(EditsManager editsManager) {
        LinearLayout hiddenFieldsButtonLayout = (LinearLayout) layoutInflater.inflate(R.layout.hidden_fields_button, null, false);

        Button hiddenFieldsButton = hiddenFieldsButtonLayout.findViewById(R.id.hidden_fields_button);

        hiddenFieldsButton.setOnClickListener(view -> {
            Intent intent = new Intent(deviceActivity, DeviceHiddenFieldsActivity.class);
            // Copied into an ArrayList because putStringArrayListExtra accepts only that type.
            ArrayList<String> hiddenEditsList = new ArrayList<String>(editsManager.getHiddenFieldsList());
            intent.putStringArrayListExtra("hiddenEditsList", hiddenEditsList);
            deviceActivity.startActivityForResult(intent, 123);
        });

        // The listener is attached either way, but without the change right the layout is never
        // added, so the button cannot be reached.
        if (hasChangeRight) {
            activityDeviceLayout.addView(hiddenFieldsButtonLayout);
        }
    }

    public void initAddMangelButton(LinearLayout photos) {
        // Created in code rather than found in the layout, so each call appends another button to
        // photos.
        Button addMangelButton = new Button(deviceActivity);
        addMangelButton.setText(R.string.add_mangel_button);
        addMangelButton.setOnClickListener(view -> {
            Intent intent = new Intent(deviceActivity, MangelActivity.class);
            intent.putExtra("device", device);
            deviceActivity.startActivityForResult(intent, 963852741);
        });
        photos.addView(addMangelButton);
    }

    public void initAddPhotoButton(LinearLayout photos, PhotoViewManager manager) {
        Button photo = photos.findViewById(R.id.add_photo_button);

        // When the static check returns true, the camera button keeps its layout visibility and
        // gets no listener.
        if (!GalnenorApp.isMC33xZebra()) {
            photo.setVisibility(View.VISIBLE);
            photo.setOnClickListener(view -> manager.openCamera());
        }
    }

    public void initGalleryButton(LinearLayout photos) {
        Button gallery = photos.findViewById(R.id.gallery);
        gallery.setOnClickListener(view -> {
            // create an instance of the
            // intent
            Intent intent = new Intent();

            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            deviceActivity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), 147852380);
        });
    }

    public Button getStandortButton() {
        return standortButton;
    }
}
