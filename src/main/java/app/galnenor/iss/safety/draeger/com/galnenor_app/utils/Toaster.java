/*
 * Shows a long toast placed near the top of the screen, horizontally centred.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class Toaster {
    /**
     * Throws so that no instance can be created, even through reflection.
     */
    private Toaster() {
        throw new IllegalStateException("Utility class");
    }

    public static void show(Context context, String message) {
        Toast toastStart = Toast.makeText(context, message, Toast.LENGTH_LONG);
        // Moves the toast 150 pixels down from the top edge.
        toastStart.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 150);
        toastStart.show();
    }
}
