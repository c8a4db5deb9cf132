package app.galnenor.iss.safety.draeger.com.galnenor_app.buttons;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SystemInfo;

/**
 * Base for the main-menu grid tiles. The context must be an Activity whose application is
 * GalnenorApp, or the systemInfo field and the subclasses' casts throw ClassCastException.
 */
public abstract class GridMenuButton extends Button{
    /** Button id. */
    protected int buttonId;
    /** Button text id. */
    protected int textId;
    /** Button icon id. */
    protected int iconId;
    /** Disabled button icon id. */
    protected int iconIdDis;
    /** System info. */
    protected SystemInfo systemInfo = ((GalnenorApp) ((Activity) getContext()).getApplication()).getSystemInfo();


    /**
     * Every constructor runs initView before initClickListener. Both are overridable and run
     * before any subclass field initializer, so subclasses must keep their values in the protected
     * fields here.
     */
    protected GridMenuButton(Context context) {
        super(context);

        initView();
        initClickListener();
    }

    protected GridMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
        initClickListener();
    }

    protected GridMenuButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView();
        initClickListener();
    }

    protected abstract void setViewData();
    protected abstract void initClickListener();
    public abstract boolean hasRights();

    /**
     * setViewData must set textId and iconId to existing resources first, because getString and
     * getDrawable use them right away.
     */
    protected void initView() {
        setViewData();

        this.setId(buttonId);
        this.setText(getContext().getString(textId));
        this.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), iconId), null, null);
        // MATCH_PARENT makes the button fill its grid slot.
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        this.setBackgroundResource(R.drawable.menu_button);
    }

    /**
     * Disables button
     * Shows the disabled icon and disables click
     */
    public void disable() {
        // iconIdDis must be a valid drawable resource. The button stays attached but no longer
        // reacts to clicks.
        this.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), iconIdDis), null, null);
        this.setEnabled(false);
    }

    /**
     * Gets the button ID.
     *
     * @return int
     */
    public abstract int getButtonId();

    /**
     * Gets the button icon id.
     *
     * @return int
     */
    public abstract int getIconId();

    /**
     * Gets the button text id.
     *
     * @return int
     */
    public abstract int getTextId();
}
