package app.galnenor.iss.safety.draeger.com.galnenor_app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Method;
import java.nio.file.Paths;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SystemInfo;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeJobService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService;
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

    /** The user answers the permission requests of the start with yes. */
    @Before
    public void grantPermissions() throws Exception {
        String[] requested = app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app()).grantPermissions(requested);
        // the device's shared storage, where the app keeps its settings backup, templates and log
        ShadowEnvironment.addExternalDir("emulated");
    }

    protected GalnenorApp app() {
        return (GalnenorApp) RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in and points the app's own settings (ServerAddress, port, sync key) at it. */
    protected SyncServer startServer() throws Exception {
        server = new SyncServer(SyncServer.copyToTemp(Paths.get("stubs/server/data")), 0).start();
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

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }
}
