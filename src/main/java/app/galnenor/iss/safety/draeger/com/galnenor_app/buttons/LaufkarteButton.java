/*
 * Main-menu tile for the Laufkarte flow. It is shown only when the user holds both the TEST and
 * the LOCATION_SWAP right. Its click target is fixed when the button is built: with a current
 * Laufkarte it opens LaufkarteActivity, otherwise CriteriaActivity.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.buttons;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.LaufkarteActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.criteria.CriteriaActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;
import app.galnenor.iss.safety.draeger.com.galnenor_app.listeners.GridMenuButtonClickListener;

public class LaufkarteButton extends GridMenuButton {
    /**
     * Must match the case for this class in MenuButtonsUtil.addButtonSwitch and the ids stored in
     * the saved menu order.
     */
    public static final int ID = 145131;

    public LaufkarteButton(Context context) {
        super(context);
    }

    public LaufkarteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LaufkarteButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initClickListener() {
        // This runs inside the base constructor, so the choice reflects the app state at that
        // moment. A Laufkarte set later only takes effect once the menu builds a new button.
        GalnenorApp app = (GalnenorApp) ((Activity) getContext()).getApplication();
        // A null Laufkarte, or a serial number of 0 or below, routes to CriteriaActivity. For
        // example, getLfdNr() returning 5 opens LaufkarteActivity.
        if(app.getLaufkarte() != null && app.getLaufkarte().getLfdNr() > 0) {
            this.setOnClickListener(new GridMenuButtonClickListener(((Activity) getContext()), LaufkarteActivity.class));
        } else {
            this.setOnClickListener(new GridMenuButtonClickListener(((Activity) getContext()), CriteriaActivity.class));
        }
    }

    @Override
    protected void setViewData() {
        buttonId = ID;
        textId = R.string.laufkarte_button;
        iconId = R.drawable.ic_ena_laufkarte;
        iconIdDis = R.drawable.ic_dis_laufkarte;
    }

    @Override
    public boolean hasRights() {
        GalnenorApp app = (GalnenorApp) ((Activity) getContext()).getApplication();
        // Both rights are required, and each is checked with its own call.
        return app.getRightsChecker().hasRightOnAtLeastOneModule(RightsEnums.ModuleRight.TEST)
                && app.getRightsChecker().hasRightOnAtLeastOneModule(RightsEnums.ModuleRight.LOCATION_SWAP);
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
}
