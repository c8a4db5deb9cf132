/*
 * Checks the main menu's first start with and without data. An empty database leaves the menu
 * where it is. A sync started from the menu fills the database, sends the user to the login screen
 * and, after a login as MM, back to the main menu.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.LogInActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.MainMenuActivity;

/** Start, manual sync from the main menu, login with a served user. */
public class StartTest extends AppTest {

    @Test
    public void emptyDatabaseStaysOnMainMenu() {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        assertFalse(app().areDataInDatabase());
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void syncFromTheMenuThenLogin() throws Exception {
        startServer();
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // The menu item only queues a single scheduler job; sync(false) then runs it against the
        // server started above.
        shadowOf(menu).clickMenuItem(R.id.action_synchronize);
        assertEquals(1, app().getSystemService(JobScheduler.class).getAllPendingJobs().size());
        sync(false);

        assertTrue(app().areDataInDatabase());
        assertFalse(app().haveLicense());
        // Without a licence the filled database leads to the login screen, not straight into the
        // app.
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(LogInActivity.class.getName(), next.getComponent().getClassName());

        LogInActivity login = logIn("MM", "Pruefer#2026");
        assertTrue(app().isLoggedIn());
        assertEquals(MainMenuActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
