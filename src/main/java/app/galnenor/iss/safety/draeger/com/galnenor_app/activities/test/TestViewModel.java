/*
 * Backs a device test screen: it holds the device, the test occasion (Prufanlass) and the selected
 * test sets, loads the related rows through DAOs and writes the results back. init must run first,
 * because almost every other method reads the device, the Prufanlass, the context or the test it
 * sets. Test values are kept twice: a committed list and a static editable copy that a child
 * screen changes, and processTestValueActivityRequestCode decides which copy wins. On saving, the
 * caller passes the new test id to the save methods, which stamp it on test values, parts,
 * services and set rows before inserting them.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.test;

import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.TestSetWrapper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.DatePickerEditText;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.TestSetComponent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.TimePickerEditText;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DevicePartAndServiceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DevicePartsDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceServicesDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MenuOptionDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrpSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrpWartDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.TestValueDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.BtLa;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.DevicePartAndService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MatSet;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MenuName;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MenuOption;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrpSet;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrpWart;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrsSet;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrufSign;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Prufanlass;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Test;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.TestValue;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.NumberFormatUtil;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.StringConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.TestHelper;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class TestViewModel extends ViewModel {

    private final GalnenorApp app;
    private final PlaceHelper placeHelper;
    /**
     * Shared with each TestSetComponent in updateTestSets and exposed through getTh.
     */
    private final TestHelper th;
    private final MenuOptionDAO menuOptionDAO;
    private final DevicePartsDAO devicePartsDAO;
    private final DeviceServicesDAO deviceServicesDAO;
    private final TestValueDAO testValueDAO;
    private final PrpSetDAO prpSetDAO;
    private final PrsSetDAO prsSetDAO;
    private Device device;
    private Prufanlass prufanlass;
    private Test test;
    private List<PrpWart> prpWarts;
    /**
     * Committed test values, the ones saveTestValues writes and the error and completeness checks
     * read.
     */
    private List<TestValue> testValueList;
    /**
     * Static, so getEditableTestValueList can hand it out without an instance; it is shared by
     * every TestViewModel and is replaced on each init or request-code sync.
     */
    private static List<TestValue> editableTestValueList;
    private List<MenuOption> unitMenuOptions;
    private PrufSign prufSign;
    private ArrayList<TestSetWrapper> testSets;
    private Context context;
    private String standortUUID;

    /**
     * DAOs built here are reused for the life of the view model; loadPrpWarts, initTestValueList
     * and updateBtLa build their own DAO per call instead.
     */
    public TestViewModel(final GalnenorApp app) {
        this.app = app;
        this.placeHelper = new PlaceHelper(app);
        this.th = new TestHelper(app);
        this.menuOptionDAO = new MenuOptionDAO(this.app);
        this.devicePartsDAO = new DevicePartsDAO(this.app);
        this.deviceServicesDAO = new DeviceServicesDAO(this.app);
        this.testValueDAO = new TestValueDAO(this.app);
        this.prpSetDAO = new PrpSetDAO(this.app);
        this.prsSetDAO = new PrsSetDAO(this.app);
    }

    public void init(final Intent intent, final Context context) {
        this.context = context;
        this.device = IntentCompatEx.getSerializableExtra(intent, "device", Device.class);
        this.prufanlass = IntentCompatEx.getParcelableExtra(intent, "prufanlass", Prufanlass.class);
        this.testSets = IntentCompatEx.getSerializableExtra(intent, "testSets", ArrayList.class);
        // A fresh Test dated today; its other fields stay unset until the caller fills them.
        test = new Test();
        test.setDatum(DateUtils.getTodayDateString());
        // The seven place ids of the device are passed in order; the result is kept for
        // getStandortUUID.
        this.standortUUID = placeHelper.getLowestPlaceUUID(device.getPlace1Id(), device.getPlace2Id(), device.getPlace3Id(),
                device.getPlace4Id(), device.getPlace5Id(), device.getPlace6Id(), device.getPlace7Id());
    }

    /**
     * Replaces prpWarts with the rows loaded for the current device, then applies the remark to
     * them right away.
     */
    public void loadPrpWarts(final String testRemark, final Double remarkLfd) {
        prpWarts = new PrpWartDAO(this.app).loadPrpWarts(device);
        updatePrpWarts(testRemark, remarkLfd);
    }

    public void updatePrpWarts(final String note, final Double remarkDb) {
        // Reads the current test number, Prufanlass number and test date, so init must have run
        // and prpWarts must already be loaded.
        th.updatePrpWarts(prpWarts, device, test.getLfdNr(), prufanlass.getLfdNr(), test.getDatum(), note, remarkDb);
    }

    public List<DevicePartAndService> getDevicePartsList() {
        // Side effect: fills unitMenuOptions with the options for the EINHEIT menu;
        // getUnitMenuOptions returns null until this has been called.
        unitMenuOptions = menuOptionDAO.findByMenuNameInMenuDB(MenuName.EINHEIT.toString());
        return devicePartsDAO.findByPrufanlass(this.prufanlass.getLfdNr());
    }

    public List<DevicePartAndService> getDeviceServicesList() {
        return deviceServicesDAO.findByPrufanlass(this.prufanlass.getLfdNr());
    }

    public List<DevicePartAndService> getDevicePartsAndServiceDefinitions(final DevicePartAndServiceDAO devicePartAndServiceDAO) {
        return devicePartAndServiceDAO.findAllDevicePartAndServiceDefinitions(this.device);
    }

    /**
     * Loads the committed list and makes a separate editable copy of it, so changes on the editing
     * screen don't reach the committed list until they are accepted.
     */
    public void initTestValueList() {
        testValueList = new TestValueDAO(app).findByPrufanlass(prufanlass.getLfdNr());
        editableTestValueList = cloneTestValues(testValueList);
    }

    private List<TestValue> cloneTestValues(final List<TestValue> testValues) {
        // Each element is rebuilt through the TestValue copy constructor, so the two lists hold
        // distinct objects rather than shared references.
        final List<TestValue> clonedTestValues = new ArrayList<>(testValues.size());
        for (TestValue testValue : testValues) {
            clonedTestValues.add(new TestValue(testValue));
        }
        return clonedTestValues;
    }

    public void processTestValueActivityRequestCode(final int requestCode, final CheckBox cbOkay) {
        // This request code copies the edited values into the committed list and sets the OK box
        // from the result, checked only when no value carries the error verdict.
        if (requestCode == 966952879) {
            testValueList = cloneTestValues(editableTestValueList);
            cbOkay.setChecked(!isTestValueError());
        } else if (requestCode == 966952880 || requestCode == 966952878) {
            // These two request codes throw the edits away by resetting the editable copy from the
            // committed list.
            editableTestValueList = cloneTestValues(testValueList);
        }
    }

    public boolean isTestValueError() {
        for (TestValue tmp : testValueList) {
            // Compares each verdict with the localized string resource, so it needs the context
            // stored by init; null verdicts are skipped.
            if (tmp.getUrteil() != null && tmp.getUrteil().equals(context.getString(R.string.test_value_error))) {
                return true;
            }
        }
        return false;
    }

    public void updateTestSets(final List<TestSetComponent> testSetComponents, final String testRemark, final Double remarkDb) {
        // For each component the PrpWarts are updated before the test intervals, using the shared
        // helper and the current test.
        for (TestSetComponent testSetComponent : testSetComponents) {
            testSetComponent.updatePrpWarts(this.th, test, testRemark, remarkDb);
            testSetComponent.updateTestIntervals();
        }
    }

    public boolean canSave(final DatePickerEditText dpTest, final TimePickerEditText tpTest) {
        // Both the place check for the device and the date and time fields must pass.
        return (placeHelper.canAddDeviceToPlace(device, device.getPlace()) && areMandatoryFieldsFilled(dpTest, tpTest));
    }

    public boolean areMandatoryFieldsFilled(final DatePickerEditText dpTest, final TimePickerEditText tpTest) {
        // Only a null text fails here; whether an empty field gives null depends on the picker
        // components.
        return dpTest.getTextString() != null && tpTest.getTextString() != null;
    }

    public boolean someTestValueIsIncomplete() {
        for (TestValue tmp : testValueList) {
            if (tmp.isIncomplete()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stamps and inserts the committed list, not the editable copy, so accepted edits must have
     * been synced by processTestValueActivityRequestCode beforehand.
     */
    public void saveTestValues(final int testId) {
        for (TestValue tmp : testValueList) {
            tmp.setTestId(testId);
            testValueDAO.insert(tmp);
        }
    }

    public void saveDevicePartsAndServices(final int testId, final TableLayout tlDevicePartAndServices, final DevicePartAndServiceDAO devicePartAndServiceDAO) {
        if (tlDevicePartAndServices != null) {
            // Starts at index 1, so the first child of the table is never saved; every later child
            // is cast to TestDevicePartAndServiceTableRow.
            for (int i = 1; i < tlDevicePartAndServices.getChildCount(); i++) {
                DevicePartAndService devicePartAndService = buildDevicePartAndService(testId, (TestDevicePartAndServiceTableRow) tlDevicePartAndServices.getChildAt(i));

                // Stock is booked only when the row names a stock record (id above 0) and the
                // system flag is TRUE; a null flag counts as false.
                if (devicePartAndService.getBtLa() > 0 && Boolean.TRUE.equals(app.getSystemInfo().getEtPruefungBuchen())) {
                    updateBtLa(devicePartAndService);
                }

                // The DAO type decides whether the row is saved as a part or as a service; any
                // other DAO type inserts nothing.
                if (devicePartAndServiceDAO instanceof DevicePartsDAO) {
                    ((DevicePartsDAO) devicePartAndServiceDAO).insert(devicePartAndService);
                } else if (devicePartAndServiceDAO instanceof DeviceServicesDAO) {
                    ((DeviceServicesDAO) devicePartAndServiceDAO).insert(devicePartAndService);
                }
            }
        }
    }

    /**
     * Columns 0 to 3 of the row are read as name, quantity, unit and price; sort id, stock id,
     * prices, part id and key come from the row's bound object instead of the edited text.
     */
    private static DevicePartAndService buildDevicePartAndService(final int testId, final TestDevicePartAndServiceTableRow tableRow) {
        final DevicePartAndService devicePartAndService = new DevicePartAndService();
        devicePartAndService.setTestId(testId);
        devicePartAndService.setSortId(tableRow.getDevicePartAndService().getSortId());
        devicePartAndService.setBezeich(((EditText) tableRow.getChildAt(0)).getText().toString());
        // Quantity text that makes replaceDelimiter throw a NumberFormatException is stored as 0.0
        // instead of aborting the save.
        try {
            devicePartAndService.setValue(NumberFormatUtil.replaceDelimiter((((EditText) tableRow.getChildAt(1)).getText().toString())));
        } catch (NumberFormatException e) {
            devicePartAndService.setValue(0.0);
        }
        devicePartAndService.setBtLa(tableRow.getDevicePartAndService().getBtLa());
        devicePartAndService.setUnit(((EditText) tableRow.getChildAt(2)).getText().toString());
        // The same fallback to 0.0 applies to price text that can't be parsed.
        try {
            devicePartAndService.setPrice(NumberFormatUtil.replaceDelimiter(((EditText) tableRow.getChildAt(3)).getText().toString()));
        } catch (NumberFormatException e) {
            devicePartAndService.setPrice(0.0);
        }
        devicePartAndService.setEPrice(tableRow.getDevicePartAndService().getEPrice());
        devicePartAndService.setEKPrice(tableRow.getDevicePartAndService().getEKPrice());
        devicePartAndService.setPartId(tableRow.getDevicePartAndService().getPartId());
        devicePartAndService.setKey(tableRow.getDevicePartAndService().getKey());
        return devicePartAndService;
    }

    private void updateBtLa(DevicePartAndService devicePartAndService) {
        final BtLaDAO btLaDAO = new BtLaDAO(app);
        final BtLa stockRecord = btLaDAO.find(devicePartAndService.getBtLa());

        // Deducts the booked quantity from stock, e.g. a stock of 5.0 with 2.0 used leaves 3.0.
        stockRecord.setBestand(stockRecord.getBestand() - devicePartAndService.getValue());

        // With stock at or below zero, e.g. 2.0 minus 2.0 gives 0.0, and none of the three target
        // levels set, the record's VerwOrt is set to 99.
        if (stockRecord.getBestand() <= 0.0 && canUpdateEmptyVerwOrt(stockRecord)) {
            stockRecord.setVerwOrt(99);
        }

        btLaDAO.update(stockRecord);
    }

    /**
     * True only when the Soll, Mindest and Melde values are all null; package-private.
     */
    boolean canUpdateEmptyVerwOrt(final BtLa stockRecord) {
        return stockRecord.getSoll() == null && stockRecord.getMindest() == null && stockRecord.getMelde() == null;
    }

    public String getNote(final String testNote) {
        final StringBuilder builder = new StringBuilder();
        // The test note goes first with no separator; each set's Prufanlass note then follows with
        // a newline separator.
        StringConverter.addTextWithSeparatorToBuilder(builder, testNote, null);
        for (TestSetWrapper testSetWrapper : testSets) {
            StringConverter.addTextWithSeparatorToBuilder(builder, testSetWrapper.getPrufanlassNote(), "\n");
        }

        return builder.toString();
    }

    /**
     * Returns true when the next mandatory check falls within the warning interval, e.g. a date 10
     * days ahead with a warning of 30 gives 10 < 30, so true; null or empty input gives false.
     */
    public boolean isNotValid(final String nextMandatoryCheckDate) {
        if (nextMandatoryCheckDate != null && !nextMandatoryCheckDate.isEmpty()) {
            final LocalDate today = LocalDate.now();
            // The string is parsed by the Joda DateTime constructor; a past date gives a negative
            // day count and so is always reported.
            final DateTime dateTime = new DateTime(nextMandatoryCheckDate);
            // daysBetween counts only whole days from now to the check date; a part day is
            // dropped.
            final int daysToNextMandatoryCheck = Days.daysBetween(today.toDateTimeAtCurrentTime(), dateTime).getDays();
            // The warning interval is stored as text; a non-numeric value makes parseInt throw
            // NumberFormatException.
            return daysToNextMandatoryCheck < Integer.parseInt(app.getSystemInfo().getIntervalWarning());
        }
        return false;
    }

    /**
     * Uses the device and Prufanlass string passed in, not the fields set by init; typOfSet is
     * always 0.
     */
    public void saveSet(final int prufId, final int masterNr, final Device device, final String prufanlass, final MatSet set) {
        final PrpSet prpSet = new PrpSet();
        prpSet.setFkPrPruf(prufId);
        prpSet.setPrStammMaster(masterNr);
        prpSet.setPrsLfdNr(device.getLfdNr());
        prpSet.setPrufanlass(prufanlass);
        prpSet.setBezeichnung(set.getBezeichnung());
        prpSet.setTypOfSet(0);
        prpSet.setModul(device.getModulId());
        prpSet.setArt(device.getArtId());
        prpSet.setTyp(device.getTypId());
        prpSet.setPrsGeraetenr(device.getGeraetenr());
        prpSet.setPrsBarcode(device.getBarcode());
        prpSet.setPrsAktKm(device.getAktKm());
        prpSet.setPrsAktBetrH(device.getAktBetrH());
        prpSet.setStammMust(set.getStammMust());
        prpSet.setPruefungMust(set.getPruefungMust());
        prpSet.setPruefungFocus(set.getPruefungFocus());
        prpSet.setSortId(set.getSortId());
        // The audit fields of the new set row are copied from the PrsSet matching master number,
        // device number and set number.
        final PrsSet prsSet = prsSetDAO.findByMasterAndClientAndMat(masterNr, device.getLfdNr(), set.getLfdNr());
        prpSet.setModiD(prsSet.getModiD());
        prpSet.setModiZ(prsSet.getModiZ());
        prpSet.setBearbeiter(prsSet.getBearbeiter());
        prpSet.setInsertD(prsSet.getInsertD());
        prpSet.setInsertZ(prsSet.getInsertZ());
        prpSet.setInsertBearbeiter(prsSet.getInsertBearbeiter());
        prpSetDAO.insert(prpSet);
    }

    /**
     * Static access to the shared editable list used by the editing screen; it stays null until
     * initTestValueList runs.
     */
    public static List<TestValue> getEditableTestValueList() {
        return editableTestValueList;
    }

    public Device getDevice() {
        return device;
    }

    public Prufanlass getPrufanlass() {
        return prufanlass;
    }

    public Test getTest() {
        return test;
    }

    public List<PrpWart> getPrpWarts() {
        return prpWarts;
    }

    public List<TestValue> getTestValueList() {
        return testValueList;
    }

    public PlaceHelper getPlaceHelper() {
        return placeHelper;
    }

    public GalnenorApp getApp() {
        return app;
    }

    public List<MenuOption> getUnitMenuOptions() {
        return unitMenuOptions;
    }

    /**
     * Null until setPrufSign is called; nothing else in this class assigns it.
     */
    public PrufSign getPrufSign() {
        return prufSign;
    }

    public TestHelper getTh() {
        return th;
    }

    public void setPrufSign(PrufSign prufSign) {
        this.prufSign = prufSign;
    }

    /**
     * The list read from the intent in init, also used by getNote.
     */
    public List<TestSetWrapper> getTestSets() {
        return testSets;
    }

    public String getStandortUUID() {
        return standortUUID;
    }
}
