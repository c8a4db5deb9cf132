/*
 * Grid menu button that opens AuftragenActivity through a GridMenuButtonClickListener built from
 * the hosting activity. setViewData fills the inherited id, text and icon fields, and the getters
 * return them. ButtonResourceFactory holds the same text and enabled icon under AuftrageButton.ID,
 * so the two must change together.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.buttons;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.auftrag.AuftragenActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.listeners.GridMenuButtonClickListener;

public class AuftrageButton extends GridMenuButton {
    public static final int ID = 145130;

    public AuftrageButton(Context context) {
        super(context);
    }

    public AuftrageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AuftrageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initClickListener() {
        // The cast needs the view's context to be an Activity; inflating the button with any other
        // context throws ClassCastException here.
        setOnClickListener(new GridMenuButtonClickListener((Activity) getContext(), AuftragenActivity.class));
    }

    @Override
    protected void setViewData() {
        this.buttonId = ID;
        this.textId = R.string.auftrage_button;
        this.iconId = R.drawable.pc0025_48_ena_data_set;
        this.iconIdDis = R.drawable.pc0025_48_dis_data_set;
    }

    @Override
    public boolean hasRights() {
        return true;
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

    public int getIconIdDis() {
        return iconIdDis;
    }
}
