/*
 * Saves one device test from the form values of the activity that owns this event, together with
 * defects, photos, maintenance records and an optional signature. The defect overload of save
 * writes the defects and their photo documents, then hands over to the main save. The main save
 * fills the single Test held by this object and inserts it, updates the device, then loads,
 * updates and inserts the device's PrpWart records. Only after that does it let the activity store
 * its test values and parts under the test's number, and finally store photos and the signature.
 * The test number in lfdNr and the prpWarts list are fields shared across these steps, so the
 * loading of prpWarts must come before it is saved.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.events;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.CheckBox;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_test.CommonTestActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.test.DateIsInTheFutureException;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.test.TestActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.PhotoView;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.PhotoViewManager;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DocumentDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MangelDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrpWartDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrufSignDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.TestDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.UserDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Document;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Mangel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrpWart;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrsSet;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrufSign;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Prufanlass;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Test;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.AutoIncrement;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.NumberFormatUtil;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.RecordState;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.TestHelper;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveTestEvent extends AbstractEvent {

    private static final Logger LOGGER = LoggerFactory.getLogger(SaveTestEvent.class);

    private final UserDAO userDAO;
    private final MangelDAO mangelDAO;
    private final DocumentDAO documentDAO;
    private final TestDAO testDAO;
    private final DeviceDAO deviceDAO;
    private final PrpWartDAO prpWartDAO;
    /**
     * Null until loadPrpWarts runs inside save; savePrpWarts and th.updatePrsWarts both work on
     * this same list afterwards.
     */
    private List<PrpWart> prpWarts;
    private final PrufSignDAO prufSignDAO;
    private final PrsSetDAO prsSetDAO;
    private final TestHelper th;
    private final Test test;
    private final PlaceHelper placeHelper;
    private final GalnenorApp app;
    /**
     * Number under which the test is stored and to which the photo documents are linked; the first
     * constructor leaves it 0 until save draws one.
     */
    private int lfdNr;
    /**
     * When true, every call to the main save draws a fresh PR_PRUF number; the second constructor
     * turns this off so the given number is kept.
     */
    private boolean incrementLfdNr = true;

    public SaveTestEvent(Activity activity) {
        super(activity);

        app = (GalnenorApp) activity.getApplication();
        this.activity = activity;

        this.userDAO = new UserDAO(app);
        this.mangelDAO = new MangelDAO(app);
        this.documentDAO = new DocumentDAO(app);
        this.testDAO = new TestDAO(app);
        this.deviceDAO = new DeviceDAO(app);
        this.prpWartDAO = new PrpWartDAO(app);
        this.prufSignDAO = new PrufSignDAO(app);
        this.prsSetDAO = new PrsSetDAO(app);

        th = new TestHelper(app);
        test = new Test();

        placeHelper = new PlaceHelper(app);
    }

    /**
     * Takes every collaborator from the caller and a fixed test number, e.g. lfdNr 42 makes the
     * test and its photos use 42 with no AutoIncrement call.
     */
    public SaveTestEvent(Activity activity, UserDAO userDAO, MangelDAO mangelDAO, DocumentDAO documentDAO, TestDAO testDAO, DeviceDAO deviceDAO, PrpWartDAO prpWartDAO, PrufSignDAO prufSignDAO, PrsSetDAO prsSetDAO, int lfdNr, PlaceHelper placeHelper, TestHelper th) {
        super(activity);

        app = (GalnenorApp) activity.getApplication();
        this.activity = activity;

        this.th = th;
        test = new Test();

        this.userDAO = userDAO;
        this.mangelDAO = mangelDAO;
        this.documentDAO = documentDAO;
        this.testDAO = testDAO;
        this.deviceDAO = deviceDAO;
        this.prpWartDAO = prpWartDAO;
        this.prufSignDAO = prufSignDAO;
        this.prsSetDAO = prsSetDAO;

        this.lfdNr = lfdNr;
        this.placeHelper = placeHelper;
        this.incrementLfdNr = false;
    }

    /**
     * A logged user id of 0 means nobody is logged in, so the test gets a null organisation;
     * otherwise the id is narrowed to int for the lookup.
     */
    private String getOrganisat() {
        if (app.getSystemInfo().getLoggedUserId() != 0) {
            return userDAO.find((int) app.getSystemInfo().getLoggedUserId()).getOrganisat();
        } else {
            return null;
        }

    }

    /**
     * save method will save even list of mangels with Documents, if there are any
     *
     * @param device
     * @param lauflD
     * @param betrH         betriebstunden as String
     * @param aktKm         aktuelle Kilometeranzahl as String
     * @param note
     * @param prufanlass
     * @param photoManager
     * @param datum
     * @param uhrzeit
     * @param mangels
     * @throws DateIsInTheFutureException
     */
    public void save(Device device, String lauflD, String betrH, String aktKm, String note, Prufanlass prufanlass, PhotoViewManager photoManager, String datum, String uhrzeit, List<Mangel> mangels, PrufSign sign, boolean useDeviceParts, String ausgegrund, String standortUUID) throws DateIsInTheFutureException {
        // Runs before any defect is written, so a future date rejects the whole save with nothing
        // stored.
        checkDate(datum);
        for (Mangel m : mangels) {
            if (m.getState().equals(RecordState.NEW)) {
                // The maximum MANGEL number is asked for again on every loop pass, so each new
                // defect is numbered one above whatever that call returns at that moment.
                m.setLfdNr(app.getColumnValueGenerator().getMaxLfdNr("MANGEL") + 1);
                mangelDAO.insert(m);
            } else if (m.getState().equals(RecordState.UPDATED)) {
                mangelDAO.update(m);
            }
            // Marking the defect UNCHANGED keeps a later save with the same list from inserting or
            // updating it again; its photos are inserted whatever its state was.
            m.setState(RecordState.UNCHANGED);
            if (m.getPhotos() != null && !m.getPhotos().isEmpty()) {
                for (Document doc : m.getPhotos()) {
                    documentDAO.insert(doc);
                }
            }
        }
        save(device, lauflD, betrH, aktKm, note, prufanlass, photoManager, datum, uhrzeit, sign, useDeviceParts, ausgegrund, standortUUID);
    }

    /**
     * save methode with sign
     *
     * @param device
     * @param lauflD
     * @param betrH
     * @param aktKm
     * @param note
     * @param prufanlass
     * @param photoManager
     * @param datum
     * @param uhrzeit
     * @param sign         user PrufSign object
     * @param ausgegrund
     * @throws DateIsInTheFutureException
     */
    public void save(Device device, String lauflD, String betrH, String aktKm, String note, Prufanlass prufanlass, PhotoViewManager photoManager, String datum, String uhrzeit, PrufSign sign, boolean useDeviceParts, String ausgegrund, String standortUUID) throws DateIsInTheFutureException {
        // With incrementLfdNr true, each call gets its own number, so saving twice on one event
        // stores two tests under different numbers in the same Test object.
        if (incrementLfdNr) {
            lfdNr = AutoIncrement.newId(app.getSqLiteHelper(), "PR_PRUF");
        }
        test.setLfdNr(lfdNr);
        test.setDeviceId(device.getLfdNr());
        // Repeated here because callers may use this overload directly without going through the
        // defect overload.
        checkDate(datum);
        test.setDatum(datum);
        test.setUhrzeit(uhrzeit);
        // The same username is recorded as tester and later as creator of each photo document.
        String loggedUserUsername = ((GalnenorApp) activity.getApplication()).getSystemInfo().getLoggedUserUsername();
        test.setTester(loggedUserUsername);
        test.setPrufanlassId(prufanlass.getLfdNr());
        test.setPrufanlass(prufanlass.getBezeich());
        test.setPrOrganis(getOrganisat());
        // Requires the activity's layout to contain the functional checkbox; checked gives 1,
        // unchecked 0.
        CheckBox checkbox = (CheckBox) activity.findViewById(R.id.functionalCheckbox);
        test.setFunktionstuchtig(checkbox.isChecked() ? 1 : 0);
        // Parse errors here are only logged, which leaves the test's hours or km unset. The device
        // hours below are still written from the raw string; the device km only when it parses.
        setAktKmAndH(betrH, aktKm);
        // An empty run-time value leaves both device and test untouched.
        if (!"".equals(lauflD))
        {
            device.setLauflD(lauflD);
            test.setLauflD(lauflD);
        }
        // betrH must not be null here; the device receives the string with its delimiter replaced,
        // even when setAktKmAndH failed to parse it.
        if(!betrH.isEmpty())
        {
            device.setAktBetrH(NumberFormatUtil.replaceDelimiterForString(betrH));
        }
        if(!aktKm.isEmpty())
        {
            // Integer.valueOf only validates; the device keeps the string, e.g. "12,5" fails, is
            // logged, and the device km stays as it was.
            try {
                Integer.valueOf(aktKm);
                device.setAktKm(aktKm);
            } catch (NumberFormatException e) {
                LOGGER.error("akt KM {}", e.getMessage());
            }
        }
        test.setNote(note);
        // Copies all seven location levels of the device into the test as number and name pairs.
        test.setStandortNr(device.getPlace1Id());
        test.setStandortName(device.getPlace1Name());
        test.setStandort2Nr(device.getPlace2Id());
        test.setStandort2Name(device.getPlace2Name());
        test.setStandort3Nr(device.getPlace3Id());
        test.setStandort3Name(device.getPlace3Name());
        test.setStandort4Nr(device.getPlace4Id());
        test.setStandort4Name(device.getPlace4Name());
        test.setStandort5Nr(device.getPlace5Id());
        test.setStandort5Name(device.getPlace5Name());
        test.setStandort6Nr(device.getPlace6Id());
        test.setStandort6Name(device.getPlace6Name());
        test.setStandort7Nr(device.getPlace7Id());
        test.setStandort7Name(device.getPlace7Name());
        test.setStandortUUID(standortUUID);
        // Objects.equals lets either UUID be null; a new location UUID is recorded only when the
        // device's lowest place differs from the one passed in.
        String newUuid = placeHelper.getLowestPlaceUUID(device.getPlace1Id(), device.getPlace2Id(), device.getPlace3Id(), device.getPlace4Id(), device.getPlace5Id(), device.getPlace6Id(), device.getPlace7Id());
        if (!Objects.equals(newUuid, standortUUID)) {
            test.setNewStandortUUID(newUuid);
        }

        // The device's function flag always mirrors the test result just read from the checkbox.
        device.setFunktion(test.getFunktionstuchtig());

        // A non-null reason marks the device as discarded on the test date; the prefix is applied
        // only when checkIsDiscarded accepts that date.
        if (ausgegrund != null) {
            device.setAusgegrund(ausgegrund);
            device.setAusgemust(datum);
            if (checkIsDiscarded(datum)) {
                addDiscardPrefixToDevice(device);
            }

            // Removes every set in which the device is master or client before the discarding test
            // is inserted.
            deleteSet(device);

            testDAO.insertWithDiscard(test, datum, ausgegrund);
        } else {
            testDAO.insert(test);
        }
        // The device is updated after the test insert, so it carries the values gathered above,
        // including any discard prefix.
        deviceDAO.updateWithoutLogging(device);

        // Loading must happen before savePrpWarts, which reads and inserts this list.
        loadPrpWarts(device);

        savePrpWarts(device, betrH, aktKm, prufanlass, useDeviceParts);

        th.updatePrsWarts(device, prpWarts);

        // Test values and parts need the inserted test's number; activities of any other type save
        // neither.
        if (activity instanceof TestActivity) {
            ((TestActivity) activity).saveTestValues(test.getLfdNr());
            ((TestActivity) activity).saveDevicePartsAndServices(test.getLfdNr());
        } else if (activity instanceof CommonTestActivity) {
            ((CommonTestActivity) activity).getViewModel().saveTestValues(test.getLfdNr(), prufanlass.getLfdNr());
            ((CommonTestActivity) activity).getViewModel().saveDevicePartsAndServices(test.getLfdNr(), prufanlass.getLfdNr());
        }


        savePhotos(device, photoManager, loggedUserUsername);

        saveSignature(sign);

    }

    /**
     * Each value has its own try, so a bad hours string still lets the km be parsed, and a bad km
     * string does not undo the hours.
     */
    private void setAktKmAndH(String betrH, String aktKm) {
        try {
            if(!betrH.isEmpty())
            {
                test.setAktBetrH(NumberFormatUtil.replaceDelimiter(betrH));
            }
        } catch (NumberFormatException e) {
            LOGGER.error("akt betr H {}", e.getMessage());
        }
        try {
            if(!aktKm.isEmpty())
            {
                test.setAktKm(Integer.valueOf(aktKm));
            }
        } catch (NumberFormatException e) {
            LOGGER.error("akt betr KM {}", e.getMessage());
        }
    }

    /**
     * True when the date part of the stored date string is today or earlier.
     */
    private boolean checkIsDiscarded(String datum) {
        return DateUtils.isDateBeforeOrEqualsToday(DateConverter.extractDateFromDbDate(datum));
    }

    /**
     * Does nothing; all work happens through save.
     */
    @Override
    public void processEvent() {

    }

    /**
     * A null date is replaced by today's date, which parses to midnight and so is never after now;
     * an unparsable date falls back to now, compares equal and passes; only a date after the
     * current moment throws.
     */
    void checkDate(String datum) throws DateIsInTheFutureException {
        Date currDate = new Date();
        Date todayDate;
        if (datum == null) {
            datum = new SimpleDateFormat("yyyy-MM-dd").format(currDate);
        }
        try {
            todayDate = new SimpleDateFormat("yyyy-MM-dd").parse(datum);
        } catch (ParseException e) {
            e.printStackTrace();
            todayDate = currDate;
        }
        if (todayDate.compareTo(currDate) > 0) {
            throw new DateIsInTheFutureException();
        }
    }

    private void savePrpWarts(Device device, String betrH, String aktKm, Prufanlass prufanlass, boolean forceWarts) {
        // A functional test, or forceWarts, runs the full update with the test date, km and hours
        // as a Double (null when betrH is empty); otherwise the nonfunctional variant only gets
        // the list and the test number.
        if (test.getFunktionstuchtig() == 1 || forceWarts) {
            th.updatePrpWarts(prpWarts,
                    device,
                    test.getLfdNr(),
                    prufanlass.getLfdNr(),
                    test.getDatum(),
                    aktKm,
                    (!betrH.isEmpty() ? Double.valueOf(NumberFormatUtil.replaceDelimiter(betrH)) : null));
        } else {
            th.updatePrpWartsForNonfunctionalTest(prpWarts, test.getLfdNr());
        }
        // Every entry in the list is inserted after the update, whichever branch ran.
        for (PrpWart prpWart : prpWarts) {
            prpWartDAO.insert(prpWart);
        }
    }

    private void savePhotos(Device device, PhotoViewManager photoManager, String loggedUserUsername) {
        if (photoManager != null) {

            for (PhotoView photoView : photoManager.getPhotoViews()) {

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Each photo is compressed to JPEG at quality 50 and stored as one document linked
                // to PR_STAMM by the device number and the test number, with its file name used
                // twice.
                photoView.getImageToSave().compress(Bitmap.CompressFormat.JPEG, 50, stream);
                Document doc = new Document(
                        "PR_STAMM",
                        device.getLfdNr(),
                        lfdNr,
                        photoView.getFileName(),
                        photoView.getFileName(),
                        stream.toByteArray(),
                        loggedUserUsername,
                        DateUtils.getTodayDateString(),
                        DateUtils.getTodayTimeString());
                documentDAO.insert(doc);
            }
        }
    }

    /**
     * Without a signature nothing is written.
     */
    private void saveSignature(PrufSign sign) {
        if (sign != null) {
            prufSignDAO.insert(sign);
        }
    }

    private void loadPrpWarts(Device device) {
        prpWarts = prpWartDAO.loadPrpWarts(device);
    }

    /**
     * Returns the test filled by the most recent save, or an empty Test before any save.
     */
    public Test getTest() {
        return test;
    }

    /**
     * Each of device number, barcode and RFID is prefixed on its own when its flag is TRUE (a null
     * flag counts as off) and the value is non-empty; the prefix is built from the configured
     * discard prefix and the discard date.
     */
    private void addDiscardPrefixToDevice(Device device) {
        if (Boolean.TRUE.equals(app.getSystemInfo().getUseDiscardPrefixIdent()) && device.getGeraetenr() != null && !device.getGeraetenr().isEmpty()) {
            device.setGeraetenr(DateConverter.decodePrefixDate(app.getSystemInfo().getDiscardPrefix(), device.getAusgemust()) + device.getGeraetenr());
        }
        if (Boolean.TRUE.equals(app.getSystemInfo().getUseDiscardPrefixBarcode()) && device.getBarcode() != null && !device.getBarcode().isEmpty()) {
            device.setBarcode(DateConverter.decodePrefixDate(app.getSystemInfo().getDiscardPrefix(), device.getAusgemust()) + device.getBarcode());
        }
        if (Boolean.TRUE.equals(app.getSystemInfo().getUseDiscardPrefixRfid()) && device.getRFID() != null && !device.getRFID().isEmpty()) {
            device.setRFID(DateConverter.decodePrefixDate(app.getSystemInfo().getDiscardPrefix(), device.getAusgemust()) + device.getRFID());
        }
    }

    private void deleteSet(Device device) {
        // Finds the sets where this device appears either as master or as client.
        List<PrsSet> prsSets = prsSetDAO.findByMasterOrClient(device.getLfdNr());

        for (PrsSet pr : prsSets) {
            prsSetDAO.delete(pr.getLfdNr());
        }
    }
}
