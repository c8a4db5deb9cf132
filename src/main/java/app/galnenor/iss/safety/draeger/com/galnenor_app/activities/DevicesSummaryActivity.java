/*
 * Shows the items chosen on an earlier screen as a summary and, when the save action is picked,
 * records them either as an Ausgabe or as a Rueckgabe, depending on the "ausgabe" intent extra.
 * onCreate reads intent extras and local preferences, splits the chosen items into Device entries
 * and AusgabeItem entries, and fills the list, the count and the optional text and signature
 * fields. Saving runs in a LongProcessingTask: it builds one Ausrueck header numbered one above
 * the stored maximum, plus one AusrueckArticle per device or item that points back to that header.
 * It then updates each device and its place and returns to the main activity. On Rueckgabe,
 * tapping a device opens DeviceInfoActivity, and the Mangel sent back is kept on that device for
 * its article row.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.chooseArticle.ChooseArticleViewModel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.AusgabeItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.CommonChooseItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.CommonChooseSelectedItemAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.SignatureView;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AusrueckArticleDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AusrueckDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AusrueckSignDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.KklagerDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MatSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Ausrueck;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.AusrueckArticle;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.AusrueckSign;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Mangel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MatSet;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrsSet;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ReturnReason;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.YesNoDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ConsumerGoodsType;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.LongProcessingCommand;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.LongProcessingTask;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Uses fields and helpers inherited from SummaryActivity (app, placeHelper, columnValueGenerator,
 * btLaDAO, kklagerDAO, selectedPlace, selectedPerson), which onCreate assigns before any other
 * method here reads them.
 */
public class DevicesSummaryActivity extends SummaryActivity {

    /**
     * Key handed to columnValueGenerator.getMaxLfdNr when numbering AusrueckArticle rows; each new
     * row takes the value returned and counts up from it by one.
     */
    public static final String AUSRUECK_ART = "AUSRUECK_ART";
    /**
     * Request code used when DeviceInfoActivity is opened from the list.
     */
    private static final int REQUEST_CODE = 925845623;
    /**
     * Filled only by separateItems; devices and ausgabeItems together hold every entry of items,
     * in their original order.
     */
    private ArrayList<Device> devices;
    private ArrayList<AusgabeItem> ausgabeItems;

    /**
     * Decides the setTrennen flags written on Rueckgabe rows and whether tryDeleteSet removes set
     * links; it stays false unless setDevideSets turns it on.
     */
    private boolean devideSets;
    private ReturnReason returnReason;

    private SignatureView signatureView;
    private LinearLayout signatureContent;

    /**
     * The same list object held by the previous screen's static field, not a copy, so both screens
     * see the same entries.
     */
    private ArrayList<CommonChooseItem> items;
    private String abholer;
    private boolean ausgabe;
    private boolean needSignature;
    /**
     * Remembers which device was tapped, so onActivityResult knows where to store the returned
     * Mangel.
     */
    private Device lastSelectedDevice;

    private DeviceDAO deviceDAO;
    private MatSetDAO matSetDAO;
    private PrsSetDAO prsSetDAO;
    private AusrueckArticleDAO ausrueckArticleDAO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices_summary);
        app = (GalnenorApp) getApplication();
        placeHelper = new PlaceHelper(app);
        columnValueGenerator = app.getColumnValueGenerator();
        deviceDAO = new DeviceDAO(app);
        prsSetDAO = new PrsSetDAO(app);
        matSetDAO = new MatSetDAO(app);
        ausrueckArticleDAO = new AusrueckArticleDAO(app);
        btLaDAO = new BtLaDAO(app);
        kklagerDAO = new KklagerDAO(app);

        // May be null; every later use of its UUID is guarded by a null check.
        selectedPlace = (Place) getIntent().getSerializableExtra("selectedPlace");
        displayPlace();

        abholer = getIntent().getStringExtra("abholer");
        // With no extra the screen defaults to Ausgabe.
        ausgabe = getIntent().getBooleanExtra("ausgabe", true);

        returnReason = (ReturnReason) getIntent().getSerializableExtra("returnReason");
        selectedPerson = (Person) getIntent().getSerializableExtra("selectedPerson");

        initAbholerText();
        initReturnReasonText();
        initPerson();

        SharedPreferences preferences = getSharedPreferences("local_settings", Context.MODE_PRIVATE);
        needSignature = preferences.getBoolean("requestSignatureSA", false);
        setDevideSets(preferences);
        // Must come after needSignature, ausgabe and abholer are set, because initSignature
        // decides from all three whether to show the pad.
        initSignature();

        // The "articles" extra picks which earlier screen's static list holds the chosen items.
        if (getIntent().getBooleanExtra("articles", false)) {
            items = ChooseArticleViewModel.finalItems;
        } else {
            items = CommonChooseActivity.selectedItems;
        }
        // Must run before initList, which reads devices.isEmpty() to decide whether list clicks
        // are enabled.
        separateItems();
        initList();

        // When the system flag is on, the return-reason label shows the Annahme wording instead.
        if (app.getSystemInfo().getRenameRueckgabe()) {
            TextView title = findViewById(R.id.return_reason_label);
            title.setText(R.string.return_reasons_annahme);
        }
    }

    /**
     * Worked cases: with "withoutReturnReasonsSR" true and "devideSetsSR" true the flag becomes
     * true regardless of the reason; with "withoutReturnReasonsSR" false and a reason whose
     * setTrennen is 1 it becomes true; with no reason it keeps its default, false.
     */
    private void setDevideSets(SharedPreferences preferences) {
        if (preferences.getBoolean("withoutReturnReasonsSR", false)) {
            devideSets = preferences.getBoolean("devideSetsSR", false);
        } else {
            if (returnReason != null) {
                devideSets = returnReason.getSetTrennen() == 1;
            }
        }
    }

    /**
     * Any entry that is not a Device is cast to AusgabeItem, so items must contain only these two
     * kinds or the cast throws.
     */
    private void separateItems() {
        devices = new ArrayList<>();
        ausgabeItems = new ArrayList<>();
        for (final CommonChooseItem commonChooseItem : items) {
            if (commonChooseItem instanceof Device) {
                devices.add((Device) commonChooseItem);
            } else {
                ausgabeItems.add((AusgabeItem) commonChooseItem);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.devices_summary, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_save_summary) {
            save();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            // Up navigation closes the screen with result code 222 without saving anything.
            setResult(222);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The adapter gets items itself, so list positions match indexes in items, which the click
     * handler relies on.
     */
    private void initList() {
        final ListView listView = findViewById(R.id.selectedDevicesList);
        CommonChooseSelectedItemAdapter adapter = new CommonChooseSelectedItemAdapter(this, R.layout.common_choose_device_row, items, true, !ausgabe);
        listView.setAdapter(adapter);

        TextView deviceCount = findViewById(R.id.deviceCountValue);
        // AusgabeItems add their own count while each Device adds one; for example two devices
        // plus one item with count 5 display 7.
        int count = 0;
        for (CommonChooseItem item : items) {
            if (item instanceof AusgabeItem) {
                count += ((AusgabeItem) item).getCount();
            } else {
                count++;
            }
        }
        deviceCount.setText("" + count);

        // Only a Rueckgabe with at least one device allows tapping rows; Ausgabe lists are display
        // only.
        if (ausgabe || devices.isEmpty()) {
            listView.setClickable(false);
            return;
        }
        listView.setClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                final CommonChooseItem clickedItem = items.get(position);
                // Tapping an AusgabeItem row does nothing, because only devices can carry a
                // Mangel.
                if (!(clickedItem instanceof Device)) {
                    return;
                }
                lastSelectedDevice = (Device) clickedItem;
                final android.content.Intent intent = new android.content.Intent(DevicesSummaryActivity.this,
                        DeviceInfoActivity.class);
                intent.putExtra("device", lastSelectedDevice);
                startActivityForResult(intent, REQUEST_CODE);
            }

        });
    }

    /**
     * The pickup name is shown only on Ausgabe, and only when the extra was passed; otherwise both
     * the field and its label are hidden.
     */
    private void initAbholerText() {
        final EditText abholerTextView = findViewById(R.id.abholer_display_edit_text);
        final TextView label = (TextView) findViewById(R.id.abholer_label);

        if (!ausgabe || abholer == null) {
            abholerTextView.setVisibility(View.GONE);
            label.setVisibility(View.GONE);
            return;
        }

        abholerTextView.setText(abholer);
    }

    /**
     * The return reason appears only on Rueckgabe, and only if one was passed.
     */
    private void initReturnReasonText() {
        if (ausgabe || returnReason == null) {
            return;
        }

        findViewById(R.id.return_reason_label).setVisibility( View.VISIBLE);
        final EditText returnReasonTextView = findViewById(R.id.return_reason_edit_text);
        returnReasonTextView.setVisibility(View.VISIBLE);
        returnReasonTextView.setText(returnReason.getFullText());
    }

    /**
     * The chosen person appears only on Ausgabe, shown as full name with the personnel number in
     * brackets.
     */
    private void initPerson() {
        if (!ausgabe || selectedPerson == null) {
            return;
        }

        findViewById(R.id.person_label).setVisibility(View.VISIBLE);
        final EditText editText = findViewById(R.id.person_edit_text);
        editText.setVisibility(View.VISIBLE);
        editText.setText(selectedPerson.getFullName() + " (" + selectedPerson.getPersNr() + ")");
    }

    /**
     * The signature pad is built only for an Ausgabe with a pickup name while the
     * "requestSignatureSA" preference is on; in every other case signatureView stays null.
     */
    private void initSignature() {
        if (!ausgabe || !needSignature || abholer == null) {
            return;
        }
        findViewById(R.id.signature_label).setVisibility( View.VISIBLE);
        signatureContent = findViewById(R.id.signature_layout);
        signatureContent.setVisibility(View.VISIBLE);

        // The view is added to signatureContent filling it, and the same container is later passed
        // to getSignatureInBytes when saving.
        signatureView = new SignatureView(this, null, signatureContent);
        signatureView.setBackgroundColor(Color.WHITE);
        signatureContent.addView(signatureView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        Button clearSignature = findViewById(R.id.clear_signature_button);
        clearSignature.setVisibility(View.VISIBLE);
        clearSignature.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                signatureView.clear();
            }
        });
    }

    /**
     * Ausgabe asks for confirmation first if any chosen device is already assigned to someone;
     * Rueckgabe saves at once.
     */
    private void save() {
        if (ausgabe) {
            if (containsReleasedDevices()) {
                confirmSave();
            } else {
                saveAusgabeAsync();
            }
        } else {
            saveRueckgabeAsync();
        }
    }

    /**
     * A device counts as already handed out when it has an attached person; the first such device
     * is enough.
     */
    private boolean containsReleasedDevices() {
        for (Device d : devices) {
            if (d.getAttachedPerson() != null) {
                return true;
            }
        }
        return false;
    }

    private void confirmSave() {
        // Declining closes the dialog and leaves the user on the summary with nothing saved.
        DialogInterface.OnClickListener negativeClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        };

        DialogInterface.OnClickListener positiveClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveAusgabeAsync();
            }
        };

        new YesNoDialog(this, positiveClick, negativeClick, getString(R.string.warning_dialog_title),
                getString(R.string.save_ausgabe_confirm), R.string.positive, R.string.negative).show();
    }

    /**
     * saveAusgabe runs off the UI thread; the toast and the jump to the main activity happen only
     * after it finishes.
     */
    private void saveAusgabeAsync() {
        LongProcessingTask.execute(this, getString(R.string.please_wait), new LongProcessingCommand() {
            @Override
            public void doInBackgroung() {
                saveAusgabe();
            }

            @Override
            public void onPostExecute() {
                Toaster.show(DevicesSummaryActivity.this, DevicesSummaryActivity.this
                        .getString(R.string.ausgabe_saved));
                GalnenorApp.redirectToMainActivity(DevicesSummaryActivity.this);
            }
        });
    }

    private boolean saveAusgabe() {
        // TODO: do it in single transaction
        final int newAusrueckLfdNr = columnValueGenerator.getMaxLfdNr("AUSRUECK") + 1;
        final Ausrueck ausrueck = createAusrueckForAusgabe(newAusrueckLfdNr);
        if (selectedPlace != null) {
            ausrueck.setStandortUUID(selectedPlace.getUUID());
        }

        final List<AusrueckArticle> ausrueckArticleList = new LinkedList<>();
        // Device rows are collected before item rows, so devices come first both in the list and
        // in numbering. Building the rows already updates devices and moves stock, before the
        // header is inserted.
        if (!devices.isEmpty()) {
            ausrueckArticleList.addAll(createDevicesAusgabe(ausrueck.getLfdNr()));
        }

        if (!ausgabeItems.isEmpty()) {
            ausrueckArticleList.addAll(createItemsAusgabe(ausrueck.getLfdNr()));
        }

        AusrueckDAO ausrueckDAO = new AusrueckDAO(app);
        ausrueckDAO.insert(ausrueck);

        // Article numbers are handed out after the header insert, counting up from the current
        // maximum; with a maximum of 40 and three rows they become 41, 42 and 43.
        int ausrueckArtLfdNr = columnValueGenerator.getMaxLfdNr(AUSRUECK_ART);

        for (AusrueckArticle ausrueckArticle : ausrueckArticleList) {
            ausrueckArticle.setLfdNr(++ausrueckArtLfdNr);
            ausrueckArticleDAO.insert(ausrueckArticle);
        }

        // Runs last and only writes a row under the same guard that created the pad, so
        // signatureView is present whenever it is used here.
        saveSignature(ausrueck.getLfdNr());

        // Always returns true; the async wrapper does not read the result.
        return true;
    }

    private Ausrueck createAusrueckForAusgabe(int newAusrueckLfdNr) {
        final Ausrueck ausrueck = new Ausrueck();
        ausrueck.setLfdNr(newAusrueckLfdNr);
        ausrueck.setAbholer(abholer);
        ausrueck.setPlace(selectedPlace);
        ausrueck.setBearbeiter(app.getSystemInfo().getLoggedUserUsername());

        // Date and time come from two separate Date objects, formatted as "yyyy-MM-dd" and
        // "HH:mm".
        final String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        ausrueck.setDatum(date);

        // 1 marks an Ausgabe
        ausrueck.setIsA(1);

        final String timeStamp = new SimpleDateFormat("HH:mm").format(new Date());
        ausrueck.setUhrzeit(timeStamp);
        // Counts list entries, not quantities, so an AusgabeItem with count 5 adds one here,
        // unlike the total shown on screen.
        ausrueck.setDevicesCount(items.size());
        if (selectedPerson != null) {
            ausrueck.setPvLfdNr(selectedPerson.getId());
            ausrueck.setPerson(selectedPerson.getFullName());
        }

        return ausrueck;
    }

    private List<AusrueckArticle> createDevicesAusgabe(int ausrueckLfdNr) {
        final DeviceDAO deviceDAO = new DeviceDAO(app);
        final List<AusrueckArticle> ausrueckArticleList = new LinkedList<>();

        // Positions start at 0 and follow the order of devices.
        int pos = 0;

        for (final Device device : devices) {
            ausrueckArticleList.add(createDeviceAusrueckArtForAusgabe(device, ausrueckLfdNr, pos++));

            device.setPlace(selectedPlace);
            // The pickup name is stored first and is then replaced by the person's full name
            // whenever a person was selected.
            device.setAttachedPerson(abholer);
            if (selectedPerson != null) {
                device.setPersonId(selectedPerson.getId());
                device.setAttachedPerson(selectedPerson.getFullName());
            }
            deviceDAO.updateWithoutLogging(device);
            // Done after the device update, so the place that held the device is moved to
            // selectedPlace.
            updateDevicePlace(device);
        }

        return ausrueckArticleList;
    }

    /**
     * Each device row has quantity 1 and no LfdNr yet; saveAusgabe numbers the rows just before
     * inserting them.
     */
    private AusrueckArticle createDeviceAusrueckArtForAusgabe(Device device, int ausrueckLfdNr, int pos) {
        AusrueckArticle ausrueckArticle = new AusrueckArticle();
        ausrueckArticle.setGeraeteNr(device.getGeraetenr());
        ausrueckArticle.setMenge(1);
        ausrueckArticle.setParentlfdNr(ausrueckLfdNr);
        ausrueckArticle.setPos(pos);
        ausrueckArticle.setPrStamm(device.getId());
        ausrueckArticle.setPrStammMaster(device.getParentIdInSet());

        if (selectedPlace != null) {
            ausrueckArticle.setStandortUUID(selectedPlace.getUUID());
        }

        return ausrueckArticle;
    }

    private List<AusrueckArticle> createItemsAusgabe(int ausrueckLfdNr) {
        final List<AusrueckArticle> ausrueckArticleList = new LinkedList<>();

        for (AusgabeItem ausgabeItem : ausgabeItems) {
            ausrueckArticleList.add(createItemAusrueckArtForAusgabe(ausrueckLfdNr, ausgabeItem));
            // Clothes go through moveClothes and all other goods through moveSpareParts, each with
            // the item id and count.
            if (ausgabeItem.getType() == ConsumerGoodsType.CLOTHES) {
                moveClothes(ausgabeItem.getItemId(), ausgabeItem.getCount());
            } else {
                moveSpareParts(ausgabeItem.getItemId(), ausgabeItem.getCount(), true);
            }
        }

        return ausrueckArticleList;
    }

    /**
     * Item rows get no position and no LfdNr; the count goes into MengeLager, and the id goes into
     * the Kklager or BtLa column depending on the goods type.
     */
    private AusrueckArticle createItemAusrueckArtForAusgabe(int ausrueckLfdNr, AusgabeItem ausgabeItem) {
        AusrueckArticle ausrueckArticle = new AusrueckArticle();
        ausrueckArticle.setParentlfdNr(ausrueckLfdNr);
        ausrueckArticle.setMengeLager(ausgabeItem.getCount());

        if (ausgabeItem.getType() == ConsumerGoodsType.CLOTHES) {
            ausrueckArticle.setKklager(ausgabeItem.getItemId());
        } else {
            ausrueckArticle.setBtLa(ausgabeItem.getItemId());
        }

        return ausrueckArticle;
    }

    private void saveSignature(int ausrueckLfdNr) {
        if (!needSignature || abholer == null) {
            return;
        }

        // The signature row takes the next number above the highest AUSRUECK_SIGN LfdNr and links
        // to the header through its parent number.
        int maxSignatureLfdNr = columnValueGenerator.getMaxLfdNr("AUSRUECK_SIGN");

        AusrueckSign ausrueckSign = new AusrueckSign();
        ausrueckSign.setLfdNr(++maxSignatureLfdNr);
        ausrueckSign.setParentlfdNr(ausrueckLfdNr);
        ausrueckSign.setSign(signatureView.getSignatureInBytes(signatureContent));

        AusrueckSignDAO ausrueckSignDAO = new AusrueckSignDAO(app);
        ausrueckSignDAO.insert(ausrueckSign);
    }

    /**
     * Like saveAusgabeAsync, but the toast wording follows the same rename flag used for the label
     * in onCreate.
     */
    private void saveRueckgabeAsync() {
        LongProcessingTask.execute(this, getString(R.string.please_wait), new LongProcessingCommand() {
            @Override
            public void doInBackgroung() {
                saveRuckgabe();
            }

            @Override
            public void onPostExecute() {
                if (app.getSystemInfo().getRenameRueckgabe()) {
                    Toaster.show(DevicesSummaryActivity.this, DevicesSummaryActivity.this.getString(R.string.annahme_saved));
                } else {
                    Toaster.show(DevicesSummaryActivity.this, DevicesSummaryActivity.this.getString(R.string.ruckgabe_saved));
                }
                GalnenorApp.redirectToMainActivity(DevicesSummaryActivity.this);
            }
        });
    }

    private boolean saveRuckgabe() {
        // TODO: do it in single transaction
        final int newAusrueckLfdNr = columnValueGenerator.getMaxLfdNr("AUSRUECK") + 1;
        // The Rueckgabe header is numbered like the Ausgabe one; the item rows are built, and
        // stock is moved, before the header is inserted.
        final Ausrueck ausrueck = createAusrueckForRueckgabe(newAusrueckLfdNr);

        if (selectedPlace != null) {
            ausrueck.setStandortUUID(selectedPlace.getUUID());
        }

        final List<AusrueckArticle> ausrueckArticleList = new LinkedList<>();

        if (!ausgabeItems.isEmpty()) {
            ausrueckArticleList.addAll(createItemsAusgabe(ausrueck.getLfdNr()));
        }

        final AusrueckDAO ausrueckDAO = new AusrueckDAO(app);
        ausrueckDAO.insert(ausrueck);

        if (devices != null) {
            int ausrueckArtLfdNr = columnValueGenerator.getMaxLfdNr(AUSRUECK_ART);
            int pos = 0;

            // Each device row is inserted at once with a number counted up from the current
            // maximum. The device then loses its person, may lose its set link, and has its place
            // updated.
            for (final Device device : devices) {
                final AusrueckArticle ausrueckArticle = createAusrueckArticleForRueckgabe(device, ++ausrueckArtLfdNr,
                        ausrueck.getLfdNr(), pos++);
                ausrueckArticleDAO.insert(ausrueckArticle);
                updateRueckgabeDevice(device);
                tryDeleteSet(device.getParentIdInSet(), device.getId());
                updateDevicePlace(device);
            }
        }

        // Item rows take their numbers from a second maximum lookup made after the device rows are
        // inserted.
        int maxLfdNr = columnValueGenerator.getMaxLfdNr(AUSRUECK_ART);
        for (AusrueckArticle ausrueckArticle: ausrueckArticleList) {
            ausrueckArticle.setLfdNr(++maxLfdNr);
            ausrueckArticleDAO.insert(ausrueckArticle);
        }

        return true;
    }

    /**
     * Looks up the place now holding the device; if none is found the place data is left
     * unchanged.
     */
    private void updateDevicePlace(Device device) {
        Place placeToRemoveFrom = placeHelper.searchPlaceByDevice(device.getId());
        if (placeToRemoveFrom != null) {
            placeHelper.updateDevicePlace(placeToRemoveFrom, selectedPlace);
        }
    }

    private Ausrueck createAusrueckForRueckgabe(int newAusrueckLfdNr) {
        final Ausrueck ausrueck = new Ausrueck();
        ausrueck.setLfdNr(newAusrueckLfdNr);
        ausrueck.setPlace(selectedPlace);

        ausrueck.setBearbeiter(app.getSystemInfo().getLoggedUserUsername());

        final String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        ausrueck.setDatum(date);

        // 2 marks a Rueckgabe
        ausrueck.setIsA(2);
        // The header records whether sets were split, as 1 or 0.
        ausrueck.setSetTrennen(devideSets ? 1 : 0);

        final String timeStamp = new SimpleDateFormat("HH:mm").format(new java.util.Date());
        ausrueck.setUhrzeit(timeStamp);
        // Counts only devices; AusgabeItems returned in the same save are not included.
        ausrueck.setDevicesCount( devices.size());

        return ausrueck;
    }

    private AusrueckArticle createAusrueckArticleForRueckgabe(Device device, int ausrueckArtLfdNr,
                                                              int ausrueckLfdNr, int pos) {
        AusrueckArticle ausrueckArticle = new AusrueckArticle();
        ausrueckArticle.setLfdNr(ausrueckArtLfdNr);
        ausrueckArticle.setGeraeteNr(device.getGeraetenr());
        // Quantity is 1 for a device marked selected and 0 otherwise; only selected devices
        // receive the return-reason fields.
        ausrueckArticle.setMenge(device.isSelected() ? 1 : 0);
        ausrueckArticle.setParentlfdNr(ausrueckLfdNr);
        ausrueckArticle.setPos(pos);
        ausrueckArticle.setPrStamm(device.getId());
        ausrueckArticle.setPrStammMaster(device.getParentIdInSet());
        ausrueckArticle.setSetTrennen(devideSets ? 1 : 0);

        // The remark and the defect text come from the Mangel stored by onActivityResult, if the
        // user recorded one.
        if (device.getReturnMangel() != null) {
            ausrueckArticle.setBemerkung(device.getReturnMangel().getBemerkung());
            ausrueckArticle.setMangel(device.getReturnMangel().getMangelText());
        }

        if (device.isSelected()) {
            setFieldsByReturnReason(ausrueckArticle);
        }

        if (selectedPlace != null) {
            ausrueckArticle.setStandortUUID(selectedPlace.getUUID());
        }

        return ausrueckArticle;
    }

    /**
     * A reason with setNotFunction equal to 1 writes Funktion 0; any other value writes null.
     */
    private void setFunktion(AusrueckArticle ausrueckArticle, int setNotFunction) {
        if (setNotFunction == 1) {
            ausrueckArticle.setFunktion(0);
        } else {
            ausrueckArticle.setFunktion(null);
        }
    }

    /**
     * With no return reason the row keeps its defaults for function, defect and reason text.
     */
    private void setFieldsByReturnReason(AusrueckArticle ausrueckArticle) {
        if (returnReason != null) {
            setFunktion(ausrueckArticle, returnReason.getSetNotFunction());
            ausrueckArticle.setRueckMangel(returnReason.getMangel());
            ausrueckArticle.setRueckGrund(returnReason.getFullText());
        }
    }

    /**
     * Moves the device to the chosen place and clears both the person name and the person id
     * before writing it.
     */
    private void updateRueckgabeDevice(Device device) {
        device.setPlace(selectedPlace);
        device.setAttachedPerson(null);
        device.setPersonId(null);
        deviceDAO.updateWithoutLogging(device);
    }

    /**
     * Acts only when sets are being split and the device belongs to a set. It finds the PrsSet row
     * linking master and device, then deletes it if its MatSet allows splitting.
     */
    private void tryDeleteSet (Integer prsSetParentId, Integer prStamm) {
        if (!devideSets || prsSetParentId == null) {
            return;
        }
        PrsSet oldPrsSet = prsSetDAO.findByMasterAndClient(prsSetParentId, prStamm);
        if (canDeleteSet(oldPrsSet.getMatSet())) {
            prsSetDAO.delete(oldPrsSet.getLfdNr());
        }
    }

    /**
     * Returns false when no MatSet is found or when its DontDevide value is 1.
     */
    private boolean canDeleteSet(int id) {
        MatSet matSet = matSetDAO.find(id);
        return matSet != null && matSet.getDontDevide() != 1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // result code sent back when a defect was recorded for the device
        if (resultCode == 564214123) {
            // Stored on lastSelectedDevice, which the click handler set just before opening
            // DeviceInfoActivity; any other result code leaves the device unchanged.
            Mangel returnMangel = (Mangel) data.getSerializableExtra("returnMangel");
            lastSelectedDevice.setReturnMangel(returnMangel);
        }
    }
}
