/*
 * Runs the screen that gives devices to each selected person in turn, with at most one device in
 * each slot: PA, Mask, Flask, LA and CSA. A device's article number picks its slot through a fixed
 * lookup, and scanning one member of a set also tries to place the other members of that set.
 * componentHashMap holds the rows now on screen, keyed by slot. It is handed to the view model
 * whenever the person changes, the operation ends, a new group starts or the user saves, so the
 * view model can file those devices under the current person in the shared equipment list. The
 * view model keeps the person index and rebuilds a person's slots from that list by calling back
 * into chooseComponent.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.operation;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters.DeviceSearchAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.AdapterChangeListener;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.EquipmentPerson;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.YesNoDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OperationDeviceActivity extends Activity {
    public static final String PA = "PA";
    public static final String MASK = "Mask";
    public static final String FLASK = "Flask";
    public static final String LA = "LA";
    public static final String CSA = "CSA";
    /**
     * Slot key to the component now shown in that slot, at most one per key; emptied by
     * clearViews, and per key by a row's remove icon.
     */
    private final HashMap<String, OperationDeviceComponent> componentHashMap = new HashMap<>();
    /**
     * Slot key to its container; filled once in initLayouts, which must run before any
     * chooseComponent, or new rows are stored but never shown.
     */
    private final HashMap<String, LinearLayout> layoutHashMap = new HashMap<>();
    private OperationDeviceViewModel viewModel;
    private GalnenorApp app;
    private TextView personText;
    private Searcher searcher;
    private LinearLayout nextPersonButton;
    private LinearLayout newGroupButton;
    /**
     * Article number to slot key; several numbers can share one slot, e.g. "150" and "160" both
     * land in PA, and an unknown number gives null.
     */
    private static final Map<String, String> COMPONENT_KEY_MAP;

    static {
        Map<String, String> map = new HashMap<>();
        //PA
        map.put("110", PA);
        map.put("150", PA);
        map.put("160", PA);
        //Mask
        map.put("120", MASK);
        //Flask
        map.put("130", FLASK);
        map.put("1300001", FLASK);
        map.put("1300002", FLASK);
        //LA
        map.put("180", LA);
        //CSA
        map.put("140", CSA);

        COMPONENT_KEY_MAP = Collections.unmodifiableMap(map); //not modifiable
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operation_device);
        app = (GalnenorApp) getApplication();
        viewModel = new OperationDeviceViewModel(app, this);
        // init must run before initButtons and setPersonText, which read the person list and index
        // from the view model.
        viewModel.init(getIntent());

        personText = findViewById(R.id.person);

        initSearcher();
        initLayouts();
        initButtons();

        setPersonText();

        // Restores stored equipment only on a fresh start with an empty shared list that was not
        // opened for a new group; it may move the person index and switch the buttons, so it needs
        // them.
        if(OperationViewModel.equipmentList.isEmpty() && !getIntent().getBooleanExtra("newGroup", false)) {
            viewModel.checkIfExists(nextPersonButton, newGroupButton);
        }
    }


    private void initSearcher() {
        searcher = findViewById(R.id.device_search);

        // The overridden filter returns every device unchanged, so the suggestions are not
        // narrowed further.
        searcher.setAdapter(new DeviceSearchAdapter(this, R.layout.main_menu_list_row) {
            @Override
            protected List<Device> filterByRight(List<Device> devices) {
                return devices;
            }
        });

        searcher.setKeyListener((v, keyCode, event) -> {
            // Enter, Tab or D-pad center on key-down submits the upper-cased text; the handler
            // returns true to consume the key and false for any other key.
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_TAB || keyCode == KeyEvent.KEYCODE_ENTER)
                    ) {
                String text = searcher.getText().toString().toUpperCase();
                // With one match the device is returned at once; with several, a choice dialog
                // opens and the callback later adds the picked device and clears the field by
                // itself.
                Device device = searcher.searchDevice(text, false, false, (dvc) -> {
                    addDevice(dvc);
                    searcher.setText("");
                });
                if (device != null) {
                    addDevice(device);
                } else {
                    // A null result while the choice dialog is open means a pick is pending, so no
                    // not-found toast is shown.
                    if (!searcher.isMultipleDevicesDialogShowing()) {
                        Toaster.show(this, getString(R.string.device_barcode_not_found_toast));
                    }
                }
                searcher.setText("");

                return true;
            }
            return false;
        });

        searcher.setOnItemClickListener((parent, view, position, id) -> {
            // Picking a suggestion adds it directly, with no search step.
            Device device = (Device) searcher.getAdapter().getItem(position);
            if (device != null) {
                addDevice(device);
            }
            searcher.setText("");
        });

        searcher.requestFocus();
    }

    /**
     * Adds the device and the rest of its set. Passing requireSet true for sets of more than one
     * device silences the per-device toast for unknown article numbers; instead one toast appears
     * at the end if nothing could be placed.
     */
    private void addDevice(Device device) {
        List<Device> setDevices = viewModel.getSetDevices(device);
        int lastDeviceNr = device.getLfdNr();
        boolean deviceAdded = false;
        // The scanned device itself is placed first and may replace an existing component
        for (Device setDeviceItem : setDevices) {
            if (setDeviceItem.getLfdNr() == lastDeviceNr) {
                if (chooseComponent(setDeviceItem, setDevices.size() > 1, true)) {
                    deviceAdded = true;
                }
                break;
            }
        }
        // The other set members use ignoreExisting false, so they only fill empty slots: for a set
        // {7, 8, 9} with 7 scanned, 7 replaces its slot, while 8 and 9 go in only if their slots
        // are free.
        for (Device setDeviceItem : setDevices) {
            if (setDeviceItem.getLfdNr() == lastDeviceNr) {
                continue;
            }
            boolean b = chooseComponent(setDeviceItem, setDevices.size() > 1, false);
            deviceAdded = deviceAdded || b;
        }
        // An empty set adds nothing and shows no toast; a single device with an unknown number has
        // already toasted inside chooseComponent.
        if (setDevices.size() > 1 && !deviceAdded) {
            Toaster.show(this, getString(R.string.wrong_int_nr));
        }
    }

    /**
     * Returns true only when a row was created and shown. A device with no article returns false
     * silently. With ignoreExisting the old component in the slot is overwritten in the map and
     * its row removed. The view model also calls this when rebuilding a person's slots.
     */
    public boolean chooseComponent(Device device, boolean requireSet, boolean ignoreExisting) {
        if (device.getArt() == null)
            return false;

        String intNr = device.getArt().getIntNr();

        String key = COMPONENT_KEY_MAP.get(intNr);
        if (key != null) {
            if (!componentHashMap.containsKey(key) || ignoreExisting) {
                // The component keeps the current person index, so its remove icon later deletes
                // the entry of this person, even after the index moves on.
                OperationDeviceComponent component = new OperationDeviceComponent(device, LayoutInflater.from(getBaseContext()), viewModel.getPersonIndex());
                // The listener must be set before initView wires the remove icon that calls it.
                component.addCountChangeListener(createRemoveDeviceListener(key));
                component.initView();
                addComponentToLayout(component.getLayout(), key);
                componentHashMap.put(key, component);
                return true;
            }
        } else if (!requireSet) {
            Toaster.show(OperationDeviceActivity.this, getString(R.string.wrong_int_nr));
        }
        return false;
    }

    private AdapterChangeListener createRemoveDeviceListener(String key) {
        return () -> removeDevice(key);
    }

    private void addComponentToLayout(LinearLayout linearLayout, String key) {
        LinearLayout layout = layoutHashMap.get(key);
        if (layout != null) {
            layout.removeAllViews(); //Only allow one component
            // The removal happens at once but the add is posted to the view's message queue, so
            // the new row appears on a later UI pass.
            layout.post(() -> layout.addView(linearLayout));
        }
    }

    private void initLayouts() {
        layoutHashMap.put(PA, findViewById(R.id.pa));
        layoutHashMap.put(MASK, findViewById(R.id.mask));
        layoutHashMap.put(FLASK, findViewById(R.id.flask));
        layoutHashMap.put(LA, findViewById(R.id.la));
        layoutHashMap.put(CSA, findViewById(R.id.csa));
    }

    /**
     * Called from a row's remove icon after it has dropped its entry from the shared list;
     * clearing the map lets the slot take a new device and keeps canEnd and save from seeing the
     * removed one.
     */
    private void removeDevice(String key) {
        LinearLayout layout = layoutHashMap.get(key);
        if (layout != null) {
            layout.removeAllViews();
        }
        componentHashMap.remove(key);
    }

    /**
     * Each button is a LinearLayout whose icon and text child views are filled here.
     */
    private void initButtons() {
        nextPersonButton = findViewById(R.id.next_person_button);
        ImageView icon = nextPersonButton.findViewById(R.id.icon);
        TextView text = nextPersonButton.findViewById(R.id.text);
        icon.setImageResource(R.drawable.ena_user_32);
        text.setText(getString(R.string.next_person));

        newGroupButton = findViewById(R.id.new_group_button);
        icon = newGroupButton.findViewById(R.id.icon);
        text = newGroupButton.findViewById(R.id.text);
        icon.setImageResource(R.drawable.ena_user_groups_32);
        text.setText(getString(R.string.new_group));

        //At the last person offer a new group instead of the next person
        if(viewModel.getPersonIndex() == viewModel.getSelectedPersons().size() - 1) {
            nextPersonButton.setVisibility(View.GONE);
            newGroupButton.setVisibility(View.VISIBLE);
        }

        LinearLayout endButton = findViewById(R.id.end_button);
        icon = endButton.findViewById(R.id.icon);
        text = endButton.findViewById(R.id.text);
        icon.setImageResource(R.drawable.ruckgabe_32);
        text.setText(getString(R.string.reception_menu_button));

        nextPersonButton.setOnClickListener(v -> {
            // The guard keeps the index in range; the current slots are filed under this person
            // before the index moves, then the slots are rebuilt from the shared list for the next
            // person.
            if (viewModel.isNotLastPerson()) {
                viewModel.nextPerson(componentHashMap);
                clearViews();
                viewModel.fillDevicesForPerson();
                setPersonText();
            }
        });

        endButton.setOnClickListener(v -> {
            // canEnd first files the current slots and then checks that every person has a device;
            // if not, the question dialog still lets the user end.
            if (viewModel.canEnd(componentHashMap)) {
                end();
            } else {
                createDialog();
            }
        });

        newGroupButton.setOnClickListener(v -> {
            // The group is written to the database and the shared lists are cleared first; the
            // newGroup extra stops the next device screen from restoring stored equipment.
            viewModel.newGroup(componentHashMap);
            Intent intent = new Intent(this, OperationPersonActivity.class);
            intent.putExtra("eaDb", viewModel.getEaDb());
            intent.putExtra("newGroup", true);
            startActivity(intent);
        });
    }

    private void end() {
        viewModel.end();
        // end moves to the last person, so the rows are rebuilt for that person on return.
        clearViews();
        Intent intent = new Intent(this, OperationRuckgabeActivity.class);
        intent.putExtra("eaDb", viewModel.getEaDb());
        startActivity(intent);
    }

    private void createDialog() {
        // No does nothing; the dialog just closes.
        DialogInterface.OnClickListener noListener = (dialog, which) -> { };
        DialogInterface.OnClickListener yesListener = (dialog, which) -> end();
        new YesNoDialog(this, yesListener, noListener, getString(R.string.tragezeiten_next_device_question), null, R.string.positive, R.string.negative).show();
    }

    /**
     * Empties every slot and the map before a rebuild. It only hides Next at the last person and
     * never shows it again; onResume and onBackPressed do that.
     */
    private void clearViews() {
        for (Map.Entry<String, LinearLayout> entry : layoutHashMap.entrySet()) {
            entry.getValue().removeAllViews();
        }
        componentHashMap.clear();

        if(viewModel.isLastPerson()) {
            nextPersonButton.setVisibility(View.GONE);
            newGroupButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The title shows a 1-based position, e.g. index 1 of 3 persons gives "2/3"; the index must be
     * within the selected persons.
     */
    public void setPersonText() {
        personText.setText(getString(R.string.person) + ": " + viewModel.getSelectedPersons().get(viewModel.getPersonIndex()).getName());
        setTitle(getString(R.string.title_activity_devices) + " " + (viewModel.getPersonIndex() + 1) + "/" + viewModel.getSelectedPersons().size());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.operation_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        //Home/Back button
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.action_save) {
            // Status 0 is passed through to the view model's save, which then returns to the main
            // screen.
            save(0);
        } else if (id == R.id.action_cancel) {
            createDeleteOperationDialog();
        }
        // Save and cancel still fall through to the default handling after their own work.
        return super.onOptionsItemSelected(item);
    }

    @Override
    @Deprecated
    public void onBackPressed() {
        // Above the first person, Back files the current slots and steps to the previous person
        // instead of leaving; that person is never the last, so Next is shown again.
        if (viewModel.getPersonIndex() > 0) {
            viewModel.previousPerson(componentHashMap);
            setPersonText();

            nextPersonButton.setVisibility(View.VISIBLE);
            newGroupButton.setVisibility(View.GONE);

            clearViews();
            viewModel.fillDevicesForPerson();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        // Also runs on return from other screens. While no slot is filled, the rows are rebuilt
        // from the shared list, and clearViews hides Next again at the last person.
        setPersonText();

        // A non-empty map means the slots already show the current person, so no rebuild is done.
        if (componentHashMap.isEmpty()) {
            nextPersonButton.setVisibility(View.VISIBLE);

            clearViews();
            viewModel.fillDevicesForPerson();
        }

        super.onResume();
    }

    private void save(int status) {
        viewModel.save(status, componentHashMap);
        GalnenorApp.redirectToMainActivity(this);
    }

    private void createDeleteOperationDialog() {
        DialogInterface.OnClickListener noListener = (dialog, which) -> {
        };
        String message = getString(R.string.delete_operation);
        // Yes deletes all stored operation rows and clears the shared lists before returning to
        // the main screen.
        DialogInterface.OnClickListener yesListener = (dialog, which) -> {
            app.getSqLiteHelper().deleteAllOperation();
            OperationViewModel.clearStaticArrays();
            GalnenorApp.redirectToMainActivity(this);
        };

        new YesNoDialog(this, yesListener, noListener, message, null, R.string.positive, R.string.cancel).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // For these two request codes an OK result puts the scanned text into the search field,
        // focuses it and dispatches a synthetic Enter key-down, so the text goes through the same
        // path as a typed entry.
        if (requestCode == 999999661 || requestCode == 278978989) {
            if (resultCode == Activity.RESULT_OK) {
                String result = intent.getStringExtra("SCAN_RESULT");
                searcher.setText(result);
                searcher.requestFocus();
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            }
        }
    }
}
