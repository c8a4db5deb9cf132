/*
 * Grid menu button that opens CreatePlaceActivity. setViewData fills the inherited id, text and
 * icon fields that the getters return, and these match ButtonResourceFactory's entry under the
 * same ID.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.buttons;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.create_place.CreatePlaceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;
import app.galnenor.iss.safety.draeger.com.galnenor_app.listeners.GridMenuButtonClickListener;

public class CreatePlaceButton extends GridMenuButton {
    public static final int ID = 145122;

    public CreatePlaceButton(Context context) {
        super(context);
    }

    public CreatePlaceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CreatePlaceButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initClickListener() {
        setOnClickListener(new GridMenuButtonClickListener((Activity) getContext(), CreatePlaceActivity.class));
    }

    @Override
    public void setViewData() {
        this.buttonId = ID;
        this.textId = R.string.create_place_menu_button;
        this.iconId = R.drawable.ic_create_place;
        this.iconIdDis = R.drawable.ic_create_place_dis;
    }

    @Override
    public boolean hasRights() {
        GalnenorApp application = (GalnenorApp) ((Activity) getContext()).getApplication();
        // Either STO_MENU or STO_CREATE on at least one module is enough; STO_CREATE is only asked
        // when STO_MENU is missing. getApplication must return a GalnenorApp or the cast fails.
        return application.getRightsChecker().hasRightOnAtLeastOneModule(RightsEnums.ModuleRight.STO_MENU) || application.getRightsChecker().hasRightOnAtLeastOneModule(RightsEnums.ModuleRight.STO_CREATE);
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
