/*
 * Grid menu button that starts the return flow and picks its first screen from locally stored
 * settings. On click it checks the license flag and then reads the "local_settings" preferences.
 * Without a fixed location it opens location selection. With a fixed location it deserializes the
 * stored Place from an app-private file, then goes straight to device selection or first to
 * return-reason selection. The label switches between two strings on a system-info flag, rights
 * come from the RUCKGABE module right, and every started screen receives the extra "ausgabe" set
 * to false.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.buttons;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.ChooseReturnReasonActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.choose_location.ChooseLocationActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_choose.CommonChooseActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device_summary.DevicesSummaryActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

import java.io.FileInputStream;
import java.io.ObjectInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuckgabeMenuButton extends GridMenuButton {

    /**
     * Assigned to buttonId in setViewData and returned by getButtonId.
     */
    public static final int ID = 145126;

    private static final Logger LOGGER = LoggerFactory.getLogger(RuckgabeMenuButton.class);


    public RuckgabeMenuButton(Context context) {
        super(context);
    }

    public RuckgabeMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RuckgabeMenuButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initClickListener() {
        // The application is resolved once, when the listener is installed; the cast requires the
        // button to live in an Activity context.
        final GalnenorApp app = (GalnenorApp) ((Activity)getContext()).getApplication();
        this.setOnClickListener(v -> {
            // Only the exact value 1 counts as licensed; any other value shows a toast and starts
            // no screen.
            if (systemInfo.getHaveLiecense() == 1) {
                final SharedPreferences preferences = app.getSharedPreferences("local_settings", Context.MODE_PRIVATE);
                // A missing key defaults to false, so without a saved setting the user is always
                // sent to location selection.
                final Boolean fixedLocation = preferences.getBoolean("fixedLocationSR", false);
                if (!fixedLocation) {
                    redirectToChooseLocation();
                } else {
                    final Boolean withoutReturnReason = preferences.getBoolean("withoutReturnReasonsSR", false);
                    // If reading the file fails, place is null and that null is passed on as the
                    // selectedPlace extra.
                    final Place place = this.loadFixedLocation(app);
                    // When return reasons are switched off, the reason screen is skipped and
                    // device selection opens directly.
                    if (withoutReturnReason) {
                        redirectToChooseDevices(place);
                    } else {
                        redirectToChooseReturnReason(place);
                    }
                }
            } else {
                Activity activity = (Activity) getContext();
                Toaster.show(activity, activity.getString(R.string.no_licence_menu_item_click_text));
            }
        });
    }

    @Override
    public void setViewData() {
        this.buttonId = ID;
        // The null check lets the label fall back to the default string while system info is not
        // available.
        if (systemInfo != null && systemInfo.getRenameRueckgabe()) {
            this.textId = R.string.annahme_menu_button;
        } else {
            this.textId = R.string.reception_menu_button;
        }
        this.iconId = R.drawable.ruckgabe;
        this.iconIdDis = R.drawable.ruckgabe_dis;
    }

    @Override
    public boolean hasRights() {
        // The right is looked up on every call instead of being cached on the button.
        GalnenorApp app = (GalnenorApp) ((Activity) getContext()).getApplication();
        return app.getRightsChecker().hasRight(RightsEnums.ModuleRight.RUCKGABE);
    }

    @Override
    public int getButtonId() {
        return buttonId;
    }

    @Override
    public int getIconId() {
        return iconId;
    }


    @Override
    public int getTextId() {
        return textId;
    }

    /**
     * Passes the fixed place along, so the reason screen is entered with a location already
     * chosen.
     */
    private void redirectToChooseReturnReason(Place place) {
        final Activity context = (Activity) getContext();
        Intent intent = new Intent(context, ChooseReturnReasonActivity.class);

        intent.putExtra("ausgabe", false);
        intent.putExtra("selectedPlace", place);
        context.startActivity(intent);
    }

    private void redirectToChooseLocation() {
        final Activity activity = (Activity) getContext();
        final Intent intent = new Intent(activity, ChooseLocationActivity.class);
        intent.putExtra("ausgabe", false);
        intent.putExtra("showFavourites", true);
        activity.startActivity(intent);
    }

    private void redirectToChooseDevices(Place place) {
        final Activity activity = (Activity) getContext();
        final Intent intent = new Intent(activity, CommonChooseActivity.class);
        intent.putExtra("selectedPlace", place);
        intent.putExtra("ausgabe", false);
        intent.putExtra("nextClass", DevicesSummaryActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Reads one serialized Place from the app-private file "fixedLocationFileSR", and
     * try-with-resources closes both streams. Any exception, such as a missing file or a failed
     * cast, is logged and the method returns null.
     */
    private Place loadFixedLocation(GalnenorApp app) {
        try (FileInputStream input = app.getApplicationContext().openFileInput("fixedLocationFileSR");
             ObjectInputStream stream = new ObjectInputStream(input)) {
            return (Place) stream.readObject();
        } catch (Exception e) {
            LOGGER.error("Error while loading fixed location", e);
        }
        return null;
    }
}
