package app.galnenor.iss.safety.draeger.com.galnenor_app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.nio.file.Path;
import java.nio.file.Paths;

import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.LogInActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SystemInfo;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeJobService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.UniqueColumnValueGenerator;
import syncserver.SyncServer;

/**
 * Base of the Robolectric tests: the app starts from its manifest; the sync-server stand-in (stubs/server)
 * runs on a copy of its sample data when a test asks for it, and a sync runs as the system's job host runs it.
 */
@RunWith(AppTest.Runner.class)
public abstract class AppTest {

    /** Lets the JVM trust the stand-in's certificate before any app builds its HTTP client, which keeps it. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws Exception {
            super(testClass);
            SyncServer.trustInThisJvm();
        }
    }

    protected SyncServer server;
    private static File syncedDb;

    /** The user answers the permission requests of the start with yes. */
    @Before
    public void grantPermissions() throws Exception {
        String[] requested = app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app()).grantPermissions(requested);
        // the device's shared storage, where the app keeps its settings backup, templates and log
        ShadowEnvironment.addExternalDir("emulated");
        // the device's media player knows the app's beeps
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // JobIntentService caches the job scheduler of the first test in a static map: each test has its own
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        // a new process per test: the id generator singleton belongs to this test's app
        Field generator = UniqueColumnValueGenerator.class.getDeclaredField("instance");
        generator.setAccessible(true);
        generator.set(null, null);
        Field appGenerator = GalnenorApp.class.getDeclaredField("columnValueGenerator");
        appGenerator.setAccessible(true);
        appGenerator.set(app(), UniqueColumnValueGenerator.getInstance(app()));
    }

    protected GalnenorApp app() {
        return (GalnenorApp) RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in and points the app's own settings (ServerAddress, port, sync key) at it. */
    protected SyncServer startServer() throws Exception {
        return startServer(SyncServer.copyToTemp(Paths.get("stubs/server/data")));
    }

    /** The same for a given data folder. */
    protected SyncServer startServer(Path data) throws Exception {
        server = new SyncServer(data, 0).start();
        SystemInfo systemInfo = app().getSystemInfo();
        systemInfo.setServerAddress("127.0.0.1");
        systemInfo.setServerPort(server.getPort());
        systemInfo.setSyncKey("demo-sync-key");
        app().getSystemInfoDAO().update(systemInfo);
        return server;
    }

    /** What the job host does with SynchronizeService.startService's work item; waits until the sync ends. */
    protected void sync(boolean restore) throws Exception {
        SynchronizeJobService service = Robolectric.setupService(SynchronizeJobService.class);
        Method onHandleWork = SynchronizeJobService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(service, new Intent().putExtra(SynchronizeService.RESTORE, restore));
        long end = System.currentTimeMillis() + 120_000;
        while (SynchronizeService.isRunning() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fills the app's database from the stand-in's sample data: the first call in this JVM runs a real sync
     * (as the main menu's receiver finishes it), later calls put a copy of that database in place.
     */
    protected void loadSampleData() throws Exception {
        File db = app().getDatabasePath("database.db");
        if (syncedDb == null) {
            startServer();
            sync(false);
            app().updateSynchroInfo(0);
            app().getSqLiteHelper().close();
            syncedDb = File.createTempFile("synced", ".db");
            syncedDb.deleteOnExit();
            Files.copy(db.toPath(), syncedDb.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            app().getSqLiteHelper().close();
            Files.copy(syncedDb.toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        app().updateSystemInfoByDb();
    }

    /** Types name and password into the login screen and presses its button; returns the screen. */
    protected LogInActivity logIn(String name, String password) {
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.usernameAutoComplete)).setText(name);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.logInButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }
}
