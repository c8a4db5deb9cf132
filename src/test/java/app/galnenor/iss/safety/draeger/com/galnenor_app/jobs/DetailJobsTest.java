/*
 * Tests the device detail screen: editing and saving, the save of a photo before a test starts,
 * the hidden-fields chooser, adding a defect, label printing, and saving only with a licence and a
 * free barcode. Each test opens the device through the main menu's search after setting any
 * preference the screen reads when it starts. Results are checked through the DAOs, direct counts
 * and the change log.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.PrintActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.DeviceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.DeviceHiddenFieldsActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.mangel.MangelActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.test.ChooseTestActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.DatePickerEditText;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DocumentDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MangelDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsWartDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Mangel;

/**
 * Device view and edit, hidden-fields chooser, device defect, label printing; saving needs the licence and a free barcode.
 */
public class DetailJobsTest extends DetailJobsScreens {

    /** From the search a device opens; note, place (by place barcode), interval and a photo are saved; the manufacturer is kept. */
    @Test
    public void deviceViewAndEdit() {
        // Intervals are editable only with this preference, which must be committed before the
        // screen reads it on start.
        app().getSharedPreferences("local_settings", 0).edit().putBoolean("IntervalsEditable", true).commit();
        DeviceActivity screen = start(DeviceActivity.class, search("4711001"));

        field(screen, R.string.note).setText("Ventil geprüft");
        // The place-barcode row has its own searcher; entering SO3-112 moves the device to place
        // 112.
        View placeBarcode = row(screen.getWindow().getDecorView(), screen.getString(R.string.place_barcode_label)).findViewById(R.id.deviceSearcher);
        ((TextView) placeBarcode).setText("SO3-112");
        enter(placeBarcode);
        Calendar next = Calendar.getInstance();
        // The date set is 1 March 2027, stored as "2027-03-01"; the time of day kept from
        // getInstance does not show in that string.
        next.set(2027, Calendar.MARCH, 1);
        ((DatePickerEditText) screen.findViewById(R.id.interval_next_date_picker)).setDate(next.getTime());
        screen.findViewById(R.id.add_photo_button).performClick();
        takePhoto(screen);

        menuItem(screen, R.id.action_save);

        Device saved = new DeviceDAO(app()).find(1001);
        assertEquals("Ventil geprüft", saved.getBemerkung());
        assertEquals(112, saved.getPlace3().getLfdNr());
        // The editor is the logged-in user's name, set by the save.
        assertEquals("Max Muster", saved.getBearbeiter());
        // The manufacturer was not touched and must keep its value.
        assertEquals("Musterwerk", saved.getHerstell());
        assertEquals("2027-03-01", new PrsWartDAO(app()).findByDevice(1001).get(0).getNaechste());
        assertEquals(1, new DocumentDAO(app()).findForDevice(1001).size());
        assertTrue(changes("PR_STAMM") > 0 && changes("PRSWART") > 0 && changes("DOKUMENTE") > 0);
        // Each PRSWART change row must hang under a PR_STAMM change row named by the device
        // number, so the counts are equal only when none is orphaned.
        assertEquals(changes("PRSWART"), count("SELECT COUNT(*) FROM CHANGELOG c JOIN CHANGELOG p ON p._id = c.PARENT_ID"
                + " WHERE c.DATATABLE = ? AND p.DATATABLE = ? AND p.LOG_NAME = ?", "PRSWART", "PR_STAMM", saved.getGeraetenr()));
        // A successful save finishes the screen.
        assertTrue(screen.isFinishing());
    }

    /** A photo taken, then a test started from the menu and the changes not discarded: the photo is saved first. */
    @Test
    public void photoIsSavedWhenATestIsStarted() {
        DeviceActivity screen = start(DeviceActivity.class, search("4711001"));
        screen.findViewById(R.id.add_photo_button).performClick();
        takePhoto(screen);
        menuItem(screen, R.id.action_prufung);
        // The negative button answers that the changes are not to be discarded, so the photo is
        // saved before the test chooser opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, new DocumentDAO(app()).findForDevice(1001).size());
        assertEquals(ChooseTestActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** The hidden-fields button lists the empty additional field; picked, it shows, is filled and saved. */
    @Test
    public void hiddenFieldsChooserShowsAdditionalField() {
        // Additional device fields are switched on before the screen is created, so the empty
        // field is listed as hidden.
        app().getSystemInfo().setAdditionalDeviceFields(1);
        DeviceActivity screen = start(DeviceActivity.class, search("4711002"));
        screen.findViewById(R.id.hidden_fields_button).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        DeviceHiddenFieldsActivity hidden = start(DeviceHiddenFieldsActivity.class, chooser.intent);

        ListView list = hidden.findViewById(R.id.hidden_fields_list);
        // The position comes from the list passed to the chooser, so the list must show the fields
        // in that order.
        int position = chooser.intent.getStringArrayListExtra("hiddenEditsList").indexOf("Warnsignal-Nr.");
        shadowOf(list).performItemClick(position);
        menuItem(hidden, R.id.action_save);
        assertEquals(Activity.RESULT_OK, shadowOf(hidden).getResultCode());
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, shadowOf(hidden).getResultIntent());

        // Rows of additional fields carry their label under R.id.label, not the device-screen
        // label id.
        View row = row(screen.getWindow().getDecorView(), "Warnsignal-Nr.", R.id.label);
        ((TextView) row.findViewById(R.id.autoCompleteTextView)).setText("WS-77");
        menuItem(screen, R.id.action_save);

        // The value is saved in PRS_AS_P for device 1002, the one opened by 4711002.
        assertEquals(1, count("SELECT COUNT(*) FROM PRS_AS_P WHERE PR_STAMM=1002 AND WARNNR='WS-77'"));
        assertTrue(changes("PRS_AS_P") > 0);
    }

    /** The device's "add defect" button opens the defect screen; text, note and a photo come back and are saved. */
    @Test
    public void deviceDefect() {
        app().getSystemInfo().setVersion(4);
        DeviceActivity screen = start(DeviceActivity.class, search("4712001"));
        // The button is found by its visible text.
        button(screen, R.string.add_mangel_button).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
        MangelActivity defect = start(MangelActivity.class, opened.intent);

        ((TextView) defect.findViewById(R.id.textEdit)).setText("Sichtscheibe zerkratzt");
        ((TextView) defect.findViewById(R.id.noteEdit)).setText("Tausch beantragt");
        defect.findViewById(R.id.camera).performClick();
        takePhoto(defect);
        menuItem(defect, R.id.action_save);
        assertEquals(Activity.RESULT_OK, shadowOf(defect).getResultCode());
        // The defect screen's result is handed back so the device screen saves the defect.
        shadowOf(screen).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(defect).getResultIntent());

        // Device 1003 is the one opened by 4712001, so exactly one defect must exist for it.
        List<Mangel> saved = new MangelDAO(app()).findByDevice(1003);
        assertEquals(1, saved.size());
        assertEquals("Sichtscheibe zerkratzt", saved.get(0).getMangelText());
        assertEquals("Max Muster", saved.get(0).getFestgevon());
        assertTrue(changes("MANGEL") > 0 && changes("DOKUMENTE") > 0);
    }

    /** The device menu prints the device label: barcode image and device number filled into the chosen template. */
    @Test
    public void printDeviceLabel() {
        // The template is chosen before the screen opens, because printing reads this preference.
        app().getSharedPreferences("local_settings", 0).edit().putString("printTemplateDevice", "barcode_id").commit();
        DeviceActivity screen = start(DeviceActivity.class, search("4711001"));
        menuItem(screen, R.id.action_print);
        PrintActivity print = start(PrintActivity.class, shadowOf(screen).getNextStartedActivityForResult().intent);

        // The print screen's only content is the WebView, the first child of the content view.
        WebView page = (WebView) ((ViewGroup) print.findViewById(android.R.id.content)).getChildAt(0);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<div class=\"nr\">PA-0001</div>"));
        // (?s) lets . cross line breaks; the image must be a JPEG data URI with at least 40 base64
        // characters.
        assertTrue(html, html.matches("(?s).*src=\"data:image/jpeg;base64,[A-Za-z0-9+/=]{40,}\".*"));
        // the page loaded goes to Android's print service (the host has none, so no job comes back)
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
    }

    /** Without the licence the device screen only shows; licensed, a barcode another device has is refused. */
    @Test
    public void deviceIsSavedOnlyLicensedAndWithAFreeBarcode() {
        app().getSystemInfo().setHaveLiecense(0);
        DeviceActivity unlicensed = start(DeviceActivity.class, search("4711001"));
        // The menu is built by hand, not through menuItem, because menuItem fails on a hidden
        // item.
        RoboMenu options = new RoboMenu(unlicensed);
        unlicensed.onCreateOptionsMenu(options);
        unlicensed.onPrepareOptionsMenu(options);
        for (int item : new int[]{R.id.action_save, R.id.action_prufung, R.id.action_location_swap}) {
            assertFalse(options.findItem(item).isVisible());
        }
        // Without the licence the note field is disabled too, not only the menu.
        assertFalse(field(unlicensed, R.string.note).isEnabled());

        app().getSystemInfo().setHaveLiecense(1);
        DeviceActivity screen = start(DeviceActivity.class, search("4711001"));
        TextView barcode = row(screen.getWindow().getDecorView(), screen.getString(R.string.barcode)).findViewById(R.id.deviceinfo_edittext);
        // 4711002 already belongs to another device, so the save must be refused.
        barcode.setText("4711002");
        menuItem(screen, R.id.action_save);

        // The refusal shows the insert-failed toast, leaves the stored barcode 4711001 unchanged
        // and keeps the screen open.
        assertEquals(screen.getString(R.string.device_insert_failed_toast), ShadowToast.getTextOfLatestToast());
        assertEquals("4711001", new DeviceDAO(app()).find(1001).getBarcode());
        assertFalse(screen.isFinishing());
    }
}
