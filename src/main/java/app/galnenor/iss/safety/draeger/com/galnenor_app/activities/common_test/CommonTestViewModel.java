/*
 * Drives a common test over several devices at once. init reads the device list chosen on the
 * previous screen and the test reason from the intent, then gathers the notes and the devices that
 * need signing. save walks the devices, skipping set members that are not their set's root, and
 * hands each one to the SaveTestEvent provider. For a set root it then gives every qualifying
 * member its own test set entry, intervals, values, parts and services. init must run before any
 * other method, because devices stays null until then.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_test;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Intent;
import android.widget.EditText;

import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_choose.CommonChooseViewModel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.test.DateIsInTheFutureException;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.DatePickerEditText;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.TimePickerEditText;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DevicePartsDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceServicesDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrufanlassDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.TestValueDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.BtLa;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.DevicePartAndService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MatSet;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrpWart;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrufSign;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Prufanlass;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SystemInfo;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Test;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.TestValue;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.SignatureDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.events.SaveTestEvent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.SetUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.StringConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.TestHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.UpdateSetByParentUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class CommonTestViewModel extends ViewModel {
    /**
     * Combined note text for observers; fillNote posts it once for each init call.
     */
    private final MutableLiveData<String> note = new MutableLiveData<>();

    /**
     * Placeholder device whose place the screen fills in; save copies that place onto every device
     * it saves.
     */
    private Device deviceWithSelectedPlaces;
    /**
     * Test reasons that carry a non-empty note, kept unique by lfdNr; the setter can replace the
     * whole list.
     */
    private List<Prufanlass> testsWithNotes = new ArrayList<>();
    /**
     * Devices whose test reason has sign equal to 1, filled by initSignDevices.
     */
    private final List<Device> devicesWithSigning = new LinkedList<>();
    private List<Device> devices;
    private String selectedPrufanlass;
    private String ausmustGrund;
    /**
     * Last signature made in save; it persists across loop iterations and stays null until a
     * signature is first needed.
     */
    private PrufSign prufSign;
    private final PrufanlassDAO prufanlassDAO;
    private final DevicePartsDAO devicePartsDAO;
    private final TestValueDAO testValueDAO;
    private final DeviceServicesDAO deviceServicesDAO;
    private final PlaceHelper placeHelper;
    private final SetUtils setUtils;
    private final TestHelper testHelper;
    private final BtLaDAO btLaDAO;
    private final SystemInfo systemInfo;

    public CommonTestViewModel(PrufanlassDAO prufanlassDAO, DevicePartsDAO devicePartsDAO, TestValueDAO testValueDAO, DeviceServicesDAO deviceServicesDAO, BtLaDAO btLaDAO, SystemInfo systemInfo, PlaceHelper placeHelper, SetUtils setUtils, TestHelper testHelper) {
        this.prufanlassDAO = prufanlassDAO;
        this.devicePartsDAO = devicePartsDAO;
        this.testValueDAO = testValueDAO;
        this.deviceServicesDAO = deviceServicesDAO;
        this.placeHelper = placeHelper;
        this.setUtils = setUtils;
        this.testHelper = testHelper;
        this.btLaDAO = btLaDAO;
        this.systemInfo = systemInfo;
    }

    /**
     * devices is the shared static selection list itself, not a copy, so later changes to that
     * list are visible here. fillNote and initSignDevices depend on devices and
     * selectedPrufanlass, so they run only after both are set.
     */
    public void init(Intent intent) {
        devices = CommonChooseViewModel.selectedDevices;
        deviceWithSelectedPlaces = new Device();
        selectedPrufanlass = intent.getStringExtra("prufanlass");
        ausmustGrund = intent.getStringExtra("ausmustGrund");
        fillNote();
        initSignDevices();
    }

    /**
     * Text is appended only while the builder is still empty, so the note of the first device
     * whose test reason adds any text is the one posted. Every non-empty note is still recorded in
     * testsWithNotes, once per lfdNr. Example: two devices sharing reason lfdNr 7 with note "A"
     * post "A" and add a single entry.
     */
    void fillNote() {
        StringBuilder notes = new StringBuilder();
        Prufanlass prufanlass;

        for (Device device : devices) {
            prufanlass = getPrufanlass(device);
            if (prufanlass != null && notes.toString().equals("")) {
                StringConverter.addTextWithSeparatorToBuilder(notes, prufanlass.getNote(), "\n");
            }
            if (prufanlass != null && prufanlass.getNote() != null && !Objects.equals(prufanlass.getNote(), "") && checkIfUnique(prufanlass.getLfdNr())) {
                testsWithNotes.add(prufanlass);
            }
        }
        notifyNote(notes.toString());
    }

    /**
     * Matches the reason name from the intent against the device's modul, art and typ ids; returns
     * null when nothing matches.
     */
    private Prufanlass getPrufanlass(Device device) {
        return prufanlassDAO.findByBezeichAndMAT(selectedPrufanlass, device.getModulId(), device.getArtId(), device.getTypId(), false);
    }

    /**
     * Linear scan that returns false at the first recorded reason with the same lfdNr, and true on
     * an empty list.
     */
    boolean checkIfUnique(int lfdNr) {
        for (Prufanlass prufanlass : testsWithNotes) {
            if (prufanlass.getLfdNr() == lfdNr) {
                return false;
            }
        }
        return true;
    }

    /**
     * postValue delivers the value on the main thread, so observers may receive it after init
     * returns.
     */
    private void notifyNote(String notes) {
        note.postValue(notes);
    }

    /**
     * Copies the stored part and service rows of the test reason onto the given test id and
     * inserts them. Stock is booked only for parts with a btLa above 0 and only when
     * etPruefungBuchen is TRUE; a null flag counts as false.
     */
    public void saveDevicePartsAndServices(int testId, int prufanlassId) {
        List<DevicePartAndService> parts = devicePartsDAO.findByPrufanlass(prufanlassId);

        for (DevicePartAndService part : parts) {
            part.setTestId(testId);
            devicePartsDAO.insert(part);
            if(part.getBtLa() > 0 && Boolean.TRUE.equals(systemInfo.getEtPruefungBuchen())){
                updateBtLa(part);
            }
        }
        List<DevicePartAndService> services = deviceServicesDAO.findByPrufanlass(prufanlassId);
        for (DevicePartAndService service : services) {
            service.setTestId(testId);
            deviceServicesDAO.insert(service);
        }
    }

    /**
     * Subtracts the used value from the stock. Example: bestand 5 and value 2 leave 3; value 5
     * leaves 0, and if soll, mindest and melde are all null, verwOrt becomes 99 before the update
     * is stored.
     */
    private void updateBtLa(DevicePartAndService part) {
        BtLa btLa = btLaDAO.find(part.getBtLa());
        btLa.setBestand(btLa.getBestand() - part.getValue());
        if(btLa.getBestand() <= 0.0 && canUpdateEmptyVerwOrt(btLa)){
            btLa.setVerwOrt(99);
        }
        btLaDAO.update(btLa);
    }

    /**
     * True only when all three limits are null; any one set limit keeps verwOrt unchanged.
     */
    boolean canUpdateEmptyVerwOrt(BtLa btLa) {
        return btLa.getSoll() == null && btLa.getMindest() == null && btLa.getMelde() == null;
    }

    /**
     * Copies each stored test value of the reason onto the test id and inserts it; an empty list
     * inserts nothing.
     */
    public void saveTestValues(int testId, int prufanlassId) {
        List<TestValue> values = testValueDAO.findByPrufanlass(prufanlassId);

        for (TestValue value : values) {
            value.setTestId(testId);
            testValueDAO.insert(value);

        }

    }

    /**
     * Devices without a matching reason are left out of devicesWithSigning.
     */
    private void initSignDevices() {
        for (Device device : devices) {
            Prufanlass prufanlass = getPrufanlass(device);
            if (prufanlass != null && prufanlass.getSign() == 1) {
                devicesWithSigning.add(device);
            }
        }
    }

    /**
     * Returns true at the first device whose reason has sign 1; returns false for an empty list or
     * when no reason matches.
     */
    boolean isSignatureNeeded() {
        for (Device device : devices) {
            if (getPrufanlass(device) != null) {
                if (getPrufanlass(device).getSign() == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The date comes from the picker and is formatted as a string for the provider. If
     * DateIsInTheFutureException arises partway through the loop, devices handled earlier remain
     * saved.
     */
    void save(boolean forceTest, SaveTestEvent provider, boolean isSignatureNeeded, SignatureDialog signatureDialog, EditText note, DatePickerEditText datePicker, TimePickerEditText timePicker, UpdateSetByParentUtil setUtil) throws DateIsInTheFutureException {

        for (Device device : devices) {
            // A null root id means the device is not in a set, and a root id equal to its own
            // lfdNr marks the set's root. Any other value is a set member, which is handled
            // through its root's saveSetDevices instead.
            Integer wurzelLfdNr = setUtils.getRootDeviceId(device);
            if (wurzelLfdNr != null && wurzelLfdNr != device.getLfdNr()) {
                continue;
            }
            if (isSignatureNeeded) {
                this.prufSign = signatureDialog.createSignatureForCommonTest(getPrufanlass(device));
            }


            // The lowest place UUID is taken from the device's own place ids before its place is
            // replaced on the next line.
            String verortung = placeHelper.getLowestPlaceUUID(device.getPlace1Id(), device.getPlace2Id(), device.getPlace3Id(), device.getPlace4Id(), device.getPlace5Id(), device.getPlace6Id(), device.getPlace7Id());
            device.setPlace(deviceWithSelectedPlaces.getPlace());

            // Must run before saveSetDevices, which reads provider.getTest() to get the test row
            // this call produced.
            provider.save(device, "", "", "", note.getText().toString(), getPrufanlass(device), null, DateUtils.getDateString(datePicker.getDate()), DateUtils.getTimeString(timePicker.getTime()), prufSign, forceTest, this.ausmustGrund, verortung);
            if (wurzelLfdNr != null) {
                saveSetDevices(device, provider, forceTest);
            }
            // Runs for every device processed in this loop, whether it is a set root or stands
            // alone.
            setUtil.updateSetComponentsIfPossible(device);

            relocateRepresentingPlace(device);
        }
    }


    /**
     * Moves the device's place record only when a place with lfdNr above 0 was chosen and an old
     * place is found for the device's lfdNr.
     */
    private void relocateRepresentingPlace(Device device) {
        Place newPlace = device.getPlace();

        if (newPlace != null && newPlace.getLfdNr() > 0) {
            Place oldPlace = placeHelper.searchPlaceByDevice(device.getLfdNr());
            if (oldPlace != null) {
                placeHelper.updateDevicePlace(oldPlace, newPlace);
            }
        }
    }

    /**
     * Every set entry is tied to the root's test lfdNr taken from provider.getTest().
     */
    private void saveSetDevices(Device device, SaveTestEvent provider, boolean forceTest) {
        List<Device> setDevices = setUtils.findSetForRootDevice(device.getLfdNr());

        for (Device setDevice : setDevices) {
            // Only members with a parent in the set and a matching test reason get a test row,
            // intervals, values, parts and services.
            Prufanlass setPrufanlass = getPrufanlass(setDevice);
            if (setDevice.getParentIdInSet() != null && setPrufanlass != null) {
                MatSet matSet = setUtils.getMatSetForDevice(setDevice);
                setUtils.saveTestSet(provider.getTest().getLfdNr(), setDevice.getParentIdInSet(), setDevice, setPrufanlass.getBezeich(), matSet);
                updateIntervals(setDevice, provider.getTest(), forceTest);

                saveTestValues(provider.getTest().getLfdNr(), setPrufanlass.getLfdNr());
                saveDevicePartsAndServices(provider.getTest().getLfdNr(), setPrufanlass.getLfdNr());
            }
        }
    }


    /**
     * A test with funktionstuchtig equal to 1, or a forced test, updates the intervals from the
     * test's date and the reason's lfdNr; otherwise the nonfunctional variant runs. In both cases
     * the rows are inserted and then passed to updatePrsWarts. getPrufanlass is non-null here
     * because saveSetDevices checks it first.
     */
    private void updateIntervals(Device device, Test test, boolean forceTest) {
        List<PrpWart> prpWarten = testHelper.loadPrpWarts(device);

        if (test.getFunktionstuchtig() == 1 || forceTest) {
            testHelper.updatePrpWarts(prpWarten, device, test.getLfdNr(), getPrufanlass(device).getLfdNr(), test.getDatum(), "", 0.0);
        } else {
            testHelper.updatePrpWartsForNonfunctionalTest(prpWarten, test.getLfdNr());
        }

        testHelper.insertPrpWarts(prpWarten);
        testHelper.updatePrsWarts(device, prpWarten);
    }

    public MutableLiveData<String> getNote() {
        return note;
    }

    /**
     * The same list instance as the shared selection; null before init.
     */
    public List<Device> getDevices() {
        return devices;
    }

    public PrufSign getPrufSign() {
        return prufSign;
    }

    public List<Prufanlass> getTestsWithNotes() {
        return testsWithNotes;
    }

    /**
     * The screen sets the chosen place on this device, and save reads it from here.
     */
    public Device getDeviceWithSelectedPlaces() {
        return deviceWithSelectedPlaces;
    }

    public void setTestsWithNotes(List<Prufanlass> testsWithNotes) {
        this.testsWithNotes = testsWithNotes;
    }
}
