/*
 * Holds the Mangel record behind MangelActivity, decides whether it can be edited, and moves
 * values between the activity's widgets and the record. init must be called first. It either takes
 * an existing record from the intent's "mangel" extra, honouring a "readonly" flag, or builds a
 * new record for the device in the "device" extra. save copies the widget values into the record,
 * gives it a number and timestamp when it has none, marks edits and rebuilds its photo list.
 * isDirty compares the same widgets with the record without changing anything.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.mangel;

import android.arch.lifecycle.ViewModel;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.Spinner;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.PhotoView;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.PhotoViewManager;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Document;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Mangel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MangelStatus;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.RecordState;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class MangelViewModel extends ViewModel {
    private final GalnenorApp app;
    private Mangel mangel;
    private Device device;
    /**
     * Only an existing record can be readonly; a new record is always editable.
     */
    private boolean readonly;
    public MangelViewModel(GalnenorApp app) {
        this.app = app;
    }

    public void init(Intent intent) {
        // The device extra is read for an existing record too, because isVehicle needs it in both
        // cases.
        Mangel mangel = IntentCompatEx.getSerializableExtra(intent, "mangel", Mangel.class);
        device = IntentCompatEx.getSerializableExtra(intent, ("device"), Device.class);
        readonly = false;
        if (mangel != null) {
            this.mangel = mangel;
            readonly = intent.getBooleanExtra("readonly", false);
        } else {
            initNewMangel(intent);
        }
    }

    /**
     * A new record takes its device id from the device's LfdNr and is marked NEW and just created,
     * so save keeps it in the NEW state.
     */
    private void initNewMangel(Intent intent) {
        device = IntentCompatEx.getSerializableExtra(
                intent,
                "device",
                Device.class
        );
        mangel = new Mangel();
        int deviceId = device.getLfdNr();
        this.mangel.setDeviceId(deviceId);
        this.mangel.setState(RecordState.NEW);
        this.mangel.setNowCreated(true);
    }

    public void save(EditText textEditText, EditText reportedAtKm, EditText noteEditText,
                     Spinner statusSpinner, PhotoViewManager photoViewManager) {
        mangel.setMangelText(textEditText.getText().toString());
        mangel.setBemerkung(noteEditText.getText().toString());
        mangel.setMangelStatus((MangelStatus) statusSpinner.getSelectedItem());
        mangel.setFestgevon(app.getSystemInfo().getLoggedUserUsername());
        // An empty km field stores null rather than 0; any other text is parsed as an integer.
        if (!Objects.equals(reportedAtKm.getText().toString(),"")) {
            mangel.setAktKm(Integer.parseInt(reportedAtKm.getText().toString()));
        } else {
            mangel.setAktKm(null);
        }

        // A number of 0 means the record has never been saved. It then gets one more than the
        // highest MANGEL number (a highest of 41 gives 42), plus the current date as yyyy-MM-dd
        // and the time as HH:mm.
        if (mangel.getLfdNr() == 0) {
            int newLfdNr = app.getColumnValueGenerator().getMaxLfdNr("MANGEL");
            mangel.setLfdNr(newLfdNr + 1);
            mangel.setDatum(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            mangel.setUhrzeit(new SimpleDateFormat("HH:mm").format(new Date()));
        }

        // A NEW record stays NEW; any other state becomes UPDATED.
        if (mangel.getState() != RecordState.NEW) {
            mangel.setState(RecordState.UPDATED);
        }

        addPhotos(photoViewManager);

    }

    /**
     * The photo list is rebuilt from scratch on every save. Without a PhotoViewManager, as in
     * readonly mode, it becomes an empty list.
     */
    private void addPhotos(PhotoViewManager photoViewManager) {
        List<Document> photos = new ArrayList<>();
        if (photoViewManager != null) {
            List<PhotoView> photoViews = photoViewManager.getPhotoViews();
            for (PhotoView photoView: photoViews) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Each image is compressed to JPEG at quality 50 and stored as bytes in a Document
                // tied to MANGEL by the record's number. That is why save assigns the number
                // before calling addPhotos.
                photoView.getImageToSave().compress(Bitmap.CompressFormat.JPEG, 50, stream);

                Document currentPhoto = new Document(
                        "MANGEL",
                        mangel.getLfdNr(),
                        0,
                        photoView.getFileName(),
                        photoView.getFileName(),
                        stream.toByteArray(),
                        app.getSystemInfo().getLoggedUserUsername(),
                        DateUtils.getTodayDateString(),
                        DateUtils.getTodayTimeString()
                );
                photos.add(currentPhoto);
            }
        }
        mangel.setPhotos(photos);
    }

    public boolean isDirty(EditText textEditText, EditText reportedAtKm, EditText noteEditText,
                           Spinner statusSpinner, PhotoViewManager photoViewManager) {
        boolean noTextChange = equalsWhenEmptyStringIsNull(textEditText.getText().toString(), mangel.getMangelText());
        boolean noReportedAtKmChange = true;
        // The km counts only when the record holds a positive value. With null or 0 stored, typing
        // a km such as "150" alone is not reported as a change.
        if (mangel.getAktKm() != null
                && mangel.getAktKm() > 0) {
            noReportedAtKmChange = equalsWhenEmptyStringIsNull(reportedAtKm.getText().toString(), String.valueOf(mangel.getAktKm()));
        }
        boolean noNoteChanged = equalsWhenEmptyStringIsNull(noteEditText.getText().toString(), mangel.getBemerkung());
        // A record with no status is compared as NEU_GEMELDET. Comparing enum constants by
        // identity is enough here.
        MangelStatus selectedStatus = mangel.getMangelStatus() == null ? MangelStatus.NEU_GEMELDET : mangel.getMangelStatus() ;
        boolean noStatusChanged = statusSpinner.getSelectedItem() == selectedStatus;
        boolean noNewPhoto = true;
        if (photoViewManager != null) {
            noNewPhoto = !photoViewManager.isDirty();
        }
        return !noTextChange || !noNoteChanged || !noReportedAtKmChange || !noStatusChanged || !noNewPhoto;
    }

    /**
     * A null stored value counts as empty, so an untouched empty field matches it. The first
     * argument is widget text and is never null.
     */
    private boolean equalsWhenEmptyStringIsNull(String a, String b) {
        return a.equals(b != null ? b : "");

    }

    public Mangel getMangel() {
        return mangel;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public boolean isVehicle() {
        // A device counts as a vehicle when its Modul's IntNr equals "600".
        return device.getModul().getIntNr().equals("600");
    }
}
