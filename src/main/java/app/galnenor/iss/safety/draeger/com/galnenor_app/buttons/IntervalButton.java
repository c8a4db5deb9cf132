/*
 * Main-menu tile that opens IntervalleActivity. It is offered only to users who hold the READ
 * right on at least one module. Its constructors go through GridMenuButton, which calls
 * setViewData before initClickListener, so the ids set below are in place when the base class
 * applies the text and icon.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.buttons;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.intervalle.IntervalleActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;
import app.galnenor.iss.safety.draeger.com.galnenor_app.listeners.GridMenuButtonClickListener;

public class IntervalButton extends GridMenuButton {
    /**
     * Must stay equal to the id that MenuButtonsUtil.addButtonSwitch maps to this class and that
     * the saved menu order stores. It also becomes the view id through setId in the base class.
     */
    public static final int ID = 145127;

    public IntervalButton(Context context) {
        super(context);
    }

    public IntervalButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntervalButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initClickListener() {
        this.setOnClickListener(new GridMenuButtonClickListener(((Activity) getContext()), IntervalleActivity.class));
    }

    @Override
    protected void setViewData() {
        buttonId = ID;
        textId = R.string.interval_button;
        iconId = R.drawable.ico_ena_status_service;
        iconIdDis = R.drawable.ic_interval_dis;
    }

    @Override
    public boolean hasRights() {
        // MenuButtonsUtil asks this before placing the tile. When it returns false for a logged-in
        // user, the tile is left out and the next tile takes its slot.
        return ((GalnenorApp) ((Activity) getContext()).getApplication()).getRightsChecker().hasRightOnAtLeastOneModule(RightsEnums.ModuleRight.READ);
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
