/*
 * Drives the app's main-menu jobs end to end with Robolectric. Each test loads the sample data and
 * logs in, usually granting the licence by writing SystemInfo directly. It then clicks a tile or
 * scans into a screen and steps from screen to screen by reading each started intent and building
 * that activity. Finally it checks rows in the SQLite tables and the CHANGELOG entries. Steps
 * follow a fixed order: an action, then next() to run the main looper and take the started intent,
 * then start() to build that screen; background loading is waited for with await().
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Date;
import java.util.function.BooleanSupplier;

import app.galnenor.iss.safety.draeger.com.galnenor_app.AppTest;
import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.LagerortActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.LaufkarteActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.choose_location.ChooseLocationActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.consumer_goods_aus_rueck_activity.ConsumerGoodsAusRueckActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.consumer_goods_summary.ConsumerGoodsSummaryActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.criteria.CriteriaActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.operation.OperationActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.operation.OperationDeviceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.operation.OperationPersonActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.operation.OperationRuckgabeActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.place.PlaceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.TimePickerEditText;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.test.TestActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.wareneingang.WarenEingangEndActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.wareneingang.WareneingangActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.wareneingang.WareneingangOrderActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Artikel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.LaufkarteDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.LaufkarteDeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Laufkarte;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Prufanlass;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.delivery.DeliveryAddressActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.delivery.DeliveryArticlesActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.delivery.DeliverySignatureActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.MainMenuActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.auftrag.AuftragActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.auftrag.AuftragenActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.MangelDeviceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.bestande.BestandeActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.mangels.MangelsActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.umbuchung.UmbuchungActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.buttons.AuftrageButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.buttons.BestandeButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.buttons.DeliveryButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.buttons.LaufkarteButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.buttons.WareneingangButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.buttons.WearingRecordingButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.buttons.MangelButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MangelStatus;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SystemInfo;

/**
 * Main-menu tile jobs not covered by TileJobsATest or TileJobsCTest: each from its tile or the screen that starts it,
 * ending in the database and the change log; then the licence, rights and stock-amount rules they rest on.
 */
public class TileJobsBTest extends AppTest {

    /**
     * Every test starts from the sample data; the row ids that the assertions read are expected to
     * exist once it is loaded.
     */
    @Before
    public void setUp() throws Exception {
        loadSampleData();
    }

    /** Logs in and grants the licence (and the licence's package version) as the licence server would. */
    protected void logInLicensed(String name, String password) {
        // Drains the screen that logIn starts, so the next intent read by tile() or next() belongs
        // to the test's own step.
        logIn(name, password);
        shadowOf(app()).getNextStartedActivity();
        SystemInfo systemInfo = app().getSystemInfo();
        // The flags are set on the SystemInfo object from app() and then written back through its
        // DAO, so screens that read the licence from the database see them.
        systemInfo.setHaveLiecense(1);
        systemInfo.setVersion(4);
        app().getSystemInfoDAO().update(systemInfo);
    }

    protected MainMenuActivity menu() {
        // A new main menu is built on each call. setup() runs it through create, start and resume,
        // and idle() then runs the work it posted, so tiles and rights are in place before any
        // click.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        idle();
        return menu;
    }

    /** Clicks a main-menu tile and returns the intent it starts. */
    protected Intent tile(int id) {
        // A fresh menu per call means licence or rights changes made before the call are seen. A
        // tile that starts nothing makes this return null, which the no-licence test relies on; an
        // absent tile makes findViewById return null, and performClick then throws.
        MainMenuActivity menu = menu();
        menu.findViewById(id).performClick();
        return shadowOf(menu).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    protected <T extends Activity> T start(Intent intent) throws Exception {
        // Turns a step that started nothing into a readable failure instead of a
        // NullPointerException on getComponent().
        assertNotNull("no screen started", intent);
        // The screen class is taken by name from the intent's component, so the caller names the
        // type only through the variable it assigns to; a mismatch fails with ClassCastException
        // at that assignment.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // The intent itself is passed to buildActivity, so the screen reads the same extras it
        // would get at run time.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected Intent next(Activity activity) {
        // Idles first, because screens often start the next one from work posted to the looper;
        // reading before that work runs would give null.
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background work of the screens). */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Waits at most ten seconds of wall time. Each round sleeps 20 ms so background threads
        // can finish, then idles so the results they posted to the main thread are applied before
        // the condition is checked again.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
        // One last idle runs anything posted together with the state that met the condition.
        idle();
    }

    protected static void enter(View view) {
        // Only the key-down event is sent. idle() then runs whatever the field's handler posts,
        // often the start of the next screen.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    protected String value(String sql, Object... args) {
        // SQLite binds arguments as strings, so each one goes through String.valueOf; a null
        // argument would bind the text "null" rather than SQL NULL.
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            strings[i] = String.valueOf(args[i]);
        }
        // The cursor is closed by try-with-resources. The result is the first column of the first
        // row, or null when the query returns no rows.
        try (Cursor cursor = app().getSqLiteHelper().getReadableDatabase().rawQuery(sql, strings)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    protected int count(String sql, Object... args) {
        // Wrapping the query in a subquery lets any SELECT be counted; COUNT(*) always yields one
        // row, so parseInt never gets null.
        return Integer.parseInt(value("SELECT COUNT(*) FROM (" + sql + ")", args));
    }

    /** The change-log entries of a table (what the next sync uploads), joined. */
    protected String changeLog(String table) {
        // GROUP_CONCAT yields NULL when no entry matches, so value() returns null. assertNotNull
        // on this result therefore checks that at least one entry was logged, and contains() on it
        // throws a NullPointerException when none was.
        return value("SELECT GROUP_CONCAT(CHANGEJSON, '|') FROM CHANGELOG WHERE DATATABLE = ?", table);
    }

    protected static View findByText(View root, String text) {
        // Searches depth-first in pre-order: the first TextView (EditTexts and buttons included)
        // whose whole text equals the given text wins, and partial matches do not count.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        // Children are searched in index order, so the first match in layout order is returned.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findByText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The parent of the first view with this id whose text contains the given part. */
    protected static ViewGroup withText(View root, int id, String part) {
        // The root itself is never matched, only its descendants. The returned group is the one
        // holding the matching label, from which the tests reach sibling views such as a count
        // field.
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // The id is tested first, so the cast runs only on views with that id. The text is
                // matched by substring, e.g. "Kleiderkammer" within a longer place label.
                if (child.getId() == id && ((TextView) child).getText().toString().contains(part)) {
                    return group;
                }
                // A child is checked before its own subtree, so a shallower match wins over one
                // nested inside it.
                ViewGroup found = withText(child, id, part);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row view of a stock screen that shows the article name at a place whose name contains the given part. */
    protected static View stockRow(BestandeActivity screen, String article, String place) {
        // Only direct children of the list layout count as rows. The article must match a text in
        // the row exactly, while the place matches by substring, so "Regal A" matches any place
        // label containing it.
        ViewGroup rows = screen.findViewById(R.id.bestande_artikels_layout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (findByText(row, article) != null
                    && ((TextView) row.findViewById(R.id.bestande_lager)).getText().toString().contains(place)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Defect job. The list shows one defect; typing a device number and pressing Enter opens that
     * device's defect, which is set to done, given a note and saved.
     */
    @Test
    public void defectFoundByNumberIsSetDone() throws Exception {
        logInLicensed("MM", "Pruefer#2026");
        MangelsActivity list = start(tile(MangelButton.ID));
        ListView rows = list.findViewById(R.id.mangels_list_view);
        assertEquals(1, rows.getAdapter().getCount());

        TextView searcher = list.findViewById(R.id.deviceSearcher);
        // The typed number is matched to the defect shown as MA-0002, and Enter starts the defect
        // screen.
        searcher.setText("42");
        enter(searcher);
        MangelDeviceActivity defect = start(next(list));
        assertEquals("MA-0002", ((TextView) defect.findViewById(R.id.mangel_device_ident)).getText().toString());
        Spinner status = defect.findViewById(R.id.statusSpinner);
        // Status items are compared by identity, which holds for enum constants; the loop selects
        // the ERLEDIGT entry wherever it sits in the spinner.
        for (int i = 0; i < status.getCount(); i++) {
            if (status.getItemAtPosition(i) == MangelStatus.ERLEDIGT) {
                status.setSelection(i);
            }
        }
        // Lets the spinner's selection take effect on the looper before the note is set and the
        // defect saved.
        idle();
        ((EditText) defect.findViewById(R.id.note)).setText("Dichtung getauscht");
        // clickMenuItem calls the screen's menu handler as a tap would; saving finishes the
        // screen.
        shadowOf(defect).clickMenuItem(R.id.action_save);

        assertTrue(defect.isFinishing());
        assertEquals("ERLEDIGT", value("SELECT MANGEL_STATUS FROM MANGEL WHERE _id = 5001"));
        assertNotNull(value("SELECT ERLEDIGT_AM FROM MANGEL WHERE _id = 5001"));
        // Setting the defect done also clears the MANGEL flag on device row 1004, and the note
        // reaches the change log.
        assertEquals("0", value("SELECT MANGEL FROM PR_STAMM WHERE _id = 1004"));
        assertTrue(changeLog("MANGEL").contains("Dichtung getauscht"));
    }

    /**
     * The stock list loads its rows in the background, hence await(). A scanned place code then
     * limits the list to that place.
     */
    @Test
    public void stockListFilteredByPlaceScan() throws Exception {
        logInLicensed("LL", "Lager#2026");
        BestandeActivity stock = start(tile(BestandeButton.ID));
        await(() -> stockRow(stock, "Maskendichtung", "Regal A") != null);
        assertNotNull(stockRow(stock, "Flaschenventil O-Ring", "Kleiderkammer"));

        // only the clothes store's stock remains
        stock.handleScannerData(Collections.singletonList("SO3-211"));
        // Waiting until the workshop row is gone makes sure the filter has been applied before the
        // remaining rows are checked; the clothes store's O-ring row shows its 5 pieces.
        await(() -> stockRow(stock, "Maskendichtung", "Regal A") == null);
        View row = stockRow(stock, "Flaschenventil O-Ring", "Kleiderkammer");
        assertEquals("5", ((TextView) row.findViewById(R.id.bestande_bestand)).getText().toString());
        ViewGroup rows = stock.findViewById(R.id.bestande_artikels_layout);
        // Every remaining row must name the scanned place, so no other place's stock is left in
        // the list.
        for (int i = 0; i < rows.getChildCount(); i++) {
            assertTrue(((TextView) rows.getChildAt(i).findViewById(R.id.bestande_lager)).getText().toString().contains("Kleiderkammer"));
        }
    }

    /**
     * Two jobs from the stock list's menu, each opening another BestandeActivity.
     */
    @Test
    public void stockCorrectedAndTransferred() throws Exception {
        logInLicensed("MM", "Pruefer#2026");
        BestandeActivity stock = start(tile(BestandeButton.ID));
        await(() -> stockRow(stock, "Maskendichtung", "Regal A") != null);

        // correction: 25 counted as 20
        shadowOf(stock).clickMenuItem(R.id.action_bestandskorr);
        BestandeActivity correction = start(next(stock));
        await(() -> stockRow(correction, "Maskendichtung", "Regal A") != null);
        ((EditText) stockRow(correction, "Maskendichtung", "Regal A").findViewById(R.id.bestande_bestand_edit)).setText("20");
        // Saving the counted 20 overwrites BT_LA row 1. Its change-log entry carries bewart 1,
        // while the transfer below carries bewart 4.
        shadowOf(correction).clickMenuItem(R.id.action_save);
        assertEquals(20.0, Double.parseDouble(value("SELECT BESTAND FROM BT_LA WHERE _id = 1")), 0.001);
        assertTrue(changeLog("BT_LA").contains("\"bewart\":\"1\""));

        // transfer: 30 O-rings from the workshop shelf to the clothes store, which lacks 35 of its 40
        shadowOf(stock).clickMenuItem(R.id.action_umbuchung);
        BestandeActivity transfer = start(next(stock));
        await(() -> stockRow(transfer, "Flaschenventil O-Ring", "Kleiderkammer") != null);
        // Scanning the shelf's O-ring barcode and pressing Enter opens the amount screen for
        // moving it into the clothes store.
        TextView searcher = transfer.findViewById(R.id.deviceSearcher);
        searcher.setText("LA902-121");
        enter(searcher);
        UmbuchungActivity amount = start(next(transfer));
        EditText menge = amount.findViewById(R.id.umbuchung_menge);
        // The suggested amount is the store's shortfall, 40 wanted minus 5 held = 35, which is
        // below the 100 on the shelf.
        assertEquals("35", menge.getText().toString());
        menge.setText("30");
        // The button hands the amount back to the transfer list; nothing is written until the list
        // is saved.
        amount.findViewById(R.id.umbuchung_button).performClick();
        idle();
        shadowOf(transfer).clickMenuItem(R.id.action_save);
        // Moving 30 takes shelf row 2 from 100 to 70 and store row 3 from 5 to 35. Each side gets
        // its own bewart 4 change-log entry, hence two.
        assertEquals(70.0, Double.parseDouble(value("SELECT BESTAND FROM BT_LA WHERE _id = 2")), 0.001);
        assertEquals(35.0, Double.parseDouble(value("SELECT BESTAND FROM BT_LA WHERE _id = 3")), 0.001);
        assertEquals(2, count("SELECT * FROM CHANGELOG WHERE DATATABLE = 'BT_LA' AND CHANGEJSON LIKE '%\"bewart\":\"4\"%'"));
    }

    @Test
    public void correctionFindsScannedArticleWithinPlaceFilter() throws Exception {
        logInLicensed("MM", "Pruefer#2026");
        BestandeActivity stock = start(tile(BestandeButton.ID));
        await(() -> stockRow(stock, "Maskendichtung", "Regal A") != null);
        stock.handleScannerData(Collections.singletonList("SO3-121"));
        await(() -> stockRow(stock, "Flaschenventil O-Ring", "Kleiderkammer") == null);

        // the correction screen keeps the place filter; the scanned O-ring is the only row left
        shadowOf(stock).clickMenuItem(R.id.action_bestandskorr);
        BestandeActivity correction = start(next(stock));
        await(() -> stockRow(correction, "Maskendichtung", "Regal A") != null);
        correction.handleScannerData(Collections.singletonList("LA902-121"));
        await(() -> stockRow(correction, "Maskendichtung", "Regal A") == null);
        assertNotNull("scanned article not listed", stockRow(correction, "Flaschenventil O-Ring", "Regal A"));
    }

    /**
     * For a charge-managed article, a transfer keeps the source's charge, so the target place gets
     * a new row for C1 instead of adding to its C0 row.
     */
    @Test
    public void chargeTransferredAsNewChargeOfTheTargetPlace() throws Exception {
        // O-rings managed by charge: charge C1 on the workshop shelf, only charge C0 in the clothes store
        app().getSqLiteHelper().getWritableDatabase().execSQL("UPDATE BM_TEILE SET CHARGEN = 1 WHERE _id = 902");
        app().getSqLiteHelper().getWritableDatabase().execSQL("INSERT INTO BT_LA (_id, ET_STAMM, BESTAND, CHARGE, ABLAUFD, BARCODE,"
                + " STANDORTNR, STANDORT2, STANDORT3, STANDORT4, STANDORT5, STANDORT6, STANDORT7) VALUES"
                + " (5, 902, 100, 'C1', '2099-12-31', 'LA902-121C1', 1, 12, 121, 0, 0, 0, 0),"
                + " (6, 902, 5, 'C0', '2099-12-31', 'LA902-211C0', 2, 21, 211, 0, 0, 0, 0)");
        logInLicensed("MM", "Pruefer#2026");
        BestandeActivity stock = start(tile(BestandeButton.ID));
        await(() -> stockRow(stock, "Maskendichtung", "Regal A") != null);
        shadowOf(stock).clickMenuItem(R.id.action_umbuchung);
        BestandeActivity transfer = start(next(stock));
        await(() -> stockRow(transfer, "Flaschenventil O-Ring", "Kleiderkammer") != null);
        TextView searcher = transfer.findViewById(R.id.deviceSearcher);
        // The charge barcode selects the C1 row 5 as the source.
        searcher.setText("LA902-121C1");
        enter(searcher);
        UmbuchungActivity amount = start(next(transfer));
        // The suggestion is still the store's shortfall of 35, and the button accepts it
        // unchanged.
        assertEquals("35", ((EditText) amount.findViewById(R.id.umbuchung_menge)).getText().toString());
        amount.findViewById(R.id.umbuchung_button).performClick();
        idle();
        shadowOf(transfer).clickMenuItem(R.id.action_save);

        // Row 5 goes from 100 to 65, and a C1 row at place 211 now holds 35. If no such row had
        // been created, value() would return null and the equality would fail.
        assertEquals(65.0, Double.parseDouble(value("SELECT BESTAND FROM BT_LA WHERE _id = 5")), 0.001);
        assertEquals("211", value("SELECT STANDORT3 FROM BT_LA WHERE CHARGE = 'C1' AND BESTAND = 35"));
    }

    /**
     * A main-menu search with an article barcode opens the stock screen for it; from there, the
     * article's storage place and barcode are changed.
     */
    @Test
    public void storagePlaceOfArticleMoved() throws Exception {
        logInLicensed("MM", "Pruefer#2026");
        MainMenuActivity menu = menu();
        TextView search = menu.findViewById(R.id.autoCompleteTextView);
        search.setText("LA902-211");
        enter(search);
        BestandeActivity stock = start(next(menu));
        await(() -> stockRow(stock, "Flaschenventil O-Ring", "Kleiderkammer") != null);
        shadowOf(stock).clickMenuItem(R.id.action_open);
        LagerortActivity place = start(next(stock));
        // The place code is scanned in lower case and must still be recognised.
        place.handleScannerData(Collections.singletonList("so3-111"));
        ((EditText) place.findViewById(R.id.bestande_barcode_edit)).setText("LA902-111");
        // Saving moves row 3 to the scanned place, stores its new barcode and returns to the stock
        // screen.
        shadowOf(place).clickMenuItem(R.id.action_save);

        assertEquals("1", value("SELECT STANDORTNR FROM BT_LA WHERE _id = 3"));
        assertEquals("111", value("SELECT STANDORT3 FROM BT_LA WHERE _id = 3"));
        assertTrue(changeLog("BT_LA").contains("LA902-111"));
        assertEquals(BestandeActivity.class.getName(), next(place).getComponent().getClassName());
    }

    /**
     * Order job: a lower-case scan of an article fills the pick count at the store that holds it.
     */
    @Test
    public void orderPickedByScan() throws Exception {
        logInLicensed("MM", "Pruefer#2026");
        AuftragenActivity orders = start(tile(AuftrageButton.ID));
        ListView list = orders.findViewById(R.id.auftragen_list_view);
        assertEquals(1, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).performClick();
        AuftragActivity order = start(next(orders));

        order.handleScannerData(Collections.singletonList("la902-211"));
        idle();
        View store = withText(order.findViewById(R.id.auftrag_layout), R.id.warehouse_name_text_view, "Kleiderkammer");
        // 4 is the ordered amount, which fits within the 5 held in the clothes store.
        assertEquals("4", ((TextView) store.findViewById(R.id.warehouse_add_auftrag_count_edit)).getText().toString());
        shadowOf(order).clickMenuItem(R.id.action_save);
        idle();

        assertTrue(order.isFinishing());
        // After saving, the order line shows 4 picked and row 3 drops from 5 to 1. An AUSRUECK
        // record with IS_A 5 is linked to order 7001, with an article line of 4 taken from row 3.
        assertEquals(4.0, Double.parseDouble(value("SELECT IST FROM AUFTRAGN_TEILE WHERE _id = 7101")), 0.001);
        assertEquals(1.0, Double.parseDouble(value("SELECT BESTAND FROM BT_LA WHERE _id = 3")), 0.001);
        assertEquals("5", value("SELECT IS_A FROM AUSRUECK WHERE AUFTRAGN = 7001"));
        assertEquals(4.0, Double.parseDouble(value("SELECT MENGE_LAGER FROM AUSRUECK_ART WHERE BT_LA = 3")), 0.001);
        assertNotNull(changeLog("AUSRUECK"));
        assertNotNull(changeLog("AUSRUECK_ART"));
    }

    @Test
    public void routeCardWorkedThroughAndDeleted() throws Exception {
        logInLicensed("MM", "Pruefer#2026");
        // the card the criteria screen would save: test "Einsatzprüfung PA" for the two PA on HLF 20
        Laufkarte laufkarte = new Laufkarte();
        // 20 is the key that the device links receive as the second argument of
        // LaufkarteDeviceDAO.insert, and the LAUFKARTE value checked below.
        laufkarte.setLfdNr(20);
        laufkarte.setReason(1);
        laufkarte.setTestId(501);
        new LaufkarteDAO(app()).insert(laufkarte);
        DeviceDAO devices = new DeviceDAO(app());
        new LaufkarteDeviceDAO(app()).insert(devices.find(1001), 20);
        new LaufkarteDeviceDAO(app()).insert(devices.find(1002), 20);
        menu();

        LaufkarteActivity card = start(tile(LaufkarteButton.ID));
        ListView list = card.findViewById(R.id.selectedDevicesList);
        assertEquals(2, list.getAdapter().getCount());
        // PA-0002 leaves the card, PA-0001 is scanned for its test
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("PA-0002", ((TextView) row.findViewById(R.id.device_geraetenr)).getText().toString());
        row.findViewById(R.id.remove_icon).performClick();
        // Removing deletes the device link at once, without a save, leaving one of the two.
        assertEquals(1, count("SELECT * FROM LAUFKARTE_STAMM WHERE LAUFKARTE = 20"));
        TextView searcher = card.findViewById(R.id.deviceSearcher);
        // Scanning the remaining device's number starts its test with the card's test type, the
        // device and the route-card flag, and finishes the card screen.
        searcher.setText("4711001");
        enter(searcher);
        Intent test = next(card);
        assertEquals(TestActivity.class.getName(), test.getComponent().getClassName());
        assertEquals("Einsatzprüfung PA", ((Prufanlass) test.getParcelableExtra("prufanlass")).getBezeich());
        assertEquals(1001, ((Device) test.getSerializableExtra("device")).getLfdNr());
        assertTrue(test.getBooleanExtra(LaufkarteActivity.STARTED_FROM_LAUFKARTE_INTENT, false));
        assertTrue(card.isFinishing());

        // Opened again from a new menu, because the first card screen has finished.
        card = start(tile(LaufkarteButton.ID));
        shadowOf(card).clickMenuItem(R.id.action_remove);
        // Removing the card asks first; the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Both the card and its device links are deleted, the app holds no current card, and the
        // criteria screen starts next.
        assertEquals(0, count("SELECT * FROM LAUFKARTE"));
        assertEquals(0, count("SELECT * FROM LAUFKARTE_STAMM"));
        assertNull(app().getLaufkarte());
        assertEquals(CriteriaActivity.class.getName(), next(card).getComponent().getClassName());
    }

    @Test
    public void deliveryNoteSignedAndSaved() throws Exception {
        logInLicensed("MM", "Pruefer#2026");
        DeliveryAddressActivity address = start(tile(DeliveryButton.ID));
        TextView customer = address.findViewById(R.id.address_searcher);
        // The customer is looked up by number, typed in lower case; Enter fills the address
        // fields.
        customer.setText("k-100");
        enter(customer);
        assertEquals("Gemeinde Musterstadt", ((TextView) address.findViewById(R.id.name_1)).getText().toString());
        address.findViewById(R.id.next_button).performClick();
        DeliveryArticlesActivity articles = start(next(address));

        // two O-rings from the clothes store
        articles.handleScannerData(Collections.singletonList("LA902-211"));
        // Scanning the same barcode twice books two pieces of the one article.
        articles.handleScannerData(Collections.singletonList("LA902-211"));
        idle();
        shadowOf(articles).clickMenuItem(R.id.action_sign);
        DeliverySignatureActivity signature = start(next(articles));
        ((EditText) signature.findViewById(R.id.abholer_edit_text)).setText("Bauhof Meier");
        shadowOf(signature).clickMenuItem(R.id.action_save);
        idle();

        assertTrue(signature.isFinishing());
        // Row 3 drops from 5 to 3. The delivery becomes a new order with id 7002, after the sample
        // order 7001, and the collector's name is stored in its signature row, found by the order
        // id passed as an argument.
        assertEquals(3.0, Double.parseDouble(value("SELECT BESTAND FROM BT_LA WHERE _id = 3")), 0.001);
        String order = value("SELECT MAX(_id) FROM AUFTRAGN");
        assertEquals(7002, Integer.parseInt(order));
        assertEquals("Bauhof Meier", value("SELECT BEARBEITER FROM AUFTRAGN_SIGN WHERE PARENTLFD_NR = ?", order));
        assertTrue(changeLog("AUFTRAGN").contains("Gemeinde Musterstadt"));
        assertNotNull(changeLog("AUFTRAGN_TEILE"));
        assertNotNull(changeLog("AUFTRAGN_SIGN"));
    }

    @Test
    public void goodsReceiptBooked() throws Exception {
        logInLicensed("LL", "Lager#2026");
        WareneingangActivity orders = start(tile(WareneingangButton.ID));
        ListView list = orders.findViewById(R.id.orders_list_view);
        assertEquals(1, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).performClick();
        WareneingangOrderActivity order = start(next(orders));

        // A lower-case scan of the ordered article's barcode picks its position.
        order.handleScannerData(Collections.singletonList("la901-121"));
        idle();
        // Setting the received amount to the ordered one enables the end button.
        shadowOf(order).clickMenuItem(R.id.action_set_to_ordered);
        idle();
        assertTrue(order.findViewById(R.id.end_button).isEnabled());
        order.findViewById(R.id.end_button).performClick();
        WarenEingangEndActivity end = start(next(order));
        // no booking without a booking text
        assertFalse(end.findViewById(R.id.end_button).isEnabled());
        ((EditText) end.findViewById(R.id.booking_edit_text)).setText("Lieferschein 4711");
        assertTrue(end.findViewById(R.id.end_button).isEnabled());
        end.findViewById(R.id.end_button).performClick();

        // Row 1 goes from 25 to 35 with the 10 booked, the position records 10 as already booked,
        // and the booking text reaches the order's change log.
        assertEquals(35.0, Double.parseDouble(value("SELECT BESTAND FROM BT_LA WHERE _id = 1")), 0.001);
        assertEquals(10.0, Double.parseDouble(value("SELECT BEREITS_GEBUCHT FROM BT_BESTELLPOS WHERE _id = 9101")), 0.001);
        assertTrue(changeLog("BT_BESTELL").contains("Lieferschein 4711"));
        assertTrue(changeLog("BT_BESTELLPOS").contains("\"liefer_aktuelle\":\"10.0\""));
    }

    @Test
    public void goodsReceiptOfClothingToNewWarehouse() throws Exception {
        // clothing stock numbered past the spare-part stock (BT_LA ends at 4); the order is for jackets
        app().getSqLiteHelper().getWritableDatabase().execSQL("INSERT INTO KKLAGER (_id, KK_STAMM, BESTAND, EIGENSCHAFTEN, BARCODE)"
                + " VALUES (5, 2, 4, 'Einheitsgröße', 'KL2-EG-5')");
        app().getSqLiteHelper().getWritableDatabase().execSQL("UPDATE BT_BESTELLPOS SET ET_STAMM = NULL, KK_STAMM = 1,"
                + " EIGENSCHAFTEN = 'Gr. 54', MENGE = 3 WHERE _id = 9101");
        logInLicensed("LL", "Lager#2026");
        WareneingangActivity orders = start(tile(WareneingangButton.ID));
        // the setting that lets a warehouse be picked by scanning its place
        app().getSharedPreferences("local_settings", 0).edit().putBoolean("wareneingangWarehouse", true).commit();
        ListView list = orders.findViewById(R.id.orders_list_view);
        list.getAdapter().getView(0, null, list).performClick();
        WareneingangOrderActivity order = start(next(orders));

        // a new warehouse at HLF 20, which has no jackets yet
        order.findViewById(R.id.choose_button).performClick();
        TextView place = ShadowAlertDialog.getLatestDialog().findViewById(R.id.warehouse_choice_searcher);
        place.setText("SO3-111");
        enter(place);
        shadowOf(order).clickMenuItem(R.id.action_set_to_ordered);
        idle();
        order.findViewById(R.id.end_button).performClick();
        WarenEingangEndActivity end = start(next(order));
        ((EditText) end.findViewById(R.id.booking_edit_text)).setText("Lieferschein 4712");
        end.findViewById(R.id.end_button).performClick();

        // 3 pieces are booked: a clothing row at place 111 now holds 3, while row 5 keeps its 4.
        assertEquals(3.0, Double.parseDouble(value("SELECT BESTAND FROM KKLAGER WHERE KK_STAMM = 1 AND STANDORT3 = 111")), 0.001);
        assertEquals(4.0, Double.parseDouble(value("SELECT BESTAND FROM KKLAGER WHERE _id = 5")), 0.001);
    }

    @Test
    public void wearingTimesRecordedAndDevicesReturned() throws Exception {
        logInLicensed("ADM", "Admin#2026");
        OperationActivity operation = start(tile(WearingRecordingButton.ID));
        // The event field starts filled with "Brand"; the test adds only the time, number and
        // street.
        assertEquals("Brand", ((TextView) operation.findViewById(R.id.event_autocomplete)).getText().toString());
        ((TimePickerEditText) operation.findViewById(R.id.time)).setTime(new Date(), false);
        ((EditText) operation.findViewById(R.id.number)).setText("17");
        ((EditText) operation.findViewById(R.id.street)).setText("Hauptstraße");
        operation.findViewById(R.id.next_button).performClick();

        // the wearer and his time, then on to his devices
        OperationPersonActivity persons = start(next(operation));
        TextView person = persons.findViewById(R.id.person_search);
        person.setText("P1001");
        enter(person);
        ((EditText) persons.findViewById(R.id.min)).setText("25");
        persons.findViewById(R.id.end_button).performClick();
        // Ending the person step asks for confirmation, and the positive button leads on to the
        // device screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The controller is kept so the screen can be paused and resumed below.
        ActivityController<OperationDeviceActivity> deviceScreen = Robolectric.buildActivity(OperationDeviceActivity.class, next(persons)).setup();
        OperationDeviceActivity devices = deviceScreen.get();
        TextView device = devices.findViewById(R.id.device_search);
        device.setText("4711110");
        enter(device);
        // the screen goes to the background and back (as for a camera scan): the scanned device stays
        deviceScreen.pause().resume();
        idle();
        // At least one child in the PA container shows the scanned device survived pause and
        // resume.
        assertTrue(((ViewGroup) devices.findViewById(R.id.pa)).getChildCount() > 0);
        devices.findViewById(R.id.end_button).performClick();

        // return to the workshop shelf
        OperationRuckgabeActivity ruckgabe = start(next(devices));
        ((TextView) ruckgabe.findViewById(R.id.reason_autocomplete)).setText("Einsatz");
        // Looking the searcher up inside the place group returns the one in that group, not the
        // first view with this id in the whole screen.
        TextView place = ruckgabe.findViewById(R.id.standort_group_layout).findViewById(R.id.deviceSearcher);
        place.setText("SO3-121");
        enter(place);
        ruckgabe.findViewById(R.id.end_button).performClick();

        assertTrue(ruckgabe.isFinishing());
        // The operation number 17 and the 25 minutes are stored. Device 1010 is recorded as worn
        // and as returned in the newest AUSRUECK, and its place is now 121.
        assertEquals("17", value("SELECT INT_EINSATZNR FROM EA_DB"));
        assertEquals("25", value("SELECT EINS_UA_MIN FROM EA_UAS"));
        assertEquals("1010", value("SELECT PR_STAMM FROM EA_UAS_GER"));
        String ausrueck = value("SELECT MAX(_id) FROM AUSRUECK");
        assertEquals("1010", value("SELECT PR_STAMM FROM AUSRUECK_ART WHERE PARENTLFD_NR = ?", ausrueck));
        assertEquals("121", value("SELECT STANDORT3 FROM PR_STAMM WHERE _id = 1010"));
        assertNotNull(changeLog("EA_DB"));
        assertNotNull(changeLog("AUSRUECK_ART"));
    }

    @Test
    public void sparePartsTakenOffVehicle() throws Exception {
        logInLicensed("MM", "Pruefer#2026");
        MainMenuActivity menu = menu();
        TextView search = menu.findViewById(R.id.autoCompleteTextView);
        search.setText("SO3-113");
        enter(search);
        PlaceActivity vehicle = start(next(menu));
        vehicle.findViewById(R.id.openRueckgabeButton).performClick();
        ConsumerGoodsAusRueckActivity goods = start(next(vehicle));

        // two of the six gaskets leave the vehicle for the workshop shelf
        goods.handleScannerData(Collections.singletonList("la901-113"));
        goods.handleScannerData(Collections.singletonList("la901-113"));
        // the options menu as the window builds it: created, prepared, then the save item tapped
        RoboMenu options = new RoboMenu(goods);
        goods.onCreateOptionsMenu(options);
        goods.onPrepareOptionsMenu(options);
        ((RoboMenuItem) options.findItem(R.id.action_save)).click();
        // Saving leads to the target-place screen, where the scanned place code chooses the
        // workshop shelf and opens the summary.
        ChooseLocationActivity target = start(next(goods));
        TextView place = target.findViewById(R.id.deviceSearcher);
        place.setText("SO3-121");
        enter(place);
        ConsumerGoodsSummaryActivity summary = start(next(target));
        shadowOf(summary).clickMenuItem(R.id.action_save_summary);

        // Vehicle row 4 goes from 6 to 4 and shelf row 1 from 25 to 27. The newest AUSRUECK has
        // IS_A 3 and an article line of 2 taken from row 4.
        assertEquals(4.0, Double.parseDouble(value("SELECT BESTAND FROM BT_LA WHERE _id = 4")), 0.001);
        assertEquals(27.0, Double.parseDouble(value("SELECT BESTAND FROM BT_LA WHERE _id = 1")), 0.001);
        String ausrueck = value("SELECT MAX(_id) FROM AUSRUECK");
        assertEquals("3", value("SELECT IS_A FROM AUSRUECK WHERE _id = ?", ausrueck));
        assertEquals(2.0, Double.parseDouble(value("SELECT MENGE_LAGER FROM AUSRUECK_ART WHERE PARENTLFD_NR = ? AND BT_LA = 4", ausrueck)), 0.001);
        assertNotNull(changeLog("AUSRUECK_ART"));
    }

    @Test
    public void withoutLicenceTilesAndVehicleScreenStayClosed() throws Exception {
        logIn("MM", "Pruefer#2026");
        shadowOf(app()).getNextStartedActivity();
        // Each locked tile is present but starts nothing and shows the no-licence toast. tile()
        // builds a new menu each time, so the latest toast belongs to that click.
        for (int id : new int[]{MangelButton.ID, BestandeButton.ID, AuftrageButton.ID, LaufkarteButton.ID, WareneingangButton.ID}) {
            assertNull(tile(id));
            assertEquals(app().getString(R.string.no_licence_menu_item_click_text), ShadowToast.getTextOfLatestToast());
        }
        // the delivery tile needs the licence's package version
        assertNull(menu().findViewById(DeliveryButton.ID));

        MainMenuActivity menu = menu();
        TextView search = menu.findViewById(R.id.autoCompleteTextView);
        search.setText("SO3-113");
        enter(search);
        PlaceActivity vehicle = start(next(menu));
        // The vehicle screen still opens, but its return button is hidden.
        assertEquals(View.GONE, vehicle.findViewById(R.id.openRueckgabeButton).getVisibility());
    }

    @Test
    public void rightsDecideTilesAndStockChanges() throws Exception {
        // Lea Lager: spare parts read, issue and return only
        logInLicensed("LL", "Lager#2026");
        MainMenuActivity menu = menu();
        assertNull(menu.findViewById(MangelButton.ID));
        assertNull(menu.findViewById(LaufkarteButton.ID));
        assertNull(menu.findViewById(WearingRecordingButton.ID));
        assertNotNull(menu.findViewById(AuftrageButton.ID));

        BestandeActivity stock = start(tile(BestandeButton.ID));
        await(() -> stockRow(stock, "Maskendichtung", "Regal A") != null);
        // Both the correction and the transfer items are tapped. next() returning null shows that
        // neither started a screen.
        shadowOf(stock).clickMenuItem(R.id.action_bestandskorr);
        shadowOf(stock).clickMenuItem(R.id.action_umbuchung);
        assertNull(next(stock));
    }

    @Test
    public void transferAndPickAmountsAreCappedByStock() throws Exception {
        logInLicensed("MM", "Pruefer#2026");
        // transfer as the stock screen hands it over: 100 O-rings on the shelf, the store lacks 35
        BtLaDAO stock = new BtLaDAO(app());
        Artikel store = null;
        for (Artikel artikel : stock.findAllArtikelsByFilter(null, false, "")) {
            store = artikel.getLfdNr() == 3 ? artikel : store;
        }
        // The extras are set as the stock screen passes them: the shelf article found by barcode
        // as the source and the store as the destination.
        Intent transfer = new Intent(app(), UmbuchungActivity.class)
                .putExtra("source", stock.findArtikel("LA902-121")).putExtra("destination", store);
        UmbuchungActivity amount = start(transfer);
        EditText menge = amount.findViewById(R.id.umbuchung_menge);
        assertEquals("35", menge.getText().toString());
        // 150 is cut at once to the 100 held at the source, with no save needed.
        menge.setText("150");
        assertEquals("100", menge.getText().toString());

        // order pick: the store holds 5 of the 4 ordered; typing 9 is cut to 5, one too many asks first
        AuftragenActivity orders = start(tile(AuftrageButton.ID));
        ListView list = orders.findViewById(R.id.auftragen_list_view);
        list.getAdapter().getView(0, null, list).performClick();
        AuftragActivity order = start(next(orders));
        EditText taken = withText(order.findViewById(R.id.auftrag_layout), R.id.warehouse_name_text_view, "Kleiderkammer")
                .findViewById(R.id.warehouse_add_auftrag_count_edit);
        // 9 is cut to 5, the stock held at the store.
        taken.setText("9");
        assertEquals("5", taken.getText().toString());
        // Saving 5 against 4 ordered shows a question first. Nothing is booked while it is open,
        // so IST stays 0.
        shadowOf(order).clickMenuItem(R.id.action_save);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(0.0, Double.parseDouble(value("SELECT IST FROM AUFTRAGN_TEILE WHERE _id = 7101")), 0.001);
    }
}
