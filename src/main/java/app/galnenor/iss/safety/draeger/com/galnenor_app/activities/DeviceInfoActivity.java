/*
 * Shows the details of a Device passed in the intent as the "device" extra: its attributes, the
 * latest test date, the earliest next due date and one row per Mangel. The test, PrsWart and
 * Mangel lists come from the device, and a DAO loads them by device id only when the device's list
 * is null. The return Mangel can be edited in ReturnMangelActivity; it is stored back on the
 * device and returned to the caller with INFO_RESPONSE when the user leaves through back or up.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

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
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.mangel.MangelRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MangelDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsWartDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.TestDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Mangel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrsWart;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Test;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;

import java.util.Date;
import java.util.List;

public class DeviceInfoActivity extends Activity {

    /**
     * Result code used when this screen finishes through back or up, always with the
     * "returnMangel" extra.
     */
    public static final int INFO_RESPONSE = 564214123;
    /**
     * Request code for starting ReturnMangelActivity; onActivityResult does not compare against
     * it.
     */
    private static final int REQUEST_CODE = 925614123;

    private GalnenorApp app;
    /**
     * Source of every displayed value; its return Mangel is the state that travels to and from
     * ReturnMangelActivity and back to the caller.
     */
    private Device device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);
        app = (GalnenorApp) getApplication();
        device = (Device) getIntent().getSerializableExtra("device");
        displayDeviceAttributes();
        displayMangels();
    }

    private void displayDeviceAttributes() {
        ((EditText) findViewById(R.id.device_identifikation)).setText(device.getGeraetenr());
        ((EditText) findViewById(R.id.device_barcode)).setText(device.getBarcode());

        // The RFID label and field appear only when the system info enables RFID; the barcode
        // label text is set again in that case.
        if (app.getSystemInfo().getUseRFID()) {
            ((TextView) findViewById(R.id.barcode_label)).setText(getString(R.string.barcode));
            ((TextView) findViewById(R.id.rfid_label)).setVisibility(View.VISIBLE);
            EditText rfidText = (EditText) findViewById(R.id.device_rfid);
            rfidText.setVisibility(View.VISIBLE);
            rfidText.setText(device.getRFID());
        }

        ((EditText) findViewById(R.id.device_producer)).setText(device.getHerstell());
        ((EditText) findViewById(R.id.device_type)).setText(device.getTyp().getBezeich());
        ((EditText) findViewById(R.id.device_owner_user)).setText(device.getBesitzer());
        ((EditText) findViewById(R.id.device_location)).setText(device.getAllPlaceNames());

        // A getFunktion value of 1 shows the first entry of R.array.functional, and any other
        // value shows the second.
        final String[] functionalValues = getResources().getStringArray(R.array.functional);
        String functionalText;
        if (device.getFunktion() == 1){
            functionalText = functionalValues[0].toString();
        }else {
            functionalText = functionalValues[1].toString();
        }

        ((EditText) findViewById(R.id.device_functional)).setText(functionalText);
        ((EditText) findViewById(R.id.device_retirement_date)).setText(DateConverter.getLocalFormattedDate(device.getAusgemust(), this));
        ((EditText) findViewById(R.id.device_last_test)).setText(getLastTestDate());
        ((EditText) findViewById(R.id.device_next_due_date)).setText(getFirstNextIntervalDate());
    }

    private String getLastTestDate() {
        // Starting at time 0 lets any parsed test date win the first comparison. If no test has a
        // date, the empty string goes to the formatter.
        Date lastTestDate = new Date(0L);
        String lastTestDateString = "";

        // An empty list on the device is used as is; the DAO is only asked when the list is null.
        List<Test> testList = device.getTestList();
        if (testList == null) {
            TestDAO testDAO = new TestDAO(app);
            testList = testDAO.findByDevice(device.getId());
        }

        if (testList != null) {
            for (Test test : testList) {
                if (test.getDatum() != null) {
                    Date currentTestDate = DateConverter.extractDateFromDbDate(test.getDatum());
                    // A strictly-greater check means that when two tests share the latest date,
                    // the one earlier in the list is kept.
                    if (currentTestDate.compareTo(lastTestDate) > 0) {
                        lastTestDateString = test.getDatum();
                        lastTestDate = currentTestDate;
                    }
                }
            }
        }

        return DateConverter.getLocalFormattedDate(lastTestDateString, this);
    }

    private String getFirstNextIntervalDate() {
        // Starting at the largest possible date lets any parsed due date win. The earliest
        // non-null getNaechste value ends up displayed, and the first one is kept on ties.
        Date firstNextIntervalDate = new Date(Long.MAX_VALUE);
        String firstNextIntervalDateString = "";

        List<PrsWart> prsWartList = device.getPrswartList();
        if (prsWartList == null) {
            PrsWartDAO prsWartDAO = new PrsWartDAO(app);
            prsWartList = prsWartDAO.findByDevice(device.getId());
        }

        if (prsWartList != null) {
            for (PrsWart prsWart : prsWartList) {
                if (prsWart.getNaechste() != null) {
                    Date currentNaechste = DateConverter.extractDateFromDbDate(prsWart.getNaechste());
                    if (currentNaechste.compareTo(firstNextIntervalDate) < 0) {
                        firstNextIntervalDateString = prsWart.getNaechste();
                        firstNextIntervalDate = currentNaechste;
                    }
                }
            }
        }

        return DateConverter.getLocalFormattedDate(firstNextIntervalDateString, this);
    }

    private void displayMangels() {
        LinearLayout mangelLayout = (LinearLayout) findViewById(R.id.mangel_layout);

        // Same null-only DAO fallback as for tests and PrsWart entries.
        List<Mangel> mangelList = device.getMangelList();
        if (mangelList == null) {
            MangelDAO mangelDAO = new MangelDAO(app);
            mangelList = mangelDAO.findByDevice(device.getId());
        }

        if (mangelList != null) {
            for (Mangel mangel : mangelList) {
                // Each Mangel becomes a MangelRow built with the flags true and false and the
                // device.
                mangelLayout.addView(new MangelRow(this, mangel, true, false, device));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is checked. The "returnMangel" extra replaces the device's return
        // Mangel, including with null when the extra is missing.
        if (resultCode == 925614846) {
            Mangel newReturnMangel = (Mangel) data.getSerializableExtra("returnMangel");
            device.setReturnMangel(newReturnMangel);
        }
    }

    @Override
    public void onBackPressed() {
        // Hands the current return Mangel back to the caller, whether it was edited or not.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("returnMangel", device.getReturnMangel());
        setResult(INFO_RESPONSE, resultIntent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.device_info, menu);
        // Enables the up arrow, which arrives in onOptionsItemSelected as android.R.id.home.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == R.id.action_opem_return_mangel) {
            // The result comes back through onActivityResult, which updates the device before it
            // is returned.
            Intent intent = new Intent(this, ReturnMangelActivity.class);
            intent.putExtra("returnMangel", device.getReturnMangel());
            startActivityForResult(intent, REQUEST_CODE);
            return true;
        } else if (id == android.R.id.home) {
            // Up ends the screen exactly like onBackPressed, so the caller gets the same result
            // either way.
            Intent resultIntent = new Intent();
            resultIntent.putExtra("returnMangel", device.getReturnMangel());
            setResult(INFO_RESPONSE, resultIntent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
