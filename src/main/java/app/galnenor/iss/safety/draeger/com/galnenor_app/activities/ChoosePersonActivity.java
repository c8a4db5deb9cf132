/*
 * Lets the user pick a person by typing, choosing an autocomplete suggestion, scanning a barcode
 * or touching an NFC tag, then forwards to the next step of the issue or return flow. Scanner
 * results and NFC tag ids are written into the search field and followed by a synthetic ENTER key,
 * so they pass through the same key listener as typed text. redirectToNextScreen uses the person's
 * own place UUID or a local preference to decide whether a place is attached or must be chosen
 * first. NFC foreground dispatch is enabled in onResume and disabled in onPause, and
 * nfcDispatchEnabled records whether enabling succeeded.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.choose_abholer.ChooseAbholerActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.choose_location.ChooseLocationActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_choose.CommonChooseActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device_summary.DevicesSummaryActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters.PersonSearchAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.ScannerButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.StringConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChoosePersonActivity extends Activity {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChoosePersonActivity.class);

    /**
     * Request code given to the scanner button so onActivityResult can recognise the scanner's
     * result.
     */
    private static final int PERSON_BARCODE_REQUEST_CODE = 912774123;

    private Searcher searcher;
    /**
     * Flow flag passed unchanged to every following activity under the "ausgabe" key.
     */
    private boolean ausgabe;
    private NfcAdapter nfcAdapter;
    private PendingIntent nfcIntent;
    private GalnenorApp application;

    /**
     * Set only when enableForegroundDispatch succeeded, so onPause disables dispatch only after a
     * successful enable.
     */
    private boolean nfcDispatchEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_person);
        application = (GalnenorApp) getApplication();
        // A missing "ausgabe" extra counts as true.
        ausgabe = getIntent().getBooleanExtra("ausgabe", true);
        this.initNFC();
        initSearcher();
        // The soft keyboard stays hidden even though the search field takes focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        searcher.requestFocus();
    }

    private void initNFC() {
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // On devices without NFC the adapter is null and nfcIntent stays null; onResume and
        // onPause then skip all dispatch calls.
        if (nfcAdapter == null) {
            return;
        }
        // The pending intent targets this same activity with SINGLE_TOP, so a tag read while it is
        // on top arrives in onNewIntent instead of starting a new instance.
        Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = 0;
        // From Android 12 a PendingIntent must state its mutability; FLAG_MUTABLE lets the system
        // add the tag extras when it fills in the intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        nfcIntent = PendingIntent.getActivity(this, 0, intent, flags);
    }

    private void initSearcher() {
        ScannerButton scannerButton = (ScannerButton) findViewById(R.id.scanner);
        scannerButton.setSpecialRequestCode(PERSON_BARCODE_REQUEST_CODE);

        searcher = (Searcher) findViewById(R.id.personSearcher);
        searcher.setAdapter(new PersonSearchAdapter(this, R.layout.main_menu_list_row, true));
        // On key-down of DPAD_CENTER, TAB or ENTER the field's text is looked up: a person with a
        // first name is announced and forwarded, a person without a first name gets the sync-off
        // message, and no match gets an error toast plus the fail tone. The field is cleared and
        // the key consumed in all three cases; other keys pass through.
        searcher.setKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_TAB || keyCode == KeyEvent.KEYCODE_ENTER)) {
                // ++++++++++++++ searching by full text +++++++++
                String fullBarcode = searcher.getText().toString().toUpperCase();
                Person person = searcher.searchPerson(fullBarcode);
                if (person != null && person.getVorname() != null) {
                    Toaster.show(ChoosePersonActivity.this, person.getFullName());
                    redirectToNextScreen(person);
                } else if (person != null && person.getVorname() == null) {
                    Toaster.show(ChoosePersonActivity.this, getString(R.string.person_synch_off));
                } else {
                    Toaster.show(ChoosePersonActivity.this, getString(R.string.barcode_not_available) + ": " + fullBarcode);
                    Player.play(Tones.FAIL, ChoosePersonActivity.this);
                }
                searcher.setText("");
                return true;
            }
            return false;
        });
        // Picking a suggestion forwards the person directly, without the first-name check the key
        // listener applies.
        searcher.setOnItemClickListener((adapterView, view, position, id) -> {
            Person person = (Person) searcher.getAdapter().getItem(position);
            redirectToNextScreen(person);
            searcher.setText("");
        });
        searcher.requestFocus();
    }

    public void redirectToNextScreen(Person person) {
        SharedPreferences prefs = application.getSharedPreferences("local_settings", MODE_PRIVATE);
        // 0: fixed place from local file, 1: no place, 2: choose the place
        int selectedPalcePerPerson = prefs.getInt("ausgabePerPersonPlaceOptionsSA", 2);
        // A place UUID stored on the person takes precedence over the place setting; after that,
        // setting 0 loads a fixed place, 1 sends no place and 2 opens place selection, while any
        // other value leads to no navigation at all.
        if (person.getAusgabeUUID() != null) {
            PlaceHelper placeHelper = new PlaceHelper(application);
            Place place = placeHelper.findPlaceByUUID(person.getAusgabeUUID());
            redirectToOtherActivity(person, place, prefs);
        } else if (selectedPalcePerPerson == 0) {
            PlaceHelper placeHelper = new PlaceHelper(application);
            // The fixed place is read from the local file named by this key through PlaceHelper.
            Place place = placeHelper.loadPlaceFromLocalFile("ausgabePerPersonFixedLocationFileSA");
            redirectToOtherActivity(person, place, prefs);
        } else if (selectedPalcePerPerson == 1) {
            redirectToOtherActivity(person, null, prefs);
        } else if (selectedPalcePerPerson == 2) {
            redirectToChooseLocationActivity(person);
        }
    }

    private void redirectToOtherActivity(Person person, Place place, SharedPreferences prefs) {
        Intent intent;
        // With the abholer option set (default false) the next screen is ChooseAbholerActivity;
        // otherwise CommonChooseActivity is told to continue with DevicesSummaryActivity.
        boolean showAbholer = prefs.getBoolean("abholerPerPersonSelectionSA", false);
        if (showAbholer) {
            intent = new Intent(this, ChooseAbholerActivity.class);
        } else {
            // directly navigate to the next screen with the details for the selected Action (Ausgabe/ Rückgabe)
            intent = new Intent(this, CommonChooseActivity.class);
            intent.putExtra("nextClass", DevicesSummaryActivity.class);
        }
        intent.putExtra("selectedPerson", person);
        intent.putExtra("ausgabe", ausgabe);
        // The place extra is added only when a place exists, so it is absent for setting 1 and for
        // a lookup that found nothing.
        if (place != null) {
            intent.putExtra("selectedPlace", place);
        }
        startActivity(intent);
    }

    private void redirectToChooseLocationActivity(Person person) {
        Intent intent = new Intent(this, ChooseLocationActivity.class);
        intent.putExtra("selectedPerson", person);
        intent.putExtra("ausgabe", ausgabe);
        intent.putExtra("showFavourites", true);
        // Tells ChooseLocationActivity which class it was opened from.
        intent.putExtra("sourceClass", this.getClass());
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful scan from this activity's scanner is handled; a cancelled scan is
        // ignored.
        if (requestCode == PERSON_BARCODE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            String barcode = intent.getStringExtra("SCAN_RESULT");
            searcher.setText(barcode);
            searcher.requestFocus();
            // The synthetic ENTER goes to the focused search field, which runs the same
            // key-listener lookup as a manual entry.
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * enables the NFC foreground dispatch to process NFC tags while activity is front most
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            try {
                // Passing null filters and tech lists makes this activity receive every discovered
                // tag while it is in the foreground.
                nfcAdapter.enableForegroundDispatch(this, nfcIntent, null, null);
                nfcDispatchEnabled = true;
            } catch (IllegalStateException e) {
                // enable dispatch is only allowed if activity is frontmost --> don't know if activity is frontmost --> disable if it would throw an exception
                nfcDispatchEnabled = false;
            }
        }
    }

    /**
     * disables the NFC foreground dispatch to process NFC tags if activity is paused
     */
    @Override
    protected void onPause() {
        if (nfcAdapter != null && nfcDispatchEnabled) {
            try {
                nfcAdapter.disableForegroundDispatch(this);
            } catch (IllegalStateException e) {
                LOGGER.warn(e.getMessage());
            } finally {
                // The flag is cleared even if disabling throws, so the next onResume starts from a
                // known state.
                nfcDispatchEnabled = false;
            }
        }
        // Dispatch is disabled before super.onPause, while the activity is still in the
        // foreground.
        super.onPause();
    }

    /**
     * processes NFC intents and searches the person by the id of the discovered tag
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        // Intents without an action are ignored.
        if (action == null) return;

        if (action.equals(NfcAdapter.ACTION_TAG_DISCOVERED) || action.equals(NfcAdapter.ACTION_TECH_DISCOVERED)
                || action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
            processNFCIntent(intent);
        }
    }

    private void processNFCIntent(Intent intent) {
        // The tag's id bytes become a hex string that goes into the search field; the key listener
        // upper-cases it, so the converter's letter case does not affect the lookup.
        Tag tag = IntentCompatEx.getParcelableExtra(intent, NfcAdapter.EXTRA_TAG, Tag.class);
        if (tag != null) {
            byte[] tagIdByteArray = tag.getId();
            String hexId = StringConverter.byteArrayToHexString(tagIdByteArray);

            searcher.setText(hexId);
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        }
    }
}
