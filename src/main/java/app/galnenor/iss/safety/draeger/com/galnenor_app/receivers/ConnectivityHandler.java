package app.galnenor.iss.safety.draeger.com.galnenor_app.receivers;

import android.content.Context;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for connectivity handler when any network state has been changed.
 */
public class ConnectivityHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectivityHandler.class);

    /**
     * As soon as the ethernet is connected, the method is called.
     */
    public void onEthernetConnected(Context context){

        LOGGER.debug(">>>>>>>>>>>>> Ethernet CONNECTED");

        // Start the sync timer only if the application can synchronize automatically
        if (((GalnenorApp) context.getApplicationContext()).isAutoSynchronizable()){

            // The timer starts and the redirect happens only when auto-sync is allowed. Otherwise
            // a connected ethernet changes nothing.
            GalnenorApp.startTimer(context);

            /*
             * Redirect the user to the Main activity.
             */
            GalnenorApp.redirectToMainActivity(context);
        }

    }

    /**
     * Stops the timer whatever the auto-sync setting.
     */
    public void onDisconnected(){
        GalnenorApp.stopTimer();
    }

}
