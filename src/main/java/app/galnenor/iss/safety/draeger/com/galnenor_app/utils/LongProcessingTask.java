/*
 * Runs a LongProcessingCommand's background step on a new thread while a SynchronizeDialog shows
 * the given message. It then runs onPostExecute on the UI thread and dismisses the dialog.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import android.app.Activity;

import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.SynchronizeDialog;

public class LongProcessingTask {

    private LongProcessingTask() {
    }

    public static void execute(Activity activity, String message, LongProcessingCommand command) {
        SynchronizeDialog synchronizeDialog = new SynchronizeDialog(activity);
        synchronizeDialog.setProgressText(message);
        synchronizeDialog.show();

        Thread thread = new Thread(() -> {
            // A one-element array, because the lambda can only capture effectively final locals.
            // It stays false when doInBackgroung throws, and that exception still leaves the
            // thread after the finally block.
            boolean[] done = {false};
            try {
                command.doInBackgroung();
                done[0] = true;
            } finally {
                activity.runOnUiThread(() -> {
                    try {
                        // After a failed background step only the dialog is closed.
                        if (done[0]) {
                            command.onPostExecute();
                        }
                    } finally {
                        // Dismissal is skipped once the activity is finishing or destroyed.
                        if (!activity.isFinishing() && !activity.isDestroyed() && synchronizeDialog.isShowing()) {
                            synchronizeDialog.dismiss();
                        }
                    }
                });
            }
        });

        thread.start();
    }
}
