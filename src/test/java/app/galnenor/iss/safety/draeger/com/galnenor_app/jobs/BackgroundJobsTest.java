/*
 * Drives the app's background paths from outside. Sync uploads are checked against the JSON folder
 * a SyncServer serves from. The docked auto-sync timer is driven by hand-called Ethernet callbacks
 * and fired alarms. A simulated sled is attached to the Zebra RFID API. A V8m reader is reached
 * through shadowed Bluetooth classic, LE scan and GATT callbacks. NFC tags are handed to the login
 * screen. Every test loads the sample data first. The hardware hooks that outlive a test, the
 * simulated readers and the app's sync timer, are released after each one, so they cannot connect
 * or fire in the next test.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zebra.rfid.api3.RFIDReader;
import com.zebra.rfid.api3.ReaderDevice;
import com.zebra.rfid.api3.Readers;
import com.zebra.rfid.api3.TagData;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.galnenor.iss.safety.draeger.com.galnenor_app.AppTest;
import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.LogInActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.MainMenuActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.PersonMangelsActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_choose.CommonChooseViewModel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_test.CommonTestActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.DeviceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ChangeLogDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsWartDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import syncserver.SyncServer;

/**
 * Upload behind the licence, auto-sync when docked, Zebra RFID reader, V8m Bluetooth
 * reader, NFC tag as a person's id.
 */
public class BackgroundJobsTest extends AppTest {

    /**
     * Remark written into device 1001 on the app side; the licensed test expects it in the served
     * pr_stamm.json after the sync, and the unlicensed test expects it nowhere.
     */
    private static final String NOTE = "Lungenautomat getauscht";

    @After
    public void resetHardware() {
        Readers.detachSimulatedReaders();
        GalnenorApp.stopTimer();
    }

    // ---- upload behind the licence ----

    /** Like startServer, but keeps the stand-in's data folder to look at. */
    private Path serveSampleData() throws Exception {
        // A server started earlier in the test is stopped first, so only the one serving the
        // returned folder is running.
        if (server != null) {
            server.stop();
        }
        // The returned path is the folder this server reads and writes, so storedNote can look at
        // what a sync left there.
        Path data = SyncServer.copyToTemp(Paths.get("stubs/server/data"));
        startServer(data);
        return data;
    }

    /** A device edit as the app writes it: the row and a CHANGELOG entry. */
    private void editDevice() {
        DeviceDAO deviceDAO = new DeviceDAO(app());
        // Device 1001 comes from the sample data; update must write the row and exactly one
        // CHANGELOG entry, which the sync tests later expect to be emptied.
        Device device = deviceDAO.find(1001);
        device.setBemerkung(NOTE);
        deviceDAO.update(device);
        assertEquals(1, new ChangeLogDAO(app()).findAll().size());
    }

    /**
     * Reads the served device list and returns device 1001's bemerkung. optString with a null
     * default gives null when the field is absent, which is how the unlicensed test sees that
     * nothing was uploaded. If 1001 is not in the file, the test fails here rather than getting
     * null.
     */
    private static String storedNote(Path data) throws Exception {
        JSONArray devices = new JSONArray(new String(Files.readAllBytes(data.resolve("pr_stamm.json")), StandardCharsets.UTF_8));
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getInt("lfd_nr") == 1001) {
                return devices.getJSONObject(i).optString("bemerkung", null);
            }
        }
        throw new AssertionError("device 1001 not served");
    }

    @Test
    public void licensedSyncUploadsALocalDeviceEdit() throws Exception {
        loadSampleData();
        Path data = serveSampleData();
        // The licence flag is set to 1 before the edit, which is what lets this sync upload local
        // changes.
        app().getSystemInfo().setHaveLiecense(1);
        editDevice();
        // collective test: device 1001's annual test saved as functional; PRSWART 701 moves on 12 months from today
        logIn("MM", "Pruefer#2026");
        // selectedDevices is static and shared with the choose screen, so it is cleared first;
        // otherwise devices left by another test would join this collective test.
        CommonChooseViewModel.selectedDevices.clear();
        CommonChooseViewModel.selectedDevices.add(new DeviceDAO(app()).find(1001));
        CommonTestActivity test = Robolectric.buildActivity(CommonTestActivity.class,
                new Intent().putExtra("prufanlass", "Jährliche Prüfung")).setup().get();
        ((CheckBox) test.findViewById(R.id.functionalCheckbox)).setChecked(true);
        shadowOf(test).clickMenuItem(R.id.action_save);
        // waitFor keeps idling the main looper until the saved test screen reports finishing, or
        // fails after ten seconds.
        waitFor(test::isFinishing);
        Calendar due = Calendar.getInstance();
        due.add(Calendar.MONTH, 12);
        // Expected next due date: today plus 12 months, in the yyyy-MM-dd form getNaechste
        // returns.
        String next = new SimpleDateFormat("yyyy-MM-dd").format(due.getTime());
        assertEquals(next, new PrsWartDAO(app()).findByDevice(1001).get(0).getNaechste());

        sync(false);

        // The upload is proven from the server's own file, because the app's tables are refreshed
        // from the server afterwards anyway.
        assertEquals(NOTE, storedNote(data));
        assertTrue(new ChangeLogDAO(app()).findAll().isEmpty());
        // the tables come back from the server, with the uploaded edit and the interval the server
        // brought up to date from the test's PRPWART rows
        assertEquals(NOTE, new DeviceDAO(app()).find(1001).getBemerkung());
        assertEquals(next, new PrsWartDAO(app()).findByDevice(1001).get(0).getNaechste());
    }

    @Test
    public void unlicensedSyncUploadsNothingAndDropsTheLocalEdit() throws Exception {
        loadSampleData();
        Path data = serveSampleData();
        editDevice();

        sync(false);

        // Without the licence the server's file still has no note for 1001. Yet the change log is
        // cleared and the refreshed local row has lost the note, so an unlicensed edit is dropped,
        // not kept for a later sync.
        assertNull(storedNote(data));
        assertTrue(new ChangeLogDAO(app()).findAll().isEmpty());
        assertNull(new DeviceDAO(app()).find(1001).getBemerkung());
    }

    @Test
    public void syncWhoseImportFailsKeepsTheLocalData() throws Exception {
        loadSampleData();
        Path data = serveSampleData();
        // the server's device list ends with an entry that is not a record
        Path devices = data.resolve("pr_stamm.json");
        // trim removes trailing whitespace, so the last character is the closing bracket.
        String served = new String(Files.readAllBytes(devices), StandardCharsets.UTF_8).trim();
        // Replacing that bracket with ",42]" keeps the JSON valid but makes the last element a
        // number, e.g. [{...}] becomes [{...},42].
        Files.write(devices, (served.substring(0, served.length() - 1) + ",42]").getBytes(StandardCharsets.UTF_8));

        sync(false);

        // Device 1001 still has its sample number, so a failed import leaves the existing tables
        // in place rather than replacing them in part.
        assertEquals("PA-0001", new DeviceDAO(app()).find(1001).getGeraetenr());
    }

    // ---- auto-sync when docked ----

    private void ethernetAvailable() {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        // Network id 7 is used again by the undock step's onLost, so both calls refer to an equal
        // Network.
        Network ethernet = ShadowNetwork.newInstance(7);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The capabilities are stored on the connectivity shadow before any callback runs, so a
        // callback that asks for this network's capabilities finds Ethernet with internet.
        shadowOf(cm).setNetworkCapabilities(ethernet, capabilities);
        // Each callback the app registered is called by hand; if it registered none, nothing
        // happens.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ethernet);
        }
    }

    @Test
    public void dockedZebraSyncsAfterTenSecondsThenEveryTenMinutes() throws Exception {
        loadSampleData();
        // The device model and the auto-sync setting are set before ethernetAvailable, so they are
        // in place when the callbacks run.
        ShadowBuild.setDevice(GalnenorApp.ZEBRA_TC52);
        app().getSystemInfo().setAutoSyncWhenDocked(1);
        JobScheduler jobs = app().getSystemService(JobScheduler.class);

        ethernetAvailable();
        // Docking brings up the main menu from the application context at once, while the sync
        // itself waits.
        assertEquals(MainMenuActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        // Ten seconds of virtual main-looper time: before it no job is pending, after it exactly
        // one, with sync type 1 for the first docked sync.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        assertEquals(1, jobs.getAllPendingJobs().size());
        assertEquals(1, GalnenorApp.getSyncType());

        // the queued sync runs; afterwards the one-minute alarm counts down ten ticks
        serveSampleData();
        sync(false);
        // The queued job has run, and the scheduler is emptied so that any job seen during the
        // ticks can only come from the timer.
        jobs.cancelAll();
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        // Each round fires the earliest scheduled alarm and idles the looper. Rounds 1 to 10 must
        // start with no job pending, and a job appears only after the tenth firing. Ten one-minute
        // ticks give the ten-minute period. peekNextScheduledAlarm must find an alarm every round,
        // so each tick schedules the next.
        for (int tick = 1; tick <= 10; tick++) {
            assertTrue("tick " + tick, jobs.getAllPendingJobs().isEmpty());
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, jobs.getAllPendingJobs().size());
        // getSyncType is now 2, against 1 for the first sync after docking.
        assertEquals(2, GalnenorApp.getSyncType());

        // undocked: the timer stops and the alarm is no longer renewed
        for (ConnectivityManager.NetworkCallback callback
                : shadowOf(app().getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            // A new Network object with id 7, equal to the one that was reported available.
            callback.onLost(ShadowNetwork.newInstance(7));
        }
        assertFalse(GalnenorApp.timerActive);
        // One alarm was still scheduled; firing it after the loss must not schedule another, so
        // the queue ends empty.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void ethernetOnAnotherDeviceOrWithTheSettingOffStartsNothing() throws Exception {
        loadSampleData();
        app().getSystemInfo().setAutoSyncWhenDocked(1);
        // The first call has the setting on with Robolectric's default device model, the second a
        // Zebra MC33 with the setting off; neither may start the timer, an activity or an alarm.
        ethernetAvailable();
        ShadowBuild.setDevice(GalnenorApp.ZEBRA_MC33);
        app().getSystemInfo().setAutoSyncWhenDocked(0);
        ethernetAvailable();

        assertFalse(GalnenorApp.timerActive);
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertNull(shadowOf(app().getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    // ---- Zebra and V8m readers: a scan in the main menu opens the device ----

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls with a ten-second wall-clock limit, idling the main looper and sleeping 20 ms per
        // round so work from other threads can reach it; the final assert fails the test if the
        // condition never held.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private MainMenuActivity mainMenuOfMaxMuster() {
        // The login comes before the menu is built, so the menu is created with the user already
        // set.
        logIn("MM", "Pruefer#2026");
        return Robolectric.buildActivity(MainMenuActivity.class).setup().get();
    }

    private static void assertDeviceOpened(MainMenuActivity menu, int deviceId) {
        // getNextStartedActivity consumes the intent, so a second call checks the launch after it;
        // _id defaults to 0 when the extra is missing, which fails any real device id.
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(deviceId, next.getIntExtra("_id", 0));
    }

    @Test
    public void zebraTriggerWithATagOpensTheDevice() throws Exception {
        loadSampleData();
        // RFID scanning is switched on before the sled is attached and the menu is built, so the
        // app finds the reader when it connects.
        app().getSystemInfo().setUseRFIDScanner(true);
        ReaderDevice sled = new ReaderDevice("sim");
        Readers.attachSimulatedReader(sled);
        MainMenuActivity menu = mainMenuOfMaxMuster();
        // The connection to the sled is not made synchronously, hence waitFor instead of a single
        // idle.
        waitFor(() -> app().isRfidConnected());

        RFIDReader reader = sled.getRFIDReader();
        reader.pressTrigger();
        // The same tag id is read twice with different signal strengths in one trigger pull, and
        // it still leads to device 1001.
        reader.tagsInField(new TagData("E28011700000020A1B2C3D01", (short) -45),
                new TagData("E28011700000020A1B2C3D01", (short) -50));
        reader.releaseTrigger();
        // Idles so that work queued on the main looper by the reads and the release runs before
        // the launch is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertDeviceOpened(menu, 1001);
    }

    /** The reader is a BTLE one: the host's RFCOMM connect to it fails, after noting which device it was to. */
    @Implements(BluetoothSocket.class)
    public static class ShadowBtleOnlySocket extends ShadowBluetoothSocket {
        /**
         * Static so the test can read it after a socket the app created itself tried to connect;
         * it keeps the last address tried.
         */
        static String triedAddress;
        @RealObject private BluetoothSocket socket;

        /**
         * Replaces connect for every BluetoothSocket under this config; the address is read from
         * the real socket before the IOException reaches the caller.
         */
        @Implementation
        protected void connect() throws IOException {
            triedAddress = socket.getRemoteDevice().getAddress();
            throw new IOException("no RFCOMM service");
        }
    }

    @Test
    @Config(shadows = ShadowBtleOnlySocket.class)
    public void pairedV8mReaderConnectsAndItsChipIdOpensTheDevice() throws Exception {
        loadSampleData();
        BluetoothAdapter adapter = app().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice v8m = ShadowBluetoothDevice.newInstance("00:1A:7D:DA:71:13");
        shadowOf(v8m).setName("V8-BT4");
        // The reader is bonded under the name and MAC that the app settings below point to.
        shadowOf(adapter).setBondedDevices(Collections.singleton(v8m));
        // settings: PetScan on, the reader's MAC
        app().getSystemInfo().setUsePetscan(1);
        app().getSystemInfo().setBluetoothDeviceMAC("00:1A:7D:DA:71:13");
        MainMenuActivity menu = mainMenuOfMaxMuster();
        // Building the menu with PetScan on starts classic discovery.
        assertTrue(adapter.isDiscovering());

        // discovery finds the paired reader: the SDK tries classic BT to the set MAC, then falls back to BTLE
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, v8m);
        app().sendBroadcast(found);
        shadowOf(Looper.getMainLooper()).idle();
        // Waiting for an LE scan callback gives the classic attempt time to fail; triedAddress
        // then shows that it went to the configured MAC.
        waitFor(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals("00:1A:7D:DA:71:13", ShadowBtleOnlySocket.triedAddress);
        // The scan result goes to the single registered callback with RSSI -60 and an empty scan
        // record; the GATT connection the app then opens is taken below as the device's first
        // BluetoothGatt.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(v8m, -60, new byte[0]);

        // the reader's GATT service answers the watchdog's ping
        BluetoothGatt gatt = shadowOf(v8m).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(
                UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(serial);
        // The service is made discoverable before the connection change, so service discovery
        // after connecting finds the writable, notifying characteristic.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(v8m).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // The incoming answer is fed only after the app has written its first bytes to the link.
        waitFor(() -> shadowOf(gatt).getLatestWrittenBytes() != null);
        BluetoothGattCallback link = shadowOf(gatt).getGattCallback();
        serial.setValue(new byte[]{(byte) 0x80});
        link.onCharacteristicChanged(gatt, serial);
        assertEquals(GalnenorApp.BLUETOOTH_STATE.CONNECTED, app().getExternalScannerService().getBluetoothState());

        // a scan: 0x55, type, then the chip id in bytes 9..24
        byte[] scan = String.format("U%-8s%-16s%6s", "FDXB", "4711001", "").getBytes(StandardCharsets.US_ASCII);
        serial.setValue(scan);
        link.onCharacteristicChanged(gatt, serial);
        shadowOf(Looper.getMainLooper()).idle();
        // In the sample data chip 4711001 belongs to device 1001 and 4711002 to device 1002.
        assertDeviceOpened(menu, 1001);

        // the reader's "no contact" answer, then the next scan
        serial.setValue(new byte[]{0x7e});
        link.onCharacteristicChanged(gatt, serial);
        serial.setValue(String.format("U%-8s%-16s%6s", "FDXB", "4711002", "").getBytes(StandardCharsets.US_ASCII));
        link.onCharacteristicChanged(gatt, serial);
        shadowOf(Looper.getMainLooper()).idle();
        // A second chip id opens a second, different device, so the link keeps handling scans
        // after the first.
        assertDeviceOpened(menu, 1002);

        // a chip read on the link's thread just as the menu is left: dropped, the app keeps running
        serial.setValue(new byte[]{0x7e});
        link.onCharacteristicChanged(gatt, serial);
        serial.setValue(String.format("U%-8s%-16s%6s", "FDXB", "4711001", "").getBytes(StandardCharsets.US_ASCII));
        // peek does not consume the intent, so after the pause the next launch is compared by
        // identity: the same object means the late read started nothing.
        Intent lastStarted = shadowOf(menu).peekNextStartedActivity();
        Thread reading = new Thread(() -> link.onCharacteristicChanged(gatt, serial));
        // The read runs on its own thread and is joined before onPause; the idle after the pause
        // runs whatever it queued, and no new launch may come of it.
        reading.start();
        reading.join();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(menu);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(lastStarted, shadowOf(menu).peekNextStartedActivity());
        // Resumed again so that the rest of the test sees an active menu.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(menu);

        // the reader goes away
        shadowOf(v8m).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // After the disconnect the state falls back from CONNECTED to ON, because Bluetooth itself
        // stays enabled.
        assertEquals(GalnenorApp.BLUETOOTH_STATE.ON, app().getExternalScannerService().getBluetoothState());
    }

    // ---- NFC tag as a person's id ----

    private static Intent nfcTag(String hexId) {
        // Two hex digits per byte: the 14-digit ids used here give 7-byte tag ids. parseInt with
        // radix 16 and then the cast turn e.g. "F6" into 246 and then -10.
        byte[] id = new byte[hexId.length() / 2];
        for (int i = 0; i < id.length; i++) {
            id[i] = (byte) Integer.parseInt(hexId.substring(2 * i, 2 * i + 2), 16);
        }
        // The mock tag has no tech lists, no extras and handle 0, so it carries only the id.
        Tag tag = Tag.createMockTag(id, new int[0], new Bundle[0], 0L);
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    @Test
    public void nfcTagOfAPersonOpensTheirDefects() throws Exception {
        loadSampleData();
        // newIntent hands the tag to the login screen after it has been created, as if the tag
        // were read while the screen is showing.
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup()
                .newIntent(nfcTag("04A1B2C3D4E5F6")).get();

        assertTrue(app().isLoggedIn());
        assertTrue(app().getSystemInfo().isPersonLoggedIn());
        // The tag belongs to person 4 in the sample data, who is logged in as a person rather than
        // as a user with a password.
        assertEquals(4, app().getSystemInfo().getLoggedUserId());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(PersonMangelsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void unknownNfcTagLogsNobodyIn() throws Exception {
        loadSampleData();
        // No person has this id: there is no login and no launch, only the login error as a toast.
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup()
                .newIntent(nfcTag("04FFFFFFFFFF01")).get();

        assertFalse(app().isLoggedIn());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(login.getString(R.string.login_error), ShadowToast.getTextOfLatestToast());
    }
}
