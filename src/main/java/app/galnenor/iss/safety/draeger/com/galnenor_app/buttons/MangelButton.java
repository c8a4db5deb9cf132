/*
 * Main-menu tile that opens MangelsActivity for users who may either read or change Mangel
 * entries. MenuButtonsUtil places it with a count badge, which is filled from MangelDAO for the
 * logged-in user.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.buttons;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.mangels.MangelsActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;
import app.galnenor.iss.safety.draeger.com.galnenor_app.listeners.GridMenuButtonClickListener;

public class MangelButton extends GridMenuButton {
    /**
     * Must stay equal to the case in MenuButtonsUtil.addButtonSwitch that creates this tile with a
     * badge, and to the id kept in the saved order.
     */
    public static final int ID = 145128;

    public MangelButton(Context context) {
        super(context);
    }

    public MangelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MangelButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initClickListener() {
        this.setOnClickListener(new GridMenuButtonClickListener(((Activity) getContext()), MangelsActivity.class));
    }

    @Override
    protected void setViewData() {
        buttonId = ID;
        textId = R.string.mangel_button;
        iconId = R.drawable.ico_mangel;
        // The disabled icon is the same drawable as the enabled one, so disable() only blocks
        // clicks and leaves the picture unchanged.
        iconIdDis = R.drawable.ico_mangel;
    }

    @Override
    public boolean hasRights() {
        GalnenorApp app = ((GalnenorApp) ((Activity) getContext()).getApplication());
        // Either right on its own is enough, unlike LaufkarteButton, which needs two rights
        // together.
        return app.getRightsChecker().hasRightOnAtLeastOneModule(RightsEnums.ModuleRight.MANGEL_READ)
                || app.getRightsChecker().hasRightOnAtLeastOneModule(RightsEnums.ModuleRight.MANGEL_CHANGE);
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
