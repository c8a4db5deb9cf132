package app.galnenor.iss.safety.draeger.com.galnenor_app.buttons;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;

/**
 * Centers the drawable + text pair horizontally within the button's own width.
 */
public class CenteredIconButton extends Button {

    private final int gapPx;

    // Start padding as set before any centring, so each layout pass starts from the same value.
    private final int baseStartPadding;

    public CenteredIconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        baseStartPadding = getPaddingStart();
        // 4 dp converted to pixels; at density 2.0 this gives 8 px. The same value serves as
        // drawable padding and in the width sum, so the two stay consistent.
        gapPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics()
        );
        setCompoundDrawablePadding(gapPx);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Re-centred after every layout, because the final width is only known at this point.
        centerContent();
    }

    private void centerContent() {
        // Index 0 of the relative drawables is the start drawable. Without one, the padding is
        // left unchanged.
        Drawable icon = getCompoundDrawablesRelative()[0];
        if (icon == null) return;

        String label = getText().toString();
        float labelWidth = getPaint().measureText(label);

        // The label width is truncated to int. Example: a 48 px icon, 8 px gap and 100.7 px text
        // give 156.
        int contentWidth = icon.getIntrinsicWidth() + gapPx + (int) labelWidth;

        // Uses the end padding and the start padding from construction. Example: width 300, start and end padding 20, content 156
        // gives 104, so the start padding becomes 52.
        int horizontalSpace = getWidth()
                - getPaddingEnd()
                - baseStartPadding
                - contentWidth;

        int startPadding = horizontalSpace / 2;

        // leave top / bottom / end untouched
        setPaddingRelative(
                startPadding,
                getPaddingTop(),
                getPaddingEnd(),
                getPaddingBottom()
        );
    }
}
