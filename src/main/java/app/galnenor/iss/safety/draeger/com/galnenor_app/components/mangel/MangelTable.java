/*
 * Lists the Mangel entries of one device as MangelRow children, optionally leaving out those with
 * status ERLEDIGT. refillMangels rebuilds all rows from the list and renumbers each entry:
 * mangelNr is its position in the full list, and index is its position among the shown rows.
 * update and updateByState first change a row or the list for an edited or new Mangel, then always
 * call refillMangels, so the rows are rebuilt from the list either way.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.components.mangel;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Mangel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MangelStatus;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.RecordState;

import java.util.List;

public class MangelTable extends LinearLayout {

    private final Activity activity;

    private LinearLayout content;

    /**
     * Taken from device.getMangelList(); the rows, update, updateByState and getMangels all work
     * on this list.
     */
    private final List<Mangel> mangels;

    private final boolean readonly;

    /**
     * Remembered so that update and updateByState rebuild with the same filter that was last
     * applied.
     */
    private boolean hideResolvedmangels;

    private final Device device;

    public MangelTable(Activity activity, Device device, boolean readonly, boolean hideResolvedmangels)
    {
        super(activity.getBaseContext());
        this.activity = activity;
        this.device =device;
        this.mangels = device.getMangelList();
        this.readonly = readonly;
        initialize(hideResolvedmangels);
    }

    private void initialize(boolean hideResolvedmangels) {
        LayoutInflater inflater = LayoutInflater.from(activity.getBaseContext());
        content = (LinearLayout) inflater.inflate(R.layout.mangel_table, this, false);

        refillMangels(hideResolvedmangels);

        addView(content);
    }

    /**
     * Example: statuses [ERLEDIGT, other, other] with hiding on give mangelNr 0, 1, 2, but only
     * the last two rows are shown, with index 0 and 1; with hiding off, all three are shown with
     * index 0, 1, 2.
     */
    public void refillMangels(boolean hideResolvedmangels) {
        this.hideResolvedmangels = hideResolvedmangels;
        this.content.removeAllViews();
        int mangelCounter = 0;
        int mangelIndex   = 0;
        for (Mangel mangel : this.mangels) {
            // Numbered before the filter, so hidden entries still take a mangelNr, and mangelNr
            // stays equal to the list position.
            mangel.setMangelNr(mangelCounter++);

            // The condition amounts to this: show the entry unless its status is ERLEDIGT and
            // hiding is on.
            if (mangel.getMangelStatus() != MangelStatus.ERLEDIGT || (mangel.getMangelStatus() == MangelStatus.ERLEDIGT && !hideResolvedmangels)) {
                mangel.setIndex(mangelIndex++);

                MangelRow row = new MangelRow(activity, mangel, readonly, true, device);

                content.addView(row);
            }


        }
    }

    public void update(Mangel mangel) {
        // contains and indexOf compare with Mangel.equals.
        if (this.mangels.contains(mangel)) {
            // getIndex holds the shown-row position from the last refill, which is the child's
            // position inside content.
            MangelRow row = (MangelRow) content.getChildAt(mangel.getIndex());

            row.update(mangel);
            this.mangels.set(this.mangels.indexOf(mangel), mangel);
        } else {
            addNewMangel(mangel);
        }

        // Rebuilds all rows and renumbers index and mangelNr, which also covers an entry just
        // added through addNewMangel.
        refillMangels(hideResolvedmangels);
    }

    public void updateByState(Mangel mangel) {
        // Only a Mangel that is NEW and still marked as just created is appended; any other is
        // treated as an existing entry.
        if (mangel.getState() == RecordState.NEW && mangel.isNowCreated()) {
            addNewMangel(mangel);
        } else {
            MangelRow row = (MangelRow) content.getChildAt(mangel.getIndex());
            row.update(mangel);
            // Uses mangelNr as the list position, which refillMangels keeps equal to it.
            this.mangels.set(mangel.getMangelNr(), mangel);
        }

        refillMangels(hideResolvedmangels);
    }

    private void addNewMangel(Mangel mangel) {
        // The index set here is the list size before adding, and refillMangels sets it again
        // afterwards. Clearing nowCreated stops a later updateByState call with this Mangel from
        // appending it a second time.
        mangel.setIndex(this.mangels.size());
        mangel.setNowCreated(false);
        this.mangels.add(mangel);
        MangelRow mangelRow = new MangelRow(activity, mangel, readonly, true, device);
        content.addView(mangelRow);
    }

    public List<Mangel> getMangels() {
        return mangels;
    }
}
