/*
 * Turns the choices from CriteriaActivity into a stored Laufkarte and its device list.
 * saveLaufkarte inserts the card and makes it the app's current one. It then adds every device
 * found for the module, art and place, filtered by the none, lead and due radios through each
 * device's PrsWart dates. findLastPlace gives the activity the place that both this filter and the
 * LaufkarteActivity intent use.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.criteria;

import android.arch.lifecycle.ViewModel;
import android.widget.RadioButton;
import android.widget.Spinner;

import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.EditRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.EditsManager;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.StandortRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.LaufkarteDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.LaufkarteDeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsWartDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Art;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Laufkarte;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Modul;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrsWart;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Prufanlass;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;

public class CriteriaViewModel extends ViewModel {
    private final GalnenorApp app;
    private final DeviceDAO deviceDAO;
    private final LaufkarteDAO laufkarteDAO;
    private final LaufkarteDeviceDAO laufkarteDeviceDAO;
    private final PrsWartDAO prsWartDAO;

    public CriteriaViewModel(GalnenorApp app) {
        this.app = app;
        this.deviceDAO = new DeviceDAO(app);
        this.laufkarteDAO = new LaufkarteDAO(app);
        this.laufkarteDeviceDAO = new LaufkarteDeviceDAO(app);
        this.prsWartDAO = new PrsWartDAO(app);
    }

    /**
     * Takes the DAOs from the caller instead of building them from the app.
     */
    public CriteriaViewModel(GalnenorApp app, DeviceDAO deviceDAO, LaufkarteDAO laufkarteDAO, LaufkarteDeviceDAO laufkarteDeviceDAO, PrsWartDAO prsWartDAO) {
        this.app = app;
        this.deviceDAO = deviceDAO;
        this.laufkarteDAO = laufkarteDAO;
        this.laufkarteDeviceDAO = laufkarteDeviceDAO;
        this.prsWartDAO = prsWartDAO;
    }

    public void saveLaufkarte(Modul modul, Art art, Place lastPlace, RadioButton testRadio, Spinner testSpinner, RadioButton noneRadio, RadioButton leadRadio, RadioButton dueRadio) {
        Laufkarte laufkarte = new Laufkarte();
        // The card's lfdNr is set from the logged-in user id, narrowed to int.
        laufkarte.setLfdNr((int) app.getSystemInfo().getLoggedUserId());
        // Reason 1 marks a test card and 0 any other. The test id is read from the spinner only in
        // the test case, where CriteriaActivity has already checked for a real selection.
        laufkarte.setReason(testRadio.isChecked() ? 1 : 0);
        if (testRadio.isChecked()) {
            laufkarte.setTestId(((Prufanlass) testSpinner.getSelectedItem()).getLfdNr());
        }
        laufkarteDAO.insert(laufkarte);
        // The card is stored and made current before devices are attached, so each device row gets
        // the card's lfdNr.
        app.setLaufkarte(laufkarte);
        saveLaufkarteDevices(modul, art, lastPlace, laufkarte, noneRadio, leadRadio, dueRadio);
    }

    private void saveLaufkarteDevices(Modul modul, Art art, Place lastPlace, Laufkarte laufkarte, RadioButton noneRadio, RadioButton leadRadio, RadioButton dueRadio) {
        for (Device device : deviceDAO.findByModulAndArtAndStandort(modul, art, lastPlace)) {
            // With none checked, or with no filter radio checked at all, every matching device is
            // added; otherwise each device goes through the date check.
            if (noneRadio.isChecked() || !noneRadio.isChecked() && !leadRadio.isChecked() && !dueRadio.isChecked()) {
                laufkarteDeviceDAO.insert(device, laufkarte.getLfdNr());
            } else {
                checkIntervalsDates(device, laufkarte, leadRadio, dueRadio);
            }
        }
    }

    private void checkIntervalsDates(Device device, Laufkarte laufkarte, RadioButton leadRadio, RadioButton dueRadio) {
        // The device's PrsWart list is loaded together with the warning interval from the system
        // info.
        device.setPrswartList(prsWartDAO.findByDeviceAndMAT(device), app.getSystemInfo().getIntervalWarning());
        if (leadRadio.isChecked()) {
            // Lead adds the device if any PrsWart next date is within the warning interval. Due
            // adds it if any next date fails DateUtils.isBadInterval. The break adds each device
            // at most once.
            for (PrsWart prsWart : device.getPrswartList()) {
                if (DateUtils.isWarning(prsWart.getNaechste(), app.getSystemInfo().getIntervalWarning())) {
                    laufkarteDeviceDAO.insert(device, laufkarte.getLfdNr());
                    break;
                }
            }
        } else if (dueRadio.isChecked()) {
            for (PrsWart prsWart : device.getPrswartList()) {
                if (DateUtils.isBadInterval(prsWart.getNaechste())) {
                    laufkarteDeviceDAO.insert(device, laufkarte.getLfdNr());
                    break;
                }
            }
        }
    }

    /**
     * Walks all edit rows in order and keeps the last place row whose place has lfdNr above 0.
     * Returns null when there is none.
     */
    public Place findLastPlace(EditsManager edits) {
        Place place = null;
        for (EditRow editRow : edits.getEdits()) {
            if (editRow instanceof StandortRow) {
                StandortRow standortRow = (StandortRow) editRow;
                if (standortRow.getPlace() != null && standortRow.getPlace().getLfdNr() > 0) {
                    place = standortRow.getPlace();
                }
            }
        }
        return place;
    }
}
