/*
 * Covers the session lifecycle against sample data: remembered and scanned logins, a refused
 * password, the person-only screen with its defect list, defect report and password change, logout
 * from the menu and by scan code, enabling of tiles, and routing of the search. Helpers build
 * activities with Robolectric and then drain the main looper, because many results arrive through
 * posted work. nextActivity reads and consumes the next recorded intent from the activity's shadow
 * queue. Where a test reads started intents after several actions, it clears that queue first so
 * the order matches.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.galnenor.iss.safety.draeger.com.galnenor_app.AppTest;
import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.CreatePersonMangelActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.LogInActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.MainMenuActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.PersonMangelsActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.bestande.BestandeActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.change_password.ChangePasswordActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.DeviceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.person.PersonActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.place.PlaceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.buttons.BestandeButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.buttons.CreateDeviceButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.buttons.GridMenuButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MangelDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person.PersonDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Mangel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MangelStatus;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.StringConverter;
import at.favre.lib.crypto.bcrypt.BCrypt;

/** Start, login, the person's self-service, logout, main menu and its search. */
public class SessionJobsTest extends AppTest {

    /**
     * Login name of the person user. The defects use the same person's name in a different order,
     * because that is the form findByPerson is queried with.
     */
    private static final String PAUL = "Person, Paul";

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null instead of failing when nothing was started, so a test can assert that no
     * navigation happened, for example after a refused password.
     */
    private String nextActivity(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** What a keyboard-wedge scanner types: the code, then CR LF. */
    private void scan(TextView field, String code) {
        // The field is focused first, and CR LF is part of the text, as a wedge delivers it. The
        // idle then runs any lookup the text change posted.
        field.requestFocus();
        field.setText(code + "\r\n");
        idle();
    }

    /**
     * A toast with a custom view carries its text in the view's R.id.text, so that is read first.
     * A plain toast falls back to the shadow's recorded text, and the method returns null when no
     * toast was shown.
     */
    private String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        if (toast.getView() != null) {
            return ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private MainMenuActivity mainMenu() {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        idle();
        return menu;
    }

    /** Logs the person in by name and password and opens the screen the login starts. */
    private PersonMangelsActivity personLogin() {
        // The person login must start PersonMangelsActivity rather than the main menu. This is
        // checked before the screen is built from that very intent.
        LogInActivity login = logIn(PAUL, "Person#2026");
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(PersonMangelsActivity.class.getName(), next.getComponent().getClassName());
        PersonMangelsActivity screen = Robolectric.buildActivity(PersonMangelsActivity.class, next).setup().get();
        idle();
        return screen;
    }

    /**
     * Collects the tiles placed in the layout slots buttonLayout1 to buttonLayout14, looked up by
     * resource name. A slot without a GridMenuButton child adds nothing, so the list can hold
     * fewer than 14. Each slot must exist, or getChildCount would throw.
     */
    private List<GridMenuButton> tiles(Activity menu) {
        List<GridMenuButton> tiles = new ArrayList<>();
        for (int i = 1; i <= 14; i++) {
            RelativeLayout slot = menu.findViewById(menu.getResources().getIdentifier("buttonLayout" + i, "id", menu.getPackageName()));
            for (int c = 0; c < slot.getChildCount(); c++) {
                if (slot.getChildAt(c) instanceof GridMenuButton) {
                    tiles.add((GridMenuButton) slot.getChildAt(c));
                }
            }
        }
        return tiles;
    }

    @Test
    public void rememberedUserIsLoggedInAgainAtStart() throws Exception {
        loadSampleData();
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.usernameAutoComplete)).setText("Max Muster");
        ((TextView) login.findViewById(R.id.password)).setText("Pruefer#2026");
        ((CheckBox) login.findViewById(R.id.checkBox1)).setChecked(true);
        login.findViewById(R.id.logInButton).performClick();
        // Remember-me is written at login to the stored system info row 0, which is all a restart
        // can read.
        assertEquals(1, app().getSystemInfoDAO().find(0).getRememberMe());

        app().setLoggedIn(false); // the app is started again; only the stored state is left
        // Building the menu must restore the session from that row: user id 20 from the sample
        // data, with MainMenuActivity started again.
        MainMenuActivity menu = mainMenu();
        assertTrue(app().isLoggedIn());
        assertEquals(20, app().getSystemInfo().getLoggedUserId());
        assertEquals(MainMenuActivity.class.getName(), nextActivity(menu));
    }

    @Test
    public void schnellNumberScanLogsIn() throws Exception {
        loadSampleData();
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
        // Only the user-name field gets the scanned code and no password is typed; the test
        // expects this to log in and open the main menu directly.
        scan(login.findViewById(R.id.usernameAutoComplete), "U-4711");

        assertTrue(app().isLoggedIn());
        assertEquals("Sven Scan", app().getSystemInfo().getLoggedUserUsername());
        assertEquals(MainMenuActivity.class.getName(), nextActivity(login));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        loadSampleData();
        // A password differing from the sample user's must leave the session empty: stored user id
        // 0, the login_error toast, and no screen started.
        LogInActivity login = logIn("Max Muster", "Pruefer#2025");

        assertFalse(app().isLoggedIn());
        assertEquals(0, app().getSystemInfoDAO().find(0).getLoggedUserId());
        assertEquals(app().getString(R.string.login_error), latestToast());
        assertNull(nextActivity(login));
    }

    @Test
    public void personSeesOwnDefects() throws Exception {
        loadSampleData();
        MangelDAO mangelDAO = new MangelDAO(app());
        // Two defects on device 1003, one new and one done. By default only the unfinished one is
        // listed, so the list has one child and gets a second once the completed checkbox is
        // ticked.
        mangelDAO.insert(defect(9001, "Maske undicht", MangelStatus.NEU_GEMELDET));
        mangelDAO.insert(defect(9002, "Riemen gerissen", MangelStatus.ERLEDIGT));

        PersonMangelsActivity screen = personLogin();
        assertTrue(app().getSystemInfo().isPersonLoggedIn());
        LinearLayout list = screen.findViewById(R.id.mangels_list_layout);
        assertEquals(1, list.getChildCount());
        assertEquals("Maske undicht", ((TextView) list.getChildAt(0).findViewById(R.id.mangel_text)).getText().toString());

        ((CheckBox) screen.findViewById(R.id.display_completed_checkbox)).setChecked(true);
        // The count is checked right after setChecked without idling, so the list is expected to
        // refresh inside the checkbox handling itself.
        assertEquals(2, list.getChildCount());
    }

    /**
     * Builds a defect for device 1003 whose reporter name is the form findByPerson matches, not
     * the login name.
     */
    private Mangel defect(int lfdNr, String text, MangelStatus status) {
        Mangel mangel = new Mangel();
        mangel.setLfdNr(lfdNr);
        mangel.setDeviceId(1003);
        mangel.setMangelText(text);
        mangel.setFestgevon("Paul Person");
        mangel.setDatum("2026-01-10");
        mangel.setMangelStatus(status);
        return mangel;
    }

    @Test
    public void personReportsDefect() throws Exception {
        loadSampleData();
        // The license flag is set before the login, as for the other screens that scan device
        // codes.
        app().getSystemInfo().setHaveLiecense(1);
        PersonMangelsActivity screen = personLogin();

        // Scanning a device code on the person screen starts the create form for a result. The
        // saved defect must later carry device id 1001, which comes from the code.
        scan(screen.findViewById(R.id.autoCompleteTextView), "4711001");
        Intent create = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CreatePersonMangelActivity.class.getName(), create.getComponent().getClassName());

        CreatePersonMangelActivity form = Robolectric.buildActivity(CreatePersonMangelActivity.class, create).setup().get();
        ((TextView) form.findViewById(R.id.short_text)).setText("Display defekt");
        ((TextView) form.findViewById(R.id.note)).setText("flackert");
        // Saving from the options menu both stores the defect and finishes the form.
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertTrue(form.isFinishing());

        List<Mangel> mangels = new MangelDAO(app()).findByPerson("Paul Person", false);
        assertEquals(1, mangels.size());
        assertEquals("Display defekt", mangels.get(0).getMangelText());
        assertEquals(1001, mangels.get(0).getDeviceId());
        assertEquals(MangelStatus.NEU_GEMELDET, mangels.get(0).getMangelStatus());

        // After the result is delivered, the list must hold one entry, matching the single defect
        // the query above found.
        shadowOf(screen).receiveResult(create, Activity.RESULT_CANCELED, null);
        assertEquals(1, ((LinearLayout) screen.findViewById(R.id.mangels_list_layout)).getChildCount());
    }

    /**
     * Shared setup for the two password tests. It loads the sample data itself, so callers must
     * not load it again.
     */
    private ChangePasswordActivity changePasswordScreen() throws Exception {
        loadSampleData();
        app().getSystemInfo().setHaveLiecense(1);
        PersonMangelsActivity screen = personLogin();
        shadowOf(screen).clickMenuItem(R.id.action_change_password);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ChangePasswordActivity.class, next).setup().get();
    }

    private void typeNewPassword(Activity screen, String password, String confirmation) {
        ((TextView) screen.findViewById(R.id.new_password_edit)).setText(password);
        ((TextView) screen.findViewById(R.id.confirm_password_edit)).setText(confirmation);
        // The idle lets toasts or the finish posted by the save handler take effect before the
        // caller checks them.
        screen.findViewById(R.id.save_password_button).performClick();
        idle();
    }

    @Test
    public void personChangesPassword() throws Exception {
        ChangePasswordActivity screen = changePasswordScreen();
        typeNewPassword(screen, "Neues#Passwort1", "Neues#Passwort1");

        assertTrue(screen.isFinishing());
        Person paul = new PersonDAO(app()).find(3);
        // After a change the stored encryption value is expected to be 3, and the password to be
        // hex text. Decoding the hex back to bytes gives the bcrypt string that BCrypt verifies
        // against the plain new password.
        assertEquals(Integer.valueOf(3), paul.getEncryption());
        String hash = new String(StringConverter.hexStringToByteArray(paul.getPassword()));
        assertTrue(BCrypt.verifyer().verify("Neues#Passwort1".toCharArray(), hash).verified);
        // The session row must hold the same encoded password as the person record, so the
        // logged-in copy stays in step.
        assertEquals(paul.getPassword(), app().getSystemInfoDAO().find(0).getLoggedUserPassword());
    }

    @Test
    public void newPasswordMustFollowRules() throws Exception {
        ChangePasswordActivity screen = changePasswordScreen();
        String before = new PersonDAO(app()).find(3).getPassword();

        typeNewPassword(screen, "Kurz#1", "Kurz#1"); // settings: at least 8 characters
        // The short pair fails the rules check, giving pass_req_fail. The second pair passes the
        // rules but does not match, giving passwords_not_match.
        assertEquals(app().getString(R.string.pass_req_fail), latestToast());
        typeNewPassword(screen, "Neues#Passwort1", "Neues#Passwort2");
        assertEquals(app().getString(R.string.passwords_not_match), latestToast());

        assertFalse(screen.isFinishing());
        // Neither failed attempt may close the screen or change the stored password.
        assertEquals(before, new PersonDAO(app()).find(3).getPassword());
    }

    @Test
    public void logoutFromMenuAndByScan() throws Exception {
        loadSampleData();
        logIn("MM", "Pruefer#2026");
        MainMenuActivity menu = mainMenu();
        // The menu's logout item must clear the stored user id and send the user back to the login
        // screen.
        shadowOf(menu).clickMenuItem(R.id.action_logout);
        assertFalse(app().isLoggedIn());
        assertEquals(0, app().getSystemInfoDAO().find(0).getLoggedUserId());
        assertEquals(LogInActivity.class.getName(), nextActivity(menu));

        logIn("MM", "Pruefer#2026");
        menu = mainMenu();
        // Clears the fresh menu's start-up intents so that nextActivity reads the one the logout
        // scan started.
        shadowOf(menu).clearNextStartedActivities();
        // LOGOUT_CODE typed into the search field must log out like the menu item; here the stored
        // user name is expected to be empty.
        scan(menu.findViewById(R.id.autoCompleteTextView), MainMenuActivity.LOGOUT_CODE);
        assertFalse(app().isLoggedIn());
        assertEquals("", app().getSystemInfoDAO().find(0).getLoggedUserUsername());
        assertEquals(LogInActivity.class.getName(), nextActivity(menu));
    }

    @Test
    public void tilesFollowUserAndRights() throws Exception {
        loadSampleData();
        // Before anyone logs in, all 14 slots hold a tile and every one of them is disabled.
        List<GridMenuButton> tiles = tiles(mainMenu());
        assertEquals(14, tiles.size());
        for (GridMenuButton tile : tiles) {
            assertFalse(tile.isEnabled());
        }

        // Logged in with fewer rights, only the permitted tiles are placed, and each is enabled.
        // The stock tile is present, found through the id its button reports, and the
        // create-device tile is absent.
        logIn("LL", "Lager#2026");
        MainMenuActivity menu = mainMenu();
        tiles = tiles(menu);
        assertTrue(tiles.size() < 14);
        for (GridMenuButton tile : tiles) {
            assertTrue(tile.isEnabled());
        }
        assertNotNull(menu.findViewById(new BestandeButton(menu).getButtonId()));
        assertNull(menu.findViewById(CreateDeviceButton.ID));
    }

    @Test
    public void searchOpensDevicePersonPlaceAndArticle() throws Exception {
        loadSampleData();
        app().getSystemInfo().setHaveLiecense(1);
        logIn("MM", "Pruefer#2026");
        MainMenuActivity menu = mainMenu();
        // Clears the start-up intents so that each getNextStartedActivity below returns the result
        // of the scan just before it.
        shadowOf(menu).clearNextStartedActivities();
        TextView search = menu.findViewById(R.id.autoCompleteTextView);

        // Each kind of code routes to its own screen with its own key extra: a device code gives
        // DeviceActivity with _id, a person code gives PersonActivity with personId, a place code
        // gives PlaceActivity with level (3 for this code), and an article code gives the stock
        // screen.
        scan(search, "4711001");
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1001, next.getIntExtra("_id", 0));

        scan(search, "P1002");
        next = shadowOf(menu).getNextStartedActivity();
        assertEquals(PersonActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("personId", 0));

        scan(search, "SO3-111");
        next = shadowOf(menu).getNextStartedActivity();
        assertEquals(PlaceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("level", 0));

        scan(search, "ET901");
        assertEquals(BestandeActivity.class.getName(), nextActivity(menu));

        // handleScannerData takes a list of reads; a single-element list must route like a typed
        // device scan.
        menu.handleScannerData(Collections.singletonList("4711002")); // a reader's read
        next = shadowOf(menu).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1002, next.getIntExtra("_id", 0));
    }
}
