package app.galnenor.iss.safety.draeger.com.galnenor_app.components;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.journeyapps.barcodescanner.ScanOptions;

/**
 * Camera button that starts the barcode scanner of zxing-android-embedded. The scanned text comes
 * back to the hosting activity's onActivityResult in the "SCAN_RESULT" extra, under request code
 * 278978989 unless a special request code was set.
 */
public class ScannerButton extends ImageButton {

    private int requestCode = 278978989;

    public ScannerButton(Context context) {
        super(context);
        init();
    }

    public ScannerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScannerButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setImageResource(android.R.drawable.ic_menu_camera);
        // A caller may replace this listener and call onButtonClick itself.
        setOnClickListener(v -> onButtonClick());
    }

    /**
     * Lets a screen with several scanner buttons tell their results apart.
     */
    public void setSpecialRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public void onButtonClick() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.startActivityForResult(new ScanOptions().createScanIntent(activity), requestCode);
        }
    }

    /**
     * The activity is looked up through the view tree: device rows are inflated with the
     * activity's base context, and buttons in dialogs have a themed wrapper of the activity.
     */
    private Activity getActivity() {
        View view = this;
        while (view != null) {
            Context context = view.getContext();
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    return (Activity) context;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return null;
    }
}
