/*
 * Robolectric tests that drive the app's main-menu tiles screen by screen, as a user would, and
 * then read the app's SQLite database and change log to check what was stored. menu() loads the
 * sample data, sets the licence, logs a user in, builds the main menu and drains any screens that
 * were already started. tile() and next() then follow each started intent into a freshly built
 * screen. enter(), select(), clickItem(), menuAction() and sign() act on those screens, and
 * text(), count(), number() and logged() query the database afterwards. The tests share the app
 * object, the "local_settings" preferences, the latest toast and the main looper, and idle() must
 * run before each check so that posted UI work has taken effect.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.GregorianCalendar;
import java.util.function.BooleanSupplier;

import app.galnenor.iss.safety.draeger.com.galnenor_app.AppTest;
import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.ChoosePersonActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.ChooseReturnReasonActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.MainMenuActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.ReturnMangelActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.SettingsIntervalsActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.choose_abholer.ChooseAbholerActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.choose_article.ChooseArticleActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.choose_location.ChooseLocationActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.choose_prufanlass.ChoosePrufanlassActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_change.CommonChangeActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_choose.CommonChooseActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_test.CommonTestActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.create_place.CreatePlaceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.create_place.CreatePlaceAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.CreateDeviceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.DeviceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device_info.DeviceInfoActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device_summary.DevicesSummaryActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.intervalle.IntervalleActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.place.PlaceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.buttons.AusgabeMenuButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.buttons.CommonChangeButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.buttons.CommonTestButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.buttons.CreateDeviceButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.buttons.CreatePlaceButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.buttons.IntervalButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.buttons.RuckgabeMenuButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.FileUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

/**
 * Main-menu tile jobs from creating a device to the due-intervals list, each started from its tile by a sample
 * user and ending in the app's database and the change log the next sync uploads; then the rules they rest on.
 */
public class TileJobsATest extends AppTest {

    /** Sample data, the licence (set here, as the tests may), the user logged in, the main menu. */
    private MainMenuActivity menu(String user, String password, boolean licensed) throws Exception {
        loadSampleData();
        // The boolean becomes the 1 or 0 that setHaveLiecense takes, and it is set only after the
        // sample data is in place.
        app().getSystemInfo().setHaveLiecense(licensed ? 1 : 0);
        logIn(user, password);
        // setup() takes the menu through its full start-up lifecycle, and the idle() that follows
        // runs whatever that lifecycle posted to the looper.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        idle();
        // what the login and the start opened is not the tiles' doing
        while (shadowOf(menu).getNextStartedActivity() != null) {
            idle();
        }
        return menu;
    }

    private MainMenuActivity menu() throws Exception {
        // Default for most tests: the first sample user with a licence.
        return menu("MM", "Pruefer#2026", true);
    }

    private SharedPreferences settings() {
        // Tests switch the app's screen options by writing into this private preferences file
        // (fixed places, issue and return modes, and set splitting) before opening a tile.
        return app().getSharedPreferences("local_settings", Activity.MODE_PRIVATE);
    }

    private static void idle() {
        // Runs the tasks queued on the main looper that are due now, so click handlers, list
        // updates and toasts take effect before a test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls for at most 20 seconds, with a 20 ms sleep between rounds, which gives roughly
        // 1000 rounds at most, for work that finishes after the click that started it.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        // One final idle and check after the loop, so a condition met in the last round still
        // counts; on timeout the message carries the latest toast.
        idle();
        assertTrue("timed out, last toast " + ShadowToast.getTextOfLatestToast(), done.getAsBoolean());
    }

    /** Builds the screen the given one started, with exactly the intent it started it with. */
    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        // Pops the oldest intent the screen started; null means the screen started nothing, and
        // the assertion message then includes the latest toast to show why.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started, toast " + ShadowToast.getTextOfLatestToast(), next);
        // Checks the screen by class name against the intent's component.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // The screen is built from that same intent so its extras reach the new screen, just as
        // they would when the system starts it.
        T screen = Robolectric.buildActivity(expected, next).setup().get();
        idle();
        return screen;
    }

    private static <T extends Activity> T tile(Activity menu, int tileId, Class<T> expected) {
        // Clicks the tile found by its view id; next() then builds the screen the menu started in
        // response.
        menu.findViewById(tileId).performClick();
        return next(menu, expected);
    }

    /** Types into a field and presses Enter, as a scanner does. */
    private static void enter(TextView field, String text) {
        field.setText(text);
        // Only a key-down of Enter is sent, which is the event the search fields react to; the
        // text is already in the field when it arrives.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    private static void enter(Activity screen, int fieldId, String text) {
        enter((TextView) screen.findViewById(fieldId), text);
    }

    /** The row (label + field) whose label shows the given text. */
    private static ViewGroup row(View root, String label) {
        // Depth-first search. Within each group, each child's own id and text are checked before
        // the search descends into that child, and the first group that holds a matching label as
        // a direct child is returned.
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // The match must be exact text on a view with the id deviceinfo_label; a label id
                // alone, or text found elsewhere, is not enough.
                if (child.getId() == R.id.deviceinfo_label && label.equals(((TextView) child).getText().toString())) {
                    return group;
                }
                ViewGroup found = row(child, label);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null means no row under this view carries the label.
        return null;
    }

    private static <V extends View> V field(Activity screen, int labelId, int fieldId) {
        // The label text comes from the resource and the field is looked up only inside that row,
        // which tells apart the many rows that reuse one field id such as mat_dropdown or
        // deviceinfo_edittext.
        return row(screen.getWindow().getDecorView(), screen.getString(labelId)).findViewById(fieldId);
    }

    private static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Exact comparison with the item's toString(); the first match wins.
            if (item.equals(spinner.getItemAtPosition(i).toString())) {
                spinner.setSelection(i);
                // The selection listener runs from the looper, so the idle lets dependent rows
                // react before the next step.
                idle();
                return;
            }
        }
        fail(item + " not offered");
    }

    private static void clickItem(Activity screen, int listId, String text) {
        ListView list = screen.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // contains(), not equals(), so a short text such as "Defekt" picks the first row whose
            // text includes it.
            if (list.getAdapter().getItem(i).toString().contains(text)) {
                // The shadow performs the click as an item click, which reaches the list's
                // item-click listener with that position.
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        fail(text + " not listed");
    }

    /** Presses an item of the options menu as the window does: the item's own listener first. */
    private static void menuAction(Activity screen, int itemId) {
        // Unlike the shadow's clickMenuItem used elsewhere, this path asks the screen to create
        // and prepare its own options menu and then invokes the item found in it.
        MenuBuilder options = new MenuBuilder(screen);
        options.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                // Routes the item to the activity the same way the options panel would.
                return screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
        });
        // Both calls must return true, meaning the screen builds and shows an options menu;
        // otherwise the action could not be reached from the menu.
        assertTrue(screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, options));
        assertTrue(screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, options));
        // Finds the item by id in the prepared menu and invokes it; flag 0 asks for no special
        // handling.
        options.performIdentifierAction(itemId, 0);
        idle();
    }

    private static void sign(View pad) {
        // One stroke from (10,10) to (60,40) across three events (down, move, up) within 9 ms, so
        // the pad holds a drawing when the screen checks for a signature.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 60, 40, 0));
    }

    private String text(String sql, String... args) {
        // try-with-resources closes the cursor even if reading fails.
        try (Cursor c = app().getSqLiteHelper().getReadableDatabase().rawQuery(sql, args)) {
            // Returns the first column of the first row as a string, or null when the query finds
            // no row.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private long count(String sql, String... args) {
        // Meant for COUNT(*) queries, which always return one row, so the parsed text is never
        // null there.
        return Long.parseLong(text(sql, args));
    }

    private double number(String sql) {
        // Stock values (BESTAND) are parsed as doubles and compared with a tolerance of 0.
        return Double.parseDouble(text(sql));
    }

    /** Change-log rows of one table and change type (what the next sync uploads). */
    private long logged(String table, String changeType) {
        // Both values are bound as arguments. Each insert or update the app makes here is expected
        // to add one row of the given type for its table.
        return count("SELECT COUNT(*) FROM CHANGELOG WHERE DATATABLE = ? AND CHANGETYPE = ?", table, changeType);
    }

    /** Scans the codes in the chooser and goes on to the summary. */
    private static DevicesSummaryActivity summary(CommonChooseActivity choose, String... codes) {
        for (String code : codes) {
            // Codes are scanned one after another, and each scan adds a device, article or stock
            // item to the chooser's list.
            enter(choose, R.id.deviceSearcher, code);
        }
        // The next button leads from the chosen items to the summary screen.
        choose.findViewById(R.id.nextButton).performClick();
        return next(choose, DevicesSummaryActivity.class);
    }

    private static void save(DevicesSummaryActivity summary, int savedToast) throws InterruptedException {
        // The save completes asynchronously, so the click alone proves nothing; the helper waits
        // until the latest toast equals the screen's text for the given saved-message resource.
        shadowOf(summary).clickMenuItem(R.id.action_save_summary);
        String saved = summary.getString(savedToast);
        waitUntil(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
    }

    private CreateDeviceActivity newDevice(MainMenuActivity menu, String number, String barcode) {
        // Chooses module, kind and type from the top dropdown down, then types number and barcode;
        // it does not save, so the caller can add a place or a quantity first.
        CreateDeviceActivity create = tile(menu, CreateDeviceButton.ID, CreateDeviceActivity.class);
        select(field(create, R.string.modul, R.id.mat_dropdown), "Atemschutz");
        select(field(create, R.string.art, R.id.mat_dropdown), "Pressluftatmer");
        select(field(create, R.string.type, R.id.mat_dropdown), "PA 300 bar");
        ((EditText) field(create, R.string.number, R.id.deviceinfo_edittext)).setText(number);
        ((EditText) field(create, R.string.barcode, R.id.deviceinfo_edittext)).setText(barcode);
        return create;
    }

    private void setFixedReturnPlace(String uuid) {
        // Stores the place found by its UUID in the local file the return screens read, and
        // switches on a fixed return place with no return reasons; with both set, the return tile
        // goes straight to the device chooser.
        FileUtils.saveObjectToLocalFile(app(), new PlaceHelper(app()).findPlaceByUUID(uuid), "fixedLocationFileSR");
        // commit() writes synchronously, so the settings are in place before the next tile is
        // clicked.
        settings().edit().putBoolean("fixedLocationSR", true).putBoolean("withoutReturnReasonsSR", true).commit();
    }

    // ---- tile jobs ----

    @Test
    public void createDevice() throws Exception {
        CreateDeviceActivity create = newDevice(menu(), "pa-0100", "4711100");
        // Scanning the place barcode sets the device's place from the barcode alone, without any
        // dropdowns.
        enter((TextView) field(create, R.string.place_barcode_label, R.id.deviceSearcher), "SO3-112");
        shadowOf(create).clickMenuItem(R.id.action_save);

        // The number typed as 'pa-0100' is stored as 'PA-0100', and the three dropdown names
        // arrive as module 1, kind 11 and type 111, with the place's UUID and its level-3 number
        // 112.
        assertEquals(1, count("SELECT COUNT(*) FROM PR_STAMM WHERE GERAETENR = 'PA-0100' AND BARCODE = '4711100'"
                + " AND MODUL = 1 AND ART = 11 AND TYP = 111 AND BEARBEITER = 'Max Muster'"
                + " AND STANDORT_UUID = '33333333-0000-0000-0000-000000000112' AND STANDORT3 = 112"));
        // The change log records the insert under the device number, so the next sync uploads this
        // device.
        assertEquals(1, count("SELECT COUNT(*) FROM CHANGELOG WHERE DATATABLE = 'PR_STAMM' AND CHANGETYPE = 'insert'"
                + " AND LOG_NAME = 'PA-0100'"));
        // After the save the device's own screen is started.
        next(create, DeviceActivity.class);
    }

    @Test
    public void createDeviceHidesKennzeichenWhenModuleIsClearedAgain() throws Exception {
        CreateDeviceActivity create = tile(menu(), CreateDeviceButton.ID, CreateDeviceActivity.class);
        // Both views are located through their labelled rows, so the test holds the actual
        // Kennzeichen field.
        Spinner modul = field(create, R.string.modul, R.id.mat_dropdown);
        View kennzeichen = field(create, R.string.kennzeichen, R.id.deviceinfo_edittext);
        // module 600 (vehicles) asks for the Kennzeichen; the blank entry the screen started with does not
        select(modul, "Fahrzeuge");
        // isShown() is true only when the view and all its ancestors are visible, so the check
        // covers a hidden row as well as a hidden field.
        assertTrue(kennzeichen.isShown());
        select(modul, "");
        assertFalse(kennzeichen.isShown());
    }

    @Test
    public void createPlace() throws Exception {
        CreatePlaceActivity create = tile(menu(), CreatePlaceButton.ID, CreatePlaceActivity.class);
        // Level 1 must be chosen before level 2, since the hall names offered belong to the chosen
        // station.
        select(create.findViewById(R.id.place1_spinner), "Feuerwache Nord");
        select(create.findViewById(R.id.place2_spinner), "Fahrzeughalle");
        // the deepest level (3 in the sample data) is entered as text
        ((EditText) create.findViewById(R.id.place3_edit)).setText("RTW 1");
        ((EditText) create.findViewById(R.id.barcode_edit)).setText("rtw-b2");
        // Saved through the screen's own options menu, so any listener set on the save item runs
        // as well.
        menuAction(create, R.id.action_save);

        // The barcode is upper-cased ('rtw-b2' is stored as 'RTW-B2'), and the new level-3 place
        // is tied to the chosen hall both by its number (11) and by its UUID.
        assertEquals(1, count("SELECT COUNT(*) FROM BM_STO3 WHERE BEZEICH = 'RTW 1' AND ID_BARCODE = 'RTW-B2'"
                + " AND STANDO2 = 11 AND PARENT_UUID = '22222222-0000-0000-0000-000000000011'"));
        assertEquals(1, logged("BM_STO3", "insert"));
        // After a save this button leads to the place just created.
        create.findViewById(R.id.go_to_saved_standort_button).performClick();
        next(create, PlaceActivity.class);
    }

    @Test
    public void afterSavingAtTheDeepestLevelAnotherHallTakesANewPlace() throws Exception {
        CreatePlaceActivity create = tile(menu(), CreatePlaceButton.ID, CreatePlaceActivity.class);
        select(create.findViewById(R.id.place1_spinner), "Feuerwache Nord");
        select(create.findViewById(R.id.place2_spinner), "Fahrzeughalle");
        ((EditText) create.findViewById(R.id.place3_edit)).setText("RTW 1");
        // First save at the deepest level, so the screen holds a saved place before the hall
        // changes.
        menuAction(create, R.id.action_save);
        // chosen as on a device, which reports the choice once (the host's setSelection(int) reports it twice)
        Spinner halls = create.findViewById(R.id.place2_spinner);
        // getIdOf gives the adapter position of the hall name; false means no animation.
        halls.setSelection(((CreatePlaceAdapter) halls.getAdapter()).getIdOf("Atemschutzwerkstatt"), false);
        idle();
        ((EditText) create.findViewById(R.id.place3_edit)).setText("Regal B");

        // Once another hall is chosen, the button to the earlier place is hidden and the screen
        // counts as having unsaved input, so "Regal B" becomes a new place rather than an edit of
        // "RTW 1".
        assertEquals(View.GONE, create.findViewById(R.id.go_to_saved_standort_button).getVisibility());
        assertTrue(create.isDirty());
    }

    @Test
    public void commonTest() throws Exception {
        ChoosePrufanlassActivity reasons = tile(menu(), CommonTestButton.ID, ChoosePrufanlassActivity.class);
        // Scanning the reason's barcode, here in lower case, starts the device chooser directly
        // without a list click.
        enter(reasons, R.id.prufanlassSearcher, "pa-ne");
        CommonChooseActivity choose = next(reasons, CommonChooseActivity.class);
        enter(choose, R.id.deviceSearcher, "4711003");
        enter(choose, R.id.deviceSearcher, "4711004");
        // Both scanned devices go to one test screen, which writes one test per device.
        choose.findViewById(R.id.nextButton).performClick();
        CommonTestActivity test = next(choose, CommonTestActivity.class);
        ((CheckBox) test.findViewById(R.id.functionalCheckbox)).setChecked(true);
        ((EditText) test.findViewById(R.id.note_edittext)).setText("nach Einsatz geprüft");
        // Save opens the signature dialog instead of writing at once; the idle lets the dialog
        // appear.
        shadowOf(test).clickMenuItem(R.id.action_save);
        idle();
        // the test reason asks for a signature
        Dialog signature = ShadowDialog.getLatestDialog();
        // The drawing view is the first child of the dialog's signature layout.
        sign(((ViewGroup) signature.findViewById(R.id.signature_layout)).getChildAt(0));
        signature.findViewById(R.id.continueButton).performClick();
        // The screen finishes only after both tests are written, which is the point when the
        // database can be read.
        waitUntil(test::isFinishing);

        // Each of the two devices gets a test with the reason's id, the functional flag and the
        // note.
        assertEquals(2, count("SELECT COUNT(*) FROM PR_PRUF WHERE PRLFD_NR IN (1006, 1007) AND PRUFGRUND_ID = 504"
                + " AND FUNKTION = 1 AND BEMERKUNG = 'nach Einsatz geprüft'"));
        // The join ties each measured value to a test row, so the 2 counts one value per new test.
        assertEquals(2, count("SELECT COUNT(*) FROM PR_WERTE w JOIN PR_PRUF p ON p._id = w.PRUFLFD_NR WHERE w.BM_WERTE = 601"));
        // One signature row per test, each holding an image.
        assertEquals(2, count("SELECT COUNT(*) FROM PR_PRUFSIGN WHERE PARENTLFD_NR = 504 AND BILD IS NOT NULL"));
        // Every table the save writes to adds one change-log insert per device: 2 tests, 2 values
        // and 2 signatures.
        assertEquals(2, logged("PR_PRUF", "insert"));
        assertEquals(2, logged("PR_WERTE", "insert"));
        assertEquals(2, logged("PR_PRUFSIGN", "insert"));
    }

    @Test
    public void testReasonNotListedByTheRightsIsRefusedByBarcode() throws Exception {
        MainMenuActivity menu = menu();
        // Max Muster has no filling right, so a filling-only reason is not offered to him
        app().getSqLiteHelper().getWritableDatabase().execSQL("UPDATE PRUEFANLASS SET NUR_MIT_FF = 1 WHERE BARCODE = 'PA-JP'");
        ChoosePrufanlassActivity reasons = tile(menu, CommonTestButton.ID, ChoosePrufanlassActivity.class);
        enter(reasons, R.id.prufanlassSearcher, "pa-jp");
        // The scanned barcode neither opens a screen nor bypasses the filter; the refusal arrives
        // as a toast.
        assertNull(shadowOf(reasons).getNextStartedActivity());
        assertEquals(reasons.getString(R.string.barcode_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commonChange() throws Exception {
        CommonChooseActivity choose = tile(menu(), CommonChangeButton.ID, CommonChooseActivity.class);
        enter(choose, R.id.deviceSearcher, "4711001");
        enter(choose, R.id.deviceSearcher, "4711002");
        choose.findViewById(R.id.nextButton).performClick();
        CommonChangeActivity change = next(choose, CommonChangeActivity.class);
        // The place is set by scanning its barcode inside the labelled place row of the change
        // screen.
        enter((TextView) field(change, R.string.place_barcode_label, R.id.deviceSearcher), "SO3-112");
        // "Nein" in the functional dropdown is stored as FUNKTION = 0.
        select(field(change, R.string.device_functional_checkbox, R.id.nochange_dropdown), "Nein");
        shadowOf(change).clickMenuItem(R.id.action_save);
        // Saving runs off the click, and the screen finishes once both devices are written.
        waitUntil(change::isFinishing);

        // Both devices get the new place and the non-functional flag in one save.
        assertEquals(2, count("SELECT COUNT(*) FROM PR_STAMM WHERE _id IN (1001, 1002) AND FUNKTION = 0"
                + " AND STANDORT3 = 112 AND STANDORT_UUID = '33333333-0000-0000-0000-000000000112'"));
        // One update per changed device is logged, with no insert.
        assertEquals(2, logged("PR_STAMM", "update"));
    }

    @Test
    public void discardPrefixIsAddedOnceWhenTheDateIsCorrected() throws Exception {
        MainMenuActivity menu = menu();
        // Max Muster may also discard devices
        app().getSqLiteHelper().getWritableDatabase().execSQL("INSERT INTO FXRECHTE (PKRECHTE, MODUL, ART, TYP, RECHT)"
                + " VALUES (23, '99', '*', '500', '505')");
        app().getSqLiteHelper().getWritableDatabase().execSQL("INSERT INTO FXUSER_R (PKUSER, PKRECHTE) VALUES (20, 23)");
        // Marks the session as logged in directly, without a new login.
        app().setLoggedIn(true);
        // the sample server's prefix "X-", here for the device number
        app().getSystemInfo().setUseDiscardPrefixIdent(true);
        CommonChooseActivity choose = tile(menu, CommonChangeButton.ID, CommonChooseActivity.class);
        enter(choose, R.id.deviceSearcher, "4711001");
        choose.findViewById(R.id.nextButton).performClick();
        CommonChangeActivity change = next(choose, CommonChangeActivity.class);
        // A discard reason is chosen before the discard date, which then gets set twice.
        select(field(change, R.string.ausgegrund_label, R.id.mat_dropdown), "Verschleiß");
        EditText discarded = field(change, R.string.ausgemust_label, R.id.deviceinfo_edittext);
        discarded.setText(DateUtils.getDateFormat(change).format(new GregorianCalendar(2025, 0, 10).getTime()));
        // the user corrects the date to another past day
        discarded.setText(DateUtils.getDateFormat(change).format(new GregorianCalendar(2025, 0, 17).getTime()));
        shadowOf(change).clickMenuItem(R.id.action_save);
        waitUntil(change::isFinishing);

        // Although the date was entered twice, the device number gains the prefix once: 'PA-0001'
        // becomes 'X-PA-0001', not 'X-X-PA-0001'.
        assertEquals("X-PA-0001", text("SELECT GERAETENR FROM PR_STAMM WHERE _id = 1001"));
    }

    @Test
    public void issueToPlaceChosenFromList() throws Exception {
        MainMenuActivity menu = menu();
        // a lot of jackets with its own barcode in the clothing store, as the server delivers such lots
        app().getSqLiteHelper().getWritableDatabase().execSQL("INSERT INTO KKLAGER (_id, KK_STAMM, BARCODE,"
                + " EIGENSCHAFTEN, BESTAND, STANDORTNR, STANDORT2, STANDORT3, STANDORT_UUID)"
                + " VALUES (60, 1, 'KL1-211', 'Gr. 52', 8, 2, 21, 211, '33333333-0000-0000-0000-000000000211')");
        ChooseLocationActivity places = tile(menu, AusgabeMenuButton.ID, ChooseLocationActivity.class);
        // Each click on a place level starts another place chooser one level down, until the
        // vehicle at level 3 leads to the device chooser.
        clickItem(places, R.id.displayed_locations, "Feuerwache Nord");
        ChooseLocationActivity halls = next(places, ChooseLocationActivity.class);
        clickItem(halls, R.id.displayed_locations, "Fahrzeughalle");
        ChooseLocationActivity vehicles = next(halls, ChooseLocationActivity.class);
        clickItem(vehicles, R.id.displayed_locations, "HLF 20");
        // a device, jackets and a mask seal, each by its barcode
        DevicesSummaryActivity summary = summary(next(vehicles, CommonChooseActivity.class), "4712001", "kl1-211", "LA901-121");
        // The save is confirmed through the issue-saved toast.
        save(summary, R.string.ausgabe_saved);

        // The issue row is found by its type (IS_A = 1) and the vehicle's UUID; its id is then
        // bound into the next query.
        String issue = text("SELECT _id FROM AUSRUECK WHERE IS_A = 1 AND STANDORT_UUID = '33333333-0000-0000-0000-000000000111'");
        // One article row for each of the three scans.
        assertEquals(3, count("SELECT COUNT(*) FROM AUSRUECK_ART WHERE PARENTLFD_NR = ?", issue));
        // The device moves to place 111.
        assertEquals("111", text("SELECT STANDORT3 FROM PR_STAMM WHERE _id = 1003"));
        // The lot held 8 and one jacket left it, so it holds 7, while a new clothing row at place
        // 111 holds the 1 issued.
        assertEquals(7, number("SELECT BESTAND FROM KKLAGER WHERE _id = 60"), 0);
        assertEquals(1, number("SELECT BESTAND FROM KKLAGER WHERE KK_STAMM = 1 AND STANDORT3 = 111"), 0);
        // For the mask seal, stock row 1 drops to 24 and a row for the same article at place 111
        // holds 1.
        assertEquals(24, number("SELECT BESTAND FROM BT_LA WHERE _id = 1"), 0);
        assertEquals(1, number("SELECT BESTAND FROM BT_LA WHERE ET_STAMM = 901 AND STANDORT3 = 111"), 0);
        // One log insert for the issue and three for its article rows.
        assertEquals(1, logged("AUSRUECK", "insert"));
        assertEquals(3, logged("AUSRUECK_ART", "insert"));

        // the user's own issue place, removed by a later sync, is not offered
        app().getSqLiteHelper().getWritableDatabase().execSQL("UPDATE FXUSER SET AUSGABE_SO_UUID = ? WHERE _id = 20",
                new Object[]{"33333333-0000-0000-0000-000000000999"});
        // The tile is reopened after the update, so the chooser reads the changed user row.
        ChooseLocationActivity none = tile(menu, AusgabeMenuButton.ID, ChooseLocationActivity.class);
        // The list is empty, not just missing the removed place.
        assertEquals(0, ((ListView) none.findViewById(R.id.displayed_locations)).getAdapter().getCount());
    }

    @Test
    public void issueToPerson() throws Exception {
        MainMenuActivity menu = menu();
        // Version 2, together with the per-person settings (place option 1), makes the issue tile
        // open the person chooser.
        app().getSystemInfo().setVersion(2);
        settings().edit().putBoolean("ausgabePerPersonSelectionSA", true).putInt("ausgabePerPersonPlaceOptionsSA", 1).commit();
        ChoosePersonActivity persons = tile(menu, AusgabeMenuButton.ID, ChoosePersonActivity.class);
        // The person is scanned by code in lower case; the match leads on to the device chooser.
        enter(persons, R.id.personSearcher, "p1003");
        save(summary(next(persons, CommonChooseActivity.class), "4712002", "LA901-121"), R.string.ausgabe_saved);

        // The issue records the person's number 3 and their name.
        String issue = text("SELECT _id FROM AUSRUECK WHERE IS_A = 1 AND PV_LFD_NR = 3 AND PERSON = 'Person, Paul'");
        assertEquals(2, count("SELECT COUNT(*) FROM AUSRUECK_ART WHERE PARENTLFD_NR = ?", issue));
        // The device carries the person's number and name as its issue target.
        assertEquals(1, count("SELECT COUNT(*) FROM PR_STAMM WHERE _id = 1004 AND PV_LFD_NR = 3 AND AUSGABE_AN = 'Person, Paul'"));
        // The issued seal now shows up as stock under the person's number rather than under a
        // place.
        assertEquals(1, number("SELECT BESTAND FROM BT_LA WHERE ET_STAMM = 901 AND PV_LFD_NR = 3"), 0);
        assertEquals(1, logged("AUSRUECK", "insert"));
    }

    @Test
    public void issueToAbholerAtFixedPlace() throws Exception {
        MainMenuActivity menu = menu();
        // With a fixed level-3 place (112), abholer selection and a required signature, the tile
        // opens the abholer screen and the place is never asked for.
        settings().edit().putBoolean("fixedLocationSA", true).putBoolean("abholerSelectionSA", true)
                .putBoolean("requestSignatureSA", true)
                .putInt("fixedLocationFileSA", 112).putInt("fixedLocationFileSAlevel", 3).commit();
        ChooseAbholerActivity abholer = tile(menu, AusgabeMenuButton.ID, ChooseAbholerActivity.class);
        ((EditText) abholer.findViewById(R.id.abholer_edit_text)).setText("Hans Abholer");
        // A typed abholer name leads on to the device chooser.
        abholer.findViewById(R.id.next_button).performClick();
        DevicesSummaryActivity summary = summary(next(abholer, CommonChooseActivity.class), "4711001");
        // The summary has its own signature pad, which is signed before the save.
        sign(((ViewGroup) summary.findViewById(R.id.signature_layout)).getChildAt(0));
        save(summary, R.string.ausgabe_saved);

        String issue = text("SELECT _id FROM AUSRUECK WHERE ABHOLER = 'Hans Abholer'"
                + " AND STANDORT_UUID = '33333333-0000-0000-0000-000000000112'");
        // One signature row is attached to the issue.
        assertEquals(1, count("SELECT COUNT(*) FROM AUSRUECK_SIGN WHERE PARENTLFD_NR = ?", issue));
        // The device gets the fixed place and the abholer as its issue target.
        assertEquals(1, count("SELECT COUNT(*) FROM PR_STAMM WHERE _id = 1001 AND STANDORT3 = 112 AND AUSGABE_AN = 'Hans Abholer'"));
        assertEquals(1, logged("AUSRUECK_SIGN", "insert"));
    }

    @Test
    public void returnWithReason() throws Exception {
        ChooseLocationActivity places = tile(menu(), RuckgabeMenuButton.ID, ChooseLocationActivity.class);
        // A place barcode scanned on the return place screen goes straight to the reason list.
        enter(places, R.id.deviceSearcher, "so3-121");
        ChooseReturnReasonActivity reasons = next(places, ChooseReturnReasonActivity.class);
        clickItem(reasons, R.id.return_reasons_list, "Defekt");
        save(summary(next(reasons, CommonChooseActivity.class), "4711001"), R.string.ruckgabe_saved);

        // Returns are stored in the same table as issues, marked IS_A = 2.
        String back = text("SELECT _id FROM AUSRUECK WHERE IS_A = 2 AND STANDORT_UUID = '33333333-0000-0000-0000-000000000121'");
        // The chosen reason's full text and its defect text are copied onto the return row, and
        // FUNKTION = 0 marks the device as not functional.
        assertEquals(1, count("SELECT COUNT(*) FROM AUSRUECK_ART WHERE PARENTLFD_NR = ? AND PR_STAMM = 1001 AND MENGE = 1"
                + " AND RUECK_GRUND = 'Defekt Gerät defekt' AND RUECK_MANGEL = 'Defekt bei Rückgabe' AND FUNKTION = 0", back));
        // The returned device moves to the place that was scanned.
        assertEquals("121", text("SELECT STANDORT3 FROM PR_STAMM WHERE _id = 1001"));
        assertEquals(1, logged("AUSRUECK", "insert"));
        assertEquals(1, logged("AUSRUECK_ART", "insert"));
    }

    @Test
    public void returnSingleArticles() throws Exception {
        MainMenuActivity menu = menu();
        // Version 4 is set before the tile opens, so the return takes the path of single articles
        // after the reason is chosen.
        app().getSystemInfo().setVersion(4);
        ChooseLocationActivity places = tile(menu, RuckgabeMenuButton.ID, ChooseLocationActivity.class);
        // the stock barcode of O-rings in the clothing store: they go back there
        enter(places, R.id.deviceSearcher, "la902-211");
        ChooseReturnReasonActivity reasons = next(places, ChooseReturnReasonActivity.class);
        clickItem(reasons, R.id.return_reasons_list, "Einsatz");
        ChooseArticleActivity articles = next(reasons, ChooseArticleActivity.class);
        // the scan that led here counts one, a second scan makes two
        enter(articles, R.id.deviceSearcher, "la902-211");
        // ... taken from the workshop shelf
        enter(articles, R.id.deviceSearcher, "so3-121");
        // Scanning the place barcode does not start the next screen; the summary is started only
        // after that scan.
        save(next(articles, DevicesSummaryActivity.class), R.string.ruckgabe_saved);

        // The return goes to place 211, the place of the stock barcode that was scanned first.
        String back = text("SELECT _id FROM AUSRUECK WHERE IS_A = 2 AND STANDORT_UUID = '33333333-0000-0000-0000-000000000211'");
        // Two scans of the same barcode give one article row with a quantity of 2.
        assertEquals(1, count("SELECT COUNT(*) FROM AUSRUECK_ART WHERE PARENTLFD_NR = ? AND BT_LA = 2 AND MENGE_LAGER = 2", back));
        // Stock row 2 ends at 98 and row 3 at 7.
        assertEquals(98, number("SELECT BESTAND FROM BT_LA WHERE _id = 2"), 0);
        assertEquals(7, number("SELECT BESTAND FROM BT_LA WHERE _id = 3"), 0);
        assertEquals(1, logged("AUSRUECK_ART", "insert"));
    }

    @Test
    public void deviceInfoAndReturnDefect() throws Exception {
        MainMenuActivity menu = menu();
        // A fixed return place and no reasons, so the return tile opens the device chooser
        // directly.
        setFixedReturnPlace("33333333-0000-0000-0000-000000000121");
        DevicesSummaryActivity summary = summary(tile(menu, RuckgabeMenuButton.ID, CommonChooseActivity.class), "4711001");
        // A click on the first summary row opens that device's info screen.
        shadowOf((ListView) summary.findViewById(R.id.selectedDevicesList)).performItemClick(0);
        DeviceInfoActivity info = next(summary, DeviceInfoActivity.class);
        // The info screen shows the device number, a due date and "Ja" for functional.
        assertEquals("PA-0001", ((TextView) info.findViewById(R.id.device_identifikation)).getText().toString());
        assertFalse(((TextView) info.findViewById(R.id.device_next_due_date)).getText().toString().isEmpty());
        assertEquals("Ja", ((TextView) info.findViewById(R.id.device_functional)).getText().toString());
        // The defect screen is reached through the info screen's options menu.
        menuAction(info, R.id.action_opem_return_mangel);
        ReturnMangelActivity defect = next(info, ReturnMangelActivity.class);
        ((EditText) defect.findViewById(R.id.textEdit)).setText("Ventil undicht");
        ((EditText) defect.findViewById(R.id.noteEdit)).setText("bei Rückgabe bemerkt");
        // Saving the defect sets its result for the info screen.
        menuAction(defect, R.id.action_save);
        // the edited defect goes back through the info screen to the summary
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent,
                shadowOf(defect).getResultCode(), shadowOf(defect).getResultIntent());
        // Pressing back sets the info screen's result, which is then passed to the summary in the
        // same way.
        info.onBackPressed();
        shadowOf(summary).receiveResult(shadowOf(summary).getNextStartedActivityForResult().intent,
                shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        // The summary saves the return with the defect carried along.
        save(summary, R.string.ruckgabe_saved);

        // Defect text and note end up on the device's return row at the fixed place.
        assertEquals(1, count("SELECT COUNT(*) FROM AUSRUECK_ART WHERE PR_STAMM = 1001 AND MANGEL = 'Ventil undicht'"
                + " AND BEMERKUNG = 'bei Rückgabe bemerkt' AND STANDORT_UUID = '33333333-0000-0000-0000-000000000121'"));
        assertEquals(1, logged("AUSRUECK_ART", "insert"));
    }

    @Test
    public void dueIntervalsWithPermanentPlaceFilter() throws Exception {
        IntervalleActivity intervals = tile(menu(), IntervalButton.ID, IntervalleActivity.class);
        // The filter screen is opened from the intervals screen's settings item.
        shadowOf(intervals).clickMenuItem(R.id.action_settings);
        SettingsIntervalsActivity filter = next(intervals, SettingsIntervalsActivity.class);
        // The level-1 place is chosen from the dropdown in the row labelled place1.
        select(field(filter, R.string.place1, R.id.standord_dropdown), "Feuerwache Nord");
        ((CheckBox) filter.findViewById(R.id.perma_stan_check)).setChecked(true);
        // With the permanent checkbox ticked, the save stores the filter and restarts the
        // intervals screen.
        menuAction(filter, R.id.action_save);
        // the filtered list replaces the intervals screen below instead of piling up on it
        assertTrue(filter.isFinishing());
        // peek, unlike get, leaves the intent queued, so next() below can still build that screen.
        assertTrue((shadowOf(filter).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // The permanent filter is kept both in system info and in the "permaStanUUID" setting,
        // under the UUID of the chosen level-1 place.
        assertTrue(app().getSystemInfo().isIntervalPermaStan());
        assertEquals("11111111-0000-0000-0000-000000000001", app().getSystemInfo().getIntervalPermaStanUUID());
        assertEquals("11111111-0000-0000-0000-000000000001", settings().getString("permaStanUUID", null));
        IntervalleActivity filtered = next(filter, IntervalleActivity.class);
        // The new intervals screen shows the place name in its filter text and has a list adapter.
        assertTrue(((TextView) filtered.findViewById(R.id.filters_text)).getText().toString().contains("Feuerwache Nord"));
        assertNotNull(((ListView) filtered.findViewById(R.id.available_intervals_list_view)).getAdapter());
    }

    @Test
    public void dueIntervalOfADeviceWithoutKindOrTypeIsListed() throws Exception {
        MainMenuActivity menu = menu();
        // A device with no kind or type is given an overdue interval (row 801).
        app().getSqLiteHelper().getWritableDatabase().execSQL("UPDATE PR_STAMM SET ART = NULL, TYP = NULL WHERE _id = 1001");
        app().getSqLiteHelper().getWritableDatabase().execSQL("UPDATE PRSWART SET NAECHSTE = '2020-01-01' WHERE _id = 801");
        IntervalleActivity intervals = tile(menu, IntervalButton.ID, IntervalleActivity.class);
        // Exactly one interval is listed, so missing kind and type do not exclude the device.
        assertEquals(1, ((ListView) intervals.findViewById(R.id.available_intervals_list_view)).getAdapter().getCount());
    }

    // ---- rules ----

    @Test
    public void tilesFollowTheUsersRights() throws Exception {
        // Lea Lager: read, issue, return, spare-part read
        MainMenuActivity menu = menu("LL", "Lager#2026", true);
        // Tiles the user has no right to are not present in the layout at all, so findViewById
        // returns null.
        assertNull(menu.findViewById(CreateDeviceButton.ID));
        assertNull(menu.findViewById(CreatePlaceButton.ID));
        assertNull(menu.findViewById(CommonTestButton.ID));
        assertNull(menu.findViewById(CommonChangeButton.ID));
        assertNotNull(menu.findViewById(AusgabeMenuButton.ID));
        assertNotNull(menu.findViewById(RuckgabeMenuButton.ID));
        assertNotNull(menu.findViewById(IntervalButton.ID));
    }

    @Test
    public void withoutLicenceTheTilesRefuse() throws Exception {
        // Same user and password as the other tests, but without a licence.
        MainMenuActivity menu = menu("MM", "Pruefer#2026", false);
        String refused = menu.getString(R.string.no_licence_menu_item_click_text);
        for (int tile : new int[]{CreateDeviceButton.ID, CommonTestButton.ID, AusgabeMenuButton.ID, RuckgabeMenuButton.ID}) {
            // The reset makes each check see only the toast of its own click.
            ShadowToast.reset();
            menu.findViewById(tile).performClick();
            // Each tile shows the no-licence text and starts no screen.
            assertEquals(refused, ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(menu).getNextStartedActivity());
        }
    }

    @Test
    public void secondDeviceOrPlaceWithAnExistingBarcodeIsRefused() throws Exception {
        MainMenuActivity menu = menu();
        // 4711001 is the barcode of a device already in the sample data.
        CreateDeviceActivity create = newDevice(menu, "PA-0100", "4711001");
        shadowOf(create).clickMenuItem(R.id.action_save);
        // The save is refused with the insert-failed toast, and no device with the new number is
        // written.
        assertEquals(create.getString(R.string.device_insert_failed_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("SELECT COUNT(*) FROM PR_STAMM WHERE GERAETENR = 'PA-0100'"));

        // without a barcode, as three copies with generated numbers
        long before = count("SELECT COUNT(*) FROM PR_STAMM WHERE TYP = 111");
        ((EditText) field(create, R.string.barcode, R.id.deviceinfo_edittext)).setText("");
        ((EditText) field(create, R.string.number_of_devices, R.id.deviceinfo_edittext)).setText("3");
        // A blank barcode with a quantity of 3 creates three devices in one save.
        shadowOf(create).clickMenuItem(R.id.action_save);
        assertEquals(before + 3, count("SELECT COUNT(*) FROM PR_STAMM WHERE TYP = 111"));
        // Exactly three inserts are logged, so the refused save left no change-log row.
        assertEquals(3, logged("PR_STAMM", "insert"));
        // After a multi-device save the app starts the main menu, which is recorded on the
        // application rather than on the screen.
        assertEquals(MainMenuActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        CreatePlaceActivity place = tile(menu, CreatePlaceButton.ID, CreatePlaceActivity.class);
        select(place.findViewById(R.id.place1_spinner), "Feuerwache Süd");
        select(place.findViewById(R.id.place2_spinner), "Lager");
        ((EditText) place.findViewById(R.id.place3_edit)).setText("Regal B");
        ((EditText) place.findViewById(R.id.barcode_edit)).setText("so3-111");
        menuAction(place, R.id.action_save);
        // The place save is refused with the not-unique toast, and no place named "Regal B" is
        // written.
        assertEquals(place.getString(R.string.barcode_not_unique_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("SELECT COUNT(*) FROM BM_STO3 WHERE BEZEICH = 'Regal B'"));
    }

    @Test
    public void returnedSetIsSplit() throws Exception {
        MainMenuActivity menu = menu();
        // Version 2, a fixed return place and the split-sets setting together make a return split
        // the set.
        app().getSystemInfo().setVersion(2);
        setFixedReturnPlace("33333333-0000-0000-0000-000000000121");
        settings().edit().putBoolean("devideSetsSR", true).commit();
        CommonChooseActivity choose = tile(menu, RuckgabeMenuButton.ID, CommonChooseActivity.class);
        // the root brings its set along; the member is confirmed by its own scan
        enter(choose, R.id.deviceSearcher, "4711005");
        // Scanning the set's root lists two rows: the root and its member.
        assertEquals(2, ((ListView) choose.findViewById(R.id.selectedDevicesList)).getAdapter().getCount());
        // The member's own scan on the way to the summary confirms it before the save.
        save(summary(choose, "4711006"), R.string.ruckgabe_saved);

        // The member's return row keeps its root (1008) as master and is marked for splitting.
        assertEquals(1, count("SELECT COUNT(*) FROM AUSRUECK_ART WHERE PR_STAMM = 1009 AND PR_STAMM_MASTER = 1008"
                + " AND MENGE = 1 AND SET_TRENNEN = 1"));
        // After the save no set link for root 1008 remains.
        assertEquals(0, count("SELECT COUNT(*) FROM PRS_SET WHERE FK_PR_STAMM_MASTER = 1008"));
    }
}
