/*
 * Builds the create-device form as titled groups stacked in one outer layout. Every row that
 * describes the device is registered with a single EditsManager bound to a fresh Device, and that
 * manager later writes the entry. The device count row is kept apart and only decides between a
 * single insert and a multiple insert. Scanner, camera and gallery results come back through
 * onActivityResult and are routed by request code to the matching row or to the photo manager.
 * Saving first checks that the place accepts the device, then lets the manager save and insert.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.PhotoViewManager;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.StandortsGroupLayout;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Art;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MenuName;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Modul;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Typ;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

/**
 * Creates a new device, or several copies of it. The rows are the ones of the device screen that
 * EditsManager reads when it inserts: a count above one makes copies with generated numbers and
 * returns to the main menu, a single device opens its device screen.
 */
public class CreateDeviceActivity extends Activity {

    /**
     * Given to the place barcode row so its scans return under their own code. This keeps them
     * apart from the device barcode scans, which use ScannerButton's default code, and from the
     * RFID code.
     */
    private static final int PLACE_BARCODE_REQUEST_CODE = 987654123;

    private LinearLayout createDeviceLayout;
    private LayoutInflater layoutInflater;
    private Device device;
    private EditsManager edits;
    /**
     * Used only by save(), to ask whether the chosen place may take the device.
     */
    private PlaceHelper placeHelper;
    /**
     * Holds the photos added on this screen; its photo views are passed along with the insert.
     */
    private PhotoViewManager photoViewManager;

    protected StandortsGroupLayout standortsGroupLayout;
    protected EditRow modul;
    protected EditRow art;
    protected EditRow type;
    protected EditRow geraeteNr;
    /**
     * Read at save time to choose between one insert and several copies; it starts at "1".
     */
    protected EditRow numOfDevices;
    protected EditRow barcode;
    protected EditRow rfid;
    protected EditRow serienNr;
    protected EditRow inventarNr;
    protected EditRow kennzeichen;
    protected EditRow aktstand;
    protected EditRow functional;
    protected EditRow owner;
    protected EditRow besitzerka;
    protected EditRow producer;
    protected EditRow lieferan;
    protected EditRow altOwner;
    protected EditRow produced;
    protected EditRow liferd;
    protected EditRow acceptedOn;
    protected EditRow inServiceOn;
    protected EditRow warrantyEndsOn;
    protected EditRow wiedervorlage;
    protected EditRow note;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before findViewById can return the outer layout that every
        // group is added to.
        setContentView(R.layout.activity_create_device);
        GalnenorApp app = (GalnenorApp) getApplication();
        placeHelper = new PlaceHelper(app);
        layoutInflater = LayoutInflater.from(getBaseContext());
        createDeviceLayout = findViewById(R.id.create_device_layout);

        // A device without lfdNr counts as not loaded, so every row stays editable and visible.
        device = new Device();
        edits = new EditsManager(this, device);

        // Module, art and type come first: the art and type lists follow the chosen module.
        LinearLayout matGroup = addGroup(getString(R.string.mat));
        // Each MatRow gets its own empty Modul, Art or Typ object to hold the pick.
        modul = edits.add(new MatRow(this, matGroup, new Modul(), true, edits).add(getString(R.string.modul), ""));
        art = edits.add(new MatRow(this, matGroup, new Art(), true, edits).add(getString(R.string.art), ""));
        type = edits.add(new MatRow(this, matGroup, new Typ(), true, edits).add(getString(R.string.type), ""));

        LinearLayout identifikationGroup = addGroup(getString(R.string.identifikation));
        // Mutable, required and upper-cased, so letters typed after the start come out as
        // capitals.
        geraeteNr = edits.add(new ClassicRow(this, identifikationGroup, false, true, true, edits).add(getString(R.string.number), ""));
        // Not an edit of the device, so it is not registered with the edits manager.
        numOfDevices = new ClassicRow(this, identifikationGroup, false, false, edits).add(getString(R.string.number_of_devices), "1");
        ((ClassicRow) numOfDevices).setNumberEdit();
        // Boolean.TRUE.equals treats a null setting as false. Unless the setting is explicitly
        // true, there is one combined barcode/RFID row and rfid stays null.
        if (Boolean.TRUE.equals(app.getSystemInfo().getUseRFID())) {
            barcode = edits.add(new BarcodeRow(this, identifikationGroup, false, false, true, true, edits).add(getString(R.string.barcode), ""));
            // onActivityResult puts results that carry DeviceActivity.RFID_REQUEST_CODE into this
            // row, and that code is given to the row just below.
            rfid = edits.add(new BarcodeRow(this, identifikationGroup, false, false, true, true, edits).add(getString(R.string.rfid), ""));
            ((BarcodeRow) rfid).setSpecialRequestCode(DeviceActivity.RFID_REQUEST_CODE);
        } else {
            barcode = edits.add(new BarcodeRow(this, identifikationGroup, false, false, true, true, edits).add(getString(R.string.barcode_rfid), ""));
        }
        serienNr = edits.add(new ClassicRow(this, identifikationGroup, false, false, edits).add(getString(R.string.serial_number_label), ""));
        inventarNr = edits.add(new ClassicRow(this, identifikationGroup, false, false, edits).add(getString(R.string.inventory_number_label), ""));
        // Shown once a module with intern number 600 is chosen (MatRow).
        kennzeichen = edits.add(new ClassicRow(this, identifikationGroup, false, false, true, edits).add(getString(R.string.kennzeichen), ""));
        // Hidden from the start, because no module is chosen yet.
        setKennzeichenVisibility(false);

        LinearLayout standortGroup = addGroup(getString(R.string.standort));
        standortsGroupLayout = new StandortsGroupLayout(this, standortGroup, device, edits, null, false, true, app.getSystemInfo().getPlaceLevels(), false);
        standortsGroupLayout.getStandortBarcode().setSpecialRequestCode(PLACE_BARCODE_REQUEST_CODE);
        // These two rows are given the outer layout rather than a group. The functional checkbox
        // starts ticked.
        aktstand = edits.add(new AktStandRow(this, createDeviceLayout, true, edits).add(getString(R.string.aktstand_label), device.getAktstand()));
        functional = edits.add(new CheckboxRow(this, createDeviceLayout, edits).add(getString(R.string.device_functional_checkbox), true));

        LinearLayout weitereGroup = addGroup(getString(R.string.weitere));
        owner = edits.add(new NewMenuRow(this, weitereGroup, false, false, edits, MenuName.BESITZER).add(getString(R.string.owner), ""));
        besitzerka = edits.add(new NewMenuRow(this, weitereGroup, false, false, edits, MenuName.KATEGORIE).add(getString(R.string.besitzerka_label), ""));
        producer = edits.add(new NewMenuRow(this, weitereGroup, false, false, edits, MenuName.HERSTELLER).add(getString(R.string.producer), ""));
        lieferan = edits.add(new NewMenuRow(this, weitereGroup, false, false, edits, MenuName.LIEFERANT).add(getString(R.string.lieferant_label), ""));
        altOwner = edits.add(new NewMenuRow(this, weitereGroup, false, false, edits, MenuName.EIGENTUMER).add(getString(R.string.alt_owner), ""));
        produced = edits.add(new DateRow(this, weitereGroup, false, false, edits).add(getString(R.string.produced), ""));
        liferd = edits.add(new DateRow(this, weitereGroup, false, false, edits).add(getString(R.string.lieferd_label), ""));
        acceptedOn = edits.add(new DateRow(this, weitereGroup, false, false, edits).add(getString(R.string.accepted_on), ""));
        inServiceOn = edits.add(new DateRow(this, weitereGroup, false, false, edits).add(getString(R.string.in_service_on), ""));
        warrantyEndsOn = edits.add(new DateRow(this, weitereGroup, false, false, edits).add(getString(R.string.warranty_ends_on), ""));

        LinearLayout bemerkungGroup = addGroup(getString(R.string.note));
        // Starts unticked, unlike the functional checkbox.
        wiedervorlage = edits.add(new CheckboxRow(this, bemerkungGroup, edits).add(getString(R.string.device_wiedervorlage_checkbox), false));
        note = edits.add(new MultilineRow(this, bemerkungGroup, false, false, edits).add(getString(R.string.note), ""));

        // The photo block is added last, after the note group.
        initPhotos();
    }

    private LinearLayout addGroup(String header) {
        // Inflated without a parent, so the root's layout params from XML are not applied and the
        // outer LinearLayout's defaults hold instead.
        LinearLayout groupLayout = (LinearLayout) layoutInflater.inflate(R.layout.deviceinfo_group, null, false);
        ((TextView) groupLayout.findViewById(R.id.deviceInfoSectionHeader)).setText(header);
        // Groups are appended in call order, which sets the order of the sections on screen.
        createDeviceLayout.addView(groupLayout);
        return groupLayout;
    }

    private void initPhotos() {
        LinearLayout photoLayout = (LinearLayout) layoutInflater.inflate(R.layout.photo_component, null, false);
        // Attached first, because the manager looks up the photo list through the activity.
        createDeviceLayout.addView(photoLayout);
        photoViewManager = new PhotoViewManager(this);
        photoLayout.findViewById(R.id.add_photo_layout).setVisibility(View.VISIBLE);
        // As on the device screen, MC33x Zebra devices have no camera button.
        if (!GalnenorApp.isMC33xZebra()) {
            View photoButton = photoLayout.findViewById(R.id.add_photo_button);
            photoButton.setVisibility(View.VISIBLE);
            photoButton.setOnClickListener(view -> photoViewManager.openCamera());
        }
        photoLayout.findViewById(R.id.gallery).setOnClickListener(view -> {
            // Any image type may be picked, and the chooser lets the user choose which app
            // supplies it.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            // The pick comes back under GALLERY_REQUEST, with the image URI in the intent data.
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), PhotoViewManager.GALLERY_REQUEST);
        });
    }

    /**
     * Called by the module row: the Kennzeichen is asked for only for modules with intern number
     * 600, and it is checked for uniqueness only while visible.
     */
    public void setKennzeichenVisibility(boolean visible) {
        // GONE rather than INVISIBLE, so the row takes no space while hidden.
        kennzeichen.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The shared change menu supplies the save action handled below.
        getMenuInflater().inflate(R.menu.common_change, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            save();
            return true;
        }
        // Any other item goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    private void save() {
        // The places must accept the device, as on the device screen.
        if (placeHelper.canAddDeviceToPlace(device, device.getPlace())) {
            edits.save();
            // EditsManager shows the toasts and moves on to the device screen or the main menu.
            String count = numOfDevices.getText();
            try {
                // An empty count or one of 1 or less makes a single device. For example, "" or "0"
                // gives one insert, while "3" gives copies through multipleInsert. The isEmpty
                // test keeps parseInt from ever seeing "".
                if (count.isEmpty() || Integer.parseInt(count) <= 1) {
                    edits.insert(photoViewManager.getPhotoViews());
                } else {
                    edits.multipleInsert(photoViewManager.getPhotoViews());
                }
            } catch (NumberFormatException e) {
                // A count too long for an int saves nothing.
                Toaster.show(this, getString(R.string.device_insert_failed_toast));
            }
        } else {
            // Nothing is saved; the toast and the failure tone tell the user that the place
            // refused the device.
            Toaster.show(this, getString(R.string.cannot_add_device_to_list));
            Player.play(Tones.FAIL, this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled scans and photos leave the screen as it is.
        if (resultCode != RESULT_OK) {
            return;
        }
        // 278978989 is ScannerButton's default code. Scans from any scanner button without a
        // special code therefore land in the barcode row.
        if (requestCode == 278978989) {
            barcode.setText(data.getStringExtra("SCAN_RESULT"));
            barcode.focus();
        } else if (requestCode == DeviceActivity.RFID_REQUEST_CODE) {
            rfid.setText(data.getStringExtra("SCAN_RESULT"));
            rfid.focus();
        } else if (requestCode == PLACE_BARCODE_REQUEST_CODE) {
            standortsGroupLayout.getStandortBarcode().setText(data.getStringExtra("SCAN_RESULT"));
            // Focus is set first so that the Enter sent next goes to this row.
            standortsGroupLayout.getStandortBarcode().focus();
            // The Enter runs the place search of the barcode row.
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        } else if (requestCode == PhotoViewManager.CAMERA_REQUEST) {
            // No intent data is passed here; the photo manager adds the captured image on its own.
            photoViewManager.addCapturedImage(true);
        } else if (requestCode == PhotoViewManager.GALLERY_REQUEST && data != null) {
            // Only this branch reads the intent data, so only it checks for null. The URI is
            // opened through the content resolver.
            photoViewManager.addGalleryImage(data.getData(), getContentResolver());
        }
    }
}
