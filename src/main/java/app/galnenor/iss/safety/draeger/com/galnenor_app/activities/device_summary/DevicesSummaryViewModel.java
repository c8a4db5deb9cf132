/*
 * Records a handout or a return of the devices and consumable items chosen on earlier screens,
 * writing one header row, one article row per entry and, for handouts, an optional signature. init
 * must run first: it reads intent extras and preferences into shared fields and splits the chosen
 * entries into a device list and an item list, which every later method reads. save only decides
 * which activity path to start, while saveAusgabe and saveRuckgabe do the database writes, update
 * each device's person and place, and move stock through callbacks on the same activity.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device_summary;

import android.arch.lifecycle.ViewModel;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.LinearLayout;

import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.choose_article.ChooseArticleViewModel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_choose.CommonChooseViewModel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.AusgabeItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.CommonChooseItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.SignatureView;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AusrueckArticleDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AusrueckDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AusrueckSignDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MatSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Ausrueck;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.AusrueckArticle;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.AusrueckSign;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MatSet;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrsSet;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ReturnReason;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ConsumerGoodsType;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.UniqueColumnValueGenerator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds no usable state until init runs, because items, devices, ausgabeItems and activity are
 * only set there; calling getItemsCount or a save method earlier dereferences null.
 */
public class DevicesSummaryViewModel extends ViewModel {

    /**
     * Table key passed to the value generator to get the current highest article number; both save
     * paths continue numbering from it.
     */
    public static final String AUSRUECK_ART = "AUSRUECK_ART";

    private final GalnenorApp app;
    private final DeviceDAO deviceDAO;
    private final PrsSetDAO prsSetDAO;
    private final MatSetDAO matSetDAO;
    private final AusrueckArticleDAO ausrueckArticleDAO;
    private final AusrueckDAO ausrueckDAO;
    private final AusrueckSignDAO ausrueckSignDAO;
    private final UniqueColumnValueGenerator columnValueGenerator;
    private final PlaceHelper placeHelper;

    private List<CommonChooseItem> items;
    private Place selectedPlace;
    private Person selectedPerson;
    private boolean needSignature;
    private boolean devideSets;
    private String abholer;
    private boolean ausgabe;
    private ReturnReason returnReason;
    private ArrayList<Device> devices;
    private ArrayList<AusgabeItem> ausgabeItems;
    private DevicesSummaryActivity activity;

    public DevicesSummaryViewModel(GalnenorApp app) {
        this.app = app;
        this.deviceDAO = new DeviceDAO(app);
        this.prsSetDAO = new PrsSetDAO(app);
        this.matSetDAO = new MatSetDAO(app);
        this.ausrueckArticleDAO = new AusrueckArticleDAO(app);
        this.ausrueckDAO = new AusrueckDAO(app);
        this.ausrueckSignDAO = new AusrueckSignDAO(app);
        this.placeHelper = new PlaceHelper(app);
        // The generator is not constructed here but taken from the app, so both constructors share
        // the app's instance.
        this.columnValueGenerator = this.app.getColumnValueGenerator();
    }

    /**
     * Takes every collaborator from the caller except the value generator, which still comes from
     * the app.
     */
    public DevicesSummaryViewModel(GalnenorApp app, DeviceDAO deviceDAO, PrsSetDAO prsSetDAO,
                                   MatSetDAO matSetDAO, AusrueckArticleDAO ausrueckArticleDAO,
                                   AusrueckDAO ausrueckDAO, AusrueckSignDAO ausrueckSignDAO,
                                   PlaceHelper placeHelper) {
        this.app = app;
        this.deviceDAO = deviceDAO;
        this.prsSetDAO = prsSetDAO;
        this.matSetDAO = matSetDAO;
        this.ausrueckArticleDAO = ausrueckArticleDAO;
        this.ausrueckDAO = ausrueckDAO;
        this.ausrueckSignDAO = ausrueckSignDAO;
        this.placeHelper = placeHelper;
        this.columnValueGenerator = this.app.getColumnValueGenerator();
    }

    /**
     * Reads returnReason before setDevideSets is called, because that method falls back to the
     * reason's set flag.
     */
    public void init(Intent intent, SharedPreferences preferences, DevicesSummaryActivity activity) {
        this.activity = activity;
        selectedPlace = IntentCompatEx.getSerializableExtra(intent, "selectedPlace", Place.class);
        abholer = intent.getStringExtra("abholer");
        // A missing "ausgabe" extra defaults to true, so such an intent runs the handout path.
        ausgabe = intent.getBooleanExtra("ausgabe", true);
        returnReason = IntentCompatEx.getSerializableExtra(intent, "returnReason", ReturnReason.class);
        selectedPerson = IntentCompatEx.getSerializableExtra(intent, "selectedPerson", Person.class);
        needSignature = preferences.getBoolean("requestSignatureSA", false);
        setDevideSets(preferences);
        // The list is taken by reference from a static field of another view model, not copied, so
        // later changes there are seen here.
        if (intent.getBooleanExtra("articles", false)) {
            items = ChooseArticleViewModel.finalItems;
        } else items = CommonChooseViewModel.selectedItems;
        separateItems();
    }

    /**
     * The preference "withoutReturnReasonsSR" makes "devideSetsSR" decide; otherwise a return
     * reason with setTrennen 1 turns splitting on. With neither the flag and no reason, devideSets
     * keeps its previous value, false on a fresh instance.
     */
    void setDevideSets(SharedPreferences preferences) {
        if (preferences.getBoolean("withoutReturnReasonsSR", false)) {
            devideSets = preferences.getBoolean("devideSetsSR", false);
        } else if (returnReason != null) {
            devideSets = returnReason.getSetTrennen() == 1;
        }
    }

    /**
     * Any entry that is not a Device is cast to AusgabeItem, so an entry of a third type throws
     * ClassCastException.
     */
    private void separateItems() {
        devices = new ArrayList<>();
        ausgabeItems = new ArrayList<>();
        for (CommonChooseItem item : items) {
            if (item instanceof Device) {
                devices.add((Device) item);
            } else {
                ausgabeItems.add((AusgabeItem) item);
            }
        }
    }

    /**
     * Devices count one each, items count their quantity: two devices plus one item with count 5
     * give 7.
     */
    public int getItemsCount() {
        int count = 0;
        for (CommonChooseItem chooseItem : items) {
            if (chooseItem instanceof AusgabeItem) {
                count += ((AusgabeItem) chooseItem).getCount();
            } else count++;
        }
        return count;
    }

    /**
     * A handout that includes a device already attached to a person goes through the activity's
     * confirmation first; returns skip that check.
     */
    void save() {
        if (ausgabe) {
            if (containsReleasedDevices())
                activity.confirmSave();
            else activity.saveAusgabeAsync();
        } else activity.saveRueckgabeAsync();
    }

    /**
     * A device counts as released when it already has an attached person.
     */
    private boolean containsReleasedDevices() {
        for (Device device : devices)
            if (device.getAttachedPerson() != null)
                return true;
        return false;
    }

    /**
     * Builds all articles before inserting the header; building them already updates devices and
     * moves stock. Article numbers are then given in list order, devices before items: with a
     * current maximum of 40 and three articles they get 41, 42 and 43.
     */
    boolean saveAusgabe(SignatureView signatureView, LinearLayout layout) {
        // The header number is the current table maximum plus one.
        int lfdNr = columnValueGenerator.getMaxLfdNr("AUSRUECK") + 1;
        Ausrueck ausrueck = createAusrueckForAusgabe(lfdNr);
        if (selectedPlace != null)
            ausrueck.setStandortUUID(selectedPlace.getUUID());
        List<AusrueckArticle> list = new LinkedList<>();
        if (!devices.isEmpty())
            list.addAll(createDevicesAusgabe(ausrueck.getLfdNr()));
        if (!ausgabeItems.isEmpty())
            list.addAll(createItemsAusgabe(ausrueck.getLfdNr()));

        ausrueckDAO.insert(ausrueck);
        lfdNr = columnValueGenerator.getMaxLfdNr(AUSRUECK_ART);
        for (AusrueckArticle article : list) {
            article.setLfdNr(++lfdNr);
            ausrueckArticleDAO.insert(article);
        }
        saveSignature(ausrueck.getLfdNr(), signatureView, layout);
        return true;
    }

    private Ausrueck createAusrueckForAusgabe(int lfdNr) {
        Ausrueck ausrueck = new Ausrueck();

        ausrueck.setLfdNr(lfdNr);
        ausrueck.setAbholer(abholer);
        ausrueck.setPlace(selectedPlace);
        ausrueck.setBearbeiter(app.getSystemInfo().getLoggedUserUsername());
        ausrueck.setDatum(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        ausrueck.setIsA(1);
        ausrueck.setUhrzeit(new SimpleDateFormat("HH:mm").format(new Date()));
        // Counts list entries, not quantities, so an item with count 5 adds only 1 here.
        ausrueck.setDevicesCount(items.size());
        // The person's number and name are stored only when a person was selected; otherwise just
        // the free-text pick-up name is kept.
        if (selectedPerson != null) {
            ausrueck.setPvLfdNr(selectedPerson.getLfdNr());
            ausrueck.setPerson(selectedPerson.getFullName());
        }
        return ausrueck;
    }

    /**
     * Device positions start at 0 and rise by one per device; item articles get no position.
     */
    private List<AusrueckArticle> createDevicesAusgabe(int lfdNr) {
        List<AusrueckArticle> list = new LinkedList<>();
        int pos = 0;
        for (Device device : devices) {
            list.add(createDeviceAusrueckArtForAusgabe(device, lfdNr, pos++));
            device.setPlace(selectedPlace);
            // The pick-up name is written first and replaced by the selected person's full name
            // when there is one.
            device.setAttachedPerson(abholer);
            if (selectedPerson != null) {
                device.setPersonId(selectedPerson.getLfdNr());
                device.setAttachedPerson(selectedPerson.getFullName());
            }
            deviceDAO.updateWithoutLogging(device);
            updateDevicePlace(device);
        }
        return list;
    }

    /**
     * Each device article has a quantity of 1 and links the device and the device it belongs to
     * within a set.
     */
    private AusrueckArticle createDeviceAusrueckArtForAusgabe(Device device, int parentLfdNr, int pos) {
        AusrueckArticle article = new AusrueckArticle();
        article.setGeraeteNr(device.getGeraetenr());
        article.setMenge(1);
        article.setParentlfdNr(parentLfdNr);
        article.setPos(pos);
        article.setPrStamm(device.getLfdNr());
        article.setPrStammMaster(device.getParentIdInSet());
        if (selectedPlace != null)
            article.setStandortUUID(selectedPlace.getUUID());
        return article;
    }

    /**
     * Besides building articles, moves stock through the activity: clothes through moveClothes,
     * every other type through moveSpareParts with true. Both save paths call it.
     */
    private List<AusrueckArticle> createItemsAusgabe(int lfdNr) {
        List<AusrueckArticle> list = new LinkedList<>();
        for (AusgabeItem item : ausgabeItems) {
            list.add(createItemAusrueckArtForAusgabe(lfdNr, item));
            if (item.getType() == ConsumerGoodsType.CLOTHES) {
                activity.moveClothes(item.getItemId(), item.getCount());
            } else activity.moveSpareParts(item.getItemId(), item.getCount(), true);
        }
        return list;
    }

    /**
     * The quantity goes to MengeLager, and the item id goes to Kklager for clothes or to BtLa for
     * any other type.
     */
    private AusrueckArticle createItemAusrueckArtForAusgabe(int lfdNr, AusgabeItem item) {
        AusrueckArticle article = new AusrueckArticle();

        article.setParentlfdNr(lfdNr);
        article.setMengeLager(item.getCount());
        if (item.getType() == ConsumerGoodsType.CLOTHES) {
            article.setKklager(item.getItemId());
        } else article.setBtLa(item.getItemId());
        return article;
    }

    /**
     * Writes a signature only when the preference asks for it and a pick-up name is set; its
     * number comes from the separate "AUSRUECK_SIGN" maximum plus one.
     */
    private void saveSignature(int lfdNr, SignatureView signatureView, LinearLayout layout) {
        if (needSignature && abholer != null) {
            int signLfdNr = columnValueGenerator.getMaxLfdNr("AUSRUECK_SIGN");

            AusrueckSign sign = new AusrueckSign();
            sign.setLfdNr(++signLfdNr);
            sign.setParentlfdNr(lfdNr);
            sign.setSign(signatureView.getSignatureInBytes(layout));
            ausrueckSignDAO.insert(sign);
        }
    }

    /**
     * Item articles are built first, then the header is inserted, then each device article is
     * numbered, inserted and followed by its device updates. The article maximum is read again
     * afterwards, so item articles are numbered from the value at that point.
     */
    boolean saveRuckgabe() {
        int lfdNr = columnValueGenerator.getMaxLfdNr("AUSRUECK") + 1;
        Ausrueck ausrueck = createAusrueckForRueckgabe(lfdNr);
        if (selectedPlace != null)
            ausrueck.setStandortUUID(selectedPlace.getUUID());
        List<AusrueckArticle> list = new LinkedList<>();
        if (!ausgabeItems.isEmpty())
            list.addAll(createItemsAusgabe(ausrueck.getLfdNr()));

        ausrueckDAO.insert(ausrueck);
        if (devices != null) {
            // Device numbers start above the current maximum: with 40 and two devices they are 41
            // and 42.
            int devLfdNr = columnValueGenerator.getMaxLfdNr(AUSRUECK_ART);
            int pos = 0;
            for (Device device : devices) {
                AusrueckArticle article =
                        createAusrueckArticleForRueckgabe(device, ++devLfdNr, ausrueck.getLfdNr(), pos);
                ausrueckArticleDAO.insert(article);
                updateRueckgabeDevice(device);
                // Must run with the device's set link still readable; it may delete the set record
                // linking this device to its parent.
                tryDeleteSet(device.getParentIdInSet(), device.getLfdNr());
                updateDevicePlace(device);
                pos++;
            }
        }
        lfdNr = columnValueGenerator.getMaxLfdNr(AUSRUECK_ART);
        for (AusrueckArticle article : list) {
            article.setLfdNr(++lfdNr);
            ausrueckArticleDAO.insert(article);
        }
        return true;
    }

    /**
     * Finds the place record that holds this device and, if one exists, hands it with the chosen
     * place to the helper; a device without such a record is left alone.
     */
    private void updateDevicePlace(Device device) {
        Place place = placeHelper.searchPlaceByDevice(device.getLfdNr());
        if (place != null)
            placeHelper.updateDevicePlace(place, selectedPlace);
    }

    private Ausrueck createAusrueckForRueckgabe(int lfdNr) {
        Ausrueck ausrueck = new Ausrueck();
        ausrueck.setLfdNr(lfdNr);
        ausrueck.setPlace(selectedPlace);
        ausrueck.setBearbeiter(app.getSystemInfo().getLoggedUserUsername());
        ausrueck.setDatum(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        // Marks the header with 2, where the handout header uses 1, and stores whether sets were
        // split.
        ausrueck.setIsA(2);
        ausrueck.setSetTrennen(devideSets ? 1 : 0);
        ausrueck.setUhrzeit(new SimpleDateFormat("HH:mm").format(new Date()));
        // Counts only devices, unlike the handout header, which counts every chosen entry.
        ausrueck.setDevicesCount(devices.size());
        return ausrueck;
    }

    private AusrueckArticle createAusrueckArticleForRueckgabe(Device device, int lfdNr,
                                                              int parentLfdNr, int pos) {
        AusrueckArticle article = new AusrueckArticle();

        article.setLfdNr(lfdNr);
        article.setGeraeteNr(device.getGeraetenr());
        // Unselected devices still get an article row, but with quantity 0 and without the return
        // reason fields.
        article.setMenge(device.isSelected() ? 1 : 0);
        article.setParentlfdNr(parentLfdNr);
        article.setPos(pos);
        article.setPrStamm(device.getLfdNr());
        article.setPrStammMaster(device.getParentIdInSet());
        article.setSetTrennen(devideSets ? 1 : 0);
        // Defect remark and text are copied from the device whenever it has one, whether or not it
        // is selected.
        if (device.getReturnMangel() != null) {
            article.setBemerkung(device.getReturnMangel().getBemerkung());
            article.setMangel(device.getReturnMangel().getMangelText());
        }
        if (device.isSelected())
            setFieldsByReturnReason(article);
        if (selectedPlace != null)
            article.setStandortUUID(selectedPlace.getUUID());
        return article;
    }

    /**
     * Without a return reason the article keeps no function, defect or reason values.
     */
    private void setFieldsByReturnReason(AusrueckArticle article) {
        if (returnReason != null) {
            setFunktion(article, returnReason.getSetNotFunction());
            article.setRueckMangel(returnReason.getMangel());
            article.setRueckGrund(returnReason.getFullText());
        }
    }

    // A return reason flagged "not functional" marks the article with 0, otherwise the value is cleared
    private void setFunktion(AusrueckArticle article, int setNotFunction) {
        if (setNotFunction == 1) {
            article.setFunktion(0);
        } else {
            article.setFunktion(null);
        }
    }

    /**
     * Moves the device to the chosen place and detaches it from any person before saving it.
     */
    private void updateRueckgabeDevice(Device device) {
        device.setPlace(selectedPlace);
        device.setAttachedPerson(null);
        device.setPersonId(null);
        deviceDAO.updateWithoutLogging(device);
    }

    /**
     * Acts only when sets are being split and the device has a parent; it finds the set record for
     * that parent and this device and deletes it if its material set allows splitting.
     */
    private void tryDeleteSet(Integer parentId, Integer lfdNr) {
        if (devideSets && parentId != null) {
            PrsSet tempPrsSet = prsSetDAO.findByMasterAndClient(parentId, lfdNr);
            if (canDeleteSet(tempPrsSet.getMatSet()))
                prsSetDAO.delete(tempPrsSet.getLfdNr());
        }
    }

    /**
     * Returns false when the material set is not found, so the set record is kept; a dontDevide
     * value of 1 also keeps it.
     */
    private boolean canDeleteSet(int matSetLfdNr) {
        MatSet matSet = matSetDAO.find(matSetLfdNr);
        return matSet != null && matSet.getDontDevide() != 1;
    }

    public List<CommonChooseItem> getItems() {
        return items;
    }

    public boolean isAusgabe() {
        return ausgabe;
    }

    /**
     * Returns the internal list itself, so callers that change it change what the save methods
     * write.
     */
    public List<Device> getDevices() {
        return devices;
    }

    public String getAbholer() {
        return abholer;
    }

    public ReturnReason getReturnReason() {
        return returnReason;
    }

    public Place getSelectedPlace() {
        return selectedPlace;
    }

    public boolean isNeedSignature() {
        return needSignature;
    }

    public boolean isDevideSets() {
        return devideSets;
    }

    public List<AusgabeItem> getAusgabeItems() {
        return ausgabeItems;
    }

}
