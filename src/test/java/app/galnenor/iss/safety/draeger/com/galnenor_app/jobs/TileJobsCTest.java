/*
 * Drives two main-menu tiles end to end in Robolectric against the sample data. setUp prepares a
 * logged-in session and drains whatever the login started, so each test's tile() sees only starts
 * caused by its own clicks. tile() builds a fresh main menu, clicks a tile and builds the activity
 * its Intent names; started() checks and consumes each next start; select() and value() drive
 * spinners and read results from the app's SQLite database. Every UI step is followed by idle(),
 * because clicks, scans and selections post work to the main looper.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import app.galnenor.iss.safety.draeger.com.galnenor_app.AppTest;
import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.LaufkarteActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.MainMenuActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.criteria.CriteriaActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.DeviceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.intervalle.IntervalleActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.buttons.IntervalButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.buttons.LaufkarteButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Prufanlass;

/**
 * Main-menu tile jobs that rest on the users' module rights (MODUL_RIGHTS, filled by the sync):
 * the due-intervals list and the route-card setup, each from its tile by Max Muster.
 */
public class TileJobsCTest extends AppTest {

    /**
     * The spinner property is set first, so every activity built afterwards, the login included,
     * runs with it.
     */
    @Before
    public void setUp() throws Exception {
        // as on a device: a spinner reports a selection only when it has one, after layout
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        loadSampleData();
        // The license flag is set before logIn, so the login already runs with it.
        app().getSystemInfo().setHaveLiecense(1);
        // what the login opened is not the tiles' doing
        Activity login = logIn("MM", "Pruefer#2026");
        // getNextStartedActivity removes the intent it returns, and idle() lets further starts
        // happen; the loop ends only when a pass finds nothing queued.
        while (shadowOf(login).getNextStartedActivity() != null) {
            idle();
        }
    }

    @After
    public void clearSpinnerSelection() {
        // Clears the property so later test classes in the same JVM do not inherit it.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void dueIntervalsListedAndOpened() throws Exception {
        IntervalleActivity intervals = tile(IntervalButton.ID, IntervalleActivity.class);
        ListView list = intervals.findViewById(R.id.available_intervals_list_view);
        // the sample data's one due test: the annual test of PA-0001
        assertEquals(1, list.getAdapter().getCount());
        // Passing null as the convertView makes the adapter inflate a new row instead of reusing
        // one.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Jahresprüfung PA", ((TextView) row.findViewById(R.id.intervalle_list_bezeich)).getText().toString());

        row.performClick();
        Intent picked = started(intervals, DeviceActivity.class);
        // The default of 0 makes a missing "_id" extra fail this check, not match by chance.
        assertEquals(1001, picked.getIntExtra("_id", 0));
        // The scanned code resolves to the same record 1001 as the row click, carried here as a
        // Serializable "Object" extra.
        intervals.handleScannerData(Collections.singletonList("4711001"));
        assertEquals(1001, ((Device) started(intervals, DeviceActivity.class).getSerializableExtra("Object")).getLfdNr());
        // a device with nothing due is not opened from this list
        intervals.handleScannerData(Collections.singletonList("4711002"));
        assertNull(shadowOf(intervals).getNextStartedActivity());
        // The toast names PA-0002, not the scanned code 4711002, so the message shows the matched
        // device rather than the raw barcode.
        assertEquals(intervals.getString(R.string.search_data_not_found, "PA-0002"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void routeCardForDueTestsSetUp() throws Exception {
        CriteriaActivity criteria = tile(LaufkarteButton.ID, CriteriaActivity.class);
        // the place by its barcode, then module, kind, test reason and the due filter
        criteria.handleScannerData(Collections.singletonList("SO2-11"));
        // The place lookup from the scan must finish before the module spinner can offer its
        // entries.
        idle();
        select(criteria, R.id.modul_spinner, "Atemschutz");
        select(criteria, R.id.art_spinner, "Pressluftatmer");
        criteria.findViewById(R.id.radio_test).performClick();
        select(criteria, R.id.prufunlass_spinner, "Einsatzprüfung PA");
        criteria.findViewById(R.id.due_radio).performClick();
        criteria.findViewById(R.id.next_button).performClick();

        // the card of user 20 for test 501 holds only the due PA of the two on the place
        assertEquals("1|501", value("SELECT EINSTELLUNG || '|' || PRUFANLASS FROM LAUFKARTE WHERE _id = 20"));
        // GROUP_CONCAT equals "1001" only when exactly one row matches; a second device would give
        // "1001,<nr>", and no rows gives SQL NULL, which value() returns as null.
        assertEquals("1001", value("SELECT GROUP_CONCAT(PR_STAMM) FROM LAUFKARTE_STAMM WHERE LAUFKARTE = 20"));
        Intent next = started(criteria, LaufkarteActivity.class);
        assertEquals(501, ((Prufanlass) next.getParcelableExtra("prufanlass")).getLfdNr());
        // The card screen is built from the very Intent the criteria screen started, so it sees
        // the same extras.
        LaufkarteActivity card = Robolectric.buildActivity(LaufkarteActivity.class, next).setup().get();
        idle();
        assertEquals(1, ((ListView) card.findViewById(R.id.selectedDevicesList)).getAdapter().getCount());
    }

    /**
     * Each call builds a new main menu, so earlier screens' queued starts do not leak in;
     * started() also rejects a start of the wrong class.
     */
    private <T extends Activity> T tile(int id, Class<T> expected) {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        idle();
        menu.findViewById(id).performClick();
        T screen = Robolectric.buildActivity(expected, started(menu, expected)).setup().get();
        idle();
        return screen;
    }

    /**
     * Each call consumes one started Intent, so two calls expect two separate starts. The failure
     * message appends the latest toast, which reads null if none was shown.
     */
    private static Intent started(Activity from, Class<? extends Activity> expected) {
        idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started, toast " + ShadowToast.getTextOfLatestToast(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Items are matched by String.valueOf, that is their toString; the first match wins. idle()
     * after setSelection lets selection work posted to the main looper run before the next step.
     */
    private static void select(Activity screen, int spinnerId, String text) {
        Spinner spinner = screen.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (text.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        fail(text + " not offered");
    }

    /**
     * Returns column 0 of the first row, or null when the query yields no rows; try-with-resources
     * closes the cursor on both paths.
     */
    private String value(String sql) {
        try (Cursor cursor = app().getSqLiteHelper().getReadableDatabase().rawQuery(sql, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private static void idle() {
        // Runs the tasks queued on the main looper up to now; tests call it after every step whose
        // effects are posted rather than run inline.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
