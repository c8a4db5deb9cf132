package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import android.view.View;
import android.widget.ImageView;

/**
 * Util class to work with icons
 */
public class IconsUtil {

    private IconsUtil() {
    }

    /**
     * Set the contents of an icon
     *
     * @param icons        the view containing the icon to fill
     * @param iconId       the id of the icon
     * @param imageIconRes the icon-resource
     */
    public static void setIcon(final View icons, final int iconId, final int imageIconRes) {
        final ImageView icon = icons.findViewById(iconId);
        icon.setImageResource(imageIconRes);
        icon.setVisibility(View.VISIBLE);
    }
}
