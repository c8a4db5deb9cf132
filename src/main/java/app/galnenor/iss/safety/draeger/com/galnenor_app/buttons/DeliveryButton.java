/*
 * Grid menu button that opens DeliveryAddressActivity. setViewData fills the inherited id, text
 * and icon fields that the getters return, and ButtonResourceFactory keeps the same text and
 * enabled icon under DeliveryButton.ID. Whether the button is available depends on the system
 * version, not on a user right.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.buttons;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.delivery.DeliveryAddressActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.listeners.GridMenuButtonClickListener;

public class DeliveryButton extends GridMenuButton {
    public static final int ID = 145133;

    public DeliveryButton(Context context) {
        super(context);
    }

    public DeliveryButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DeliveryButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    protected void initClickListener() {
        setOnClickListener(new GridMenuButtonClickListener((Activity) getContext(), DeliveryAddressActivity.class));
    }

    @Override
    public void setViewData() {
        buttonId = ID;
        textId = R.string.delivery_note;
        iconId = R.drawable.ena_lieferschein;
        iconIdDis = R.drawable.dis_lieferschein;
    }

    @Override
    public boolean hasRights() {
        GalnenorApp application = (GalnenorApp) ((Activity) getContext()).getApplication();
        // Example: version 2 gives false, while version 3 or higher gives true; the rights checker
        // is never consulted.
        return application.getSystemInfo().getVersion() >= 3;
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
