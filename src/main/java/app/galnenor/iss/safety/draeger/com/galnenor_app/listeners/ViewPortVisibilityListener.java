/*
 * Defers loading a device's inspection data and status icons until the device's row first appears
 * on screen. The constructor registers the listener on the activity view's tree, and before every
 * draw onPreDraw checks whether the row's global rectangle overlaps the window's visible frame,
 * reporting only changes of that state. On the first switch to visible, initIcons loads the
 * device's records through the DAO, sets icons and text style from the device's flags, and the
 * listener then removes itself, so later draws no longer trigger this work.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.listeners;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsWartDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IconsUtil;

/**
 * Class that holds the logic to determine the visibility.
 */
public class ViewPortVisibilityListener implements ViewTreeObserver.OnPreDrawListener {

    private final View activityView;
    private final LinearLayout deviceLayout;
    /**
     * Starts false, so a row that is on screen at the first draw still counts as a change and
     * loads at once.
     */
    private boolean lastVisibilityState;
    private final PrsWartDAO prsWartDAO;
    private final Device device;
    private final TextView textView;
    private final GalnenorApp application;

    public ViewPortVisibilityListener(View activityView, LinearLayout deviceLayout, Device device, TextView textView, PrsWartDAO prsWartDAO, GalnenorApp application) {
        this.activityView = activityView;
        this.deviceLayout = deviceLayout;
        lastVisibilityState = false;
        this.prsWartDAO = prsWartDAO;
        this.device = device;
        this.textView = textView;
        this.application = application;
        startListening();
    }

    private void startListening() {
        activityView.getViewTreeObserver().addOnPreDrawListener(this);
    }

    private void stopListening() {
        activityView.getViewTreeObserver().removeOnPreDrawListener(this);
    }

    @Override
    public boolean onPreDraw() {
        Rect visibleWindowFrameRect = new Rect();
        activityView.getWindowVisibleDisplayFrame(visibleWindowFrameRect);
        Rect globalVisibleRect = new Rect();
        deviceLayout.getGlobalVisibleRect(globalVisibleRect);
        // Rect.intersect returns true when the two rectangles overlap and also shrinks the local
        // window rectangle to the overlap, which is discarded.
        boolean currentVisibilityState = visibleWindowFrameRect.intersect(globalVisibleRect);
        if (currentVisibilityState != lastVisibilityState) {
            lastVisibilityState = currentVisibilityState;
            onVisibilityChanged(currentVisibilityState);
        }
        // Returning true lets the pending draw go ahead; this listener only observes.
        return true;
    }

    public void onVisibilityChanged(boolean currentVisibilityState) {
        if (currentVisibilityState) {
            initIcons();
            // Unregistering after the first visible state means the DAO query and icon setup run
            // once per listener, not on every scroll.
            stopListening();
        }
    }

    private void initIcons(){

        // The device computes its interval flags from the loaded records and the configured
        // interval warning; the checks below read those flags.
        device.setPrswartList(prsWartDAO.findByDeviceAndMAT(device), application.getSystemInfo().getIntervalWarning());

        // A wrong interval takes precedence over a warning; if neither is set, ico1 and the text
        // keep their defaults.
        if (device.isHasWrongInterval()){
            IconsUtil.setIcon(deviceLayout, R.id.ico1, R.drawable.ico_ena_status_service);
            textView.setTextColor(Color.RED);
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        } else if (device.isWarning()){
            IconsUtil.setIcon(deviceLayout, R.id.ico1, R.drawable.ico_ena_status_service_warning);
            textView.setTextColor(0xFFFFB52E);
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        // Only one ico2 status is shown, checked in order: out of service, then a defect count
        // above zero, then a function value of zero.
        if (device.isAusgemust()){
            IconsUtil.setIcon(deviceLayout, R.id.ico2, R.drawable.ico_ena_status_out_of_service);
        } else if(device.getMangel() > 0){
            IconsUtil.setIcon(deviceLayout, R.id.ico2, R.drawable.ico_dis_status_repair);
        } else if (device.getFunktion() == 0) {
            IconsUtil.setIcon(deviceLayout, R.id.ico2, R.drawable.ico_ena_status_repair);
        }
    }
}
