/*
 * Handles connectivity broadcasts and acts only on those whose network type extra is Ethernet. A
 * CONNECTED Ethernet state starts the app timer and opens the main activity, but only when the
 * application reports auto-synchronization as enabled. Any other Ethernet state stops the timer.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the synchronisation timer when Ethernet connects and stops it otherwise.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectivityReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the type extra yields the default -1, which never equals
        // TYPE_ETHERNET, so it is ignored.
        if (intent.getIntExtra(android.net.ConnectivityManager.EXTRA_NETWORK_TYPE, -1) ==
                ConnectivityManager.TYPE_ETHERNET) {


            // A missing network info object falls through to the else branch and also stops the
            // timer.
            NetworkInfo findethernet = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);

            if (findethernet != null && findethernet.getState() == NetworkInfo.State.CONNECTED) {

                LOGGER.debug(">>>>>>>>>>>>> Ethernet CONNECTED");

                boolean startSyncronisation = ((GalnenorApp) context.getApplicationContext()).isAutoSynchronizable();

                if (startSyncronisation == true) {
                    GalnenorApp.startTimer(context);
                    redirectToMainActivity(context);
                }

            } else {
                GalnenorApp.stopTimer();
            }
        }


    }

    /*Navigates to Main activity*/
    private void redirectToMainActivity(Context context) {
        GalnenorApp.redirectToMainActivity(context);
    }

}
