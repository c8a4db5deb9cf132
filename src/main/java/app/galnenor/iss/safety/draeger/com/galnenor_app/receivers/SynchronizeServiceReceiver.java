package app.galnenor.iss.safety.draeger.com.galnenor_app.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SystemInfo;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.SynchronizeDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.events.LogInEvent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

/**
 * Receiver to listen for broadcast from the {@see #SynchronizeService} in order to update its UI after sync
 * service completion or to start and stop a dialog.
 */
public class SynchronizeServiceReceiver extends BroadcastReceiver {

    private final Activity activity;
    private final SynchronizeDialog dialog;


    /**
     * Constructor.
     *
     * @param activity - activity used for getting application and creating dialog objects.
     */
    public SynchronizeServiceReceiver(Activity activity) {

        this.activity = activity;

        // One dialog per receiver, reused across all broadcasts. Only reset() clears earlier
        // progress.
        dialog = new SynchronizeDialog(activity);
    }

    /**
     * Handle synchronization broadcast.
     * 
     * If synchronization service was completed, close the dialog, update the sync info and log the
     * user in again or redirect to the login.
     * Otherwise when service is running, show the dialog and update its progress or message.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Read for every action. It may be null when a broadcast carries no message and is passed
        // on as is.
        String msg = intent.getStringExtra("message");

        if (intent.getAction().equals("app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService.ACTION_FINISHED")) {
            dialog.dismiss();
            GalnenorApp application = (GalnenorApp) activity.getApplication();
            application.updateSynchroInfo(0);

            if(application.isLoggedIn()) {
                SystemInfo systemInfo = application.getSystemInfo();
                LogInEvent logInEvent = new LogInEvent(activity);

                // Logs in again with the stored credentials after the sync. A null result means
                // the login failed, and the user is sent to the login screen.
                if (logInEvent.login(systemInfo.getLoggedUserUsername(),
                        systemInfo.getLoggedUserPassword(), null, systemInfo.getRememberMe() == 1, false,
                        false) == null) {
                    application.goToLogin(activity);
                } else {
                    // The login succeeded without a license. The user stays and only sees a toast.
                    if(!application.haveLicense()) {
                        Toaster.show(activity, activity.getString(R.string.no_license_toaster));
                    }

                }
            } else {
                application.goToLogin(activity);
            }

        } else if(intent.getAction().equals("app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService.ACTION_UPDATE_MESSAGE")){
            // Reset only when the dialog was not already showing, so progress built up during a
            // running sync is kept across messages.
            if (!dialog.isShowing()){
                dialog.show();
                dialog.reset();
            }
            dialog.setProgressText(msg);
            // Each update message advances the progress by one step.
            dialog.increaseProgress(1);

        } else if (intent.getAction().equals("app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService.ACTION_START_PROGRESS")){
            if (!dialog.isShowing()){
                dialog.show();
                dialog.reset();
            }
            dialog.setProgressText(msg);
            dialog.startProgress();

        }else if (intent.getAction().equals("app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService.ACTION_UPDATE_PROGRESS")){
            // Never resets, even when newly shown. The progress value comes from the message
            // string.
            if (!dialog.isShowing()){
                dialog.show();
            }
            dialog.setProgress(msg);

        } else if (intent.getAction().equals("app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService.ACTION_CLOSE_DIALOG")){
            if (!dialog.isShowing()){
                dialog.show();
                dialog.reset();
            }
            dialog.setProgressText(msg);
            // Does not dismiss. The dialog stays open with the message and only becomes closable.
            dialog.setAbleToClose();

        } else if (intent.getAction().equals("app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService.ACTION_SHOW_DIALOG")){

            // Always resets, even when the dialog is already showing.
            dialog.show();
            dialog.reset();

            dialog.setProgressText(msg);

        }
    }

}
