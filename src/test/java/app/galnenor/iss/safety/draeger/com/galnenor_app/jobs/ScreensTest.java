/*
 * Drives screens through the app's own navigation. Before each test a logged-in main menu is
 * built. Each next screen is then built from the intent the previous screen recorded, so every
 * step checks both where the app went and that the target opens with that intent. tile and search
 * are the two ways in from the menu, and both end in next, which drains the main looper before it
 * reads the recorded intent. The shadow keeps a queue of started intents, so stale entries are
 * cleared before a click whose result is read.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import app.galnenor.iss.safety.draeger.com.galnenor_app.AppTest;
import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.BreathingDeviceInterventionActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.MainMenuActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.SettingsAuftragActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.SettingsBestandeActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.SettingsInventoryActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.auftrag.AuftragenActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.bestande.BestandeActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.inventory.InventoryActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.person.PersonActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.place.PlaceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.buttons.AuftrageButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.buttons.BestandeButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;

/**
 * Manifest screens no other test opens, each reached as the user reaches it (the admin-menu settings screens are
 * opened by SettingsJobsTest): the filter screens of orders, stock and stock-take, and a breathing-device use.
 */
public class ScreensTest extends AppTest {

    private MainMenuActivity menu;

    @Before
    public void logInLicensed() throws Exception {
        // Sample data must be present before logging in, since the login resolves the user against
        // it.
        loadSampleData();
        logIn("MM", "Pruefer#2026");
        // The menu is built after logIn so it comes up logged in. The license flag is set only
        // afterwards, and the looper is then run so work posted during setup finishes.
        menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        app().getSystemInfo().setHaveLiecense(1);
        idle();
        // Drains every intent the menu started while coming up, so the first next() in a test sees
        // only what the test itself triggered. Each round idles again in case a start posted more
        // work.
        while (shadowOf(menu).getNextStartedActivity() != null) {
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the screen the given one started last, with exactly its intent. */
    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        // Idles first so that a start posted to the main looper by a click has happened before the
        // queue is read.
        idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // Building with the recorded intent keeps its extras, such as the id a search put in, so
        // the screen loads the same record the app would.
        T screen = Robolectric.buildActivity(expected, next).setup().get();
        idle();
        return screen;
    }

    private <T extends Activity> T tile(int id, Class<T> expected) {
        // The tile must exist in the menu; findViewById returning null here would throw before any
        // navigation is checked.
        menu.findViewById(id).performClick();
        return next(menu, expected);
    }

    private <T extends Activity> T search(String code, Class<T> expected) {
        Searcher searcher = menu.findViewById(R.id.autoCompleteTextView);
        searcher.setText(code);
        // Only an ENTER key-down is sent; the test expects that alone to trigger the lookup and
        // start the matching screen.
        searcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        return next(menu, expected);
    }

    @Test
    public void filterScreensOfOrdersStockAndStockTake() {
        AuftragenActivity orders = tile(AuftrageButton.ID, AuftragenActivity.class);
        shadowOf(orders).clickMenuItem(R.id.action_settings);
        assertNotNull(next(orders, SettingsAuftragActivity.class).findViewById(R.id.standort_group_layout));

        BestandeActivity stock = tile(BestandeButton.ID, BestandeActivity.class);
        // The stock screen may start something while coming up, so the queue is cleared so that
        // next() reads the filter screen's intent.
        shadowOf(stock).clearNextStartedActivities();
        shadowOf(stock).clickMenuItem(R.id.action_settings);
        SettingsBestandeActivity stockFilter = next(stock, SettingsBestandeActivity.class);
        assertNotNull(stockFilter.findViewById(R.id.modul_spinner));
        assertNotNull(stockFilter.findViewById(R.id.date_from));

        PlaceActivity place = search("SO2-11", PlaceActivity.class);
        place.findViewById(R.id.inventoryButton).performClick();
        InventoryActivity inventory = next(place, InventoryActivity.class);
        shadowOf(inventory).clearNextStartedActivities();
        DetailJobsScreens.menuItem(inventory, R.id.action_settings);
        SettingsInventoryActivity inventoryFilter = next(inventory, SettingsInventoryActivity.class);
        assertNotNull(inventoryFilter.findViewById(R.id.substo_check));
    }

    @Test
    public void breathingDeviceUseOfAPerson() {
        // a medical check the sync delivered from a breathing-device use (EA_UAS)
        app().getSqLiteHelper().getWritableDatabase().execSQL("UPDATE PV_UNTSU SET EA_UAS_LFD_NR=?, TATIGKEIT=?, "
                + "DAUER_MIN=? WHERE _id=1", new Object[] {7, "Brandbekämpfung", 25});
        PersonActivity person = search("P1001", PersonActivity.class);
        TableLayout qualifications = person.findViewById(R.id.qualifications_table);
        qualifications.getChildAt(1).performClick(); // row 0 is the header
        BreathingDeviceInterventionActivity use = next(person, BreathingDeviceInterventionActivity.class);
        // The use screen must show the values written above: the activity text, and the duration
        // 25 as text.
        assertEquals("Brandbekämpfung", ((TextView) use.findViewById(R.id.qualification_activity)).getText().toString());
        assertEquals("25", ((TextView) use.findViewById(R.id.qualification_duration)).getText().toString());
    }
}
