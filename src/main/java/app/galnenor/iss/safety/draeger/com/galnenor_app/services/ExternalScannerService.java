/*
 * Routes scanner registration to two sources, the RFID reader and a PetScanService, according to
 * the app's system settings. Registration and unregistration each compare getUseRFIDScanner with
 * Boolean TRUE and getUsePetscan with 1, so a source is touched only when its setting is on. The
 * remaining methods pass straight to the Petscan service or the RFID reader without checking
 * settings. The one-argument constructor always uses PetScanAutoService, while the three-argument
 * one accepts any reader and service.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.services;

import static java.lang.Boolean.TRUE;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.LocateTagActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.receivers.BluetoothBroadcastReceiver;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.RfidReader;

import java.util.List;

public class ExternalScannerService {

  private final RfidReader rfidReader;
  private final PetScanService petScanService;
  private final GalnenorApp app;

  public ExternalScannerService(GalnenorApp app) {
    this.app = app;
    this.rfidReader = new RfidReader(this.app);
    this.petScanService = getConcretePetScanService();
  }

  public ExternalScannerService(GalnenorApp app, RfidReader rfidReader, PetScanService petScanService) {
    this.app = app;
    this.rfidReader = rfidReader;
    this.petScanService = petScanService;
  }

  private PetScanService getConcretePetScanService() {
      return new PetScanAutoService(app);
  }

  public void registerExternalScanner(ExternalScannerDataHandler handler) {
    // TRUE.equals also handles a null setting, treating it as off.
    if (TRUE.equals(this.app.getSystemInfo().getUseRFIDScanner())) {
      this.rfidReader.registerRfidResponseHandler(handler);
    }

    if (this.app.getSystemInfo().getUsePetscan() == 1) {
      this.petScanService.initPetScan(handler);
    }
  }
  public void unregisterExternalScanner(ExternalScannerDataHandler handler) {
    if (TRUE.equals(this.app.getSystemInfo().getUseRFIDScanner())) {
      this.rfidReader.unregisterRfidResponseHandler();
    }

    if (this.app.getSystemInfo().getUsePetscan() == 1) {
      // Settings are read at call time rather than stored at registration.
      this.petScanService.unregisterPetScan(handler);
    }
  }

  public void initRfidReader(Activity activity) {
    if (TRUE.equals(this.app.getSystemInfo().getUseRFIDScanner())) {
      this.rfidReader.initRfidReader(activity);
    }
  }

  /**
   * Callback that receives scanner results as a list of strings; PetScanManualService also casts
   * it to an Activity.
   */
  public interface ExternalScannerDataHandler {
    void handleScannerData(List<String> scannerData);
  }

  public void tryConnectPetScanDevice(Activity activity) {
      this.petScanService.tryConnectPetScanDevice(activity);
  }

  public void disconnectPetScan() {
      this.petScanService.disconnectPetScan();
  }

  public GalnenorApp.BLUETOOTH_STATE getBluetoothState() {
      return this.petScanService.getBluetoothState();
  }

  public BluetoothBroadcastReceiver createAndRegisterBluetoothReceiver(Activity activity) {
      return this.petScanService.createAndRegisterBluetoothReceiver(activity);
  }

  public void startBluetoothService(Activity activity, BluetoothDevice device) {
      this.petScanService.startBluetoothService(activity, device);
  }

  /**
   * Locating a tag always goes through the RFID reader, whatever the RFID setting.
   */
  public void startLocateTag(String tagUid, LocateTagActivity handler) {
    this.rfidReader.startLocateTag(tagUid, handler);
  }

  public void stopLocateTag() {
    this.rfidReader.stopLocateTag();
  }
}
