/*
 * Grid menu button that opens CreateDeviceActivity through a GridMenuButtonClickListener.
 * setViewData fills the inherited id, text and icon fields that the getters return.
 * ButtonResourceFactory keeps the same text and enabled icon under CreateDeviceButton.ID, so both
 * must change together.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.buttons;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.CreateDeviceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;
import app.galnenor.iss.safety.draeger.com.galnenor_app.listeners.GridMenuButtonClickListener;

public class CreateDeviceButton extends GridMenuButton {
        public final static int ID = 145121;

        public CreateDeviceButton(Context context) {
            super(context);
        }

        public CreateDeviceButton(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public CreateDeviceButton(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        protected void initClickListener() {
            // The cast needs the view's context to be an Activity; any other context throws
            // ClassCastException when the listener is set.
            setOnClickListener(new GridMenuButtonClickListener((Activity) getContext(), CreateDeviceActivity.class));
        }

        @Override
        public void setViewData() {
            this.buttonId = ID;
            this.textId = R.string.create_device_menu_button;
            this.iconId = R.drawable.ic_create_device_icon;
            this.iconIdDis = R.drawable.ic_create_device_icon_dis;
        }

        @Override
        public boolean hasRights() {
            GalnenorApp application = (GalnenorApp) ((Activity)getContext()).getApplication();
            // Only the CREATE module right counts, and holding it on at least one module is
            // enough.
            return application.getRightsChecker().hasRightOnAtLeastOneModule(RightsEnums.ModuleRight.CREATE);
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
