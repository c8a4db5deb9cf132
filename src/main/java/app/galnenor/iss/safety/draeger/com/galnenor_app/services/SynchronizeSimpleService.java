/*
 * Started Android service that runs one synchronization with the incoming intent when
 * SynchronizeService reports no run in progress, and stops itself for that start request either
 * way.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SynchronizeSimpleService extends Service {

    private SynchronizeService synchronizeService;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if(!SynchronizeService.isRunning()) {
            // The SynchronizeService is built on the first start that needs it and kept for later
            // starts of this same service instance.
            if (synchronizeService == null) {
                synchronizeService = new SynchronizeService(this.getApplicationContext());
            }

            if (intent != null) {
                synchronizeService.synchronize(intent);
            }
            stopSelf(startId);
        } else {
            stopSelf(startId);
        }

        return START_NOT_STICKY;
    }
}
