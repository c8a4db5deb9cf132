/*
 * Shows how close a given tag is while the external scanner service runs its locate mode. The tag
 * comes from the LOCALIZED_TAG extra. onResume starts locating, and onPause and onDestroy stop it.
 * Each range value passed to handleLocateTagResponse updates the RangeGraph, and a positive value
 * starts a tone that a Timer stops after a time that shrinks as the value grows. The beep flag and
 * the timer are shared between the UI thread and that timer's thread.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.view.MenuItem;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.RangeGraph;

import java.util.Timer;
import java.util.TimerTask;

public class LocateTagActivity extends Activity {

    public static final String LOCALIZED_TAG = "localizedTag";
    private static final int BEEP_DELAY_TIME_MIN = 0;
    private static final int BEEP_DELAY_TIME_MAX = 300;
    private GalnenorApp app;
    private RangeGraph locationRangeGraph;
    /**
     * Replaced in onCreate by the LOCALIZED_TAG extra, which is null if the extra is absent.
     */
    private String localizedTag = "E20034120137FB00082DF43B";

    private boolean beepOnLocate;
    private Timer locateBeepTimer;
    private ToneGenerator toneGenerator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locate_tag);

        app = (GalnenorApp) getApplication();
        locationRangeGraph = findViewById(R.id.locationBar);
        localizedTag = getIntent().getStringExtra(LOCALIZED_TAG);
        toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 100);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateLocationGraph((short) 0);
        app.getExternalScannerService().startLocateTag(localizedTag,this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.getExternalScannerService().stopLocateTag();
        updateLocationGraph((short) 0);
        beepOnLocate = false;
        stopLocateBeepingTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        app.getExternalScannerService().stopLocateTag();
        stopLocateBeepingTimer();
        toneGenerator.release();
        toneGenerator = null;
    }

    public void handleLocateTagResponse(short rangevalue) {
        // A value of -1 leaves the graph unchanged; 0 updates it without a beep.
        if (rangevalue!=(short)-1) {
            updateLocationGraph(rangevalue);
        }
        if (rangevalue > 0) {
            startLocateBeepingTimer(rangevalue);
        }
    }

    private void updateLocationGraph(short progress) {
        if (locationRangeGraph != null) {

            locationRangeGraph.setValue(progress);
            locationRangeGraph.invalidate();
            locationRangeGraph.requestLayout();

        }
    }

    public void startLocateBeepingTimer(int rangeValue) {
        // Milliseconds until the tone stops: 300 minus three times the value, so 10 gives 270, 50
        // gives 150 and 100 gives 0. While a tone is active, further calls are ignored.
        int time = BEEP_DELAY_TIME_MAX - (BEEP_DELAY_TIME_MIN + rangeValue)*BEEP_DELAY_TIME_MAX/100;
        if(!beepOnLocate) {
            beepOnLocate = true;
            toneGenerator.startTone(24);
            if (locateBeepTimer== null){
                TimerTask locateBeepTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        stopLocateBeepingTimer();
                        beepOnLocate = false;
                    }
                };
                locateBeepTimer = new Timer();
                // The task stops the tone and cancels this timer on its first run, so the 10 ms
                // period never repeats it.
                locateBeepTimer.schedule(locateBeepTimerTask, time, 10);
            }
        }
    }

    /**
     * Synchronized because both the timer thread and the lifecycle methods call it; clearing the
     * field lets the next beep create a new timer.
     */
    public synchronized void stopLocateBeepingTimer() {
        if(locateBeepTimer != null) {
            toneGenerator.stopTone();
            locateBeepTimer.cancel();
            locateBeepTimer.purge();
        }
        locateBeepTimer = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()== android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
