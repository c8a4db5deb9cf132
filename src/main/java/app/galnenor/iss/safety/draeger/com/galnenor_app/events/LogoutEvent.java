/*
 * Ends the current session by blanking the logged-in identity and remember-me flag in SystemInfo
 * and saving it. It then starts the login screen as a fresh task and finally clears the app's
 * Laufkarte and logged-in flag.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.events;

import android.app.Activity;
import android.content.Intent;

import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.LogInActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SystemInfo;

public class LogoutEvent extends AbstractEvent {

    private final GalnenorApp app;
    private final SystemInfo systemInfo;

    public LogoutEvent(Activity activity) {
        super(activity);

        app = (GalnenorApp) activity.getApplication();
        systemInfo = app.getSystemInfo();
    }

    @Override
    public void processEvent() {
        setUpSystemInfo();
        redirectToLoginActivity();
        app.setLaufkarte(null);
        app.setLoggedIn(false);
    }

    private void setUpSystemInfo() {
        systemInfo.setLoggedUserId(0L);
        systemInfo.setPersonLoggedIn(false);
        systemInfo.setLoggedUserUsername("");
        systemInfo.setLoggedUserPassword("");
        // Resetting remember-me to 0 stops the next LogInEvent from logging in again with stored
        // credentials.
        systemInfo.setRememberMe(0);

        GalnenorApp app = (GalnenorApp) activity.getApplication();
        app.getSystemInfoDAO().update(systemInfo);
    }

    private void redirectToLoginActivity() {
        Intent i = new Intent(activity, LogInActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Together with NEW_TASK this discards the existing back stack, so Back cannot return to a
        // logged-in screen.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(i);
    }

}
