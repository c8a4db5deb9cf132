/*
 * Shows one Mangel record for viewing or editing, using a text field, a note field, a status
 * spinner, an optional km field and photo buttons, all filled from MangelViewModel, which reads
 * the record from the launching intent. onCreate must run initViewModel first, because every later
 * step asks the view model for the record or its readonly flag. The action-bar save item copies
 * the fields into the record through the view model and returns the record as the "mangel" extra
 * with RESULT_OK. The back key, the home item and onBackButtonPressed return RESULT_CANCELED
 * instead, after a CancelChangesDialog confirmation when isDirty reports changes. Camera and
 * gallery results come back through onActivityResult into the PhotoViewManager.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.mangel;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.SaveChangesAskable;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.PhotoViewManager;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.mangel.MangelStatusAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.CancelChangesDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.Objects;

public class MangelActivity extends Activity implements SaveChangesAskable {
    private MangelViewModel vm;
    /**
     * Not used inside this class; it is public so other classes can refer to it.
     */
    public static final int REQUEST_CODE = 963852741;

    private EditText noteEditText;
    private EditText textEditText;
    private EditText reportedAtKmEdit;
    private Spinner statusSpinner;
    /**
     * Stays null in readonly mode, because initPhotoViewManager creates it only when editing is
     * allowed. The view model's save and isDirty both accept that null.
     */
    private PhotoViewManager photoViewManager;
    private GalnenorApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mangel);
        this.app = (GalnenorApp) getApplication();
        initViewModel();
        initEditTexts();
        initSpinner();
        initPhotoViewManager();
        // The km field is looked up here rather than in initEditTexts and is not passed to
        // initEditTextAvailable, so readonly mode does not disable it. Only the text field, the
        // note field and the spinner are disabled.
        reportedAtKmEdit = findViewById(R.id.reported_at_km);
        // The km wrapper is made visible only for vehicle devices; otherwise it keeps the
        // visibility the layout gives it. areMandatoryFieldsFilled reads this visibility to decide
        // whether the km is checked.
        if (vm.isVehicle()) {
            findViewById(R.id.akt_km_wrapper).setVisibility(View.VISIBLE);
        }
        // A stored km of null or 0 leaves the field blank. For example, aktKm 0 shows an empty
        // field, and aktKm 12500 shows "12500".
        if (vm.getMangel().getAktKm() != null && vm.getMangel().getAktKm() != 0) {
            reportedAtKmEdit.setText(String.valueOf(vm.getMangel().getAktKm()));
        }
    }

    private void initViewModel() {
        vm = new MangelViewModel(app);
        vm.init(getIntent());
    }

    private void initEditTexts() {
        textEditText = findViewById(R.id.textEdit);
        textEditText.setText(vm.getMangel().getMangelText());
        initEditTextAvailable(textEditText);
        noteEditText = findViewById(R.id.noteEdit);
        noteEditText.setText(vm.getMangel().getBemerkung());
        initEditTextAvailable(noteEditText);
    }


    /**
     * Focusable, clickable and enabled are switched together, so a readonly record can be changed
     * neither by touch nor through keyboard focus.
     */
    private void initEditTextAvailable(EditText editText) {
        editText.setFocusable(!vm.isReadonly());
        editText.setClickable(!vm.isReadonly());
        editText.setEnabled(!vm.isReadonly());
    }

    private void initSpinner() {
        statusSpinner = findViewById(R.id.statusSpinner);
        MangelStatusAdapter adapter = new MangelStatusAdapter(this);
        statusSpinner.setAdapter(adapter);
        // getPosition looks up the record's status in the adapter so the spinner opens on the
        // stored value. isDirty later compares the selection against that same status.
        int spinnerPosition = adapter.getPosition(vm.getMangel().getMangelStatus());
        statusSpinner.setSelection(spinnerPosition);

        statusSpinner.setFocusable(!vm.isReadonly());
        statusSpinner.setClickable(!vm.isReadonly());
        statusSpinner.setEnabled(!vm.isReadonly());

    }

    private void initPhotoViewManager() {
        // In readonly mode no PhotoViewManager is created and the photo button row stays hidden,
        // so no images can be added.
        if (!vm.isReadonly()) {
            photoViewManager = new PhotoViewManager(this);
            findViewById(R.id.photo_buttons_layout).setVisibility(View.VISIBLE);
            initCameraButton();
            initGalleryButton();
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
        // The save item is hidden for readonly records. Its listener returns false, so the event
        // continues to onOptionsItemSelected, which passes it to the superclass because it is not
        // the home item.
        MenuItem saveMenuItem = menu.findItem(R.id.action_save)
                .setVisible(!vm.isReadonly());
        saveMenuItem.setOnMenuItemClickListener(item -> {
            save();
            return false;
        });
        return true;
    }

    private void initCameraButton() {
        Button cameraButton = findViewById(R.id.camera);
        // When GalnenorApp's device check is true, the camera button is removed and only the
        // gallery button remains.
        if (GalnenorApp.isMC33xZebra()) {
            cameraButton.setVisibility(View.GONE);
        } else {
            cameraButton.setOnClickListener(v -> {
                photoViewManager.openCamera();
            });
        }
    }

    private void initGalleryButton() {
        Button galleryButton = findViewById(R.id.gallery);
        galleryButton.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // This request code must match the one onActivityResult tests for gallery results.
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 147852380);
        });
    }

    private void save() {
        // Nothing is saved and the screen stays open if nothing changed or a required field is
        // empty. An unchanged record can therefore only be left through back or home.
        if (isDirty() && areMandatoryFieldsFilled()) {
            vm.save(textEditText, reportedAtKmEdit, noteEditText, statusSpinner, photoViewManager);
            Intent data = new Intent();
            // The updated record goes back under the "mangel" key, the same key
            // MangelViewModel.init reads.
            data.putExtra("mangel", vm.getMangel());
            setResult(RESULT_OK, data);
            finish();
        }
    }
    private boolean areMandatoryFieldsFilled() {
        // The km is checked only while its wrapper is visible, which means only for vehicle
        // devices, and then only if the system info requires a km for defects.
        if (findViewById(R.id.akt_km_wrapper).getVisibility() == View.VISIBLE) {
            boolean isKmRequired = app.getSystemInfo().isDefectKmRequired();
            if (isKmRequired) {
                // An empty km field gets focus, a toast and a fail tone, and the method then
                // returns false. A field holding only spaces counts as filled, because the text is
                // compared with "" unchanged.
                if (Objects.equals(reportedAtKmEdit.getText().toString(), "")) {
                    reportedAtKmEdit.requestFocus();
                    Toaster.show(this, getString(R.string.field_cannto_be_empty) + "\n"
                            + getString(R.string.addition) + " " + getString(R.string.at_km_reading));
                    Player.play(Tones.FAIL, this);
                }
                return !Objects.equals(reportedAtKmEdit.getText().toString(), "");
            }
        }
        return true;
    }

    /**
     * Returns true if any input values has been changed
     *
     * @return rc
     */
    @Override
    public boolean isDirty() {
        // Passes the current widgets to the view model, which compares their contents with the
        // stored record.
        return vm.isDirty(textEditText, reportedAtKmEdit, noteEditText, statusSpinner, photoViewManager);
    }

    @Override
    public void onBackButtonPressed() {
        // When there are changes, only the dialog's positive button cancels and finishes. No
        // listener is given for the negative button.
        if (isDirty()) {
            showDialog((dialog, which) -> {
                setResult(RESULT_CANCELED);
                finish();
            }, null);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key follows the same confirm-then-cancel path and returns true, so the
        // default back handling does not run as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isDirty()) {
                showDialog((dialog, which) -> {
                    setResult(RESULT_CANCELED);
                    finish();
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
        // The action-bar home item behaves like back: it asks for confirmation if the record is
        // dirty, then finishes with RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            if (this.isDirty()) {
                showDialog((dialog, which) -> {
                    setResult(RESULT_CANCELED);
                    finish();
                }, null);
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onUpButtonPressed() {
        // Always returns false; the home item is handled in onOptionsItemSelected.
        return false;
    }


    @Override
    public void showDialog(DialogInterface.OnClickListener positiveButtonClickListener, DialogInterface.OnClickListener negativeButtonClickListener) {
        new CancelChangesDialog(this, positiveButtonClickListener, negativeButtonClickListener).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are matched by request code and RESULT_OK only, so a cancelled capture or pick
        // is ignored. A gallery result also needs non-null data, because its Uri is read from it.
        if (requestCode == 147852369 && resultCode == RESULT_OK) {
            photoViewManager.addCapturedImage();
        } else if (requestCode == 147852380 && resultCode == RESULT_OK && data != null) {
            photoViewManager.addGalleryImage(data.getData(), getContentResolver());
        }
    }
}
