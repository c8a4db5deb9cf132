/*
 * Backs the test-selection screen: it holds the device passed in by intent, picks a test occasion
 * from PrWart entries by priority and interval, checks whether a stored date has passed, and finds
 * devices by identifier. It also reads, inserts and deletes PrsSet rows that link a client device
 * to a master under a MatSet. Every lookup and write goes to one of five DAOs given at
 * construction, while the app supplies the next PRS_SET key and the user name.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.test;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Intent;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MatSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrWartDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrufanlassDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MatSet;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrWart;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrsSet;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrsWart;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Prufanlass;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChooseTestViewModel extends ViewModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChooseTestViewModel.class);


    private final GalnenorApp app;

    //DAOs
    private final MatSetDAO matSetDAO;
    private final PrsSetDAO prsSetDAO;
    private final DeviceDAO deviceDAO;
    private final PrWartDAO prWartDAO;
    private final PrufanlassDAO prufanlassDAO;

    /**
     * Set only by init; postValue delivers later on the main thread, so reading it right after
     * init may still give the old value or null.
     */
    private final MutableLiveData<Device> device = new MutableLiveData<>();

    public ChooseTestViewModel(GalnenorApp app, MatSetDAO matSetDAO, PrsSetDAO prsSetDAO, DeviceDAO deviceDAO, PrWartDAO prWartDAO, PrufanlassDAO prufanlassDAO) {
        this.app = app;
        this.matSetDAO = matSetDAO;
        this.prsSetDAO = prsSetDAO;
        this.deviceDAO = deviceDAO;
        this.prWartDAO = prWartDAO;
        this.prufanlassDAO = prufanlassDAO;
    }

    /**
     * Reads the serializable extra under the key "device"; postValue allows calling this off the
     * main thread.
     */
    public void init(Intent intent) {
        device.postValue(IntentCompatEx.getSerializableExtra(intent, "device", Device.class));
    }


    public PrWart getPrWartBy(PrsWart prsWart) {
        return prWartDAO.find(prsWart.getPrWart());
    }

    /**
     * Picks the highest priority, then the longest interval in days, then the first in input
     * order, and returns its Prufanlass, or null when nothing passes the priority step. Example:
     * priorities 2, 2, 1 where the 2s are unit 1 interval 3 (90 days) and unit 0 interval 100 (100
     * days): the third drops out and the 100-day entry wins.
     */
    public String findTopPrufanlass(List<PrWart> prWartList){

        List<PrWart> list = getMaxPriorityPrWarts(prWartList);

        if (list.isEmpty()) {
            return null;
        } else {
            PrWart prWart = list.size()>1 ? getMaxIntervalSizePrWarts(list).get(0) : list.get(0);

            return prWart.getPrufanlass();
        }
    }

    /**
     * Keeps every entry sharing the largest day count, in input order; since the maximum starts at
     * 0, counts below 0 are never kept.
     */
    private List<PrWart> getMaxIntervalSizePrWarts(List<PrWart> list) {
        List<PrWart> maxList = new ArrayList<>();

        int maxDays = 0;

        for (PrWart it : list) {
            int days = getDays(it.getEinheit(), it.getInterval());

            if (days > maxDays) {
                maxList.clear();
                maxList.add(it);
                maxDays = days;
            } else if (days == maxDays) {
                maxList.add(it);
            }
        }

        return maxList;
    }
    /**
     * Same scan on priority: ties keep input order, and priorities below 0 are never kept, so a
     * list of only such entries yields an empty result.
     */
    private List<PrWart> getMaxPriorityPrWarts(List<PrWart> list) {
        List<PrWart> maxList = new ArrayList<>();

        int maxPriority = 0;

        for (PrWart it : list) {
            int priority = it.getPriority();

            if (priority > maxPriority) {
                maxList.clear();
                maxList.add(it);
                maxPriority = priority;
            } else if (priority == maxPriority) {
                maxList.add(it);
            }
        }

        return maxList;
    }

    /**
     * True only when the text parses as year-month-day and that day's midnight is before now, so
     * today's date already counts; unparseable text is logged and yields false.
     */
    public boolean isBadInterval(String intervall){
        Date heute = new Date();

        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd").parse(intervall);

            if (heute.compareTo(date) > 0) {
                return true;
            }

        } catch (ParseException e) {
            LOGGER.warn(e.getMessage());
        }

        return false;
    }

    public List<Prufanlass> getPrufanlassList(Device device){
        return prufanlassDAO.findByMAT(device.getModulId(), device.getArtId(), device.getTypId());
    }

    public List<MatSet> getMatSetsForDevice(Device device) {
        return matSetDAO.findMatSetsForDevice(device);
    }

    public  List<Integer> getChildrenInSet(int masterLfdNr, int matId) {
        return prsSetDAO.getChildrenInSet(masterLfdNr, matId);
    }

    public Device findDevice(Integer lfdNr) {
        return deviceDAO.find(lfdNr);
    }

    /**
     * A MatSet field of 0 matches any device value; a nonzero field must be equal. Example: modul
     * 0, art 5, typ 0 accepts any device with art id 5 and rejects art id 6.
     */
    public Device searchDeviceByIdentFields(String ident, MatSet matSet) {
        Device device = tryFindDevice(ident);
        if (device != null && (matSet.getModul() == 0 || matSet.getModul() == device.getModulId()) && (matSet.getArt() == 0 || matSet.getArt() == device.getArtId()) && (matSet.getTyp() == 0 || matSet.getTyp() == device.getTypId())) {
            return device;
        } else {
            return null;
        }
    }

    /**
     * Tries barcode, then GeraeteNr, then Kennzeichen, then InventarNrOrSerienNr, returning the
     * first hit, so an identifier matching several fields resolves by this order.
     */
    private Device tryFindDevice(String ident) {
        Device device;
        device = deviceDAO.findByBarcode(ident);
        if (device == null) {
            device = deviceDAO.findByGeraeteNr(ident);
        }
        if (device == null) {
            device = deviceDAO.findByKennzeichen(ident);
        }
        if (device == null) {
            device = deviceDAO.findByInventarNrOrSerienNr(ident);
        }
        return device;
    }

    /**
     * Does nothing when no row matches master, client and MatSet together; logging chooses
     * deleteWithLog over the plain delete.
     */
    public void deletePrsSet(boolean logging, int parentLfdNr, int deviceLfdNr, int matId) {
        PrsSet prsSet = prsSetDAO.findByMasterAndClientAndMat(parentLfdNr, deviceLfdNr, matId);

        if (prsSet != null) {
            if (logging) {
                prsSetDAO.deleteWithLog(prsSet.getLfdNr());
            } else {
                prsSetDAO.delete(prsSet.getLfdNr());
            }
        }
    }

    /**
     * Removes at most one row with this device as client, through the unlogged delete.
     */
    public void checkExistingSet(Device device) {
        PrsSet prsSet = prsSetDAO.findByClient(device.getLfdNr());

        if (prsSet != null) {
            prsSetDAO.delete(prsSet.getLfdNr());
        }
    }

    public void insertPrsSet(Device device, MatSet matSet, int parentId) {
        // New key is the current largest PRS_SET key plus one, e.g. 41 becomes 42.
        int max = app.getColumnValueGenerator().getMaxLfdNr("PRS_SET");

        PrsSet prsSet = new PrsSet();

        prsSet.setLfdNr(++max);
        prsSet.setMatSet(matSet.getLfdNr());
        prsSet.setPrStammMaster(parentId);
        prsSet.setPrStammClient(device.getLfdNr());

        // Insert and modify stamps get the same date, time and user, so a fresh row shows no later
        // change.
        String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String currentTime = new SimpleDateFormat("HH:mm:ss").format(new Date());

        prsSet.setModiD(currentDate);
        prsSet.setModiZ(currentTime);
        prsSet.setBearbeiter(app.getSystemInfo().getLoggedUserUsername());
        prsSet.setInsertD(currentDate);
        prsSet.setInsertZ(currentTime);
        prsSet.setInsertBearbeiter(app.getSystemInfo().getLoggedUserUsername());

        prsSetDAO.insert(prsSet);
    }

    public MutableLiveData<Device> getDevice() {
        return device;
    }

    // Interval length in days: unit 1 counts 30 days per interval step, unit 0 one day
    private int getDays(int einheit, int interval) {
        if (einheit == 1) {
            return interval * 30;
        } else if (einheit == 0) {
            return interval;
        }

        // Any other unit counts as 0 days, so such an entry wins the interval step only if nothing
        // counts more.
        return 0;
    }


}
