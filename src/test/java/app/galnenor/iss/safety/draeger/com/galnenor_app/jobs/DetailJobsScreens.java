/*
 * Base of the detail-screen tests: before each test it registers a media store provider, loads the
 * sample data, logs in, builds the main menu and sets the licence. Its helpers act as the user
 * does and then idle the main looper, so posted work finishes before a test asserts. start builds
 * a screen from an intent and records its controller, so leave can later pause and stop it. leave
 * therefore works only for screens opened with start. zebraReader attaches a simulated reader and
 * resumes the menu, and releaseReader detaches it after each test.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zebra.rfid.api3.RFIDReader;
import com.zebra.rfid.api3.ReaderDevice;
import com.zebra.rfid.api3.Readers;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.galnenor.iss.safety.draeger.com.galnenor_app.AppTest;
import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.MainMenuActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;

/**
 * The detail screens (group C) as a user reaches them: logged in as Max Muster (all rights through his group), the
 * licence set as a licensed server would leave it. Helpers drive the screens the way the user does.
 */
public abstract class DetailJobsScreens extends AppTest {

    private ActivityController<MainMenuActivity> menu;

    @Before
    public void logInAsTester() throws Exception {
        // Screens that insert pictures into MediaStore reach MediaStoreStandIn, so photos land in
        // files that can be written and read back.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        loadSampleData();
        logIn("MM", "Pruefer#2026");
        // the main menu starts (restoring the settings backup) before the settings below
        menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
        app().getSystemInfo().setHaveLiecense(1);
        // what the settings screen stores when the server is first entered there
        app().getSystemInfo().setIntervalWarning("30");
    }

    @After
    public void releaseReader() {
        // Detaching after each test keeps a simulated reader from one test out of the next.
        Readers.detachSimulatedReaders();
    }

    protected MainMenuActivity menu() {
        return menu.get();
    }

    /** The Zebra reader of an MC33, with RFID on in the settings, connected as the main menu comes back. */
    protected RFIDReader zebraReader() throws InterruptedException {
        // The device model set here makes the app treat the test host as an MC33.
        ShadowBuild.setDevice(GalnenorApp.ZEBRA_MC33);
        app().getSystemInfo().setUseRFIDScanner(true);
        ReaderDevice sled = new ReaderDevice("sim");
        Readers.attachSimulatedReader(sled);
        // Pausing and resuming the menu makes it connect again, now finding the simulated reader.
        menu.pause().resume();
        waitFor(() -> app().isRfidConnected());
        return sled.getRFIDReader();
    }

    /**
     * Polls every 20 ms, idling the main looper each time, until the condition holds or 10 s pass.
     * The sleep lets background threads such as the reader's make progress. The condition is
     * checked once more at the end, so a timeout fails the test instead of letting it go on.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Types a code into the main menu's search and presses Enter; returns the screen it starts. */
    protected Intent search(String code) {
        Searcher searcher = menu().findViewById(R.id.autoCompleteTextView);
        searcher.setText(code);
        searcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns; null if the search started
        // nothing.
        return shadowOf(menu()).getNextStartedActivity();
    }

    /**
     * Holds the controller of every screen opened by start, keyed by its activity, for leave;
     * entries are never removed.
     */
    private final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs the screen through create, start and resume until it is visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.put(controller.get(), controller);
        return controller.get();
    }

    /** The screen goes to the background as the next one opens. */
    protected void leave(Activity screen) {
        // Throws NullPointerException for a screen not opened through start.
        screens.get(screen).pause().stop();
    }

    /** Picks an item of the screen's options menu as the user does (the item must be shown). */
    protected static void menuItem(Activity activity, int id) {
        // A fresh menu is built and prepared each time, so visibility reflects the screen's
        // current state, such as the licence.
        RoboMenu options = new RoboMenu(activity);
        activity.onCreateOptionsMenu(options);
        activity.onPrepareOptionsMenu(options);
        RoboMenuItem item = (RoboMenuItem) options.findItem(id);
        // Fails if the item is hidden, which the user could not pick.
        assertTrue(item.isVisible());
        // The item's click runs its own listener, if any; onOptionsItemSelected then runs the
        // activity's handling as well.
        item.click();
        activity.onOptionsItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of the device screen whose label reads label. */
    protected View row(View root, String label) {
        return row(root, label, R.id.deviceinfo_label);
    }

    protected View row(View root, String label, int labelId) {
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            TextView l = group.findViewById(labelId);
            // The label must be a direct child of the group, so the innermost row is returned, not
            // an outer container that also holds it.
            if (l != null && l.getParent() == group && label.equals(l.getText().toString())) {
                return group;
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = row(group.getChildAt(i), label, labelId);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no row carries the label, so callers that chain findViewById fail with
        // NullPointerException.
        return null;
    }

    /** The shown one of the views with this id (rows keep their other columns hidden). */
    protected TextView shown(View root, int id) {
        // Depth first, the first view with this id that is itself VISIBLE wins; the visibility of
        // its parents is not checked.
        if (root.getId() == id && root.getVisibility() == View.VISIBLE) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = shown(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected Button button(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // Takes the first view whose text contains the string; throws if none is found or it is
        // not a Button.
        return (Button) found.get(0);
    }

    protected EditText field(Activity activity, int label) {
        // Finds the edit field in the device-screen row labelled with this string resource.
        return row(activity.getWindow().getDecorView(), activity.getString(label)).findViewById(R.id.deviceinfo_edittext);
    }

    protected void enter(View view) {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera app: writes a picture where the screen asked and answers OK. */
    protected void takePhoto(Activity activity) {
        // Consumes the next intent started for a result, which must be the camera capture.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The JPEG goes through the content resolver to EXTRA_OUTPUT; for a MediaStoreStandIn URI
        // that is the file registered for it.
        try (OutputStream jpeg = activity.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // The result carries no data because the picture is already at the output URI.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** Rows of the change log (uploaded with the next sync) for a table. */
    protected int changes(String table) {
        return count("SELECT COUNT(*) FROM CHANGELOG WHERE DATATABLE=?", table);
    }

    protected int count(String sql, String... args) {
        // Reads the first column of the first row, so the query must return a row; a COUNT query
        // always does.
        try (Cursor c = app().getSqLiteHelper().getReadableDatabase().rawQuery(sql, args)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** The user signs in the signature dialog on screen and presses continue. */
    protected void sign() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout pad = dialog.findViewById(R.id.signature_layout);
        View signatureView = pad.getChildAt(0);
        // Down at (10,10), move and up at (60,30), 0, 10 and 20 ms in, draw one stroke, so the pad
        // holds a signature before continue is pressed.
        signatureView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        signatureView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 30, 0));
        signatureView.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 30, 0));
        dialog.findViewById(R.id.continueButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void select(Spinner spinner, String text) {
        // The first item whose toString equals the text is selected, and the looper is idled so
        // its selection listener runs.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (text.equals(spinner.getItemAtPosition(i).toString())) {
                spinner.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail(text + " not offered");
    }

    /** The device's media store: a file inserted with a relative path lands there in shared storage. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Numbers the inserted items per provider instance, starting at 1.
         */
        private int inserted;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // RELATIVE_PATH needs at least one slash: "Pictures/Sub/Dir" splits into the public
            // folder "Pictures" and the subfolder "Sub/Dir".
            String[] path = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).split("/", 2);
            File folder = new File(Environment.getExternalStoragePublicDirectory(path[0]), path[1]);
            folder.mkdirs();
            File file = new File(folder, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            Uri item = ContentUris.withAppendedId(uri, ++inserted);
            ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
            // Each open of the item's URI gets a new stream on the file, so the picture can be
            // written and read back later.
            resolver.registerOutputStreamSupplier(item, () -> {
                try {
                    return new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
            resolver.registerInputStreamSupplier(item, () -> {
                try {
                    return new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
            return item;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as a JPEG.
            return "image/jpeg";
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
