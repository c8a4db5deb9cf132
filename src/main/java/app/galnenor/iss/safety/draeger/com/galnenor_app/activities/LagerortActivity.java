/*
 * Lets the user set the barcode and storage location of an article and save it. The article and a
 * location filter arrive as intent extras. The filter's seven place levels preselect a
 * StandortsGroupLayout, and barcodes from the external scanner or a scan result are resolved to
 * places within it. Saving copies the edited barcode and the chosen places into the article and
 * the filter, checks that the barcode is unique and that the article is not already at that
 * location, writes the article and its charges through BtLaDAO, and opens BestandeActivity with
 * the updated data. Going back asks for confirmation when the barcode or location edits differ
 * from what was loaded.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.bestande.BestandeActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.EditsManager;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.StandortsGroupLayout;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Artikel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SettingsBestandeFilter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.CancelChangesDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

import java.util.List;

public class LagerortActivity extends Activity implements ExternalScannerService.ExternalScannerDataHandler {
    private GalnenorApp app;
    private StandortsGroupLayout standortsGroupLayout;
    private EditsManager edits;
    private EditText barcodeEdit;
    /**
     * The article being edited; setPlaces and onSave change it in place before it is handed on to
     * BestandeActivity.
     */
    private Artikel artikel;
    @SuppressWarnings("FieldCanBeLocal")
    private PlaceHelper placeHelper;
    /**
     * Seeds the layout's preselected places and is overwritten with the chosen places on save,
     * then passed on.
     */
    private SettingsBestandeFilter settingsBestandeFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lagerort);
        this.app = (GalnenorApp) this.getApplication();
        this.artikel = IntentCompatEx.getSerializableExtra(this.getIntent(), "lagerortArtikel", Artikel.class);
        this.placeHelper = new PlaceHelper(this.app);

        this.settingsBestandeFilter = IntentCompatEx.getSerializableExtra(this.getIntent(), "filter", SettingsBestandeFilter.class);

        // Both run after the extras are read: initEdits dereferences the article and initPlaces
        // the filter, so the intent must carry both the lagerortArtikel and filter extras.
        initEdits();
        initPlaces();
    }

    private void initEdits() {
        this.barcodeEdit = (EditText) findViewById(R.id.bestande_barcode_edit);
        // A null barcode leaves the field empty, which isDirty and the uniqueness check treat as
        // equal to an empty string.
        if (null != this.artikel.getBarcode()) {
            this.barcodeEdit.setText(this.artikel.getBarcode());
        }
    }

    private void initPlaces() {
        LinearLayout standortGroupLine = findViewById(R.id.standort_group_layout);
        // The Device only carries the filter's seven place levels so the layout can preselect
        // them.
        Device filterDevice = new Device();
        filterDevice.setPlace1(this.settingsBestandeFilter.getPlace1());
        filterDevice.setPlace2(this.settingsBestandeFilter.getPlace2());
        filterDevice.setPlace3(this.settingsBestandeFilter.getPlace3());
        filterDevice.setPlace4(this.settingsBestandeFilter.getPlace4());
        filterDevice.setPlace5(this.settingsBestandeFilter.getPlace5());
        filterDevice.setPlace6(this.settingsBestandeFilter.getPlace6());
        filterDevice.setPlace7(this.settingsBestandeFilter.getPlace7());
        this.standortsGroupLayout = new StandortsGroupLayout(this, standortGroupLine, filterDevice, null, null, false, true, 7, false);
        // isDirty relies on this EditsManager to detect location changes.
        this.edits = standortsGroupLayout.getEditsManager();
    }

    @Override
    public void handleScannerData(List<String> data) {
        if (!data.isEmpty()) {
            String barcode = data.get(0).toUpperCase();
            Place place = null;
            // Levels are searched from 1 to 7 and the first match wins, so a barcode found at both
            // level 2 and level 5 resolves to the level 2 place; a barcode matching no level is
            // ignored without feedback.
            for (int depth = 1; depth <= 7; depth++) {
                place = this.placeHelper.getPlaceDAO(depth).findByBarcode(barcode);
                if (null != place) {
                    break;
                }
            }
            if (null != place) {
                this.standortsGroupLayout.addPlace(place);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_common_test, menu);
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save) {

            if (!this.standortsGroupLayout.isPlaceSelected()) {

                Toaster.show(this, this.getString(R.string.cant_save));
                return false;
            }
            // On success this activity stays open and BestandeActivity gets the updated article,
            // isLagerort set to true and the filter holding the chosen places. If onSave returns
            // false, control falls through to the superclass handler.
            if (onSave()) {
                Intent intent = new Intent(this, BestandeActivity.class);
                intent.putExtra("lagerortArtikel", this.artikel);
                intent.putExtra("isLagerort", true);
                intent.putExtra("filter", this.settingsBestandeFilter);
                startActivity(intent);
                return true;
            }
        } else if (id == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean onSave() {
        BtLaDAO btLaDAO = new BtLaDAO(this.app);

        // Captured before the overwrite so the uniqueness check can tell whether the barcode
        // changed. It may be null.
        String barcode = artikel.getBarcode();
        // The artikel and the filter are changed before validation, so a rejected save still
        // leaves them changed in memory, except that a non-unique barcode is put back. The location
        // check below must run after setPlaces because it tests the new location.
        artikel.setBarcode(this.barcodeEdit.getText().toString());
        setPlaces();

        // The barcode check comes first, so a duplicate barcode is reported even when the article
        // also exists at the location.
        if (isBarcodeChangedAndNotUnique(barcode, btLaDAO)) {
            Toaster.show(this, this.getString(R.string.barcode_not_unique_toast));
            artikel.setBarcode(barcode);
            return false;
        }
        // Tests the article with the new location that setPlaces just copied in.
        if (btLaDAO.checkIfArtikelExistsOnStandort(artikel)) {
            Toaster.show(this, this.getString(R.string.artikel_exists));
            return false;
        }

        // Writes happen only after both checks pass; the returned stock total then decides whether
        // the use location is marked empty.
        double totalBestand = persistArtikelAndCharges(btLaDAO);
        maybeSetEmptyVerwOrt(btLaDAO, totalBestand);

        return true;
    }

    private boolean isBarcodeChangedAndNotUnique(String barcode, BtLaDAO btLaDAO) {
        // A null original counts as empty. The database is queried only when the barcode really
        // changed, so the article's own unchanged barcode is never reported as a duplicate:
        // original A1 with field A1 gives false without a query, while original A1 with field B2
        // looks up B2.
        return !artikel.getBarcode().equals(null == barcode ? "" : barcode) && btLaDAO.checkIfBarcodeExists(artikel.getBarcode());
    }

    /**
     * Updates the artikel and its charges. Returns the total sum of inventory.
     */
    private double persistArtikelAndCharges(BtLaDAO btLaDAO) {
        btLaDAO.updateFromLagerort(artikel, true);
        List<Artikel> charges = artikel.getCharges();
        // With charges, the total is the sum of the charges' stock and the parent's own Bestand is
        // ignored, so charges of 2.0 and 3.5 give 5.5. The parent is written with the flag true,
        // each charge with false.
        if (charges != null && !charges.isEmpty()) {
            double totalBestand = 0;
            for (Artikel chargenArtikel : charges) {
                totalBestand += chargenArtikel.getBestand();
                btLaDAO.updateFromLagerort(chargenArtikel, false);
            }
            return totalBestand;
        } else {
            return artikel.getBestand();
        }
    }

    /**
     * Sets the verw. ort to "empty" when there is no inventory left. "Empty" is defined as the max value (99).
     */
    private void maybeSetEmptyVerwOrt(BtLaDAO btlaDAO, double totalBestand) {
        if (!canUpdateEmptyVerwOrt(artikel)) {
            return;
        }

        // Only a positive total keeps the current value; a zero or negative total marks the
        // location empty.
        if (totalBestand > 0) {
            return;
        }
        // "empty" is just defined as the max value.
        artikel.setVerwOrt(99);
        // A second write, after the one already made in persistArtikelAndCharges.
        btlaDAO.updateFromBestandeWithoutLog(artikel);
    }

    /**
     * Returns true if soll, mindestbestand and meldebestand are all unset.
     */
    boolean canUpdateEmptyVerwOrt(final Artikel mArtikel) {
        return null == mArtikel.getSoll() && null == mArtikel.getMindest() && null == mArtikel.getMelde();
    }

    /**
     * Copies the chosen places into the article as per-level serial numbers and into the filter as
     * Place objects. Level 1 is read through the first place's device instead of a getPlace1LfdNr
     * call like levels 2 to 7.
     */
    private void setPlaces() {
        this.artikel.setStandortNr(this.standortsGroupLayout.getPlace1().getDevice().getPlace1().getLfdNr());
        this.artikel.setStandort2(this.standortsGroupLayout.getPlace2LfdNr());
        this.artikel.setStandort3(this.standortsGroupLayout.getPlace3LfdNr());
        this.artikel.setStandort4(this.standortsGroupLayout.getPlace4LfdNr());
        this.artikel.setStandort5(this.standortsGroupLayout.getPlace5LfdNr());
        this.artikel.setStandort6(this.standortsGroupLayout.getPlace6LfdNr());
        this.artikel.setStandort7(this.standortsGroupLayout.getPlace7LfdNr());
        this.settingsBestandeFilter.setPlace1(this.standortsGroupLayout.getPlace1Object());
        this.settingsBestandeFilter.setPlace2(this.standortsGroupLayout.getPlace2Object());
        this.settingsBestandeFilter.setPlace3(this.standortsGroupLayout.getPlace3Object());
        this.settingsBestandeFilter.setPlace4(this.standortsGroupLayout.getPlace4Object());
        this.settingsBestandeFilter.setPlace5(this.standortsGroupLayout.getPlace5Object());
        this.settingsBestandeFilter.setPlace6(this.standortsGroupLayout.getPlace6Object());
        this.settingsBestandeFilter.setPlace7(this.standortsGroupLayout.getPlace7Object());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scanner data reaches handleScannerData only between this registration and the
        // unregistration in onPause.
        this.app.getExternalScannerService().registerExternalScanner(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.app.getExternalScannerService().unregisterExternalScanner(this);
    }

    @Override
    @Deprecated
    public void onBackPressed() {
        if (isDirty()) {
            // Confirming the dialog performs the default back action; with no changes it happens
            // at once.
            DialogInterface.OnClickListener onPositive = (dialog, which) -> super.onBackPressed();
            new CancelChangesDialog(this, onPositive, null).show();
        } else {
            super.onBackPressed();
        }
    }

    private boolean isDirty() {
        String barcode = this.artikel.getBarcode();
        // Same null-as-empty rule as the uniqueness check, so a null barcode with an empty field
        // is not dirty.
        if (!(null == barcode ? "" : barcode).equals(this.barcodeEdit.getText().toString())) {
            return true;
        }
        return edits.isDirty();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For this request code with RESULT_OK, the SCAN_RESULT text goes into the location
        // barcode field. The field is focused and a synthetic Enter key-down is dispatched, so the
        // field handles the text as if it had been typed.
        if (requestCode == 278978989) {
            if (resultCode == Activity.RESULT_OK) {
                String streamedCode = data.getStringExtra("SCAN_RESULT");
                this.standortsGroupLayout.getStandortBarcode().setText(streamedCode);
                this.standortsGroupLayout.getStandortBarcode().focus();
                this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            }
        }
    }
}
