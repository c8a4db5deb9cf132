/*
 * Builds and updates one place's section of the inventory screen. It shows a header with the
 * sub-place name, device rows grouped by type or set with target, old and new counts and a status
 * icon, and lists of spare parts, medications and clothes. The data comes from an
 * InventoryPlaceComponentUtil that is created in init and given this component and the place.
 * Calls must go constructor, then init, then initDevicesGroups, because the layout views only
 * exist after that. Two maps tie group wrappers and devices to their rows, so confirming, adding
 * and removing devices update both the counts and the visible checkboxes.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.components.inventory_place_component;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.LocateTagActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.inventory.InventoryActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.inventory.InventoryViewModel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.InventoryDeviceGroupWrapper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.InventoryRecordWrapper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.BtLaInventoryRecordsDisplayComponent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.DeviceInventoryComponent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ArtDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BmStoSollDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.KklagerDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MatSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ModulDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsWartDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.TypDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Modul;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.YesNoDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.listeners.ViewPortVisibilityListener;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.SetUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InventoryPlaceComponent {

    /**
     * Root view of the section; it stays null until initDevicesGroups inflates it, so every view
     * lookup depends on that call.
     */
    private LinearLayout layout;
    private LinearLayout devicesLayout;
    /**
     * Maps a group ident to its row. For a set, the ident maps to the set row, which is nested
     * inside its type group row rather than placed in devicesLayout.
     */
    private final Map<String, LinearLayout> groupLayoutsMap = new HashMap<>();
    /**
     * Maps a device lfdNr to its row. A second row for the same lfdNr replaces the earlier entry,
     * and confirmExistingDevice expects an entry to exist.
     */
    private final Map<Integer, DeviceInventoryComponent> deviceLayoutsMap = new HashMap<>();
    private final InventoryActivity activity;
    private final Place place;
    private final LayoutInflater layoutInflater;
    private InventoryPlaceComponentUtil componentUtil;
    private BtLaInventoryRecordsDisplayComponent sparePartsComponent;
    private BtLaInventoryRecordsDisplayComponent medicationsComponent;
    private BtLaInventoryRecordsDisplayComponent clothesComponent;
    private PrsWartDAO prsWartDAO;
    private final PlaceHelper placeHelper;
    private final Place rootPlace;
    /**
     * Read once at construction, so a license change later does not enable or disable rows that
     * already exist.
     */
    private final boolean hasLicense;

    /**
     * Left indent per set nesting level, applied as a raw margin value: level 2 gives a leftMargin
     * of 80.
     */
    private static final int LEVEL_SET_MARGIN = 40;
    private final GalnenorApp app;

    /**
     * Only stores references and the license flag; no views are created and componentUtil stays
     * null until init.
     */
    public InventoryPlaceComponent(GalnenorApp app, InventoryActivity activity, Place place, PlaceHelper placeHelper, LayoutInflater layoutInflater, Place rootPlace) {
        this.app = app;
        this.activity = activity;
        this.place = place;
        this.placeHelper = placeHelper;
        this.layoutInflater = layoutInflater;
        this.rootPlace = rootPlace;
        this.hasLicense = app.haveLicense();

    }

    /**
     * Must run before initDevicesGroups, which uses componentUtil. prsWartDAO is kept for the
     * visibility listeners built with each device row.
     */
    public void init(ModulDAO modulDAO, ArtDAO artDAO, TypDAO typDAO, PrsSetDAO prsSetDAO, MatSetDAO matSetDAO, PrsWartDAO prsWartDAO, SetUtils setUtils, BmStoSollDAO bmStoSollDAO, BtLaDAO btLaDAO, KklagerDAO kklagerDAO) {
        this.prsWartDAO = prsWartDAO;
        componentUtil = new InventoryPlaceComponentUtil(modulDAO, artDAO, typDAO, prsSetDAO, matSetDAO, setUtils, placeHelper, bmStoSollDAO, btLaDAO, kklagerDAO);
        componentUtil.init(this, place, rootPlace);
    }

    /**
     * Screens 480 pixels wide or narrower get the compact layout. The steps then run in order:
     * header, groups from the target stock, devices of the place, their sets, device rows, and
     * finally the set check, which can reveal the devices section on its own.
     */
    public void initDevicesGroups(Modul modul) {
        if (activity.getApplicationContext().getResources().getDisplayMetrics().widthPixels <= 480) {
            layout = (LinearLayout) layoutInflater.inflate(R.layout.inventory_place_layout_w480sdp, null, false);
        } else {
            layout = (LinearLayout) layoutInflater.inflate(R.layout.inventory_place_layout, null, false);
        }
        devicesLayout = layout.findViewById(R.id.inventory_devices_layout);
        setPlaceBezeich();
        componentUtil.initDeviceGroupsByBmStoSolls(modul);
        List<Device> devices = componentUtil.getDevices(modul, place);
        componentUtil.initDevicesSets(devices);
        initDevices(devices, modul);
        checkSets(modul);
    }

    /**
     * With a null or empty list the devices section keeps its default visibility and no device
     * rows are built.
     */
    private void initDevices(List<Device> devices, Modul modul) {
        if (devices != null && !devices.isEmpty()) {
            layout.findViewById(R.id.inventory_devices_group).setVisibility(View.VISIBLE);
            componentUtil.initDevices(devices, modul);
        }
    }

    /**
     * Runs even when there are no loose devices, so a place holding only complete sets still shows
     * the devices section.
     */
    private void checkSets(Modul modul) {
        componentUtil.checkSets(modul);
        if (componentUtil.getDeviceCompleteSets() != null && !componentUtil.getDeviceCompleteSets().isEmpty()) {
            layout.findViewById(R.id.inventory_devices_group).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The name is resolved relative to the level of the place held by the activity's view model; a
     * null name leaves the header hidden.
     */
    private void setPlaceBezeich() {
        String placeBezeich = placeHelper.getSubPlaceName(activity.getViewModel().getPlace().getLevel(), place);
        if (placeBezeich != null) {
            layout.findViewById(R.id.placeSectionHeader).setVisibility(View.VISIBLE);
            ((TextView) layout.findViewById(R.id.placeSectionHeader)).setText(placeBezeich);
        }
    }

    /**
     * Inflates a type group row. A null target shows an empty text and is compared as 0 for the
     * icon, so a group with no target and no new devices is green. The row is put in the map
     * before it is added, so device rows can find it right away. insertAtTop puts it at index 0.
     */
    void showNewDeviceGroup(String deviceTypeGroupName, InventoryDeviceGroupWrapper deviceGroupWrapper, boolean insertAtTop) {
        LinearLayout deviceGroupLayout = (LinearLayout) layoutInflater.inflate(R.layout.device_typ_group_row, null, false);

        ((TextView) deviceGroupLayout.findViewById(R.id.device_type_text_view)).setText(deviceTypeGroupName);

        ((TextView) deviceGroupLayout.findViewById(R.id.device_soll_text_view)).setText(deviceGroupWrapper.getSoll() == null ? "" : deviceGroupWrapper.getSoll() + "");
        ((TextView) deviceGroupLayout.findViewById(R.id.device_old_count_text_view)).setText(deviceGroupWrapper.getOldCount() + "");
        ((TextView) deviceGroupLayout.findViewById(R.id.device_new_count_text_view)).setText(deviceGroupWrapper.getNewCount() + "");

        updateDeviceCountIcon(deviceGroupLayout, deviceGroupWrapper, deviceGroupWrapper.getSoll() == null ? 0 : deviceGroupWrapper.getSoll());

        groupLayoutsMap.put(deviceGroupWrapper.getIdent(), deviceGroupLayout);
        if (insertAtTop) {
            devicesLayout.addView(deviceGroupLayout, 0);
        } else {
            devicesLayout.addView(deviceGroupLayout);
        }
        updateSplitters();
    }

    /**
     * Builds the row for a set, with its own checkbox for the given device, and nests it inside
     * the type group row of the set's master group. If no master group exists, one is created and
     * shown at the top first.
     */
    void showNewSetGroup(InventoryDeviceGroupWrapper deviceGroupWrapper, boolean insertAtTop, Device device) {
        LinearLayout deviceGroupLayout = (LinearLayout) layoutInflater.inflate(R.layout.set_typ_group_row, null, false);
        ((TextView) deviceGroupLayout.findViewById(R.id.device_soll_text_view)).setText((deviceGroupWrapper.getSoll() == null ? "" : deviceGroupWrapper.getSoll()) + "");
        ((TextView) deviceGroupLayout.findViewById(R.id.device_old_count_text_view)).setText(deviceGroupWrapper.getOldCount() + "");
        ((TextView) deviceGroupLayout.findViewById(R.id.device_new_count_text_view)).setText(deviceGroupWrapper.getNewCount() + "");

        setDeviceText(deviceGroupLayout, deviceGroupWrapper, device);

        CheckBox checkBox = deviceGroupLayout.findViewById(R.id.checkbox);
        checkBox.setEnabled(this.hasLicense);
        checkBox.setChecked(device.isSelected());
        // The branch depends on the device's own selected flag, not isChecked. Confirming passes
        // hidden true, so a tap never opens the set-complete dialog. Unselecting always treats the
        // device as a set member.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!device.isSelected()) {
                confirmDevice(device, true, true);
            } else {
                componentUtil.unselectDevice(device, true);
            }
            // Every toggle, in either direction, sends the local "inventoryStart" broadcast.
            Intent intent = new Intent("inventoryStart");
            LocalBroadcastManager.getInstance(layout.getContext()).sendBroadcast(intent);
        });
        new ViewPortVisibilityListener(activity.getWindow().getDecorView(), deviceGroupLayout, device, deviceGroupLayout.findViewById(R.id.deviceGeraetenr), prsWartDAO, app);
        deviceLayoutsMap.put(device.getLfdNr(), new DeviceInventoryComponent(deviceGroupLayout, device));
        updateDeviceCountIcon(deviceGroupLayout, deviceGroupWrapper, deviceGroupWrapper.getSoll() == null ? 0 : deviceGroupWrapper.getSoll());
        groupLayoutsMap.put(deviceGroupWrapper.getIdent(), deviceGroupLayout);

        InventoryDeviceGroupWrapper deviceGroup = componentUtil.getMasterGroupForSet(device);

        if (deviceGroup == null) {
            deviceGroup = componentUtil.createDeviceGroup(device, true);
            showNewDeviceGroup(device.getTyp().getBezeich(), deviceGroup, true);

        }
        LinearLayout deviceTypeLayout = groupLayoutsMap.get(deviceGroup.getIdent());
        // Index 1 places the set row right after the type row's first child. Otherwise it is
        // appended at the end of that row.
        if (insertAtTop) {
            deviceTypeLayout.addView(deviceGroupLayout, 1);
        } else {
            deviceTypeLayout.addView(deviceGroupLayout);
        }
        updateSplitters();

    }

    /**
     * Shows the splitter of every child that has one, then hides the first child's, so no divider
     * appears above the top row. The container must be non-empty and its first child must contain
     * a splitter view.
     */
    private void updateSplitters() {
        for (int i = 0; i < devicesLayout.getChildCount(); i++) {
            View splitter = devicesLayout.getChildAt(i).findViewById(R.id.splitter);
            if (splitter != null) {
                splitter.setVisibility(View.VISIBLE);
            }
        }
        devicesLayout.getChildAt(0).findViewById(R.id.splitter).setVisibility(View.GONE);
    }


    /**
     * count is the expected number. Equal to newCount gives green, higher gives red (too few
     * found) and lower gives blue (more than expected). With a target of 5: 3 new is red, 5 is
     * green and 6 is blue.
     */
    private void updateDeviceCountIcon(LinearLayout layout, InventoryDeviceGroupWrapper deviceGroupWrapper, int count) {
        ImageView iconImage = layout.findViewById(R.id.right_count_icon);
        if (count == deviceGroupWrapper.getNewCount()) {
            iconImage.setImageResource(R.drawable.ic_green);
        } else if (count > deviceGroupWrapper.getNewCount()) {
            iconImage.setImageResource(R.drawable.ic_red);
        } else {
            iconImage.setImageResource(R.drawable.ic_blue);
        }
    }


    /**
     * The group must already have a row in groupLayoutsMap. For a set, the expected number is the
     * set's size, so a set of 4 turns green once 4 are confirmed. Otherwise the target is used, or
     * 0 when there is none.
     */
    void updateDeviceGroupCounts(InventoryDeviceGroupWrapper deviceGroupWrapper, boolean isSet) {
        LinearLayout layout = groupLayoutsMap.get(deviceGroupWrapper.getIdent());
        ((TextView) layout.findViewById(R.id.device_old_count_text_view)).setText(String.valueOf(deviceGroupWrapper.getOldCount()));
        ((TextView) layout.findViewById(R.id.device_new_count_text_view)).setText(String.valueOf(deviceGroupWrapper.getNewCount()));
        updateDeviceCountIcon(layout, deviceGroupWrapper, isSet ? deviceGroupWrapper.getDevices().size() : (deviceGroupWrapper.getSoll() == null ? 0 : deviceGroupWrapper.getSoll()));
    }


    /**
     * A hidden device gets no row and no entry in deviceLayoutsMap. Set members use the set row
     * layout and are indented by their level in the set.
     */
    void initDevice(Device device, InventoryDeviceGroupWrapper deviceGroupWrapper, boolean showDevicesGroup, boolean hidden, boolean isSet) {
        if (!hidden) {
            LinearLayout deviceLayout;
            if (isSet) {
                deviceLayout = (LinearLayout) layoutInflater.inflate(R.layout.loaded_devices_set_row, null, false);
            } else {
                deviceLayout = (LinearLayout) layoutInflater.inflate(R.layout.loaded_devices_row, null, false);
            }
            setDeviceText(deviceLayout, deviceGroupWrapper, device);
            // The margin is changed before the row is attached, so it takes effect when the row is
            // first laid out.
            setMarginBySetLevel(deviceLayout, device.getLevelInSet());
            CheckBox deviceCheckBox = deviceLayout.findViewById(R.id.checkbox);
            deviceCheckBox.setEnabled(this.hasLicense);
            deviceCheckBox.setChecked(device.isSelected());
            // Same toggle rule as for set rows, except that unselecting passes the real isSet
            // flag.
            deviceCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (!device.isSelected()) {
                    confirmDevice(device, true, true);
                } else {
                    componentUtil.unselectDevice(device, isSet);
                }
                Intent intent = new Intent("inventoryStart");
                LocalBroadcastManager.getInstance(layout.getContext()).sendBroadcast(intent);
            });
            new ViewPortVisibilityListener(activity.getWindow().getDecorView(), deviceLayout, device, deviceLayout.findViewById(R.id.deviceGeraetenr), prsWartDAO, app);
            // Callers that add a single device set showDevicesGroup, so the section becomes
            // visible even if it was hidden at startup.
            if (showDevicesGroup) {
                layout.findViewById(R.id.inventory_devices_group).setVisibility(View.VISIBLE);
            }
            addDeviceLayoutToRightPosition(deviceLayout, deviceGroupWrapper);
            deviceLayoutsMap.put(device.getLfdNr(), new DeviceInventoryComponent(deviceLayout, device));
        }
    }


    /**
     * Only changes margins when the main layout's params support them. Level 0 resets the indent
     * to 0.
     */
    private void setMarginBySetLevel(View deviceView, int level) {
        ViewGroup.LayoutParams layoutParams = deviceView.findViewById(R.id.main_layout).getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
            marginLayoutParams.leftMargin = level * LEVEL_SET_MARGIN;
        }
    }

    /**
     * If the device is already in its group, a set that is not hidden asks through the dialog; any
     * other case confirms directly and returns. A group without the device gets it added, and with
     * no group a new one is created, but only if the place allows it. status true marks the device
     * selected and raises the group count.
     */
    public void confirmDevice(Device device, boolean status, boolean hidden) {
        InventoryDeviceGroupWrapper group = componentUtil.getDeviceGroup(device);
        if (group != null) {
            if (group.getDevices().contains(device)) {
                if (group.isSet() && !hidden) {
                    isSetCompleteDialog(group, device, status);
                } else {
                    confirmExistingDevice(group, device, status, group.isSet());
                }
                return;
            } else {
                if (componentUtil.canAddDeviceByPlace(device)) {
                    addDeviceToGroup(device, group);
                }
            }
        } else {
            if (componentUtil.canAddDeviceByPlace(device)) {
                createNewGroupWithDevice(device);
            }
        }

        // The place check runs again here, and the failure message appears only when it refuses.
        if (!componentUtil.canAddDeviceByPlace(device)) {
            showCannotAddDevice(device);
        }
    }


    /**
     * A set group that already holds the device opens the dialog. With no group, the set is first
     * created from the list and then confirmed through the dialog. If a group exists without the
     * device, nothing is added and only the place check can report a failure.
     */
    public void confirmSet(List<Device> set, Device device, boolean status) {
        InventoryDeviceGroupWrapper group = componentUtil.getSetGroup(device);
        if (group != null) {
            if (group.getDevices().contains(device)) {
                isSetCompleteDialog(group, device, status);
                return;
            }
        } else {
            if (componentUtil.canAddDeviceByPlace(device)) {
                componentUtil.createNewSet(set);
                isSetCompleteDialog(componentUtil.getSetGroup(device), device, status);
            }
        }

        if (!componentUtil.canAddDeviceByPlace(device)) {
            showCannotAddDevice(device);
        }


    }

    /**
     * With status true the device is marked selected, the group's newCount goes up by one and the
     * row counts refresh. With false the counts stay the same, but the checkbox is still ticked
     * and focused.
     */
    private void confirmExistingDevice(InventoryDeviceGroupWrapper group, Device device, boolean status, boolean isSet) {
        if (status) {
            int deviceIndex = group.getDevices().indexOf(device);
            group.getDevices().get(deviceIndex).setSelected(true);
            group.setNewCount(group.getNewCount() + 1);
            updateDeviceGroupCounts(group, isSet);
        }
        // A set is counted once in its master type group, when its last member is confirmed. For a
        // set of 3, the third confirmation leaves 0 unchecked and adds 1 to the master count. The
        // device must also appear in the master group's list, because its index there is used
        // without a check.
        InventoryDeviceGroupWrapper masterGroup = componentUtil.getMasterGroupForSet(group.getDevices().get(0));
        if (isSet && masterGroup != null) {
            int unchecked = getNumberOfUnchecked(group);
            if (unchecked == 0) {
                masterGroup.setNewCount(masterGroup.getNewCount() + 1);
                updateDeviceGroupCounts(masterGroup, false);
            }
            if (status) {
                int deviceIndex = masterGroup.getDevices().indexOf(device);
                masterGroup.getDevices().get(deviceIndex).setSelected(true);
            }
        }
        CheckBox cb = deviceLayoutsMap.get(device.getLfdNr()).getLayout().findViewById(R.id.checkbox);
        cb.setChecked(true);
        cb.requestFocus();
    }

    /**
     * Flags the device as added, puts it first in the group list, builds a visible row placed
     * under the group header, and ticks its box.
     */
    public void addDeviceToGroup(Device device, InventoryDeviceGroupWrapper group) {
        device.setAdded(true);
        group.addDeviceAsFirst(device);
        initDevice(device, group, true, false, false);
        ((CheckBox) deviceLayoutsMap.get(device.getLfdNr()).getLayout().findViewById(R.id.checkbox)).setChecked(true);
    }

    /**
     * The new group header goes to the top and the device row is inserted directly beneath it.
     */
    private void createNewGroupWithDevice(Device device) {
        InventoryDeviceGroupWrapper newDeviceGroup = componentUtil.createDeviceGroup(device, true);
        showNewDeviceGroup(device.getTyp().getBezeich(), newDeviceGroup, true);
        addDeviceToGroup(device, newDeviceGroup);
    }

    /**
     * A device whose representing place is this place, or a sub-place of it, gets the own-loadlist
     * message; any other device gets the location-change message. Both cases play the failure
     * tone.
     */
    private void showCannotAddDevice(Device device) {
        if (placeHelper.equalsPlaces(place, device.getRepresentingPlace()) || placeHelper.isSubPlace(device.getRepresentingPlace(), place)) {
            Toaster.show(activity, activity.getString(R.string.cannot_add_device_to_own_loadlist));
        } else {
            Toaster.show(activity, activity.getString(R.string.change_location_not_allowed));
        }
        Player.play(Tones.FAIL, activity);
    }

    /**
     * Yes confirms every member of the set that is still unselected; No confirms only the given
     * device. Both read the selected flags when the button is pressed, so devices confirmed in the
     * meantime are skipped.
     */
    private void isSetCompleteDialog(InventoryDeviceGroupWrapper group, Device device, boolean status) {
        DialogInterface.OnClickListener negativeClick = (dialog, which) -> {
            if (!device.isSelected()) {
                confirmExistingDevice(group, device, status, true);
            }
        };
        DialogInterface.OnClickListener positiveClick = (dialog, which) -> {
            for (Device setDevice : group.getDevices()) {
                if (!setDevice.isSelected()) {
                    confirmExistingDevice(group, setDevice, status, true);
                }
            }
        };
        YesNoDialog dialog = new YesNoDialog(activity, positiveClick, negativeClick, activity.getString(R.string.is_set_complete), null, R.string.positive, R.string.negative);
        dialog.show();
    }

    /**
     * The tap-to-locate handler is attached only when the RFID scanner setting is Boolean TRUE;
     * null counts as off.
     */
    private void setDeviceText(LinearLayout layout, InventoryDeviceGroupWrapper deviceGroupWrapper, Device device) {
        TextView deviceTextView = layout.findViewById(R.id.deviceGeraetenr);
        String deviceText = getDeviceText(device, deviceGroupWrapper);
        deviceTextView.setText(deviceText);
        if (Boolean.TRUE.equals(app.getSystemInfo().getUseRFIDScanner())) {
            deviceTextView.setOnClickListener(v -> redirectToLocateTag(device.getBarcode()));
        }
    }

    /**
     * A group with typ 0 shows the type name before the number, for example "Mask/4711"; any other
     * typ shows the number alone.
     */
    private String getDeviceText(Device device, InventoryDeviceGroupWrapper deviceGroupWrapper) {
        String deviceText;
        if (deviceGroupWrapper.getTyp() != 0) {
            deviceText = device.getGeraetenr();
        } else {
            deviceText = device.getTyp().getBezeich() + "/" + device.getGeraetenr();
        }
        return deviceText;
    }

    /**
     * The locate screen gets the barcode in the "localizedTag" extra. Other devices only get a
     * message.
     */
    private void redirectToLocateTag(String tagId) {
        if (GalnenorApp.isMC33xZebra()) { //zebra device
            Intent intent = new Intent(activity, LocateTagActivity.class);
            intent.putExtra("localizedTag", tagId);
            activity.startActivity(intent);
        } else {
            Toaster.show(activity, activity.getString(R.string.cannot_locate));
        }

    }

    /**
     * If the group row is a direct child of devicesLayout, the device row goes right after it, so
     * the newest device is listed first. If the group row is nested, as set rows are, the device
     * row is appended inside it. With no group row the device row is not attached anywhere.
     */
    private void addDeviceLayoutToRightPosition(LinearLayout deviceLayout, InventoryDeviceGroupWrapper deviceGroupWrapper) {
        LinearLayout layoutForGroup = groupLayoutsMap.get(deviceGroupWrapper.getIdent());
        int indexOfLayoutGroup = devicesLayout.indexOfChild(layoutForGroup);
        if (indexOfLayoutGroup >= 0) {
            devicesLayout.addView(deviceLayout, indexOfLayoutGroup + 1);
            updateSplitters();
        } else if (layoutForGroup != null) {
            layoutForGroup.addView(deviceLayout);
        }
    }

    /**
     * Counts the members whose selected flag is false; an empty group gives 0.
     */
    private int getNumberOfUnchecked(InventoryDeviceGroupWrapper deviceGroupWrapper) {
        int unchecked = 0;
        for (Device device : deviceGroupWrapper.getDevices()) {
            if (!device.isSelected()) {
                unchecked++;
            }
        }
        return unchecked;
    }

    /**
     * Works like confirmDevice without the place check or the dialog. A device already in its
     * group is re-confirmed with status false, which ticks its box but leaves the counts
     * unchanged.
     */
    public void addDevice(Device device) {
        InventoryDeviceGroupWrapper group = componentUtil.getDeviceGroup(device);
        if (group != null) {
            if (group.getDevices().contains(device)) {
                confirmExistingDevice(group, device, false, false);
            } else {
                addDeviceToGroup(device, group);
            }
        } else {
            createNewGroupWithDevice(device);
        }
    }

    /**
     * The section, its display component and its header are built only for a non-empty list. If
     * they are not built, sparePartsComponent stays null and barcode lookups skip it. The list is
     * returned either way, even when it is null.
     */
    public List<InventoryRecordWrapper> initSpareParts(Modul modul) {
        Modul spareParSoll = componentUtil.initSpareParts(modul);
        if (componentUtil.getSpareParts() != null && !componentUtil.getSpareParts().isEmpty()) {
            sparePartsComponent = new BtLaInventoryRecordsDisplayComponent(activity);
            layout.findViewById(R.id.inventory_parts_group).setVisibility(View.VISIBLE);
            setInventoryRecordHeader(spareParSoll, R.id.inventory_spare_parts_text_view);
            LinearLayout sparePartsLayout = layout.findViewById(R.id.inventory_parts_layout);
            sparePartsComponent.initBtLaRecords(sparePartsLayout, layoutInflater, componentUtil.getSpareParts(), true, app);
        }
        return componentUtil.getSpareParts();
    }

    /**
     * Same pattern as spare parts, for the medications section and its own component.
     */
    public List<InventoryRecordWrapper> initMedications(Modul modul) {
        Modul medicationsSoll = componentUtil.initMedications(modul);
        if (componentUtil.getMedications() != null && !componentUtil.getMedications().isEmpty()) {
            medicationsComponent = new BtLaInventoryRecordsDisplayComponent(activity);
            layout.findViewById(R.id.inventory_medications_group).setVisibility(View.VISIBLE);
            setInventoryRecordHeader(medicationsSoll, R.id.inventory_medications_text_view);
            LinearLayout medicationsLayout = layout.findViewById(R.id.inventory_medications_layout);
            medicationsComponent.initBtLaRecords(medicationsLayout, layoutInflater, componentUtil.getMedications(), false, app);
        }
        return componentUtil.getMedications();
    }


    /**
     * Unlike the other two, this checks only for emptiness, so getClothes must return a non-null
     * list.
     */
    public List<InventoryRecordWrapper> initClothes(Modul modul) {
        Modul clothesSoll = componentUtil.initClothes(modul);
        if (!componentUtil.getClothes().isEmpty()) {
            clothesComponent = new BtLaInventoryRecordsDisplayComponent(activity);
            layout.findViewById(R.id.inventory_clothes_group).setVisibility(View.VISIBLE);
            setInventoryRecordHeader(clothesSoll, R.id.inventory_clothes_text_view);
            LinearLayout clothesLayout = layout.findViewById(R.id.inventory_clothes_layout);
            clothesComponent.initClothesRecords(clothesLayout, layoutInflater, componentUtil.getClothes(), app);
        }

        return componentUtil.getClothes();
    }


    /**
     * A null module leaves the header text as it is in the layout.
     */
    private void setInventoryRecordHeader(Modul modul, int headerId) {
        if (modul != null) {
            TextView header = layout.findViewById(headerId);
            header.setText(modul.getBezeich());
        }
    }

    /**
     * Tries spare parts, then medications, then clothes, and stops at the first component that
     * matches the barcode. It returns false if none matches or none were built.
     */
    public boolean tryAddConsumerGoods(String barcode) {
        boolean added = false;
        if (sparePartsComponent != null) {
            added = sparePartsComponent.tryFindInventoryRecord(barcode);
        }
        if (!added && medicationsComponent != null) {
            added = medicationsComponent.tryFindInventoryRecord(barcode);
        }
        if (!added && clothesComponent != null) {
            added = clothesComponent.tryFindInventoryRecord(barcode);
        }
        return added;
    }

    /**
     * For a set group, the whole set is first detached from its master group and the maps. Then
     * the device is dropped from the group list, and its row is taken out of devicesLayout and the
     * device map.
     */
    public void removeDeviceFromGroup(Device device) {
        InventoryDeviceGroupWrapper group = componentUtil.getDeviceGroup(device);
        if (group != null) {
            if (group.isSet()) {
                removeSetFromLayout(group);
            }
            group.getDevices().remove(device);
            DeviceInventoryComponent deviceInventoryComponent = deviceLayoutsMap.get(device.getLfdNr());
            if (deviceInventoryComponent != null) {
                devicesLayout.removeView(deviceInventoryComponent.getLayout());
                deviceLayoutsMap.remove(device.getLfdNr());
            }
        }
    }

    /**
     * Reads the first member to find the master group, so the set must not be empty. Each member
     * is removed from the master group and the set row is removed from the master's row. The set
     * is then dropped from the shared view model list, the ident map and the util.
     */
    private void removeSetFromLayout(InventoryDeviceGroupWrapper group) {
        InventoryDeviceGroupWrapper deviceGroup = componentUtil.getMasterGroupForSet(group.getDevices().get(0));
        if (deviceGroup != null) {
            for (Device device : group.getDevices()) {
                componentUtil.removeDevicesFromMasterGroup(device, deviceGroup);
            }
            LinearLayout deviceGroupLayout = groupLayoutsMap.get(deviceGroup.getIdent());
            if (deviceGroupLayout != null) {
                deviceGroupLayout.removeView(groupLayoutsMap.get(group.getIdent()));
            }
        }
        // deviceGroups is a static list on InventoryViewModel, so this removal affects every user
        // of that list.
        InventoryViewModel.deviceGroups.remove(group);
        groupLayoutsMap.remove(group.getIdent());
        componentUtil.removeSetFromGroup(group.getIdent());
    }

    public LinearLayout getLayout() {
        return layout;
    }

    public Map<Integer, DeviceInventoryComponent> getDeviceLayoutsMap() {
        return deviceLayoutsMap;
    }

    public InventoryPlaceComponentUtil getComponentUtil() {
        return componentUtil;
    }

    /**
     * Returns the activity's view model; this component keeps no view model of its own.
     */
    public InventoryViewModel getViewModel() {
        return activity.getViewModel();
    }

}
