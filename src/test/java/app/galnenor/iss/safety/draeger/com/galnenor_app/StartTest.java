package app.galnenor.iss.safety.draeger.com.galnenor_app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.LogInActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.MainMenuActivity;

public class StartTest extends AppTest {

    @Test
    public void emptyDatabaseStaysOnMainMenu() {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        assertFalse(app().areDataInDatabase());
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void afterSyncTheStartGoesToLogin() throws Exception {
        startServer();
        sync(false);
        assertTrue(app().areDataInDatabase());
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LogInActivity.class.getName(), next.getComponent().getClassName());
    }
}
