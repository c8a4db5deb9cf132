/*
 * Shows one device's details read-only and lets the user edit the device's return defect. onCreate
 * takes the Device from the "device" extra, gives it to a DeviceInfoViewModel, fills the attribute
 * fields, then adds one MangelRow per defect. The return-defect menu entry opens
 * ReturnMangelActivity, and onActivityResult stores the Mangel it returns on the device. Back and
 * Up both end the screen with INFO_RESPONSE and hand that return defect back to the caller under
 * "returnMangel".
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device_info;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.ReturnMangelActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.mangel.MangelRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MangelDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Mangel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;

import java.util.List;

/**
 * Class responsible for the visualization of the device info layout.
 */
public class DeviceInfoActivity extends Activity {

    public static final int INFO_RESPONSE = 564214123;

    private DeviceInfoViewModel viewModel;

    private GalnenorApp app;
    private Device device;

    private static final int REQUEST_CODE = 925614123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);

        // database access
        app = (GalnenorApp) getApplication();
        // Every later step reads this device, so it must be set before the view model and the
        // fields are built.
        device = IntentCompatEx.getSerializableExtra(getIntent(), "device", Device.class);

        // This has to run before displayDeviceAttributes, which asks the view model for the last
        // test date and the next due date.
        initViewModel();

        displayDeviceAttributes();
        displayMangels();
    }

    private void initViewModel() {
        viewModel = new DeviceInfoViewModel(app);
        viewModel.init(device,getBaseContext());
    }

    /**
     * display device properties in the layout according to the device object
     */
    private void displayDeviceAttributes() {
        final EditText deviceGeranetNr = findViewById(R.id.device_identifikation);
        deviceGeranetNr.setText(device.getGeraetenr());

        final EditText deviceBarcode = findViewById(R.id.device_barcode);
        deviceBarcode.setText(device.getBarcode());

        // The flag is a Boolean, and Boolean.TRUE.equals treats null like false, so the RFID label
        // and field are only shown when the flag is explicitly true.
        final Boolean useRFID = app.getSystemInfo().getUseRFID();
        if(Boolean.TRUE.equals(useRFID)){
            final TextView barcodeLabel  = findViewById(R.id.barcode_label);
            // When RFID is in use, the barcode label is given the R.string.barcode text next to
            // the RFID row made visible below.
            barcodeLabel.setText(getString(R.string.barcode));

            final View rfidLabel = findViewById(R.id.rfid_label);
            rfidLabel.setVisibility(View.VISIBLE);

            final EditText deviceRFID = findViewById(R.id.device_rfid);
            deviceRFID.setVisibility(View.VISIBLE);
            deviceRFID.setText(device.getRFID());
        }

        final EditText deviceProducer = findViewById(R.id.device_producer);
        deviceProducer.setText(device.getHerstell());

        final EditText deviceType = findViewById(R.id.device_type);
        deviceType.setText(device.getTyp().getBezeich());

        final EditText deviceOwner = findViewById(R.id.device_owner_user);
        deviceOwner.setText(device.getBesitzer());

        final EditText devicePlace = findViewById(R.id.device_location);
        devicePlace.setText(device.getAllPlaceNames());

        final String[] placePhase = getResources().getStringArray(R.array.functional);
        final String tempFunction;

        // The functional array lists "not functional" first, as the collective change stores it:
        // a funktion of exactly 1 takes the second entry, and any other value the first.
        if (device.getFunktion() == 1) {
            tempFunction = placePhase[1].toString();
        } else {
            tempFunction = placePhase[0].toString();
        }
        final EditText functional = findViewById(R.id.device_functional);
        functional.setText(tempFunction);

        final EditText retirementDate = findViewById(R.id.device_retirement_date);
        // The retirement date is converted by DateConverter into the format of this screen's
        // locale.
        retirementDate.setText(DateConverter.getLocalFormattedDate(device.getAusgemust(), this));

        final EditText lastTestDate = findViewById(R.id.device_last_test);
        // The view model picks the latest dated test, falling back to the database when the device
        // carries no test list.
        lastTestDate.setText(viewModel.getLastTestDate());

        final EditText nextDueDate = findViewById(R.id.device_next_due_date);
        // This is the earliest next date over the device's interval entries, also computed by the
        // view model.
        nextDueDate.setText(viewModel.getFirstNextIntervalDate());

    }

    private void displayMangels() {
        final LinearLayout layout = findViewById(R.id.mangel_layout);
        // The defect list already on the device is preferred. Only a null list triggers a database
        // lookup by the device's lfdNr, so an empty list shows no rows and does not query.
        List<Mangel> mangelList = device.getMangelList();
        if (mangelList ==null) {
            MangelDAO mangelDAO = new MangelDAO(app);
            mangelList = mangelDAO.findByDevice(device.getLfdNr());
        }
        if (mangelList != null) {
            for (Mangel mangel : mangelList) {
                // Rows are added in list order, each built for this device.
                MangelRow mangelRow = new MangelRow(this, mangel, true, false, device);
                layout.addView(mangelRow);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This branch is chosen by the result code alone. The "returnMangel" it carries replaces
        // the device's return defect, so that value is what Back or Up later hands to the caller.
        if (resultCode == 925614846) {
            Mangel returnMangel = IntentCompatEx.getSerializableExtra(data, "returnMangel", Mangel.class);
            device.setReturnMangel(returnMangel);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // This matches the android.R.id.home branch in onOptionsItemSelected: the caller always
        // receives INFO_RESPONSE with the current return defect, even when it is unchanged.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("returnMangel", device.getReturnMangel());
        setResult(INFO_RESPONSE, resultIntent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.device_info, menu);

        ActionBar actionBar = getActionBar();
        // Turning on the home arrow makes it arrive as android.R.id.home in onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_opem_return_mangel) {
            // The editor is started with the current return defect and REQUEST_CODE. Its answer
            // comes back through onActivityResult.
            Intent returnMangelActivity = new Intent(this, ReturnMangelActivity.class);
            returnMangelActivity.putExtra("returnMangel",device.getReturnMangel());
            startActivityForResult(returnMangelActivity, REQUEST_CODE);
            return true;
        }
        if (id == android.R.id.home) {
            // Up closes the screen exactly like Back, so both paths must stay in step.
            Intent resultIntent = new Intent();
            resultIntent.putExtra("returnMangel", device.getReturnMangel());
            setResult(INFO_RESPONSE, resultIntent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
