/*
 * Treats devices as trees whose parent–child links are PrsSet rows. getRootDeviceId climbs parent
 * links to the top, and findSetForRootDevice collects the tree below it, stamping each Device with
 * its parent's id so getMatSetForDevice can later find the link and its MatSet. tryDeleteSet
 * removes one link when the return reason asks for splitting and the MatSet permits it.
 * saveTestSet records a PrpSet row describing a device within its set for a test.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.SetChildrenWrapper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MatSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrpSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MatSet;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrpSet;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrsSet;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ReturnReason;

import java.util.ArrayList;
import java.util.List;

public class SetUtils {

    private final PrsSetDAO prsSetDAO;
    private final DeviceDAO deviceDAO;
    private final MatSetDAO matSetDAO;
    private final PrpSetDAO prpSetDAO;

    public SetUtils(GalnenorApp galnenorApp) {
        prsSetDAO = new PrsSetDAO(galnenorApp);
        deviceDAO = new DeviceDAO(galnenorApp);
        matSetDAO = new MatSetDAO(galnenorApp);
        prpSetDAO = new PrpSetDAO(galnenorApp);
    }

    /**
     * Follows getParent until it returns null; the last id reached is the root. Example: device 7
     * with parent 3, whose parent is 1, gives 1. A device without a parent returns its own id, and
     * a null id returns null.
     */
    public Integer getRootDeviceId(Device device) {
        Integer deviceId = device.getLfdNr();
        Integer rootId = null;

        while (deviceId != null) {
            rootId = deviceId;
            deviceId = prsSetDAO.getParent(deviceId);
        }

        return rootId;
    }

    /**
     * Returns devices in depth-first pre-order, root first; the list is empty for a null id or an
     * unknown root.
     */
    public List<Device> findSetForRootDevice(Integer rootDeviceId) {
        if (rootDeviceId == null)
            return new ArrayList<>();
        List<Device> devices = new ArrayList<>();
        findSet(rootDeviceId, devices, null);
        return devices;
    }

    /**
     * A child id with no Device row is skipped along with its whole subtree.
     */
    private void findSet(int rootDeviceId, List<Device> devices, Integer parentIdInSet) {
        Device device = deviceDAO.find(rootDeviceId);
        if (device == null)
            return;

        // The root gets null and children get their parent's id, which getMatSetForDevice relies
        // on.
        device.setParentIdInSet(parentIdInSet);
        devices.add(device);

        List<SetChildrenWrapper> allChildrenDevicesIds = prsSetDAO.getChildren(rootDeviceId);

        for (SetChildrenWrapper childDevice : allChildrenDevicesIds) {
            int childId = childDevice.getDeviceId();
            findSet(childId, devices, device.getLfdNr());
        }

    }

    /**
     * Deletes the link only when setTrennen is 1, parentId is set, the link exists and
     * canDeleteSet agrees; otherwise it does nothing.
     */
    public void tryDeleteSet(Integer parentId, Integer childId, ReturnReason returnReason) {
        if (returnReason.getSetTrennen() != 1)
            return;

        if (parentId == null)
            return;

        PrsSet prsSet = prsSetDAO.findByMasterAndClient(parentId, childId);

        if (prsSet == null)
            return;

        if (canDeleteSet(prsSet.getMatSet())) {
            prsSetDAO.delete(prsSet.getLfdNr());
        }
    }

    /**
     * A missing MatSet blocks deletion, and dontDevide of 1 forbids it too.
     */
    private boolean canDeleteSet(int matId) {
        MatSet matSet = matSetDAO.find(matId);
        if (matSet == null)
            return false;
        return matSet.getDontDevide() != 1;
    }

    /**
     * Needs parentIdInSet from findSetForRootDevice. A root device, one recorded as its own
     * parent, or one with no link gets null.
     */
    public MatSet getMatSetForDevice(Device device) {
        int deviceId = device.getLfdNr();
        Integer parentId = device.getParentIdInSet();

        if (parentId == null || deviceId == parentId)
            return null;

        PrsSet prsSet = prsSetDAO.findByMasterAndClient(device.getParentIdInSet(), device.getLfdNr());

        if (prsSet != null)
            return matSetDAO.find(prsSet.getMatSet());

        return null;
    }

    /**
     * Builds a PrpSet with typOfSet 0 from the test id, the master id, device fields and MatSet
     * values, then inserts it.
     */
    public void saveTestSet(int prpLfdNr, int prsStammMaster, Device device, String prufanlass, MatSet matSet) {
        PrpSet newTestSet = new PrpSet();

        newTestSet.setFkPrPruf(prpLfdNr);
        newTestSet.setPrStammMaster(prsStammMaster);
        newTestSet.setPrsLfdNr(device.getLfdNr());
        newTestSet.setPrufanlass(prufanlass);

        newTestSet.setBezeichnung(matSet.getBezeichnung());
        newTestSet.setTypOfSet(0);

        newTestSet.setModul(device.getModulId());
        newTestSet.setArt(device.getArtId());
        newTestSet.setTyp(device.getTypId());

        newTestSet.setPrsGeraetenr(device.getGeraetenr());
        newTestSet.setPrsBarcode(device.getBarcode());
        newTestSet.setPrsAktKm(device.getAktKm());
        newTestSet.setPrsAktBetrH(device.getAktBetrH());

        newTestSet.setStammMust(matSet.getStammMust());
        newTestSet.setPruefungMust(matSet.getPruefungMust());
        newTestSet.setPruefungFocus(matSet.getPruefungFocus());
        newTestSet.setSortId(matSet.getSortId());

        // The PrsSet link for this master, device and MatSet must exist, since its audit dates,
        // times and editors are read from it directly.
        PrsSet prsSet = prsSetDAO.findByMasterAndClientAndMat(prsStammMaster, device.getLfdNr(), matSet.getLfdNr());
        newTestSet.setModiD(prsSet.getModiD());
        newTestSet.setModiZ(prsSet.getModiZ());
        newTestSet.setBearbeiter(prsSet.getBearbeiter());
        newTestSet.setInsertD(prsSet.getInsertD());
        newTestSet.setInsertZ(prsSet.getInsertZ());
        newTestSet.setInsertBearbeiter(prsSet.getInsertBearbeiter());

        prpSetDAO.insert(newTestSet);
    }
}
