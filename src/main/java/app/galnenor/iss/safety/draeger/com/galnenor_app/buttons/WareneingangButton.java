/*
 * Grid menu button that opens WareneingangActivity through the shared GridMenuButtonClickListener,
 * with a fixed label and an icon pair. hasRights reports true for every user, so no module right
 * is checked for it.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.buttons;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.wareneingang.WareneingangActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.listeners.GridMenuButtonClickListener;

public class WareneingangButton extends GridMenuButton {

    public static final int ID = 145134;

    public WareneingangButton(Context context) {
        super(context);
    }

    public WareneingangButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WareneingangButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initClickListener() {
        // The cast requires the button to be inflated in an Activity context.
        this.setOnClickListener(new GridMenuButtonClickListener((Activity) getContext(), WareneingangActivity.class));
    }

    @Override
    public void setViewData() {
        // iconIdDis holds the drawable for the disabled state, kept alongside iconId.
        this.buttonId = ID;
        this.textId = R.string.wareneingang;
        this.iconId = R.drawable.ico_ena_incoming_articles;
        this.iconIdDis = R.drawable.ico_dis_incoming_articles;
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

    @Override
    public boolean hasRights() {
        return true;
    }
}
