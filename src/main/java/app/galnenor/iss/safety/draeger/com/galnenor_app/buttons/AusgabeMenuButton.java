/*
 * Grid menu button for the issue flow. A click first checks the licence flag from the inherited
 * systemInfo, then reads the "local_settings" preferences and picks which activity to start.
 * resolveNextActivity and resolveChooseLocation form a small decision tree over boolean preference
 * keys that ends in one of four redirect methods. The application and preferences fields are
 * filled on each licensed click and read by the routing methods, so those methods may only run
 * after that assignment.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.buttons;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.ChoosePersonActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.choose_abholer.ChooseAbholerActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.choose_location.ChooseLocationActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_choose.CommonChooseActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device_summary.DevicesSummaryActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

public class AusgabeMenuButton extends GridMenuButton {
    /**
     * Extra key that every Intent this button starts sets to true.
     */
    public static final String AUSGABE_KEY = "ausgabe";
    public static final int ID = 145125;
    /**
     * Null until the first licensed click; hasRights looks the application up in its own local
     * variable instead.
     */
    private GalnenorApp application;
    private SharedPreferences preferences;

    public AusgabeMenuButton(Context context) {
        super(context);
    }

    public AusgabeMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AusgabeMenuButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void initClickListener() {
        setOnClickListener(v -> {
            // Only the value 1 counts as licensed; any other value shows the no-licence toast and
            // starts nothing.
            if (systemInfo.getHaveLiecense() == 1) {
                application = (GalnenorApp) ((Activity) getContext()).getApplication();
                preferences = application.getSharedPreferences("local_settings", Activity.MODE_PRIVATE);
                resolveNextActivity();
            } else {
                Activity activity = (Activity) getContext();
                Toaster.show(activity, activity.getString(R.string.no_licence_menu_item_click_text));
            }
        });
    }

    private void resolveNextActivity() {
        // choosePlaceSelectionSA wins over the per-person setting, so with both true the location
        // path is taken. The person screen needs choosePlaceSelectionSA false,
        // ausgabePerPersonSelectionSA true and a system version above 1; for example, version 1
        // falls through to the location path.
        if (preferences.getBoolean("choosePlaceSelectionSA", false)) {
            resolveChooseLocation();
        } else if (preferences.getBoolean("ausgabePerPersonSelectionSA", false) && application.getSystemInfo().getVersion() > 1) {
            redirectToChoosePersonActivity();
        } else {
            resolveChooseLocation();
        }
    }

    private void resolveChooseLocation() {
        // Without a fixed location the user picks one in ChooseLocationActivity. With one, the
        // place is loaded from the local file "fixedLocationFileSA". It goes to
        // ChooseAbholerActivity if abholerSelectionSA is set and to the device chooser otherwise.
        if (!preferences.getBoolean("fixedLocationSA", false)) {
            redirectToChooseLocation();
        } else {
            PlaceHelper helper = new PlaceHelper(application);
            Place place = helper.loadPlaceFromLocalFile("fixedLocationFileSA");
            if (preferences.getBoolean("abholerSelectionSA", false)) {
                redirectToChooseAbholer(place);
            } else {
                redirectToChooseDevice(place);
            }
        }
    }

    @Override
    public void setViewData() {
        this.buttonId = ID;
        this.textId = R.string.expenditure_menu_button;
        this.iconId = R.drawable.ausgabe;
        this.iconIdDis = R.drawable.ausgabe_dis;
    }

    @Override
    public boolean hasRights() {
        GalnenorApp application = (GalnenorApp) ((Activity) getContext()).getApplication();
        return application.getRightsChecker().hasRight(RightsEnums.ModuleRight.AUSGABE);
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


    private void redirectToChooseLocation() {
        Activity activity = (Activity) getContext();
        Intent intent = new Intent(activity, ChooseLocationActivity.class);
        intent.putExtra(AUSGABE_KEY, true);
        intent.putExtra("showFavourites", true);
        // The Class object is Serializable, so it can travel in the Intent as an extra.
        intent.putExtra("sourceClass", getClass());
        activity.startActivity(intent);
    }

    private void redirectToChooseAbholer(Place place) {
        Activity activity = (Activity) getContext();
        Intent intent = new Intent(activity, ChooseAbholerActivity.class);
        intent.putExtra(AUSGABE_KEY, true);
        intent.putExtra("selectedPlace", place);
        activity.startActivity(intent);
    }

    private void redirectToChooseDevice(Place place) {
        Activity activity = (Activity) getContext();
        Intent intent = new Intent(activity, CommonChooseActivity.class);
        intent.putExtra(AUSGABE_KEY, true);
        intent.putExtra("selectedPlace", place);
        // The device chooser receives DevicesSummaryActivity under "nextClass" along with the
        // fixed place.
        intent.putExtra("nextClass", DevicesSummaryActivity.class);
        activity.startActivity(intent);
    }

    private void redirectToChoosePersonActivity(){
        Activity activity = (Activity) getContext();
        Intent intent = new Intent(activity, ChoosePersonActivity.class);
        intent.putExtra(AUSGABE_KEY,true);
        activity.startActivity(intent);
    }
}
