/*
 * Edits or shows one defect record (Mangel) for a device: its text, note, status, optional km
 * reading and photos. The intent must carry a "device". With a "mangel" extra the existing record
 * is shown, read-only if requested; without one a new record is built in NEW state. Saving copies
 * the widget values into the record, numbers and timestamps it if new, attaches the photos as JPEG
 * Documents, and returns it as the "mangel" result with RESULT_OK. Every back path returns
 * RESULT_CANCELED, asking first through CancelChangesDialog when isDirty reports edits.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.PhotoView;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.PhotoViewManager;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.mangel.MangelStatusAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Document;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Mangel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MangelStatus;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.CancelChangesDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.RecordState;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class MangelActivity extends Activity implements SaveChangesAskable {

    public static final int REQUEST_CODE = 963852741;

    private GalnenorApp app;
    private EditText textEditText;
    private EditText noteEditText;
    private Spinner statusSpinner;

    private PhotoViewManager photoViewManager;
    private Mangel mangel;
    private Device device;
    /**
     * Read from the intent only when an existing record is passed; new records are always
     * editable.
     */
    private boolean readonly;

    private EditText reportedAtKmEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mangel);

        Serializable serialExtra = getIntent().getSerializableExtra("mangel");
        readonly = false;

        // The device is read unconditionally and used later for the module check, so every caller
        // must supply it, not only callers creating a record.
        device = (Device) getIntent().getSerializableExtra("device");

        app = (GalnenorApp) getApplication();

        if (serialExtra != null) {
            mangel = (Mangel) serialExtra;
            readonly = getIntent().getBooleanExtra("readonly", false);
        } else {
            mangel = new Mangel();
            // A new record is linked through device.getId(), not the device's LfdNr.
            int id = device.getId();
            mangel.setDeviceId(id);
            mangel.setState(RecordState.NEW);
            mangel.setNowCreated(true);
        }

        textEditText = findViewById(R.id.textEdit);
        textEditText.setText(mangel.getMangelText());
        // In read-only mode the text, note and status widgets are made unfocusable, unclickable
        // and disabled.
        textEditText.setFocusable(!readonly);
        textEditText.setClickable(!readonly);
        textEditText.setEnabled(!readonly);

        noteEditText = findViewById(R.id.noteEdit);
        noteEditText.setText(mangel.getBemerkung());
        noteEditText.setFocusable(!readonly);
        noteEditText.setClickable(!readonly);
        noteEditText.setEnabled(!readonly);

        statusSpinner = findViewById(R.id.statusSpinner);
        MangelStatusAdapter statusAdapter = new MangelStatusAdapter(this);
        statusSpinner.setAdapter(statusAdapter);
        // The spinner starts on the record's current status.
        int selectionPos = statusAdapter.getPosition(mangel.getMangelStatus());
        statusSpinner.setSelection(selectionPos);
        statusSpinner.setFocusable(!readonly);
        statusSpinner.setClickable(!readonly);
        statusSpinner.setEnabled(!readonly);

        if (!readonly) {
            // Only editable screens get a PhotoViewManager. It stays null in read-only mode, which
            // save and isDirty check for.
            photoViewManager = new PhotoViewManager(this);
            findViewById(R.id.photo_buttons_layout).setVisibility(View.VISIBLE);
            initCameraButton();
            initGalleryButton();
        }

        reportedAtKmEdit = findViewById(R.id.reported_at_km);

        // The km field is shown only for modules whose IntNr is "600". Putting the constant first
        // means a null IntNr compares false.
        if ("600".equals(device.getModul().getIntNr())) {
            findViewById(R.id.akt_km_wrapper).setVisibility(View.VISIBLE);
        }

        // A km value of null or 0 leaves the field empty.
        if (!(mangel.getAktKm() == null || mangel.getAktKm() == 0)) {
            reportedAtKmEdit.setText(String.valueOf(mangel.getAktKm()));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mangel, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem saveButton = menu.findItem(R.id.action_save);
        // The save action is hidden when read-only. The listener is reattached each time the menu
        // is prepared.
        saveButton.setVisible(!readonly);
        saveButton.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                save();
                return false;
            }
        });

        return true;
    }

    private void initCameraButton() {
        Button cameraButton = findViewById(R.id.camera);
        // On MC33x Zebra devices the camera button is hidden; the gallery button stays available.
        if (GalnenorApp.isMC33xZebra()) {
            cameraButton.setVisibility(View.GONE);
        } else {
            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    photoViewManager.openCamera();
                }
            });
        }
    }

    private void initGalleryButton() {
        Button galleryButton = findViewById(R.id.gallery);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // This request code must match the gallery branch in onActivityResult.
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), 147852380);
            }
        });
    }

    private void save() {
        // Without changes, or with a required km reading missing, save does nothing and the screen
        // stays open.
        if (!isDirty() || !areMandatoryFieldsFilled()) {
            return;
        }

        mangel.setMangelText(textEditText.getText().toString());
        mangel.setBemerkung(noteEditText.getText().toString());
        mangel.setMangelStatus((MangelStatus) statusSpinner.getSelectedItem());
        mangel.setFestgevon(app.getSystemInfo().getLoggedUserUsername());
        // An empty km field is stored as null rather than 0.
        if (!Objects.equals(reportedAtKmEdit.getText().toString(), "")) {
            mangel.setAktKm(Integer.parseInt(reportedAtKmEdit.getText().toString()));
        } else {
            mangel.setAktKm(null);
        }

        Intent intent = new Intent();

        // LfdNr 0 marks a record not yet numbered. It takes the current MANGEL maximum plus one
        // (for example, max 41 gives 42), and gets date yyyy-MM-dd and time HH:mm only at that
        // first save.
        if (mangel.getLfdNr() == 0) {
            int maxLfdNr = app.getColumnValueGenerator().getMaxLfdNr("MANGEL");
            mangel.setLfdNr(maxLfdNr + 1);

            String datum = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            mangel.setDatum(datum);
            String uhrzeit = new SimpleDateFormat("HH:mm").format(new Date());
            mangel.setUhrzeit(uhrzeit);
        }
        // A NEW record stays NEW through later edits; any other state becomes UPDATED.
        if (mangel.getState() != RecordState.NEW) {
            mangel.setState(RecordState.UPDATED);
        }

        // The photo list is rebuilt from all current photo views on every save and replaces the
        // record's list. With no manager it stays empty.
        List<Document> photos = new ArrayList<>();
        if (photoViewManager != null) {
            for (PhotoView pv : photoViewManager.getPhotoViews()) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                Bitmap image = pv.getImageToSave();
                // Each image is compressed to JPEG at quality 50. It is stored as a Document tied
                // to table "MANGEL" and this record's LfdNr, with the file name used twice and the
                // logged user plus today's date and time.
                image.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                Document doc = new Document("MANGEL", mangel.getLfdNr(), 0,
                        pv.getFileName(), pv.getFileName(), stream.toByteArray(),
                        app.getSystemInfo().getLoggedUserUsername(), DateUtils.getTodayDateString(), DateUtils.getTodayTimeString());

                photos.add(doc);
            }
        }

        mangel.setPhotos(photos);

        intent.putExtra("mangel", mangel);
        setResult(RESULT_OK, intent);
        finish();
    }

    private boolean areMandatoryFieldsFilled() {
        // The km reading is mandatory only when its field is visible and the system requires
        // defect km. If it is empty, the field gets focus, a toast and the fail tone, and the
        // check returns false.
        if (findViewById(R.id.akt_km_wrapper).getVisibility() == View.VISIBLE && app.getSystemInfo().isDefectKmRequired()) {
            if (Objects.equals(reportedAtKmEdit.getText().toString(), "")) {
                reportedAtKmEdit.requestFocus();
                Toaster.show(this, getString(R.string.field_cannto_be_empty) + "\n" + getString(R.string.addition) + " " + getString(R.string.at_km_reading));
                Player.play(Tones.FAIL, this);
            }
            return !Objects.equals(reportedAtKmEdit.getText().toString(), "");
        }
        return true;
    }

    @Override
    public boolean isDirty() {
        // Compares the widgets with the record, treating a null record value as an empty string.
        final boolean textChanged = !equalsWhenEmptyStringIsNull(textEditText.getText().toString(), mangel.getMangelText());
        final boolean noteChanged = !equalsWhenEmptyStringIsNull(noteEditText.getText().toString(), mangel.getBemerkung());
        boolean kmChanged = false;
        // A km change is only detected when the record already has a positive km. For example,
        // typing 1200 into a record with null km leaves kmChanged false.
        if (mangel.getAktKm() != null && mangel.getAktKm() > 0) {
            kmChanged = !equalsWhenEmptyStringIsNull(reportedAtKmEdit.getText().toString(), String.valueOf(mangel.getAktKm()));
        }
        // A record without a status is compared as if it were NEU_GEMELDET.
        final MangelStatus mangelStatus = mangel.getMangelStatus() == null ? MangelStatus.NEU_GEMELDET : mangel.getMangelStatus();
        final boolean statusChanged = statusSpinner.getSelectedItem() != mangelStatus;

        return textChanged || noteChanged || kmChanged || statusChanged || (photoViewManager != null && photoViewManager.isDirty());
    }

    private boolean equalsWhenEmptyStringIsNull(String str1, String str2) {
        // str1 must not be null; callers always pass widget text.
        return str1.equals(str2 == null ? "" : str2);
    }

    @Override
    public void onBackButtonPressed() {
        // If there are edits, the dialog's OK button discards them and cancels; the dialog's
        // cancel action is null. Without edits the screen cancels at once.
        if (isDirty()) {
            showDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }, null);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key is always consumed here, whether or not the dialog is shown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isDirty()) {
                showDialog(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }, null);

            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        //check here if back icon on action bar was clicked
        if (itemId == android.R.id.home) {
            if (isDirty()) {
                showDialog(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }, null);

            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showDialog(DialogInterface.OnClickListener dialogOkBtnAction, DialogInterface.OnClickListener dialogCancelBtnAction) {
        new CancelChangesDialog(this, dialogOkBtnAction, dialogCancelBtnAction).show();
    }

    @Override
    public boolean onUpButtonPressed() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful result for this code adds the captured image through PhotoViewManager
        // without reading the returned intent.
        if (requestCode == 147852369) {
            if (resultCode == RESULT_OK) {
                photoViewManager.addCapturedImage();
            }
        } else if (requestCode == 147852380) {
            if (resultCode == RESULT_OK) {
                // Gallery picks need a returned intent. The selected URI is read through the
                // content resolver.
                if (null != data) {
                    Uri targetUri = data.getData();
                    photoViewManager.addGalleryImage(targetUri, getContentResolver());
                }
            }
        }
    }
}
