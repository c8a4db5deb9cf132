/*
 * Propagates values from a set's root device to every device below it. The walk starts from
 * updateSetComponentsIfPossible and runs only when the given device is its own root. It then
 * collects descendants depth-first through the PrsSet child links. For each child it reads the
 * MatSet of its parent link, which decides whether location and owner, current status and function
 * are copied. The calling Activity type narrows this further. The devices list and the current
 * root are fields that are reset on each call.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import android.app.Activity;

import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.LocationSwapActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_change.CommonChangeActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.DeviceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MatSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MatSet;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrsSet;

import java.util.ArrayList;
import java.util.List;

public class UpdateSetByParentUtil {

    private final MatSetDAO matSetDAO;
    private final PrsSetDAO prsSetDAO;
    private final DeviceDAO deviceDAO;
    /**
     * Holds the root and all its descendants for the current call. It is cleared at the start of
     * each call.
     */
    private final List<Device> devices = new ArrayList<>();
    private final Activity activity;
    private final SetUtils setUtils;

    /**
     * The current root, which is the source of every copied value.
     */
    private Device device;

    public UpdateSetByParentUtil(Activity activity, MatSetDAO matSetDAO, PrsSetDAO prsSetDAO, DeviceDAO deviceDAO, SetUtils setUtils) {
        this.matSetDAO = matSetDAO;
        this.prsSetDAO = prsSetDAO;
        this.deviceDAO = deviceDAO;
        this.activity = activity;
        this.setUtils = setUtils;
    }

    public UpdateSetByParentUtil(GalnenorApp app, Activity activity) {
        this.matSetDAO = new MatSetDAO(app);
        this.prsSetDAO = new PrsSetDAO(app);
        this.deviceDAO = new DeviceDAO(app);
        this.setUtils = new SetUtils(app);
        this.activity = activity;

    }

    public void updateSetComponentsIfPossible(Device device) {
        this.device = device;
        devices.clear();
        if (isDeviceMainComponent()) {
            updateAllDevices();
        }
    }

    private boolean isDeviceMainComponent() {
        Integer rootId = setUtils.getRootDeviceId(device);
        // Unboxes the root id for the comparison. A null root means the device is not treated as a
        // main component.
        return rootId != null && rootId == this.device.getLfdNr();
    }

    private void updateAllDevices() {
        // The root is added with itself as parent. getMatSetForDevice uses this to skip it.
        addDeviceChildren(this.device.getLfdNr(), this.device.getLfdNr());
        for (Device device : devices) {
            MatSet matSet = getMatSetForDevice(device);
            if (matSet != null) {
                // The flags are read per parent link, so different children may receive different
                // fields.
                if (canUpdateStandort(matSet)) {
                    updateStandort(device);
                }
                if (canUpdateAktStand(matSet)) {
                    updateAktStand(device);
                }
                if (canUpdateFunction(matSet)) {
                    updateFunction(device);
                }
                // A device is saved only when at least one copy was allowed. The values always
                // come from the root, not from the immediate parent.
                if (shouldUpdate(matSet)) {
                    deviceDAO.update(device);
                }

            }
        }
    }


    private boolean canUpdateStandort(MatSet matSet) {
        return matSet.getCopySo123() == 1;
    }


    private boolean canUpdateAktStand(MatSet matSet) {
        // Current status is copied only when the caller is a DeviceActivity or a
        // CommonChangeActivity.
        return matSet.getCopyAktSo() == 1 && (activity instanceof DeviceActivity || activity instanceof CommonChangeActivity);
    }

    private boolean canUpdateFunction(MatSet matSet) {
        return matSet.getCopyFunction() == 1 && !(activity instanceof LocationSwapActivity);
    }

    /**
     * A device that cannot be found ends its branch, so its children are not visited either.
     */
    private void addDeviceChildren(int deviceId, int parentIdInSet) {
        Device device = this.deviceDAO.find(deviceId);
        if (device != null) {
            device.setParentIdInSet(parentIdInSet);
            this.devices.add(device);
            List<Integer> clientIds = this.prsSetDAO.getChildrenIds(deviceId);
            for (Integer clientId : clientIds) {
                addDeviceChildren(clientId, deviceId);
            }
        }
    }

    private MatSet getMatSetForDevice(Device device) {
        int deviceId = device.getLfdNr();
        int parentIdInSet = device.getParentIdInSet();
        MatSet matSet = null;
        // The root is the only device whose own id equals its parentIdInSet. A missing link or
        // MatSet also gives null, which means the device is left unchanged.
        if (deviceId != parentIdInSet) {
            PrsSet prsSet = prsSetDAO.findByMasterAndClient(device.getParentIdInSet(), device.getLfdNr());
            if (prsSet != null) {
                matSet = this.matSetDAO.find(prsSet.getMatSet());
            }
        }
        return matSet;
    }

    private void updateStandort(Device device) {
        device.setPlace1(this.device.getPlace1());
        device.setPlace2(this.device.getPlace2());
        device.setPlace3(this.device.getPlace3());
        device.setPlace4(this.device.getPlace4());
        device.setPlace5(this.device.getPlace5());
        device.setPlace6(this.device.getPlace6());
        device.setPlace7(this.device.getPlace7());
        // Owner fields travel with the location only for DeviceActivity and CommonChangeActivity
        // callers.
        if (activity instanceof DeviceActivity || activity instanceof CommonChangeActivity) {
            device.setBesitzer(this.device.getBesitzer());
            device.setBesitzerka(this.device.getBesitzerka());
        }
    }

    private void updateAktStand(Device device) {
        device.setAktstand(this.device.getAktstand());
    }

    private void updateFunction(Device device) {
        device.setFunktion(this.device.getFunktion());
    }


    private boolean shouldUpdate(MatSet matSet) {
        return canUpdateStandort(matSet) || canUpdateAktStand(matSet) || canUpdateFunction(matSet);
    }

}
