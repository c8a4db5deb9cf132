/*
 * Keeps a receiver for DATA_READ broadcasts registered for as long as this started service lives,
 * registering it in onCreate and removing it in onDestroy. The receiver only logs each broadcast
 * and does not read its "data" extra.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Android background service that listens for {@link BluetoothCommunicationService#DATA_READ} broadcasts
 */
public class ScannerListenerService extends Service {

  private static final Logger LOGGER = LoggerFactory.getLogger(ScannerListenerService.class);
  private ScannerListenerBroadcastReceiver scannerListenerBroadcastReceiver;


  public void onDestroy() {

    super.onDestroy();

    // Relies on onCreate having run, since it unregisters the receiver created there.
    unregisterReceiver(scannerListenerBroadcastReceiver);
    LOGGER.debug("Stop listening service");
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {

    super.onCreate();

    scannerListenerBroadcastReceiver = new ScannerListenerBroadcastReceiver();

    final IntentFilter filter = new IntentFilter();
    filter.addAction(BluetoothCommunicationService.DATA_READ);

    // On the newer branch the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
    // from other apps do not reach it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      registerReceiver(scannerListenerBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(scannerListenerBroadcastReceiver, filter);
    }

    LOGGER.debug("Start listening service");
  }

  /**
   * Broadcast receiver that logs each received scanner data broadcast
   */
  private static final class ScannerListenerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
  LOGGER.debug("intent received");
    }
  }
}
