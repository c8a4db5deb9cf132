package app.galnenor.iss.safety.draeger.com.galnenor_app.listeners;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SystemInfo;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

/**
 * Used to identify the activity from which grid menu item was clicked.
 */
public class GridMenuButtonClickListener implements View.OnClickListener {

    private final Activity sourceActivity;
    private final Class<?> destinationClass;
    private final SystemInfo systemInfo;
    /**
     * Stays null when the two-argument constructor is used, so the "nextClass" extra is then put
     * as null.
     */
    private Class<?> nextClass;

    /**
     * Constructor which is used for grid menu buttons.
     *
     * @param sourceActivity    given source activity.
     * @param destinationClass  given destination class.
     */
    public GridMenuButtonClickListener(Activity sourceActivity, Class<?> destinationClass){
        this.sourceActivity = sourceActivity;
        this.destinationClass = destinationClass;
        // The cast requires the application to be a GalnenorApp. SystemInfo is fetched once
        // here and reused on every click.
        systemInfo = ((GalnenorApp) sourceActivity.getApplication()).getSystemInfo();
    }

    /**
     * Constructor which is used for submenu items.
     *
     * @param sourceActivity    given source activity.
     * @param destinationClass  given destination class.
     * @param nextClass         given class which will be opened next.
     */
    public GridMenuButtonClickListener(Activity sourceActivity, Class<?> destinationClass, Class<?> nextClass){
        this.sourceActivity = sourceActivity;
        this.destinationClass = destinationClass;
        this.nextClass = nextClass;
        systemInfo = ((GalnenorApp) sourceActivity.getApplication()).getSystemInfo();
    }

    /**
     * Used to open the appropriate activity from which grid menu is clicked.
     */
    @Override
    public void onClick(View view) {
        // Only a license flag of exactly 1 opens the destination. Any other value shows a toast
        // and starts nothing.
        if (systemInfo.getHaveLiecense() == 1) {
            Intent intent = new Intent(sourceActivity, destinationClass);
            // Class is Serializable, so it travels as a serializable extra.
            intent.putExtra("nextClass", nextClass);

            sourceActivity.startActivity(intent);
        } else {
            Toaster.show(sourceActivity, sourceActivity.getString(R.string.no_licence_menu_item_click_text));
        }
    }

}
