package app.galnenor.iss.safety.draeger.com.galnenor_app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Broadcast receiver running {@see #SynchronizeService} periodically when automatic
 * synchronization can be started.
 */
public class TimeTickReceiver extends BroadcastReceiver {

    private static final Logger LOGGER = LoggerFactory.getLogger(TimeTickReceiver.class);

    /**
     * As soon as the Intent has been received, the {@see #SynchronizeService} is started if possible.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Check periodically if sync service can be run

        if (GalnenorApp.canStartSyncServiceOnTick(context)) {
            // Runs on every received broadcast. The guard alone decides whether a sync starts, so
            // ticks do nothing while it returns false.
            LOGGER.error("Starting from autosync again");
            // The sync type is set before the service is started.
            GalnenorApp.setSyncType(2);
            SynchronizeService.startService(context, false);
        }
    }

}
