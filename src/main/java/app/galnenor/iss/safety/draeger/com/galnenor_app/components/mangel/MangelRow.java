/*
 * Renders one Mangel as an inflated row showing its status icon, its text and its localized status
 * name, and, when clickable, opens MangelActivity for that Mangel along with the readonly flag and
 * the device. The constructor stores its arguments and calls initialize, which inflates the
 * layout, fills it through update and attaches it. update can be called again later to redraw the
 * same row for a changed Mangel, and getMangel returns whichever Mangel was passed in last.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.components.mangel;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.mangel.MangelActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Mangel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MangelStatus;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IconsUtil;

public class MangelRow extends LinearLayout {

    private final Activity activity;
    private LinearLayout content;
    private final boolean readonly;
    private final boolean clickable;
    /**
     * Not final because update replaces it; the click listener reads this field at click time, so
     * it sends the latest Mangel rather than the one given to the constructor.
     */
    private Mangel mangel;
    private final Device device;

    public MangelRow(Activity activity, Mangel mangel, boolean readonly, boolean clickable, Device device) {
        super(activity.getBaseContext());
        this.activity = activity;
        this.mangel = mangel;
        this.readonly = readonly;
        this.clickable = clickable;
        this.device = device;
        initialize();
    }

    private void initialize() {
        LayoutInflater inflater = LayoutInflater.from(activity.getBaseContext());
        // Inflated without attaching (false) so the row can be filled first and then added with
        // addView at the end of initialize.
        content = (LinearLayout) inflater.inflate(R.layout.mangel_row, this, false);

        // Must run after content is inflated, because update looks up its views inside content.
        update(mangel);

        if (clickable) {
            content.setOnClickListener(onClickListener -> {
                Intent openMangelIntent = new Intent(activity, MangelActivity.class);
                openMangelIntent.putExtra("mangel", mangel);
                openMangelIntent.putExtra("readonly", readonly);
                openMangelIntent.putExtra("device", device);
                // The result comes back to the calling activity's onActivityResult under this
                // request code.
                activity.startActivityForResult(openMangelIntent,963852741);
            });
        }

        addView(content);
    }

    public void update(Mangel mangel) {
        this.mangel = mangel;
        MangelStatus status = this.mangel.getMangelStatus();
        IconsUtil.setIcon(content, R.id.mangel_icon, Mangel.getIconResourceId(status));
        TextView titleView = content.findViewById(R.id.mangelText);
        titleView.setText(this.mangel.getMangelText());

        TextView mangelStatusView = content.findViewById(R.id.status);
        // The label comes from a string resource named exactly like the enum constant, so every
        // MangelStatus constant needs a string resource with that name; getIdentifier returns 0
        // when none exists, and getString then throws Resources.NotFoundException.
        mangelStatusView.setText(getResources().getString(getResources().getIdentifier(status.name(), "string", activity.getPackageName())));
    }

    public Mangel getMangel() {
        return mangel;
    }
}
