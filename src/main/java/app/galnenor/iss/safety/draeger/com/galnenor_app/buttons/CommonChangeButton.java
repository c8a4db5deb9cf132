/*
 * Grid menu button for collective changes. A click goes through a GridMenuButtonClickListener
 * given CommonChooseActivity and then CommonChangeActivity. setViewData fills the inherited id,
 * text and icon fields read by the getters, and these match ButtonResourceFactory's entry under
 * the same ID.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.buttons;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_change.CommonChangeActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_choose.CommonChooseActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;
import app.galnenor.iss.safety.draeger.com.galnenor_app.listeners.GridMenuButtonClickListener;

public class CommonChangeButton extends GridMenuButton {
    public static final int ID = 145124;

    public CommonChangeButton(Context context) {
        super(context);
    }

    public CommonChangeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommonChangeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initClickListener() {
        // The two activity classes are passed in this order; swapping them changes what the
        // listener receives.
        setOnClickListener(new GridMenuButtonClickListener((Activity) getContext(), CommonChooseActivity.class, CommonChangeActivity.class));
    }

    @Override
    public void setViewData() {
        this.buttonId = ID;
        this.textId = R.string.common_change_menu_button;
        this.iconId = R.drawable.ic_common_change;
        this.iconIdDis = R.drawable.ic_common_change_dis;
    }

    @Override
    public boolean hasRights() {
        GalnenorApp application = (GalnenorApp) ((Activity) getContext()).getApplication();
        // Either COLLECTIVE_CHANGE or PLACE_CHANGE on at least one module is enough; PLACE_CHANGE
        // is only checked when COLLECTIVE_CHANGE is missing.
        return application.getRightsChecker().hasRightOnAtLeastOneModule(RightsEnums.ModuleRight.COLLECTIVE_CHANGE) || application.getRightsChecker().hasRightOnAtLeastOneModule(RightsEnums.ModuleRight.PLACE_CHANGE);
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
