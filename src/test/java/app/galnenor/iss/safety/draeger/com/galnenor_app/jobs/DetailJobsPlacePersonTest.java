/*
 * Runs the place and person detail screens end to end through the helpers of DetailJobsScreens.
 * Every test opens its first screen with the intent that the main menu's search starts. It then
 * follows each screen the code starts next by taking that intent from the Robolectric shadow and
 * starting it with start. Results are checked in the SQLite database and the change log. The RFID
 * tests call zebraReader before any screen opens, so the simulated reader is already connected
 * when the screens start. Two tests write extra rows first, because the screens read them when
 * created.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zebra.rfid.api3.RFIDReader;
import com.zebra.rfid.api3.TagData;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.LocateTagActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.LocationSwapActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.PersonTrainingActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.UncheckedDevicesActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.DeviceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.inventory.InventoryActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.person.PersonActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.person_info.PersonInfoActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.person_qualification.PersonQualificationActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.place.PlaceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;

/**
 * Location swap, RFID tag locating, place, place inventory, person, person info.
 */
public class DetailJobsPlacePersonTest extends DetailJobsScreens {

    /** From the device menu the location swap: the second device is scanned, both swap their places. */
    @Test
    public void locationSwap() {
        // search returns the intent the main menu started for this barcode, and start asserts it
        // targets DeviceActivity, so a search that opens another screen fails here already.
        DeviceActivity screen = start(DeviceActivity.class, search("4711001"));
        menuItem(screen, R.id.action_location_swap);
        // menuItem only runs the activity's menu handling; the screen it starts is recorded on the
        // shadow and has to be started explicitly.
        LocationSwapActivity swap = start(LocationSwapActivity.class, shadowOf(screen).getNextStartedActivity());
        TextView second = swap.findViewById(R.id.deviceSearcher);
        second.setText("4712002");
        // enter also idles the main looper, so the lookup of the second device has finished before
        // its number is read.
        enter(second);
        assertEquals("MA-0002", ((TextView) swap.findViewById(R.id.device2Geraetenr)).getText().toString());
        menuItem(swap, R.id.action_save);

        // Both devices are checked, each holding the other's former level-3 place (1001 now 112,
        // 1004 now 111), so an update of one side only fails.
        assertEquals(112, new DeviceDAO(app()).find(1001).getPlace3().getLfdNr());
        assertEquals(111, new DeviceDAO(app()).find(1004).getPlace3().getLfdNr());
        // After saving, the swap screen reopens the device screen, and the _id extra must name the
        // first device, 1001.
        Intent back = shadowOf(swap).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(1001, back.getIntExtra("_id", 0));
    }

    /** On an MC33 the device menu locates the device's RFID tag: the closer the tag, the fuller the graph, and it beeps. */
    @Test
    public void locateRfidTag() throws Exception {
        // The reader is attached before the device screen starts, so the screen can offer tag
        // locating.
        RFIDReader reader = zebraReader();
        DeviceActivity screen = start(DeviceActivity.class, search("4711001"));
        menuItem(screen, R.id.action_locate_tag);
        Intent locate = shadowOf(screen).getNextStartedActivity();
        // The tag ID passed in LOCALIZED_TAG is the one the locate screen looks for, and it must
        // match the second tag injected below.
        assertEquals("E28011700000020A1B2C3D01", locate.getStringExtra(LocateTagActivity.LOCALIZED_TAG));
        // The device screen is paused and stopped before the locate screen is created, as when the
        // user switches screens.
        leave(screen);
        LocateTagActivity locating = start(LocateTagActivity.class, locate);

        // The stronger tag (-40) is not the one sought, so the bar has to follow only the sought
        // tag at -45.
        reader.tagsInField(new TagData("E28011700000020A1B2C3D02", (short) -40), new TagData("E28011700000020A1B2C3D01", (short) -45));
        // Tag events arrive off the main thread, so the test polls until a tone has been played as
        // the sign the reading was handled.
        waitFor(() -> !ShadowToneGenerator.getPlayedTones().isEmpty());
        // The bar keeps its level in a private field "value", read by reflection; 70 is what this
        // reading must produce.
        assertEquals(70, (int) ReflectionHelpers.getField(locating.findViewById(R.id.locationBar), "value"));
    }

    /** The place found by the main search; a scanned device is assigned to it and the place gets a new barcode. */
    @Test
    public void placeAssignsDevices() {
        // A place barcode in the main search opens the place screen instead of a device.
        PlaceActivity place = start(PlaceActivity.class, search("SO3-121"));
        assertEquals("Feuerwache Nord, Atemschutzwerkstatt, Regal A", ((TextView) place.findViewById(R.id.place_name)).getText().toString());
        TextView scan = place.findViewById(R.id.deviceSearcher);
        scan.setText("4711002");
        // Entering the scanned barcode assigns that device to this place; nothing is stored until
        // save.
        enter(scan);
        ((TextView) place.findViewById(R.id.barcode_edit)).setText("REGAL-A");
        menuItem(place, R.id.action_save);

        // Saving moves the device under the place (121) and also sets the level-2 place above it
        // (12).
        Device moved = new DeviceDAO(app()).find(1002);
        assertEquals(121, moved.getPlace3().getLfdNr());
        assertEquals(12, moved.getPlace2().getLfdNr());
        assertEquals(1, count("SELECT COUNT(*) FROM BM_STO3 WHERE _id=121 AND ID_BARCODE='REGAL-A'"));
        // the place keeps its parent's UUID
        assertEquals(1, count("SELECT COUNT(*) FROM BM_STO3 WHERE _id=121 AND PARENT_UUID='22222222-0000-0000-0000-000000000012'"));
        // The list of devices on the place is refreshed after saving and must hold two rows.
        assertEquals(2, ((ListView) place.findViewById(R.id.devices_on_place_list)).getAdapter().getCount());
    }

    /**
     * The stock-take of a place with its sub-places: a device scanned, one read with the RFID trigger (with a
     * foreign tag), one ticked, the spare part on the vehicle counted as gone; the device left unchecked is listed and
     * goes to the missing place on saving.
     */
    @Test
    public void placeInventory() throws Exception {
        // The reader must be connected before the inventory screen starts, or the trigger below
        // reaches no screen.
        RFIDReader reader = zebraReader();
        PlaceActivity place = start(PlaceActivity.class, search("SO2-11"));
        place.findViewById(R.id.inventoryButton).performClick();
        // The place screen goes to the background before the inventory screen opens.
        leave(place);
        InventoryActivity inventory = start(InventoryActivity.class, shadowOf(place).getNextStartedActivity());

        TextView scan = inventory.findViewById(R.id.deviceSearcher);
        scan.setText("4711001");
        enter(scan);
        // idleFor advances the main looper's clock by 300 ms, so work the scan posted with a delay
        // runs before the trigger is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        reader.pressTrigger();
        // One tag belongs to a listed device; the other matches none, and the reading must go on
        // without it.
        reader.tagsInField(new TagData("E28011700000020A1B2C3D02", (short) -50), new TagData("E2801170000002FFFFFFFF99", (short) -60));
        reader.releaseTrigger();
        // The RFID tick arrives asynchronously, so the test waits for the PA-0002 box before going
        // on.
        waitFor(() -> deviceRow(inventory, "PA-0002").isChecked());
        // deviceRow finds the tick box beside the device number; clicking it ticks MA-0002 by
        // hand.
        deviceRow(inventory, "MA-0002").performClick();
        TextView partCount = inventory.findViewById(R.id.inventory_count_edit_text);
        // A count of 0 for the spare part, then ticking its box, records it as gone.
        partCount.setText("0");
        ((View) partCount.getParent()).findViewById(R.id.checkbox).performClick();
        // PA-0001 was ticked by the barcode scan above, BS-0001 by nothing, so it alone must reach
        // the unchecked list.
        assertTrue(deviceRow(inventory, "PA-0001").isChecked());
        assertFalse(deviceRow(inventory, "BS-0001").isChecked());

        // Saving with an unticked device opens the screen of unchecked devices instead of
        // finishing.
        menuItem(inventory, R.id.action_save);
        UncheckedDevicesActivity unchecked = start(UncheckedDevicesActivity.class, shadowOf(inventory).getNextStartedActivity());
        assertEquals("BS-0001", ((TextView) unchecked.findViewById(R.id.deviceGeraetenr)).getText().toString());
        menuItem(unchecked, R.id.action_save);
        // The save on that screen finishes it asynchronously, so the test waits before reading the
        // database.
        waitFor(unchecked::isFinishing);

        // The device left unchecked now has the level-1 place named "Vermisst".
        assertEquals("Vermisst", new DeviceDAO(app()).find(1005).getPlace1().getBezeich());
        // Device 1002 was found in the stock-take and keeps its level-3 place 111.
        assertEquals(111, new DeviceDAO(app()).find(1002).getPlace3().getLfdNr());
        // the stock is gone, but a target stock is kept for it: the row is not marked empty (99)
        assertEquals(1, count("SELECT COUNT(*) FROM BT_LA WHERE _id=4 AND BESTAND=0 AND IFNULL(VERW_ORT, 0)<>99"));
        // One change row for the stock-take itself, at least one for its items.
        assertEquals(1, changes("INVENTUR"));
        assertTrue(changes("INVENTUR_ART") > 0);
    }

    /**
     * A person from the search with data, equipment, trainings and qualifications: a training and a medical
     * check are added, one mask seal is taken back.
     */
    @Test
    public void personWithEquipmentTrainingsAndQualifications() {
        // The seed must be written before the person screen opens, because the equipment table is
        // filled when the screen is created.
        issueEquipmentToMaxMuster();
        PersonActivity person = start(PersonActivity.class, search("P1001"));
        assertEquals("Muster", ((TextView) person.findViewById(R.id.person_lastname)).getText().toString());
        assertEquals("Wache Nord", ((TextView) person.findViewById(R.id.person_departments)).getText().toString());
        assertEquals("Atemschutzgeräteträger", ((TextView) person.findViewById(R.id.person_groups)).getText().toString());

        person.findViewById(R.id.create_training_button).performClick();
        // The training screen is started for a result; the test later replays that result to the
        // person screen by hand.
        ShadowActivity.IntentForResult trainingStart = shadowOf(person).getNextStartedActivityForResult();
        PersonTrainingActivity training = start(PersonTrainingActivity.class, trainingStart.intent);
        // select fails the test if the spinner does not offer this text.
        select(training.findViewById(R.id.training_name_spinner), "Atemschutz-Grundlehrgang");
        ((TextView) training.findViewById(R.id.training_from)).setText("2025-09-01");
        ((TextView) training.findViewById(R.id.training_to)).setText("2025-09-05");
        menuItem(training, R.id.action_save);
        // receiveResult gives the training screen's result code and data back to the person
        // screen, as the system would.
        shadowOf(person).receiveResult(trainingStart.intent, shadowOf(training).getResultCode(), shadowOf(training).getResultIntent());

        person.findViewById(R.id.create_qualification_button).performClick();
        ShadowActivity.IntentForResult checkStart = shadowOf(person).getNextStartedActivityForResult();
        PersonQualificationActivity check = start(PersonQualificationActivity.class, checkStart.intent);
        select(check.findViewById(R.id.qualification_title_spinner), "G 26.3");
        ((TextView) check.findViewById(R.id.qualification_finished_on)).setText("2026-01-20");
        menuItem(check, R.id.action_save);
        shadowOf(person).receiveResult(checkStart.intent, shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());

        // shown returns the visible count column of the equipment table, skipping the hidden
        // columns of the same id.
        TextView seals = shown(person.findViewById(R.id.equipment_table), R.id.text_column_count);
        // Lowering the seals from the seeded 2 to 1 takes one back, which the BT_LA and
        // AUSRUECK_ART checks below confirm.
        seals.setText("1");
        person.findViewById(R.id.save_equipment_button).performClick();

        assertEquals(1, count("SELECT COUNT(*) FROM PV_AUSB WHERE PV_LFD_NR = 1 AND VON = '2025-09-01' AND BIS = '2025-09-05'"));
        assertEquals(1, count("SELECT COUNT(*) FROM PV_UNTSU WHERE PV_LFD_NR = 1 AND VON = '2026-01-20'"));
        assertEquals(1, count("SELECT COUNT(*) FROM BT_LA WHERE _id = 70 AND BESTAND = 1"));
        assertEquals(1, count("SELECT COUNT(*) FROM AUSRUECK_ART WHERE BT_LA = 70 AND MENGE_LAGER = 1"));
        // All three tables must have change rows, so the changes are uploaded with the next sync.
        assertTrue(changes("PV_AUSB") > 0 && changes("PV_UNTSU") > 0 && changes("AUSRUECK") > 0);
    }

    /** A failed medical check that has not expired is left out of the person's qualifications by default. */
    @Test
    public void personQualificationsLeaveOutAFailedCheck() {
        // Adds a second check for person 1 that is valid until 2099 but has ERFOLG 1; if it were
        // shown, the table would have three children.
        app().getSqLiteHelper().getWritableDatabase().execSQL("INSERT INTO PV_UNTSU (_id, PV_LFD_NR, UNTERSUCH, VON, BIS, ERFOLG)"
                + " VALUES (2, 1, 'G26.2', '2025-02-01', '2099-12-31', 1)");
        PersonActivity person = start(PersonActivity.class, search("P1001"));
        TableLayout qualifications = person.findViewById(R.id.qualifications_table);
        // the header and the valid G26.3
        assertEquals(2, qualifications.getChildCount());
    }

    /** The person button of a device issued to a person shows who has it. */
    @Test
    public void personInfoFromDevice() {
        // Device 1003 is issued to person 1, so the device screen offers the person button.
        issueEquipmentToMaxMuster();
        // The barcode 4712001 opens device 1003, the one issued by the seed.
        DeviceActivity screen = start(DeviceActivity.class, search("4712001"));
        screen.findViewById(R.id.open_person_button).performClick();
        PersonInfoActivity info = start(PersonInfoActivity.class, shadowOf(screen).getNextStartedActivity());

        assertEquals("Max", ((TextView) info.findViewById(R.id.person_firstname)).getText().toString());
        assertEquals("1001", ((TextView) info.findViewById(R.id.person_personal_nr)).getText().toString());
        assertEquals("Wache Nord", ((TextView) info.findViewById(R.id.person_departments)).getText().toString());
        // Clicking the e-mail starts a chooser; the mail intent itself is wrapped in its
        // EXTRA_INTENT.
        info.findViewById(R.id.person_email).performClick();
        Intent mail = shadowOf(info).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"max.muster@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    /** The tick box of a device's row in the stock-take. */
    private CheckBox deviceRow(Activity screen, String number) {
        // findViewsWithText also returns views whose text only contains the number, so only the
        // view with the device-number id counts.
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, number, View.FIND_VIEWS_WITH_TEXT);
        for (View label : found) {
            if (label.getId() == R.id.deviceGeraetenr) {
                // The tick box is looked up from the label's grandparent, the row of the
                // stock-take list.
                return ((View) label.getParent().getParent()).findViewById(R.id.checkbox);
            }
        }
        // Failing with an AssertionError names the missing device instead of ending in a
        // NullPointerException.
        throw new AssertionError(number + " not listed");
    }

    /** Max Muster has a mask and two mask seals, as an issue to him leaves them. */
    private void issueEquipmentToMaxMuster() {
        // Device 1003 goes to person 1, and stock row 70 holds 2 of part 901 for the same person.
        SQLiteDatabase db = app().getSqLiteHelper().getWritableDatabase();
        db.execSQL("UPDATE PR_STAMM SET PV_LFD_NR = 1, AUSGABE_AN = 'Muster, Max' WHERE _id = 1003");
        db.execSQL("INSERT INTO BT_LA (_id, ET_STAMM, BESTAND, PV_LFD_NR) VALUES (70, 901, 2, 1)");
    }
}
