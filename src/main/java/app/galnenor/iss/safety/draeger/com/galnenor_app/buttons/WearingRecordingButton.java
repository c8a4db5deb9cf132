/*
 * Grid menu button for the wearing-time module, whose click behaviour depends on whether person
 * synchronisation is on. initClickListener stores the application in a field. It then installs
 * either a toast saying sync is off or a GridMenuButtonClickListener that opens OperationActivity.
 * hasRights reads the TRAGEZEITEN right from that stored application, so it depends on
 * initClickListener having run first.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.buttons;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.operation.OperationActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;
import app.galnenor.iss.safety.draeger.com.galnenor_app.listeners.GridMenuButtonClickListener;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

public class WearingRecordingButton extends GridMenuButton {

    public static final int ID = 145132;

    /**
     * Set only in initClickListener and left null until then; hasRights depends on it.
     */
    private GalnenorApp app;

    public WearingRecordingButton(Context context) {
        super(context);
    }

    public WearingRecordingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WearingRecordingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initClickListener() {
        app = (GalnenorApp) ((Activity) getContext()).getApplication();
        // Boolean.FALSE.equals treats a null flag as switched on, so only an explicit false
        // replaces navigation with the toast.
        if (Boolean.FALSE.equals(app.getSystemInfo().getPersonSyncTurnedOn())) {
            this.setOnClickListener(v -> Toaster.show(getContext(), getContext().getString(R.string.person_synch_off)));
        } else {
            this.setOnClickListener(new GridMenuButtonClickListener((Activity) getContext(), OperationActivity.class));
        }

    }

    @Override
    protected void setViewData() {
        this.buttonId = ID;
        this.textId = R.string.wearing_time;
        this.iconId = R.drawable.ico_ena_operation;
        this.iconIdDis = R.drawable.ico_dis_operation;
    }

    @Override
    public boolean hasRights() {
        return app.getRightsChecker().hasRight(RightsEnums.ModuleRight.TRAGEZEITEN);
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
