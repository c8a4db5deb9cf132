/*
 * Exercises the main menu's options menu: the server settings with a live connection test,
 * Bluetooth, the change log, the imprint link, admin settings screens that persist to the
 * local_settings preferences, and sync errors from a running server. open clicks an item and
 * builds whatever activity the recorded intent names, so one helper serves every screen. save
 * expects each settings screen to return to the main menu. Results are read where the app writes
 * them: the stored SystemInfo row 0, the preferences, and toasts or the sync dialog.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.galnenor.iss.safety.draeger.com.galnenor_app.AppTest;
import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.ChangeLogActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.LogInActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.MainMenuActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.SettingsActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ChangeLogDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MangelDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrufanlassDefDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Mangel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MangelStatus;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrufanlassDef;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SystemInfo;

/** The main menu's options menu, its settings screens and the admin screens; sync errors. */
public class SettingsJobsTest extends AppTest {

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long devices() {
        // Row count of PR_STAMM. It shows whether a discard or a failed sync left the device data
        // as the last sync left them.
        return DatabaseUtils.queryNumEntries(app().getSqLiteHelper().getReadableDatabase(), "PR_STAMM");
    }

    private SharedPreferences prefs() {
        // The preferences file every settings screen here writes to.
        return app().getSharedPreferences("local_settings", Context.MODE_PRIVATE);
    }

    private MainMenuActivity mainMenu() {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        idle();
        // Clears the intents the menu started while coming up, so open and save read only what
        // their own click started.
        shadowOf(menu).clearNextStartedActivities();
        return menu;
    }

    /** Clicks an item of the main menu's options menu and opens the screen it starts. */
    private Activity open(MainMenuActivity menu, int item) throws Exception {
        shadowOf(menu).clickMenuItem(item);
        Intent next = shadowOf(menu).getNextStartedActivity();
        // The class named in the intent is loaded by reflection, so any screen can be opened. If
        // nothing was started, next is null and this line throws.
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, next).setup().get();
        idle();
        return activity;
    }

    private MainMenuActivity adminMenu() throws Exception {
        loadSampleData();
        logIn("ADM", "Admin#2026");
        return mainMenu();
    }

    /** Saves a settings screen from its options menu; it goes back to the main menu. */
    private void save(Activity screen) {
        shadowOf(screen).clickMenuItem(R.id.action_save);
        idle();
        assertEquals(MainMenuActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The answer arrives asynchronously. The toast record is reset, then polled every 50 ms with
     * the looper idled each round, for at most 30 s. If no toast came in time the result is null
     * and the assertion fails instead of hanging.
     */
    private String toastAfter(Runnable action) throws InterruptedException {
        ShadowToast.reset();
        action.run();
        long end = System.currentTimeMillis() + 30_000;
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void settingsTestConnectionAndSave() throws Exception {
        startServer();
        SettingsActivity settings = (SettingsActivity) open(mainMenu(), R.id.action_settings);
        ((TextView) settings.findViewById(R.id.serv_addres)).setText("http://127.0.0.1");
        ((TextView) settings.findViewById(R.id.serv_port)).setText(String.valueOf(server.getPort()));
        TextView syncKey = settings.findViewById(R.id.syncKey);

        syncKey.setText("falscher-schluessel");
        // A wrong key must show the server's message text, and the right key the addr_found
        // string.
        assertEquals("Wrong sync key", toastAfter(() -> settings.findViewById(R.id.testButton).performClick()));
        syncKey.setText("demo-sync-key");
        assertEquals(app().getString(R.string.addr_found),
                toastAfter(() -> settings.findViewById(R.id.testButton).performClick()));

        save(settings);
        SystemInfo stored = app().getSystemInfoDAO().find(0);
        // The scheme typed with the address is dropped before storing. Address and port go both to
        // SystemInfo row 0 and to the preferences.
        assertEquals("127.0.0.1", stored.getServerAddress());
        assertEquals(Integer.valueOf(server.getPort()), stored.getServerPort());
        assertEquals("demo-sync-key", stored.getSyncKey());
        assertEquals("127.0.0.1", prefs().getString("ServerAddress", null));
        assertEquals(server.getPort(), prefs().getInt("ServerPort", 0));

        // saved with an empty port, the login screen still opens (without its sync button)
        SettingsActivity again = (SettingsActivity) open(mainMenu(), R.id.action_settings);
        ((TextView) again.findViewById(R.id.serv_port)).setText("");
        save(again);
        // a port too large for a number is saved like an empty one
        SettingsActivity tooLarge = (SettingsActivity) open(mainMenu(), R.id.action_settings);
        ((TextView) tooLarge.findViewById(R.id.serv_port)).setText("99999999999");
        save(tooLarge);
        // An unparseable port is stored as 0 in the preferences. With no usable port, the login
        // screen hides its sync button.
        assertEquals(0, prefs().getInt("ServerPort", -1));
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
        assertEquals(View.GONE, login.findViewById(R.id.synchronizeButton).getVisibility());

        // a new start restores the settings backup (its ServerPort 0): the sync address stays without a port
        app().setParsedJsonSettings(false);
        mainMenu();
        // After the restore the stored port reads null, and the sync URL is the bare address with
        // no port appended.
        assertNull(app().getSystemInfoDAO().find(0).getServerPort());
        assertEquals("127.0.0.1", app().getSystemInfo().getSynchronizeURL());
    }

    @Test
    public void bluetoothIsTurnedOnFromTheMenu() {
        MainMenuActivity menu = mainMenu();
        // Bluetooth starts off. The menu item asks for it through an enable request for a result
        // instead of switching it on itself.
        assertEquals(GalnenorApp.BLUETOOTH_STATE.OFF, app().getBluetoothState());
        shadowOf(menu).clickMenuItem(R.id.action_bluetooth);
        ShadowActivity.IntentForResult request = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

        BluetoothAdapter.getDefaultAdapter().enable(); // the user allows it
        // The app's state must read ON only after the result arrives, with the adapter already
        // enabled.
        shadowOf(menu).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(GalnenorApp.BLUETOOTH_STATE.ON, app().getBluetoothState());
    }

    @Test
    public void changeLogListsAndDiscardsLocalChanges() throws Exception {
        MainMenuActivity menu = adminMenu();
        Mangel mangel = new Mangel();
        mangel.setLfdNr(9100);
        mangel.setDeviceId(1001);
        mangel.setMangelText("Ventil klemmt");
        mangel.setDatum("2026-01-10");
        mangel.setMangelStatus(MangelStatus.NEU_GEMELDET);
        // Counted before the insert, so the last check can show that discarding and syncing did
        // not change the device table.
        long synced = devices();
        new MangelDAO(app()).insert(mangel); // a local change waiting for the next sync

        Activity changeLog = open(menu, R.id.action_change_log);
        assertEquals(ChangeLogActivity.class, changeLog.getClass());
        TextView name = changeLog.findViewById(R.id.text1);
        // The change log must list the pending change by its defect text.
        assertEquals("Ventil klemmt", name.getText().toString());

        changeLog.findViewById(R.id.discardChangesButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Discarding is confirmed in the dialog, then a sync runs. Afterwards the log must be
        // empty, the inserted defect gone, and the device count unchanged.
        sync(true);

        assertTrue(new ChangeLogDAO(app()).findAll().isEmpty());
        assertNull(new MangelDAO(app()).find(9100));
        assertEquals(synced, devices());
    }

    @Test
    public void imprintOpensTheBrowser() throws Exception {
        MainMenuActivity menu = mainMenu();
        shadowOf(menu).clickMenuItem(R.id.action_link);
        // With no app resolving the link, the menu shows the no_browser_error toast instead of
        // starting anything.
        assertEquals(app().getString(R.string.no_browser_error), ShadowToast.getTextOfLatestToast());

        Uri imprint = Uri.parse(app().getString(R.string.impressum_link_menu));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        // Registering a resolver for exactly the imprint view intent makes the second click start
        // that intent, with the imprint URI as its data.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, imprint), browser);
        shadowOf(menu).clickMenuItem(R.id.action_link);
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(imprint, next.getData());
    }

    @Test
    public void issueSettings() throws Exception {
        Activity screen = open(adminMenu(), R.id.action_ausgabe_settings);
        ((CheckBox) screen.findViewById(R.id.request_signature_abholer_checkBox)).setChecked(true);
        save(screen);
        // Only the signature box is ticked, yet both keys are expected true after saving.
        assertTrue(prefs().getBoolean("requestSignatureSA", false));
        assertTrue(prefs().getBoolean("choosePlaceSelectionSA", false));
    }

    @Test
    public void returnSettings() throws Exception {
        Activity screen = open(adminMenu(), R.id.action_ruckgabe_settings);
        ((CheckBox) screen.findViewById(R.id.without_return_reason_CheckBox)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.devide_sets_in_ruckgbe_CheckBox)).setChecked(true);
        save(screen);
        assertTrue(prefs().getBoolean("withoutReturnReasonsSR", false));
        assertTrue(prefs().getBoolean("devideSetsSR", false));
    }

    @Test
    public void collectiveTestSettingsHideATestReason() throws Exception {
        Activity screen = open(adminMenu(), R.id.action_commoon_test_settings);
        LinearLayout rows = screen.findViewById(R.id.prufanlass_layout);
        // The first row's name is read before it is ticked. After saving, every definition except
        // that one must be visible, and the CommonTests preference must contain its name.
        String hidden = ((TextView) rows.getChildAt(0).findViewById(R.id.prufanlass_name_view)).getText().toString();
        ((CheckBox) rows.getChildAt(0).findViewById(R.id.checkbox)).setChecked(true);
        save(screen);

        for (PrufanlassDef def : new PrufanlassDefDAO(app()).findAll()) {
            assertEquals(def.getIdentification(), !def.getIdentification().equals(hidden), def.isVisible());
        }
        assertTrue(prefs().getString("CommonTests", "").contains(hidden));
    }

    @Test
    public void editMenuTurnsATileOff() throws Exception {
        Activity screen = open(adminMenu(), R.id.action_edit_menu_buttons);
        RecyclerView list = screen.findViewById(R.id.editMenuRecyclerView);
        // A RecyclerView creates its child views only after measure and layout, so it is laid out
        // on a fixed area before its first row is read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        ((CheckBox) list.getChildAt(0).findViewById(R.id.checkbox)).setChecked(false);
        save(screen);

        String order = prefs().getString("menuButtons", "");
        // The preference stores the tile list as JSON. Unticking the first row must store it first
        // with active false, and a fresh main menu then has no view with that id.
        assertTrue(order, order.startsWith("[{\"id\":145121,\"active\":false}"));
        assertNull(mainMenu().findViewById(145121));
    }

    @Test
    public void deviceFieldAndPrintSettings() throws Exception {
        MainMenuActivity menu = adminMenu();
        Activity edits = open(menu, R.id.action_device_edits_settings);
        LinearLayout rows = edits.findViewById(R.id.edits_layout);
        ((CheckBox) rows.getChildAt(0).findViewById(R.id.checkbox)).setChecked(true);
        save(edits);
        // Ticking the first field row must leave a true value in the stored EditsMap string; on
        // failure the string itself is the assertion message.
        assertTrue(prefs().getString("EditsMap", ""), prefs().getString("EditsMap", "").contains("true"));

        Activity print = open(menu, R.id.action_print_settings);
        ((TextView) print.findViewById(R.id.print_text1)).setText("Atemschutzwerkstatt");
        ((CheckBox) print.findViewById(R.id.print_checkbox)).setChecked(true);
        save(print);
        assertEquals("Atemschutzwerkstatt", prefs().getString("printEdit1", null));
        assertTrue(prefs().getBoolean("enablePrint", false));
        // A print template must be stored on save even though the test sets none.
        assertNotNull(prefs().getString("printTemplate", null));
    }

    @Test
    public void adminItemsNeedTheAdminRight() throws Exception {
        loadSampleData();
        logIn("LL", "Lager#2026");
        MainMenuActivity menu = mainMenu();
        Menu options = new RoboMenu(menu);
        // A RoboMenu lets the test create the options menu directly and read each item's
        // visibility. Without the admin right the admin items are hidden.
        menu.onCreateOptionsMenu(options);
        assertFalse(options.findItem(R.id.action_ausgabe_settings).isVisible());
        assertFalse(options.findItem(R.id.action_edit_menu_buttons).isVisible());

        Activity settings = open(menu, R.id.action_settings);
        // A user without the right sees the server settings read-only: the address field is
        // disabled, and the save item is hidden after onPrepareOptionsMenu.
        assertFalse(settings.findViewById(R.id.serv_addres).isEnabled());
        options = new RoboMenu(settings);
        settings.onCreateOptionsMenu(options);
        settings.onPrepareOptionsMenu(options);
        assertFalse(options.findItem(R.id.action_save).isVisible());
    }

    @Test
    public void syncErrorsFromTheServer() throws Exception {
        loadSampleData();
        long synced = devices();
        startServer();
        mainMenu(); // its receiver shows the sync dialog

        app().getSystemInfo().setSyncKey("falscher-schluessel");
        sync(false);
        // The sync dialog must show the server's wrong-key message.
        assertEquals("Wrong sync key", syncDialogText());

        app().getSystemInfo().setSyncKey("demo-sync-key");
        server.stop(); // the server is down: the data of the last sync are restored
        sync(false);
        assertEquals(app().getString(R.string.server_is_down), syncDialogText());
        // After the failed sync the data must still be present, and the device count must equal
        // the count taken before.
        assertTrue(app().areDataInDatabase());
        assertEquals(synced, devices());
    }

    private String syncDialogText() {
        // Reads the message of the most recent dialog, which must be the sync dialog with its
        // R.id.synchrotext view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.synchrotext)).getText().toString();
    }
}
