/*
 * Auto-complete text field that behaves like a drop-down list: it allows filtering at any text
 * length, lists all suggestions on touch, and maps the typed text back to an adapter item. The
 * filter flag skips the empty-text filtering on the first focus change and enables it for every
 * later one.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.components;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;

public class AutoCompleteDropDown extends AutoCompleteTextView {

    private boolean filter;

    public AutoCompleteDropDown(Context context) {
        super(context);
        init();
    }

    public AutoCompleteDropDown(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoCompleteDropDown(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        this.setBackgroundResource(R.drawable.spinner_button);

        // A click re-enables focus and requests it, which goes through onFocusChanged.
        this.setOnClickListener((View v) -> {
            this.setFocusable(true);
            this.setFocusableInTouchMode(true);
            this.requestFocus();
        });
    }

    @Override
    public boolean enoughToFilter() {
        // Returning true lets filtering run at any text length, including empty text.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused && filter) {
            performFiltering("", 0);
        }
        filter = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Filtering with empty text lists every item before the popup opens; a touch while the
        // popup is already showing is passed on unchanged.
        if (event.getAction() == MotionEvent.ACTION_DOWN && !isPopupShowing()) {
            performFiltering("", 0);
            showDropDown();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Returns the first adapter item whose toString matches the text, ignoring case. Empty text or
     * no match gives null, and non-empty text expects an adapter to be set.
     */
    public Object retrieveObject() {
        Object obj = null;

        if (this.getText().length() > 0) {
            for (int i = 0; i < this.getAdapter().getCount(); i++) {
                if (this.getText().toString().equalsIgnoreCase(this.getAdapter().getItem(i).toString())) {
                    obj = this.getAdapter().getItem(i);
                    break;
                }
            }
        }
        return obj;
    }
}
