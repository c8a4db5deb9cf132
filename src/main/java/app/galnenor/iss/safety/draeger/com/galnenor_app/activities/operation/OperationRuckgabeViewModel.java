/*
 * Records the return of an operation's devices as one new AUSRUECK header plus one article row per
 * returned device, then unbinds each device from its person and moves it to its target place. The
 * device list comes from the static OperationViewModel.finalDeviceList. Each device that belongs
 * to a set is expanded to the whole set, and each set is handled only once per pass. init must run
 * first, because eaDb, fixedPlace and the reason list are only loaded there. save then wipes the
 * stored operation data, saves the operation, and writes the return.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.operation;

import android.arch.lifecycle.ViewModel;
import android.content.Intent;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AusrueckArticleDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AusrueckDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ReturnReasonDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Ausrueck;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.AusrueckArticle;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.EaDb;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Equipment;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ReturnReason;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.OperationUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.SetUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.UniqueColumnValueGenerator;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OperationRuckgabeViewModel extends ViewModel {
    private final GalnenorApp app;
    private final ReturnReasonDAO returnReasonDAO;
    private final DeviceDAO deviceDAO;
    private final AusrueckDAO ausrueckDAO;
    private final AusrueckArticleDAO ausrueckArticleDAO;
    private final PlaceHelper placeHelper;
    /**
     * Taken from the application in both constructors, so it cannot be injected.
     */
    private final UniqueColumnValueGenerator columnValueGenerator;
    private final OperationUtils operationUtils;
    private final SetUtils setUtils;
    private EaDb eaDb;
    /**
     * Loaded from a local file in init and may be null. When it is set and the place is not kept,
     * it takes priority over the place chosen in the UI.
     */
    private Place fixedPlace;
    private List<ReturnReason> returnReasons;
    /**
     * Null until the UI sets it. Every builder method below checks for null, so a return can be
     * saved without a reason.
     */
    private ReturnReason selectedReturnReason;

    public OperationRuckgabeViewModel(GalnenorApp app) {
        this.app = app;
        this.placeHelper = new PlaceHelper(app);
        this.returnReasonDAO = new ReturnReasonDAO(app);
        this.deviceDAO = new DeviceDAO(app);
        this.ausrueckDAO = new AusrueckDAO(app);
        this.ausrueckArticleDAO = new AusrueckArticleDAO(app);
        this.columnValueGenerator = app.getColumnValueGenerator();
        this.operationUtils = new OperationUtils(app);
        this.setUtils = new SetUtils(app);
    }

    /**
     * Konstruktor mit Dependency Injection
     */
    public OperationRuckgabeViewModel(GalnenorApp app, PlaceHelper placeHelper, ReturnReasonDAO returnReasonDAO,
                                      DeviceDAO deviceDAO, AusrueckDAO ausrueckDAO, AusrueckArticleDAO ausrueckArticleDAO,
                                      OperationUtils operationUtils, SetUtils setUtils) {
        this.app = app;
        this.placeHelper = placeHelper;
        this.returnReasonDAO = returnReasonDAO;
        this.deviceDAO = deviceDAO;
        this.ausrueckDAO = ausrueckDAO;
        this.ausrueckArticleDAO = ausrueckArticleDAO;
        this.operationUtils = operationUtils;
        this.setUtils = setUtils;
        this.columnValueGenerator = app.getColumnValueGenerator();
    }

    /**
     * Must run before save or canRelocateReturnedDevicesTo, because those rely on eaDb and
     * fixedPlace.
     */
    public void init(Intent intent) {
        eaDb = IntentCompatEx.getSerializableExtra(intent, "eaDb", EaDb.class);
        fixedPlace = placeHelper.loadPlaceFromLocalFile("fixedLocationFileS");
        loadReturnReasons();
    }

    private void loadReturnReasons() {
        returnReasons = returnReasonDAO.findAll();
        // An empty ReturnReason is put at index 0 only when two or more reasons exist. With zero
        // or one reason the list stays exactly as loaded.
        if (returnReasons.size() > 1) {
            returnReasons.add(0, new ReturnReason());
        }
    }

    public void save(boolean keepStandort, Place currentSelectedPlace) {
        // Deletion runs first, so the operation data saved next replaces whatever was stored
        // before instead of adding to it.
        app.getSqLiteHelper().deleteAllOperation();
        operationUtils.saveOperationDeviceActivity(eaDb, 1, OperationViewModel.finalPersonList,
                OperationViewModel.finalDetailsList, OperationViewModel.finalDeviceList);
        saveRuckgabe(keepStandort, currentSelectedPlace);
    }

    /**
     * Prüft ob die zurückgegebenen Geräte der Operation alle an den Zielstandort gebunden werden können.
     * Ein Standortwechsel darf nur durchgeführt werden, wenn ALLE Geräte auf diesen Standort gebunden werden können.
     *
     * @param keepStandort          true wenn der Standort nicht geändert wird
     * @param currentSelectedPlace  der gewählte Standort, der verwendet wird, wenn kein fixedPlace gesetzt ist
     * @return true wenn alle Geräte auf den Zielstandort gebunden werden dürfen, false sonst
     */
    public boolean canRelocateReturnedDevicesTo(boolean keepStandort, Place currentSelectedPlace) {
        if (keepStandort) {
            // Lokation wird nicht geändert, Binding-Check überflüssig
            return true;
        }

        // A fixed place always wins over the UI choice, the same rule saveRuckgabe uses when the
        // place is not kept.
        Place targetPlace = fixedPlace != null ? fixedPlace : currentSelectedPlace;
        if (targetPlace == null) {
            // Kein Standort ausgewählt -> keine Prüfung nötig
            return true;
        }

        // Shared across the loop, so two equipment entries from the same set check that set only
        // once.
        HashSet<Integer> processedRootDevices = new HashSet<>();

        for (Equipment equipment : OperationViewModel.finalDeviceList) {
            Device current = deviceDAO.find(equipment.getDeviceId());
            for (Device device : getDevicesToProcess(current, processedRootDevices)) {
                // Devices with no bound place are skipped. Only a device that already has a place
                // can block the move.
                Place place = placeHelper.searchPlaceByDevice(device.getLfdNr());
                // Sobald ein Gerät mit Standort nicht auf den Zielstandort umgebunden werden darf,
                // darf die komplette Lokation nicht geändert werden.
                if (place != null && !placeHelper.canChangePlace(place, targetPlace)) {
                    return false;
                }
            }
        }

        return true;
    }

    public void saveRuckgabe(boolean keepStandort, Place currentSelectedPlace) {
        // When keepStandort is true, fixedPlace is ignored and the UI place is used, even if that
        // place is null.
        Place selectedPlace = fixedPlace != null && !keepStandort ? fixedPlace : currentSelectedPlace;
        // Next header number, one above the current maximum; for example, a maximum of 17 gives
        // 18.
        int ausrueckLfdNr = columnValueGenerator.getMaxLfdNr("AUSRUECK") + 1;
        Ausrueck ausrueck = createAusrueckForRueckgabe(ausrueckLfdNr, selectedPlace, selectedReturnReason,
                OperationViewModel.finalDeviceList);
        if (selectedPlace != null) {
            ausrueck.setStandortUUID(selectedPlace.getUUID());
        }

        // Both branches insert the same header. They differ only in which DAO method is called.
        if (keepStandort) {
            ausrueckDAO.insertWithoutStandortChange(ausrueck);
        } else {
            ausrueckDAO.insert(ausrueck);
        }

        createAusrueckArticles(keepStandort, selectedPlace, ausrueck);
    }

    private void createAusrueckArticles(boolean keepStandort, Place selectedPlace, Ausrueck ausrueck) {
        // Holds the current maximum. processDevices pre-increments it, so for a maximum of 40 the
        // first three devices get 41, 42 and 43.
        int ausrueckArtLfdNr = columnValueGenerator.getMaxLfdNr("AUSRUECK_ART");
        int pos = 0;

        HashSet<Integer> processedRootDevices = new HashSet<>();

        for (Equipment equipment : OperationViewModel.finalDeviceList) {
            Device current = deviceDAO.find(equipment.getDeviceId());
            List<Device> devicesToProcess = getDevicesToProcess(current, processedRootDevices);

            // A set already expanded by an earlier equipment entry returns an empty list. Skipping
            // it here leaves both numbering and positions unchanged.
            if (devicesToProcess.isEmpty()) {
                continue;
            }

            // A copy is passed, because processDevices advances only its own parameter. The
            // counter then moves forward here by the group size, so the next group starts at 44 in
            // the example above.
            int artLfdNr = ausrueckArtLfdNr;
            pos = processDevices(devicesToProcess, keepStandort, selectedPlace, ausrueck, artLfdNr, pos);
            ausrueckArtLfdNr += devicesToProcess.size();
        }
    }

    /**
     * Returns the device alone when no set exists for its root. It returns the whole set the first
     * time a root is seen, and an empty list each later time. Only roots that have a set are
     * recorded in processedRootDevices.
     */
    private List<Device> getDevicesToProcess(Device device, Set<Integer> processedRootDevices) {
        Integer rootDeviceId = setUtils.getRootDeviceId(device);
        List<Device> result = setUtils.findSetForRootDevice(rootDeviceId);

        if (result.isEmpty()) {
            // Gerät gehört zu keinem Set
            return List.of(device);
        }
        if (processedRootDevices.contains(rootDeviceId)) {
            // Set wurde bereits verarbeitet
            return Collections.emptyList();
        }
        processedRootDevices.add(rootDeviceId);

        return result;
    }

    /**
     * Returns the next free position, which createAusrueckArticles passes on so positions keep
     * counting across groups (0, 1, 2, then 3 …).
     */
    private int processDevices(List<Device> devices, boolean keepStandort,
                               Place selectedPlace, Ausrueck ausrueck,
                               int artLfdNr, int pos) {
        int result = pos;

        for (Device device : devices) {
            // When the place is kept, each device keeps its own current place. Otherwise every
            // device goes to the single selected place.
            Place placeOfDevice = keepStandort ? device.getPlace() : selectedPlace;
            int ausrueckArtLfd = ausrueck.getLfdNr();
            // This incremented counter ends up as the article's own number, and ausrueckArtLfd
            // above ends up as its parent number. The argument order of processDevice and
            // createAusrueckArticleForRueckgabe carries each value into those fields.
            int ausrueckLfd = ++artLfdNr;
            int ausrueckPos = result++;

            processDevice(device, placeOfDevice, ausrueckArtLfd, ausrueckLfd, ausrueckPos);
        }

        return result;
    }

    private void processDevice(Device device, Place placeOfDevice, int ausrueckArtLfdNr, int ausrueckLfdNr, int ausrueckPos) {
        AusrueckArticle ausrueckArticle = createAusrueckArticleForRueckgabe(
                device,
                ausrueckLfdNr,
                ausrueckArtLfdNr,
                ausrueckPos,
                selectedReturnReason,
                placeOfDevice,
                true
        );
        // The article is inserted before the device is updated.
        ausrueckArticleDAO.insert(ausrueckArticle);

        updateDevice(placeOfDevice, device);
    }

    private void updateDevice(Place placeOfDevice, Device device) {
        // Writes the device with its new place and no person attached. Then, if a place record is
        // found for the device's number, that record is moved to the new place.
        updateRueckgabeDevice(device, placeOfDevice);
        updateDevicePlace(device, placeOfDevice);
    }

    private void updateDevicePlace(Device d, Place placeOfDevice) {
        Place currentPlaceOfDevice = placeHelper.searchPlaceByDevice(d.getLfdNr());
        if (currentPlaceOfDevice != null) {
            placeHelper.updateDevicePlace(currentPlaceOfDevice, placeOfDevice);
        }
    }

    private Ausrueck createAusrueckForRueckgabe(
            int lfdNr,
            Place place,
            ReturnReason selectedReturnReason,
            List<Equipment> deviceList) {
        Ausrueck ausrueck = new Ausrueck();
        ausrueck.setLfdNr(lfdNr);
        ausrueck.setPlace(place);
        ausrueck.setBearbeiter(app.getSystemInfo().getLoggedUserUsername());
        // Date and time are formatted from two separate Date instances.
        ausrueck.setDatum(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        ausrueck.setIsA(2);
        if (selectedReturnReason != null) {
            ausrueck.setSetTrennen(selectedReturnReason.getSetTrennen());
        }
        ausrueck.setUhrzeit(new SimpleDateFormat("HH:mm").format(new Date()));
        // Counts the equipment entries, not the devices added by set expansion.
        ausrueck.setDevicesCount(deviceList.size());
        return ausrueck;
    }

    private AusrueckArticle createAusrueckArticleForRueckgabe(
            Device device,
            int ausrueckArticleLfdNr,
            int ausrueckLfdNr,
            int pos,
            ReturnReason selectedReturnReason,
            Place place,
            boolean isClientDb) {
        AusrueckArticle ausrueckArticle = new AusrueckArticle();
        ausrueckArticle.setLfdNr(ausrueckArticleLfdNr);
        ausrueckArticle.setGeraeteNr(device.getGeraetenr());
        // Each article stands for exactly one device.
        ausrueckArticle.setMenge(1);
        ausrueckArticle.setParentlfdNr(ausrueckLfdNr);
        ausrueckArticle.setPos(pos);
        ausrueckArticle.setPrStamm(device.getLfdNr());
        ausrueckArticle.setPrStammMaster(device.getParentIdInSet());
        if (selectedReturnReason != null) {
            ausrueckArticle.setSetTrennen(selectedReturnReason.getSetTrennen());
        }
        // A return defect on the device adds its remark and defect text to the article.
        if (device.getReturnMangel() != null) {
            ausrueckArticle.setBemerkung(device.getReturnMangel().getBemerkung());
            ausrueckArticle.setMangel(device.getReturnMangel().getMangelText());
        }
        setFieldsByReturnReason(ausrueckArticle, selectedReturnReason);
        // Every call in this class passes isClientDb as true.
        if (place != null && !isClientDb) {
            // Standort wird nur gesetzt, wenn der Artikel nicht aus der ClientDb kommt
            ausrueckArticle.setStandortUUID(place.getUUID());
        }
        return ausrueckArticle;
    }

    private void setFieldsByReturnReason(
            AusrueckArticle ausrueckArticle,
            ReturnReason selectedReturnReason
    ) {
        if (selectedReturnReason != null) {
            setFunktion(ausrueckArticle, selectedReturnReason.getSetNotFunction());
            ausrueckArticle.setRueckMangel(selectedReturnReason.getMangel());
            ausrueckArticle.setRueckGrund(selectedReturnReason.getFullText());
        }
    }

    private void setFunktion(AusrueckArticle ausrueckArticle, int setNotFunction) {
        // A reason with setNotFunction equal to 1 stores 0. Any other value clears the function
        // field to null.
        if (setNotFunction == 1) {
            ausrueckArticle.setFunktion(0);
        } else {
            ausrueckArticle.setFunktion(null);
        }
    }

    private void updateRueckgabeDevice(Device d, Place placeOfDevice) {
        d.setPlace(placeOfDevice);
        d.setAttachedPerson(null);
        d.setPersonId(null);
        // Saved through the non-logging update.
        deviceDAO.updateWithoutLogging(d);
    }

    public ReturnReason getSelectedReturnReason() {
        return selectedReturnReason;
    }

    public void setSelectedReturnReason(ReturnReason selectedReturnReason) {
        this.selectedReturnReason = selectedReturnReason;
    }

    public Place getFixedPlace() {
        return fixedPlace;
    }

    /**
     * May start with the empty entry added in loadReturnReasons.
     */
    public List<ReturnReason> getReturnReasons() {
        return returnReasons;
    }

}
