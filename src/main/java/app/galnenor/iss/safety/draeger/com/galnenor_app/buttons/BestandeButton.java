/*
 * Grid menu button that opens BestandeActivity. setViewData fills the inherited id, text and icon
 * fields that the getters return, and these match ButtonResourceFactory's entry under the same ID.
 * Unlike most buttons here, its right check looks at spare-part rights rather than module rights.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.buttons;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.bestande.BestandeActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;
import app.galnenor.iss.safety.draeger.com.galnenor_app.listeners.GridMenuButtonClickListener;

public class BestandeButton extends GridMenuButton {
    public static final int ID = 145129;

    public BestandeButton(Context context) {
        super(context);
    }

    public BestandeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BestandeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initClickListener() {
        setOnClickListener(new GridMenuButtonClickListener((Activity) getContext(), BestandeActivity.class));
    }

    @Override
    protected void setViewData() {
        this.buttonId = ID;
        this.textId = R.string.bestande;
        this.iconId = R.drawable.ico_ena_bestande;
        this.iconIdDis = R.drawable.ico_dis_bestande;
    }

    @Override
    public boolean hasRights() {
        GalnenorApp application = (GalnenorApp) ((Activity) getContext()).getApplication();
        // True when READ or CHANGE is held on at least one spare part; CHANGE is only queried when
        // READ fails. Both casts fail unless the context is an Activity whose application is a
        // GalnenorApp.
        return application.getRightsChecker().hasRightOnAtLeastOneSparePart(RightsEnums.EtRight.READ) || application.getRightsChecker().hasRightOnAtLeastOneSparePart(RightsEnums.EtRight.CHANGE);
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
