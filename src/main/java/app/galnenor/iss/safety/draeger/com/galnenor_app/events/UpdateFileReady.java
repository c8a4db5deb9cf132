/*
 * Loads an update file into the local database on a background thread while an indeterminate
 * progress dialog is shown, then returns to the UI thread to act on the result. A version mismatch
 * shows an incompatibility toast. A successful parse records the synchronisation and then either
 * logs the stored user in again or opens the login screen. A parse that throws XMLParseException
 * or returns false only closes the dialog.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.events;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.SQLiteHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SystemInfo;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.XMLParseException;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.xml.ApiVersionException;
import app.galnenor.iss.safety.draeger.com.galnenor_app.xml.XmlParser;

import java.io.InputStream;

public class UpdateFileReady extends AbstractEvent {
    private final InputStream inputStream;

    public UpdateFileReady(Activity activity, InputStream inputStream) {
        super(activity);
        this.inputStream = inputStream;
    }

    @Override
    public void processEvent() {
        // The parser receives a writable database opened from the activity's base context before
        // the thread starts, so opening the database happens on the calling thread.
        final XmlParser xmlParser = new XmlParser(new SQLiteHelper(activity.getBaseContext()).getWritableDatabase());
        // The final true makes the dialog indeterminate; it stays up until the UI-thread step
        // dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(activity, activity.getString(R.string.loading_data_dialog_label),
                activity.getString(R.string.loading_data_dialog_state), true);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean parsingOK = false;
                boolean versionOK = false;
                try {
                    parsingOK = xmlParser.parse(inputStream);
                    // Set only once parse returns normally, whether it returned true or false.
                    versionOK = true;
                } catch (XMLParseException e) {
                    // a parse error is not a version problem
                    Log.e("UpdateFileReady", "Update file could not be parsed", e);
                    versionOK = true;
                } catch (ApiVersionException e) {
                    versionOK = false;
                }

                // Copied into finals because the anonymous Runnable can capture only final locals.
                final boolean finalParsingOk = parsingOK;
                final boolean finalVersionOK = versionOK;
                // The dialog, toast and navigation all touch views, which Android allows only on
                // the main thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        if (!finalVersionOK) {
                            Toaster.show(activity, activity.getString(R.string.server_incompatible));
                        } else if (finalParsingOk) {
                            GalnenorApp application = (GalnenorApp) activity.getApplication();
                            SystemInfo systemInfo = application.getSystemInfo();
                            // Runs before the login attempt, so the sync info is updated even if
                            // logging in again fails.
                            application.updateSynchroInfo(1);
                            if (application.isLoggedIn()) {
                                doLogIn(systemInfo, application);
                            } else {
                                application.goToLogin(activity);
                            }
                        }
                    }
                });
            }
        });
        thread.start();

    }

    private void doLogIn(SystemInfo systemInfo, GalnenorApp application) {
        LogInEvent logInEvent = new LogInEvent(activity);
        // Reuses the credentials kept in SystemInfo; the stored remember-me value counts as true
        // only when it equals 1.
        if (logInEvent.login(
                systemInfo.getLoggedUserUsername(),
                systemInfo.getLoggedUserPassword(),
                null, systemInfo.getRememberMe() == 1, false, false) == null) {
            //in case it is not possible to login, go to login screen
            application.goToLogin(activity);
        }
    }
}
