/*
 * Works out the two dates shown on the device info screen from the device's tests and interval
 * entries. It uses the lists the device already carries and queries the DAOs only when a list is
 * null. init must run before either getter, because both read the device and context it stores.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device_info;

import android.arch.lifecycle.ViewModel;
import android.content.Context;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsWartDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.TestDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrsWart;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Test;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;

import java.util.Date;
import java.util.List;

public class DeviceInfoViewModel extends ViewModel {

    private Device device;
    private final TestDAO testDAO;
    private final PrsWartDAO prsWartDAO;
    private Context baseContext;

    public DeviceInfoViewModel(GalnenorApp app){
        this.testDAO = new TestDAO(app);
        this.prsWartDAO = new PrsWartDAO(app);
    }

    /**
     * With this constructor the DAOs come from outside instead of being built from the app.
     */
    public DeviceInfoViewModel(TestDAO testDAO, PrsWartDAO prsDAO) {
        this.testDAO = testDAO;
        this.prsWartDAO = prsDAO;
    }

    public void init(Device device, Context baseContext){
        this.device = device;
        this.baseContext = baseContext;
    }

    String getLastTestDate() {

        String lastTestDateString = "";
        // The search starts at the epoch, so only tests dated after it can be chosen. If none
        // qualify, the empty string is what gets formatted.
        Date lastTest = new Date(0);
        List<Test> testList = device.getTestList();
        if (testList ==null) {
            testList = testDAO.findByDevice(device.getLfdNr());
        }
        if (testList != null) {
            for (Test test : testList) {
                if (test.getDatum() != null) {
                    Date currentTest = DateConverter.extractDateFromDbDate(test.getDatum());

                    // The comparison is strict, so when two tests share the latest date the first
                    // one in the list is kept. For example, with tests dated in March and May, May
                    // wins.
                    if ( currentTest.compareTo(lastTest) > 0 ) {
                        lastTestDateString = test.getDatum();
                        lastTest = currentTest;
                    }
                }
            }
        }
        return DateConverter.getLocalFormattedDate(lastTestDateString, baseContext);
    }

    String getFirstNextIntervalDate() {

        String nextDateString = "";
        // The search starts at the largest possible date, so any parsable next date is earlier and
        // replaces it. The strict comparison keeps the first of equal dates.
        Date nextRunOrTest = new Date(Long.MAX_VALUE);

        List<PrsWart> prsWartList = device.getPrswartList();
        if (prsWartList ==null) {
            prsWartList = prsWartDAO.findByDevice(device.getLfdNr());
        }

        if (prsWartList != null) {
            for (PrsWart prswart : prsWartList) {
                if (prswart.getNaechste() != null) {
                    Date currenRunOrTest = DateConverter.extractDateFromDbDate(prswart.getNaechste());

                    if ( currenRunOrTest.compareTo(nextRunOrTest) < 0 ) {
                        // The raw database string is kept rather than the parsed Date, because it
                        // is what getLocalFormattedDate formats.
                        nextDateString = prswart.getNaechste();
                        nextRunOrTest = currenRunOrTest;
                    }
                }
            }
        }
        return DateConverter.getLocalFormattedDate(nextDateString, baseContext);
    }
}
