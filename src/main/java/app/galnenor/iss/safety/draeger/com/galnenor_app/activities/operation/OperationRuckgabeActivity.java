/*
 * Screen that records the return of an operation's devices with a return reason and, optionally, a
 * new location. onCreate builds an OperationRuckgabeViewModel from the intent and wires the end
 * button. It then preselects the return reason saved in local settings and shows either the fixed
 * place or an editable location picker. The end button checks the reason and whether the devices
 * may move to the chosen place. It then saves, clears OperationViewModel's static lists and
 * returns to the main activity.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.operation;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.EditsManager;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.ReturnReasonsAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.AutoCompleteDropDown;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.StandortsGroupLayout;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ReturnReason;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.Objects;

public class OperationRuckgabeActivity extends Activity {
    private GalnenorApp app;
    private LinearLayout standortGroup;
    private StandortsGroupLayout standortsGroupLayout;
    private EditsManager edits;
    private AutoCompleteDropDown reasonAutocomplete;
    private CheckBox noChange;
    private OperationRuckgabeViewModel viewModel;

    /**
     * The order matters: the view model must exist before the reason list and place checks read
     * from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operation_ruckgabe);
        app = (GalnenorApp) getApplication();
        initViewModel();
        initEndButton();
        initReturnReason();
        checkFixedPlace();
        initCheckbox();
    }

    private void initViewModel() {
        viewModel = new OperationRuckgabeViewModel(app);
        viewModel.init(getIntent());
    }

    private void hideAllPlaces() {
        standortGroup.setVisibility(View.GONE);
        edits.clearStandortRows();
    }

    /**
     * Matches the stored reason on full text; the loop does not break, so if several match, the
     * last one is selected.
     */
    private void initReturnReason() {
        SharedPreferences prefs = getSharedPreferences("local_settings", MODE_PRIVATE);
        String returnReason = prefs.getString("operation_return_reason", null);
        if (returnReason != null) {
            for (ReturnReason reason : viewModel.getReturnReasons()) {
                if (Objects.equals(reason.getFullText(), returnReason)) {
                    viewModel.setSelectedReturnReason(reason);
                }
            }
        }
        initListReasons();
    }

    private void initListReasons() {
        reasonAutocomplete = findViewById(R.id.reason_autocomplete);
        ReturnReasonsAdapter autCompleteAdapter = new ReturnReasonsAdapter(this, R.layout.return_reason_row, viewModel.getReturnReasons());
        reasonAutocomplete.setAdapter(autCompleteAdapter);
        if (viewModel.getSelectedReturnReason() != null) {
            reasonAutocomplete.setText(viewModel.getSelectedReturnReason().getText());
        }

        // Enter, Tab and D-pad center confirm the typed text and consume the event. Empty text
        // leaves the current selection alone. Text that matches no reason clears the selection and
        // shows a not-found message.
        reasonAutocomplete.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_TAB:
                    case KeyEvent.KEYCODE_ENTER:
                        String typedText = reasonAutocomplete.getText().toString();
                        if (!typedText.isEmpty() && !tryAddReturnReasonByText(autCompleteAdapter, typedText)) {
                            viewModel.setSelectedReturnReason(null);
                            Toaster.show(this, getString(R.string.search_data_not_found, typedText));
                        }
                        return true;
                }
            }
            return false;
        });
        reasonAutocomplete.setOnItemClickListener((parent, view, position, id) -> {
            viewModel.setSelectedReturnReason((ReturnReason) reasonAutocomplete.getAdapter().getItem(position));
        });
    }

    /**
     * Compares toString of each adapter item with the typed text, ignoring case; the first match
     * is selected and the dropdown is closed.
     */
    private boolean tryAddReturnReasonByText(ReturnReasonsAdapter autCompleteAdapter, String typedText) {
        for (int i = 0; i < autCompleteAdapter.getCount(); i++) {
            ReturnReason reason = autCompleteAdapter.getItem(i);
            if (reason != null && typedText.equalsIgnoreCase(reason.toString())) {
                viewModel.setSelectedReturnReason(reason);
                reasonAutocomplete.dismissDropDown();
                return true;
            }
        }
        return false;
    }

    /**
     * With a fixed place no location picker is built, so standortGroup stays null; the end button
     * and checkbox check for this.
     */
    private void checkFixedPlace() {
        if (viewModel.getFixedPlace() == null) {
            initPlaces();
        } else {
            findViewById(R.id.fixed_place).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.fixed_place)).setText(viewModel.getFixedPlace().getBezeich());
        }
    }

    private void initPlaces() {
        Device device = new Device();
        standortGroup = findViewById(R.id.standort_group_layout);
        standortsGroupLayout = new StandortsGroupLayout(this, standortGroup, device, null, null, false, true, 7, true);
        edits = standortsGroupLayout.getEditsManager();
    }

    /**
     * The place is read only while the location group is visible; ticking "no change" hides it, so
     * place stays null.
     */
    private void initEndButton() {
        ((Button) findViewById(R.id.end_button)).setOnClickListener(v -> {
            if (isEntryValid()) {
                Place place = null;
                if (standortGroup != null && standortGroup.getVisibility() == View.VISIBLE) {
                    place = standortsGroupLayout.getLastPlace();
                }
                if (!viewModel.canRelocateReturnedDevicesTo(noChange.isChecked(), place)) {
                    Toaster.show(this, getString(R.string.change_location_not_allowed));
                    Player.play(Tones.FAIL, this);
                    return;
                }
                // Saves only after the relocation check passes; a refused move plays a fail tone
                // and keeps the screen open.
                viewModel.save(noChange.isChecked(), place);
                OperationViewModel.clearStaticArrays();
                GalnenorApp.redirectToMainActivity(this);
                finish();
            } else if (viewModel.getSelectedReturnReason() == null) {
                Toaster.show(this, getString(R.string.entry_not_available));
                Player.play(Tones.FAIL, this);
            }
        });
    }

    /**
     * Ticking hides the location rows and clears them; unticking shows the group again. With a
     * fixed place the checkbox does not change the view.
     */
    private void initCheckbox() {
        noChange = findViewById(R.id.no_change);
        noChange.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked && viewModel.getFixedPlace() == null) {
                hideAllPlaces();
            } else if (viewModel.getFixedPlace() == null) {
                standortGroup.setVisibility(View.VISIBLE);
            }
        });
    }

    private boolean isEntryValid() {
        // Replaces any earlier selection with the object the dropdown resolves from its current
        // content, so the value saved is whatever the field shows at the end.
        viewModel.setSelectedReturnReason((ReturnReason) reasonAutocomplete.retrieveObject());
        if (viewModel.getSelectedReturnReason() == null) {
            Toaster.show(this, getString(R.string.entry_not_available));
            reasonAutocomplete.requestFocus();
            return false;
        }
        return true;
    }

    @Override
    @Deprecated
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home item acts as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The scanned barcode fills the location field, and a simulated Enter runs the layout's
        // key handling. Both request codes act only on RESULT_OK.
        if (requestCode == 999999661 && resultCode == RESULT_OK) {
            String barcode = data.getStringExtra("SCAN_RESULT");
            standortsGroupLayout.getStandortBarcode().setText(barcode);
            standortsGroupLayout.getStandortBarcode().focus();
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        } else if (requestCode == 278978989) {
            if (resultCode == RESULT_OK) {
                String barcode = data.getStringExtra("SCAN_RESULT");
                standortsGroupLayout.getStandortBarcode().setText(barcode);
                standortsGroupLayout.getStandortBarcode().focus();
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            }
        }
    }
}
