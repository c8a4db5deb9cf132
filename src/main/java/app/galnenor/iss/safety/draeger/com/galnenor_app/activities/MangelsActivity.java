/*
 * Shows the logged-in user's defect entries (Mangel records) in a list and narrows it from typed,
 * chosen or scanned barcodes. Every path keeps one shared list, `mangels`, in place, then
 * refreshes the count label and calls notifyChange on the adapter built over it. processBarcode
 * tries a device barcode first, then a defect number among the shown entries, then a free-text
 * field search. A device linked to a place lists defects for that place and all its sub-places.
 * The checkbox state goes to every MangelDAO query, and changing it rebuilds the list and adapter.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.MangelsAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AbstractDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MangelDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.UserDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Mangel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SearchableObjectInSearcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.User;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.List;
import java.util.Objects;

public class MangelsActivity extends Activity implements ExternalScannerService.ExternalScannerDataHandler {

    private GalnenorApp app;
    private User loggedUser;
    private MangelDAO mangelDAO;
    private PlaceHelper placeHelper;

    /**
     * Shared with the adapter: only fillMangelsList assigns a new list, and every other path
     * clears and refills this same object.
     */
    private List<Mangel> mangels;

    private ListView availableMangelsList;
    private CheckBox checkBox;
    private Searcher searcher;
    private MangelsAdapter adapter;

    /**
     * Set by checkDeviceIsPlace and read by processBarcode right after it; true means the list was
     * already filled from the place's sub-places.
     */
    private boolean isVehicle;
    /**
     * Lets onResume skip its reload on the first resume, because onCreate has just filled the
     * list.
     */
    private boolean firstRender = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mangels);
        this.app = (GalnenorApp) getApplication();
        this.mangelDAO = new MangelDAO(app);
        // The stored logged-user id is cast to int for the lookup, and this user is passed to
        // every defect query.
        this.loggedUser = new UserDAO(this.app).find((int) app.getSystemInfo().getLoggedUserId());
        placeHelper = new PlaceHelper(this.app);
        this.checkBox = findViewById(R.id.mangel_checkbox);
        // The checkbox is set before the listener is attached, so this does not start a reload; it
        // must be set before initAvailableMangelsList, whose query reads it.
        checkBox.setChecked(false);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                fillMangelsList();
            }
        });
        initAvailableMangelsList();
        initSearcher();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!firstRender) {
            mangels.clear();
            // Reloads when coming back, for example from MangelDeviceActivity, so changes made
            // there appear here.
            mangels.addAll(mangelDAO.findByPersonOrOrganisation(this.loggedUser, checkBox.isChecked()));
            adapter.notifyChange();
            TextView itemCount = findViewById(R.id.mangel_count);
            itemCount.setText(getString(R.string.quantity) + ": " + mangels.size());
        }
        // Registered on each resume and removed in onPause, so scans reach handleScannerData only
        // while this screen is in front.
        app.getExternalScannerService().registerExternalScanner(this);
        firstRender = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.getExternalScannerService().unregisterExternalScanner(this);
    }

    private void initAvailableMangelsList() {
        this.availableMangelsList = findViewById(R.id.mangels_list_view);
        fillMangelsList();
    }

    /**
     * Unlike the other refresh paths, this replaces both the list and the adapter instead of
     * refilling the existing list.
     */
    private void fillMangelsList(){
        this.mangels = this.mangelDAO.findByPersonOrOrganisation(this.loggedUser, checkBox.isChecked());
        TextView itemCount = findViewById(R.id.mangel_count);
        itemCount.setText(getString(R.string.quantity) + ": " + mangels.size());
        this.adapter = new MangelsAdapter(this, R.layout.mangel_list_item, this.mangels);
        this.availableMangelsList.setAdapter(this.adapter);
    }

    @Override
    public void handleScannerData(List<String> scannerData) {
        // Only the first scanned value is used, uppercased before the device lookup.
        if(!scannerData.isEmpty()){
            String barcode = scannerData.get(0).toUpperCase();
        Device device = new DeviceDAO(app).findByBarcode(barcode);
            if(device != null){
                mangels.clear();
                // The list is replaced even when the device has no defects, which leaves it empty;
                // processBarcode shows "not found" in that case instead.
                mangels.addAll(mangelDAO.findByDevice(device.getLfdNr(), loggedUser, checkBox.isChecked()));
                TextView itemCount = findViewById(R.id.mangel_count);
                itemCount.setText(getString(R.string.quantity) + ": " + mangels.size());
                adapter.notifyChange();
            }else{
                Toaster.show(this, getString(R.string.search_data_not_found, barcode));
                Player.play(Tones.FAIL, this);
            }
        }
    }

    private void initSearcher() {
        searcher = this.findViewById(R.id.deviceSearcher);

        searcher.setKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of ENTER, TAB or DPAD_CENTER runs a search and is consumed;
                // other keys return false so the field still handles normal typing.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB
                            || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                        processBarcode(searcher.getText().toString().toUpperCase());
                        return true;
                    }
                }
                return false;
            }

        });
        searcher.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                /**
                 * Handles a search chosen from the searcher suggestions:
                 * a device suggestion is searched by its barcode,
                 * any other suggestion by its text.
                 */
                if (searcher.getAdapter().getItem(i).getClass() == Device.class) {
                    Device tempDevice = (Device) searcher.getAdapter().getItem(i);
                    if (tempDevice.getBarcode() != null) {
                        processBarcode(tempDevice.getBarcode().toUpperCase());
                    }
                } else {
                    processBarcode(searcher.getAdapter().getItem(i).toString().toUpperCase());
                }
            }
        });
        searcher.requestFocus();
    }

    private void processBarcode(String barcode) {
        // Empty input restores the unfiltered list for the current checkbox state.
        if (!barcode.isEmpty()){
            SearchableObjectInSearcher device = tryToFind(new DeviceDAO(app), barcode);
            if (device == null) {
                // With no matching device, numeric input is treated as a defect number and looked
                // up only among the entries on screen. For example, "0042" parses to 42 and passes
                // this check, but is compared as the text "0042".
                if (isNumber(barcode) != -1) {
                    Intent intent = new Intent(this, MangelDeviceActivity.class);
                    boolean not_found = false;
                    for (int i = 0; i < mangels.size(); i++) {
                        if (mangels.get(i).getMangelNumber() != null) {
                            if (Objects.equals(mangels.get(i).getMangelNumber(), barcode)) {
                                // Each match overwrites the extra, so with duplicate numbers the
                                // last matching entry is opened.
                                intent.putExtra("mangel", mangels.get(i));
                                not_found = true;
                            }
                        }
                    }
                    if (not_found) {
                        // The search is cleared and the list reloaded before the detail screen
                        // opens, so the full list is back on return.
                        searcher.setText("");
                        mangels.clear();
                        mangels.addAll(mangelDAO.findByPersonOrOrganisation(this.loggedUser, ((CheckBox) findViewById(R.id.mangel_checkbox)).isChecked()));
                        startActivity(intent);
                    } else {
                        notFound();
                    }
                } else {
                    // Non-numeric input searches other defect fields; the current list is kept
                    // when nothing matches.
                    List<Mangel> foundMangels = mangelDAO.findByOtherFields(barcode, loggedUser, checkBox.isChecked());
                    if (foundMangels.size() > 0) {
                        this.mangels.clear();
                        this.mangels.addAll(foundMangels);
                    } else {
                        notFound();
                    }
                }
            } else {
                Device tempDevice = (Device) device;
                checkDeviceIsPlace(tempDevice);
                // When the device is a place, checkDeviceIsPlace has already filled the list, so
                // it is not searched by device here.
                if (!isVehicle) {
                    List<Mangel> foundMangels = mangelDAO.findByDevice(tempDevice.getLfdNr(), loggedUser, checkBox.isChecked());
                    if(foundMangels.size() > 0) {
                        this.mangels.clear();
                        this.mangels.addAll(foundMangels);
                    }else{
                        notFound();
                    }
                }
            }
            TextView itemCount = findViewById(R.id.mangel_count);
            itemCount.setText(getString(R.string.quantity) + ": " + mangels.size());
            adapter.notifyChange();
        }else{
            this.mangels.clear();
            this.mangels.addAll(mangelDAO.findByPersonOrOrganisation(this.loggedUser, this.checkBox.isChecked()));
            TextView itemCount = findViewById(R.id.mangel_count);
            itemCount.setText(getString(R.string.quantity) + ": " + mangels.size());
            adapter.notifyChange();
        }
    }

    private void notFound(){
        // The message reads the search text before it is cleared on the last line, so the failed
        // input is shown.
        Toaster.show(this, getString(R.string.search_data_not_found, searcher.getText().toString()));
        Player.play(Tones.FAIL, this);
        searcher.setText("");
    }

    /**
     * Returns the parsed value, or -1 for anything that is not an optional minus sign followed by
     * digits. For example, "12a" gives -1 and "007" gives 7. The caller only compares the result
     * with -1.
     */
    public int isNumber(String barcode) {
        int p = -1;
        if (barcode.matches("-?\\d+")) {
            try {
                p = Integer.parseInt(barcode);
            } catch (NumberFormatException e) {
                // too long for an int
                return -1;
            }
            return p;
        } else
            return p;
    }

    /**
     * The DAO result is cast to SearchableObjectInSearcher; null means no object has this barcode.
     */
    private SearchableObjectInSearcher tryToFind(AbstractDAO DAO, String barcode) {
        SearchableObjectInSearcher result = (SearchableObjectInSearcher) DAO.findByBarcode(barcode);
        if (result != null) {
            return result;
        }
        return null;
    }

    /**
     * Looks up a place by the device's id. When one exists, the list becomes the defects matching
     * the device number, followed by each sub-place's defects in sub-place order.
     */
    private void checkDeviceIsPlace(Device searchData) {
        Place place = placeHelper.searchPlaceByDevice(searchData.getId());
        if (place != null) {
            List<Place> subPlaces = placeHelper.getAllSubPlaces(place);
            this.mangels.clear();
            this.mangels.addAll(mangelDAO.findByOtherFields(searchData.getGeraetenr(), loggedUser, checkBox.isChecked()));
            for (int i = 0; i < subPlaces.size(); i++) {
                this.mangels.addAll(mangelDAO.findBySubstandorts(subPlaces.get(i), loggedUser, checkBox.isChecked()));
            }
            isVehicle = true;
        } else {
            isVehicle = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On a successful result, the returned "SCAN_RESULT" text goes into the searcher. The
        // searcher gets focus first so the synthetic ENTER press reaches its key listener, which
        // runs processBarcode.
        if (requestCode == 278978989) {
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getStringExtra("SCAN_RESULT");
                searcher.setText(result);
                searcher.requestFocus();
                dispatchKeyEvent(new KeyEvent(
                        KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            }
        }
    }

}
