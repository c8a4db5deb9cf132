/*
 * Decides at startup whether to send the user to the login screen. Nothing happens when no data is
 * in the database or the user is already logged in. Otherwise a remembered user is logged in
 * silently with the stored credentials, and the login screen opens if that login fails or no user
 * is remembered.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.events;

import android.app.Activity;
import android.content.Intent;

import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.LogInActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SystemInfo;

public class ApplicationStartedEvent extends AbstractEvent {

    private final SystemInfo systemInfo;

    public ApplicationStartedEvent(Activity activity) {
        super(activity);
        GalnenorApp application = (GalnenorApp) activity.getApplication();
        systemInfo = application.getSystemInfo();
    }

    @Override
    public void processEvent() {

        GalnenorApp application = (GalnenorApp) activity.getApplication();

        if (application.areDataInDatabase()) {

            if (!application.isLoggedIn() && isRemembered()) {

                LogInEvent logInEvent = new LogInEvent(activity);

                // A null result from LogInEvent.login is treated as a failed login.
                if (logInEvent.login(systemInfo.getLoggedUserUsername(),
                        systemInfo.getLoggedUserPassword(),
                        null, true, false, false) == null) {
                    //Show login activity and allow user to change username and password.
                    goToLogin();
                }
            } else if (!application.isLoggedIn()) {
                goToLogin();
            }
        }
    }

    private boolean isRemembered() {
        return systemInfo.getRememberMe() == 1;
    }

    /**
     * The new-task and clear-task flags remove the current task's activities, so back does not
     * return to them from the login screen.
     */
    private void goToLogin() {
        Intent intent = new Intent(activity, LogInActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }
}
