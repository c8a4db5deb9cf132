/*
 * Walks the single device test through its screens as a user would. Device 4711001 is found, a
 * test reason is chosen, the chain of test value screens is filled in, and the result is saved and
 * signed. The rows are then counted with raw SQL. The value screens are separately built
 * activities, so their results are passed back by hand from the last screen to the first. The
 * three tests differ in the values entered and in whether the person's medical check is present.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.DeviceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.test.ChooseTestActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.test.TestActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.test.TestValueActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsWartDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.TestDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrsWart;

/**
 * The single device test; its rules: the qualification rule, test value ranges and calculation, due dates.
 */
public class DetailJobsCheckTest extends DetailJobsScreens {

    /**
     * From the device menu a test: reason with the qualification rule, a mask into the set, three test values
     * (the last calculated), a part, a service and a camera photo, the signature; the test, values, set, photo and due
     * date are saved.
     */
    @Test
    public void singleDeviceTest() {
        // The search for device number 4711001 opens device 1001, the id the later queries use.
        DeviceActivity screen = start(DeviceActivity.class, search("4711001"));
        menuItem(screen, R.id.action_prufung);
        ChooseTestActivity choose = start(ChooseTestActivity.class, shadowOf(screen).getNextStartedActivity());
        // Idles so that work queued while building the choose screen finishes before the spinner
        // is used.
        shadowOf(Looper.getMainLooper()).idle();
        select(choose.findViewById(R.id.prufunlass_spinner), "Funktionsprüfung PA");
        // The mask's number is typed into the field inside sets_layout; it becomes device 1003 in
        // the PRS_SET row checked below.
        TextView setDevice = choose.findViewById(R.id.sets_layout).findViewById(R.id.device_edit);
        setDevice.setText("4712001");
        enter(setDevice);
        // OK checks the qualification rule before the test starts; with the person's trainings and
        // checks intact it passes here.
        choose.findViewById(R.id.okButton).performClick();

        ShadowActivity.IntentForResult testStart = shadowOf(choose).getNextStartedActivityForResult();
        TestActivity test = start(TestActivity.class, testStart.intent);
        // the test value screens, one after the other; the last value is calculated: 300 - 296
        ShadowActivity.IntentForResult valuesStart = shadowOf(test).getNextStartedActivityForResult();
        TestValueActivity pressure = start(TestValueActivity.class, valuesStart.intent);
        ((TextView) pressure.findViewById(R.id.valueET)).setText("300");
        pressure.findViewById(R.id.continueButton).performClick();
        ShadowActivity.IntentForResult secondStart = shadowOf(pressure).getNextStartedActivityForResult();
        TestValueActivity after = start(TestValueActivity.class, secondStart.intent);
        ((TextView) after.findViewById(R.id.valueET)).setText("296");
        after.findViewById(R.id.continueButton).performClick();
        TestValueActivity drop = start(TestValueActivity.class, shadowOf(after).getNextStartedActivityForResult().intent);
        // The calculated value is 300 - 296 = 4, shown in valueTV and judged a pass.
        assertEquals("4", ((TextView) drop.findViewById(R.id.valueTV)).getText().toString());
        assertEquals(drop.getString(R.string.test_value_pass), ((TextView) drop.findViewById(R.id.urteilView)).getText().toString());
        drop.findViewById(R.id.finishButton).performClick();
        // Results go back from the last value screen to the first and then to the test screen,
        // each result code feeding its parent; without this the test screen never learns that the
        // values are done.
        shadowOf(after).receiveResult(secondStart.intent, shadowOf(drop).getResultCode(), null);
        shadowOf(pressure).receiveResult(secondStart.intent, shadowOf(after).getResultCode(), null);
        shadowOf(test).receiveResult(valuesStart.intent, shadowOf(pressure).getResultCode(), null);
        // All three values passed, so the functional box is ticked without user input.
        assertTrue(((CheckBox) test.findViewById(R.id.functionalCheckbox)).isChecked());

        TextView part = test.findViewById(R.id.devicePartKeyAutoCompleteTextView);
        part.setText("ET901");
        enter(part);
        TextView service = test.findViewById(R.id.deviceServiceKeyAutoCompleteTextView);
        service.setText("DL-REIN");
        enter(service);
        test.findViewById(R.id.camera).performClick();
        // The camera button starts the capture and takePhoto supplies the image, which gives the
        // single DOKUMENTE row checked below.
        takePhoto(test);
        menuItem(test, R.id.action_save);
        // Saving asks for the signature; only after sign are the test and its child rows written.
        sign();

        app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Test saved = new TestDAO(app()).findByDevice(1001).get(0);
        assertEquals("Funktionsprüfung PA", saved.getPrufanlass());
        // Three PR_WERTE rows: the pressure, the value after it and the calculated drop.
        assertEquals(3, count("SELECT COUNT(*) FROM PR_WERTE WHERE PRUFLFD_NR=?", "" + saved.getLfdNr()));
        // WERT+0 makes SQLite compare numerically, so a stored text value such as '4' still
        // matches; the row with definition 604 holds the 4.
        assertEquals(1, count("SELECT COUNT(*) FROM PR_WERTE WHERE PRUFLFD_NR=? AND BM_WERTE=604 AND WERT+0=4", "" + saved.getLfdNr()));
        assertEquals(1, count("SELECT COUNT(*) FROM PR_TEILE WHERE PRUFLFD_NR=?", "" + saved.getLfdNr()));
        assertEquals(1, count("SELECT COUNT(*) FROM PR_DIENS WHERE PRUFLFD_NR=?", "" + saved.getLfdNr()));
        assertEquals(1, count("SELECT COUNT(*) FROM PR_PRUFSIGN"));
        // The mask entered on the choose screen is linked as client 1003 under master 1001.
        assertEquals(1, count("SELECT COUNT(*) FROM PRS_SET WHERE FK_PR_STAMM_MASTER=1001 AND FK_PR_STAMM_CLIENT=1003"));
        // the photo is stored with the test; the signature and the set row stay nested in the test's change-log entry
        assertEquals(1, count("SELECT COUNT(*) FROM DOKUMENTE WHERE PARENTLFD_NR=? AND SUB_LFD_NR=?", "1001", "" + saved.getLfdNr()));
        assertEquals(1, changes("DOKUMENTE"));
        // The self-join counts change-log entries whose parent entry is a PR_PRUF one: exactly the
        // signature and the set entry.
        assertEquals(2, count("SELECT COUNT(*) FROM CHANGELOG c JOIN CHANGELOG p ON p._id=c.PARENT_ID WHERE c.DATATABLE IN (?, ?) AND p.DATATABLE=?",
                "PR_PRUFSIGN", "PRP_SET", "PR_PRUF"));
        // the due date moves on by the test reason's interval: 12 months from today
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        Calendar due = Calendar.getInstance();
        due.add(Calendar.MONTH, 12);
        PrsWart interval = new PrsWartDAO(app()).findByDevice(1001).get(0);
        assertEquals(today, interval.getLetzte());
        // Letzte becomes today and Naechste today plus 12 months, both as yyyy-MM-dd.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(due.getTime()), interval.getNaechste());
        // The test screen ends with RESULT_OK after a save that went through.
        assertEquals(Activity.RESULT_OK, shadowOf(test).getResultCode());
    }

    /**
     * A calculated test value above its range is judged an error, so the device is tested not functional: asked,
     * the user keeps the intervals, and the due date stays where it was.
     */
    @Test
    public void calculatedValueOutOfRangeFailsTheTestAndKeepsTheDueDate() {
        DeviceActivity screen = start(DeviceActivity.class, search("4711001"));
        menuItem(screen, R.id.action_prufung);
        ChooseTestActivity choose = start(ChooseTestActivity.class, shadowOf(screen).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        select(choose.findViewById(R.id.prufunlass_spinner), "Funktionsprüfung PA");
        choose.findViewById(R.id.okButton).performClick();
        ShadowActivity.IntentForResult testStart = shadowOf(choose).getNextStartedActivityForResult();
        TestActivity test = start(TestActivity.class, testStart.intent);

        ShadowActivity.IntentForResult valuesStart = shadowOf(test).getNextStartedActivityForResult();
        TestValueActivity pressure = start(TestValueActivity.class, valuesStart.intent);
        TextView value = pressure.findViewById(R.id.valueET);
        TextView judgement = pressure.findViewById(R.id.urteilView);
        value.setText("250");
        // The judgement follows each text change: 250 shows the error text and 330 shows pass, so
        // the field is judged again on every edit.
        assertEquals(pressure.getString(R.string.test_value_error), judgement.getText().toString());
        value.setText("330");
        assertEquals(pressure.getString(R.string.test_value_pass), judgement.getText().toString());
        pressure.findViewById(R.id.continueButton).performClick();
        ShadowActivity.IntentForResult secondStart = shadowOf(pressure).getNextStartedActivityForResult();
        TestValueActivity after = start(TestValueActivity.class, secondStart.intent);
        ((TextView) after.findViewById(R.id.valueET)).setText("312");
        after.findViewById(R.id.continueButton).performClick();
        TestValueActivity drop = start(TestValueActivity.class, shadowOf(after).getNextStartedActivityForResult().intent);
        // The calculated value is 330 - 312 = 18, above its range, hence the error text and the
        // red icon.
        assertEquals("18", ((TextView) drop.findViewById(R.id.valueTV)).getText().toString());
        assertEquals(drop.getString(R.string.test_value_error), ((TextView) drop.findViewById(R.id.urteilView)).getText().toString());
        assertEquals(View.VISIBLE, drop.findViewById(R.id.red_icon).getVisibility());
        drop.findViewById(R.id.finishButton).performClick();
        shadowOf(after).receiveResult(secondStart.intent, shadowOf(drop).getResultCode(), null);
        shadowOf(pressure).receiveResult(secondStart.intent, shadowOf(after).getResultCode(), null);
        shadowOf(test).receiveResult(valuesStart.intent, shadowOf(pressure).getResultCode(), null);
        // One value in error leaves the functional box unticked.
        assertFalse(((CheckBox) test.findViewById(R.id.functionalCheckbox)).isChecked());

        menuItem(test, R.id.action_save);
        sign();
        // After signing a dialog asks about the intervals; its negative button keeps them, so no
        // new due date is written.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Device and test are both stored as not functional (0), and the due date keeps its value
        // from the sample data.
        assertEquals(0, new DeviceDAO(app()).find(1001).getFunktion());
        assertEquals(0, new TestDAO(app()).findByDevice(1001).get(0).getFunktionstuchtig());
        assertEquals("2026-03-01", new PrsWartDAO(app()).findByDevice(1001).get(0).getNaechste());
    }

    /** The test reason asks for a course and a medical check: without the medical check the test does not start. */
    @Test
    public void qualificationRuleNotMetBlocksTheTest() {
        // Removes person 1's medical check rows, so Tauglichkeit('G26.3') fails while the course
        // part of the rule still holds.
        app().getSqLiteHelper().getWritableDatabase().execSQL("DELETE FROM PV_UNTSU WHERE PV_LFD_NR = 1");
        DeviceActivity screen = start(DeviceActivity.class, search("4711001"));
        menuItem(screen, R.id.action_prufung);
        ChooseTestActivity choose = start(ChooseTestActivity.class, shadowOf(screen).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        select(choose.findViewById(R.id.prufunlass_spinner), "Funktionsprüfung PA");
        choose.findViewById(R.id.okButton).performClick();

        Intent last = shadowOf(choose).getNextStartedActivity();
        assertNotEquals(TestActivity.class.getName(), last.getComponent().getClassName());
        String missing = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(missing, missing.contains("G26.3"));
        // The message names G26.3, the check that is now missing, and not AGT, which person 1
        // still has, so only the unmet terms are listed.
        assertFalse(missing, missing.contains("AGT"));
    }
}
