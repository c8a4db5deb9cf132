/*
 * Lists the devices of the app's current run card, shows how many are finished, and lets the user
 * pick one by barcode or from suggestions. The run card's reason decides what a pick does: reason
 * 1 starts a test in TestActivity, asking first if the device is already finished, while reason 0
 * opens LocationSwapActivity. Both paths look the device up by id, pass it as an extra with the
 * startedFromLaufkarte flag and finish this activity. The list adapter shares the device list and
 * reports count changes so the progress title is rebuilt. A menu action deletes the whole run card
 * and returns to criteria selection.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.criteria.CriteriaActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.test.TestActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters.LaufkarteDeviceSearchAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.TestSetWrapper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.LaufkarteItemAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.TestSetComponent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.LaufkarteDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.LaufkarteDeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrufanlassDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.LaufkarteDevice;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Prufanlass;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.YesNoDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

import java.util.ArrayList;
import java.util.List;

public class LaufkarteActivity extends Activity {
    /**
     * Extra key set to true when TestActivity or LocationSwapActivity is started from here.
     */
    public static final String STARTED_FROM_LAUFKARTE_INTENT = "startedFromLaufkarte";
    private List<LaufkarteDevice> devices = new ArrayList<>();//from list to test
    /**
     * Test occasion of the run card; its Bezeich is used to find the matching occasion for each
     * device's modul, art and typ IDs.
     */
    private Prufanlass selectedPrufanlass;
    private Searcher searcher;
    /**
     * Created empty by initSets and iterated by createTestSets.
     */
    private ArrayList<TestSetComponent> testSetsComponents;
    private GalnenorApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_laufkarte);

        app = (GalnenorApp) getApplication();

        LaufkarteDeviceDAO laufkarteDeviceDAO = new LaufkarteDeviceDAO(app);
        devices = laufkarteDeviceDAO.findByLaufkarte();
        PrufanlassDAO prufanlassDAO = new PrufanlassDAO(app);
        selectedPrufanlass = prufanlassDAO.find(app.getLaufkarte().getTestId());
        // Runs after devices and selectedPrufanlass are loaded, since this method and initList
        // read them.
        initProgressText();
        initList();
        initSearcher();
    }

    /**
     * Recounts on every call, from onCreate and from the adapter's count-change listener. With
     * reason 1, finished devices are also split by Funktion value 1 or 0 (other values count in
     * neither) and shown in a freshly inflated custom action bar view. Otherwise the title shows
     * only finished and total. For example, 5 devices with 3 finished (2 of Funktion 1 and 1 of
     * Funktion 0) give func 2, non_func 1 and (3/5) under reason 1, or the button label followed
     * by 3/5 under reason 0.
     */
    private void initProgressText() {
        View customTextView = getLayoutInflater().inflate(R.layout.title_laufkarte, null);
        ActionBar actionBar = getActionBar();
        int finished = 0;
        int funcFinished = 0;
        int nonFuncFinished = 0;
        for (LaufkarteDevice device : devices) {
            if (isDeviceFinished(device)) {
                finished++;
                if (app.getLaufkarte().getReason()== 1) {
                    if (device.getFunktion()==(short)1) {
                        funcFinished++;
                    } else if (device.getFunktion()==(short)0) {
                        nonFuncFinished++;
                    }
                }
            }
        }
        if (null != actionBar
                && app.getLaufkarte().getReason()==(short)1) {

            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(customTextView);
            View customActionBarView = actionBar.getCustomView();
            ((TextView) customActionBarView.findViewById(R.id.func))
                    .setText(Integer.toString(funcFinished));
            ((TextView) customActionBarView.findViewById(R.id.non_func))
                    .setText(Integer.toString(nonFuncFinished));
            ((TextView) customActionBarView.findViewById(R.id.all_count))
                    .setText("(" + finished + "/" + devices.size() + ")");
        } else {
            this.setTitle(getString(R.string.laufkarte_button)
                    + " " + finished + "/" + devices.size()
            );
        }
    }

    /**
     * Under any reason other than 0 or 1, no device counts as finished, whatever its flag.
     */
    private boolean isDeviceFinished(LaufkarteDevice device) {
        return device.getFinished()==(short)1
                && (app.getLaufkarte().getReason()==(short)0
                || app.getLaufkarte().getReason()==(short)1);
    }

    private void initList() {
        ListView devicesListView = (ListView) findViewById(R.id.selectedDevicesList);
        devicesListView.setVerticalScrollBarEnabled(false);

        // The adapter receives the same list object, and the boolean tells it whether the reason
        // is 1.
        LaufkarteItemAdapter itemAdapter = new LaufkarteItemAdapter(this,
                R.layout.laufkarte_device_row,
                devices,
                app.getLaufkarte().getReason()==(short)1,
                selectedPrufanlass,
                this
        );

        // Rebuilds the progress title whenever the adapter reports a count change.
        itemAdapter.addCountChangeListener(this::initProgressText);
        devicesListView.setAdapter(itemAdapter);
        initSets();
    }

    private void initSets() {
        testSetsComponents = new ArrayList<>();
    }

    private void initSearcher() {
        searcher = (Searcher) findViewById(R.id.deviceSearcher);
        searcher.setAdapter(new LaufkarteDeviceSearchAdapter(this, R.layout.main_menu_list_row) {
            @Override
            protected List<LaufkarteDevice> filterByRight(List<LaufkarteDevice> deviceList) {
                return LaufkarteActivity.this.devices;
            }
        });
        searcher.setKeyListener((v, keyCode, event) -> {
            // Only key-downs of Enter, Tab or D-pad centre trigger a barcode lookup; other keys
            // and key-ups return false and get default handling.
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_ENTER
                            || keyCode == KeyEvent.KEYCODE_TAB
                            || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    )) {
                LaufkarteDevice selectedDevice = null;
                for (LaufkarteDevice laufkarteDevice : devices) {
                    // The typed text is upper-cased, but each device barcode is compared as
                    // stored; the first exact match wins.
                    String factoringCode = searcher.getText()
                            .toString().toUpperCase();
                    if (factoringCode.equals(
                            laufkarteDevice.getBarcode())) {
                        selectedDevice = laufkarteDevice;
                        break;
                    }
                }

                // A null device here produces the not-found toast. The field is cleared and the
                // key consumed whether or not a match was found.
                handleSelectedDevice(selectedDevice);
                searcher.setText("");
                return true;
            }
            return false;
        });
        searcher.setOnItemClickListener((parent, view, position, id) -> {
            // A suggestion pick skips the barcode match and uses the adapter item directly.
            LaufkarteDevice selectedDevice = (LaufkarteDevice) searcher.getAdapter().getItem(position);
            handleSelectedDevice(selectedDevice);
            searcher.setText("");
        });
    }

    /**
     * Reason 1: a finished device needs confirmation before it is tested again, an unfinished one
     * is tested at once. Reason 0: the device's location is changed. A null device shows the
     * not-found toast under any reason, and a device under any other reason does nothing.
     */
    private void handleSelectedDevice(LaufkarteDevice selectedDevice) {
        if (app.getLaufkarte().getReason() == (short) 1
                && null != selectedDevice) {
            if (selectedDevice.getFinished() == (short) 1) {
                showTestDialog(selectedDevice);
            } else {
                startTestActivity(selectedDevice);
            }
        } else if (app.getLaufkarte().getReason() == (short) 0
                && null != selectedDevice) {
            startLocationSwapActivity(selectedDevice);
        } else if (selectedDevice == null) {
            Toaster.show(this, getString(R.string.device_barcode_not_found_toast));
        }
    }

    private void startTestActivity(LaufkarteDevice laufkarteDevice) {
        Intent testActivityIntent = new Intent(this, TestActivity.class);
        DeviceDAO dao = new DeviceDAO(app);
        Device device = dao.find(laufkarteDevice.getDeviceId());
        // The device must exist with a positive LfdNr; otherwise the dev_not_found toast is shown.
        if (device != null && device.getLfdNr() > 0) {
            PrufanlassDAO pruefanlassDAO = new PrufanlassDAO(app);
            // Looks up the occasion with the run card's Bezeich for this device's modul, art and
            // typ IDs; if there is none, the test_not_found toast names the Bezeich.
            Prufanlass pruefanlass = pruefanlassDAO.findByBezeichAndMAT(
                    selectedPrufanlass.getBezeich(),
                    device.getModulId(),
                    device.getArtId(),
                    device.getTypId(),
                    false
            );
            if (pruefanlass != null) {
                testActivityIntent.putExtra("device", device);
                testActivityIntent.putExtra("prufanlass", pruefanlass);
                testActivityIntent.putExtra("note", pruefanlass.getNote());
                testActivityIntent.putExtra("testSets", createTestSets());
                testActivityIntent.putExtra(STARTED_FROM_LAUFKARTE_INTENT, true);
                startActivity(testActivityIntent);
                // Finishing removes this list from the back stack, so leaving TestActivity does
                // not return to this instance.
                finish();
            } else {
                Toaster.show(this,
                        this.getString(R.string.test_not_found,
                                selectedPrufanlass.getBezeich()
                        )
                );
            }
        } else {
            Toaster.show(this, getString(R.string.dev_not_found));
        }

    }

    private void showTestDialog(LaufkarteDevice laufkarteDevice) {
        DialogInterface.OnClickListener onNegative = (dialog, which) -> dialog.cancel();
        DialogInterface.OnClickListener onPositive = (dialog, which) -> startTestActivity(laufkarteDevice);

        // Each listener is passed in the same position as its label: onNegative with
        // R.string.negative, onPositive with R.string.positive, which starts the test.
        new YesNoDialog(this, onNegative, onPositive, getString(R.string.test_again_question), null, R.string.negative, R.string.positive).show();
    }

    private void startLocationSwapActivity(LaufkarteDevice laufkarteDevice) {
        Intent startLocationSwapIntent = new Intent(this, LocationSwapActivity.class);
        DeviceDAO dao = new DeviceDAO(app);
        Device device = dao.find(laufkarteDevice.getDeviceId());
        // Same existence rule as startTestActivity; no test occasion is looked up here.
        if (device != null && device.getLfdNr() > 0) {

            startLocationSwapIntent.putExtra("device", device);
            startLocationSwapIntent.putExtra(STARTED_FROM_LAUFKARTE_INTENT,true);
            startActivity(startLocationSwapIntent);
            finish();
        } else {
            Toaster.show(this, getString(R.string.dev_not_found));
        }
    }

    /**
     * Components without a device are skipped; each other one becomes a TestSetWrapper of its
     * device, set, parent device ID and selected occasion.
     */
    private ArrayList<TestSetWrapper> createTestSets() {
        ArrayList<TestSetWrapper> testSets = new ArrayList<>();
        for (TestSetComponent testSetsComponent: testSetsComponents) {
            if (testSetsComponent.getDevice() != null) {
                TestSetWrapper testSet = new TestSetWrapper(
                        testSetsComponent.getDevice(),
                        testSetsComponent.getMatSet(),
                        testSetsComponent.getParentDeviceId(),
                        testSetsComponent.getSelectedPrufanlass()
                );
                testSets.add(testSet);
            }
        }
        return testSets;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.laufkarte_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_remove) {
            DialogInterface.OnClickListener onNegative = (dialog, which) -> {};
            // Deletes all run card device rows and then the run card by its LfdNr, which must be
            // read before the app's run card is cleared; then criteria selection opens and this
            // activity finishes.
            DialogInterface.OnClickListener onPositive = (dialog, which) -> {
                LaufkarteDeviceDAO laufkarteDeviceDAO = new LaufkarteDeviceDAO(app);
                LaufkarteDAO laufkarteDAO = new LaufkarteDAO(app);
                laufkarteDeviceDAO.deleteAll();
                laufkarteDAO.delete(app.getLaufkarte().getLfdNr());
                app.setLaufkarte(null);
                startActivity(new Intent(this, CriteriaActivity.class));
                finish();
            };

            // Here the confirming listener comes first and pairs with R.string.positive, the
            // reverse of the order in showTestDialog.
            new YesNoDialog(this, onPositive, onNegative, getString(R.string.delete_laufkarte), null, R.string.positive, R.string.negative).show();
        } else if (id == android.R.id.home) {
            this.finish();
        }
        // The superclass result is returned for every item, including the two handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    @Deprecated
    public void onBackPressed() {
        // Back opens the main menu instead of the default action; super is not called and this
        // activity is not finished.
        Intent mainMenuIntent = new Intent(this, MainMenuActivity.class);
        startActivity(mainMenuIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For this request code with RESULT_OK, the SCAN_RESULT text goes into the searcher and
        // the searcher is focused. A synthetic Enter key-down is then dispatched, which the
        // searcher's key listener handles as a barcode lookup.
        if (requestCode== 278978989) {
            if (resultCode==Activity.RESULT_OK) {
                String streamedCode = data.getStringExtra("SCAN_RESULT");
                searcher.setText(streamedCode);
                searcher.requestFocus();
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            }
        }
    }
}
