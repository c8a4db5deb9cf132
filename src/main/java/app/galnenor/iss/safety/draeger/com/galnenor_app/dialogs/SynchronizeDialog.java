/*
 * Non-cancelable, untitled progress dialog for synchronization, with an indeterminate circle, a
 * horizontal bar, a status text, a step-count line and an OK button hidden until the end.
 * increaseProgress shows step counts against the bar's current max, while startProgress sets the
 * max to 100 and setProgress then places the bar at a parsed count. reset returns to the
 * circle-only start. setAbleToClose hides all progress and reveals OK, whose click dismisses the
 * dialog, since back press cannot.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;

public class SynchronizeDialog extends Dialog {

    private final ProgressBar progressBarCircle;
    private final ProgressBar progressBar;

    public SynchronizeDialog(Activity activity) {
        super(activity);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.synchro_dialog);
        setCancelable(false);

        this.findViewById(R.id.dialog_ok).setVisibility(GONE);

        progressBar = findViewById(R.id.progressBar1);
        progressBarCircle = findViewById(R.id.progressCircle);
    }

    public void setProgressText(String text) {
        ((TextView) findViewById(R.id.synchrotext)).setText(text);
    }

    /**
     * The label is computed before the bar advances and shows progress plus one out of max; e.g.
     * with progress 2 and max 5 it reads step 3 of 5, then a step of 1 moves the bar to 3.
     */
    public void increaseProgress(int step) {
        progressBar.setVisibility(VISIBLE);
        ((TextView) findViewById(R.id.stepCount)).setText(getContext().getString(R.string.sync_step,
                (progressBar.getProgress() + 1), progressBar.getMax()));
        progressBar.setProgress(progressBar.getProgress() + step);
    }

    public void setProgress(String testCount) {

        // testCount must be a decimal integer string, or NumberFormatException is thrown; the
        // value is used both as the bar position and in the text.
        int testCountNum = Integer.parseInt(testCount);

        progressBar.setVisibility(VISIBLE);
        progressBar.setProgress(testCountNum);
        ((TextView) findViewById(R.id.stepCount)).setText(getContext().getString(R.string.sync_progress, testCountNum));
    }

    public void startProgress() {
        progressBar.setVisibility(VISIBLE);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        findViewById(R.id.stepCount).setVisibility(VISIBLE);
        ((TextView) findViewById(R.id.stepCount)).setText(getContext().getString(R.string.sync_progress, 0));
    }

    /**
     * Restores the starting layout; the bar's max is left as it was.
     */
    public void reset() {

        progressBarCircle.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);

        progressBar.setProgress(0);

        ((TextView) findViewById(R.id.synchrotext)).setText("");
        ((TextView) findViewById(R.id.stepCount)).setText("");
        findViewById(R.id.stepCount).setVisibility(VISIBLE);
        findViewById(R.id.synchrotext).setVisibility(VISIBLE);
        findViewById(R.id.dialog_ok).setVisibility(GONE);
    }

    public void setAbleToClose() {
        findViewById(R.id.dialog_ok).setVisibility(VISIBLE);

        findViewById(R.id.stepCount).setVisibility(GONE);

        progressBar.setVisibility(GONE);
        progressBarCircle.setVisibility(GONE);

        findViewById(R.id.dialog_ok).setOnClickListener(view -> dismiss());
    }
}
