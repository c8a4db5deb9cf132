/*
 * An EditText limited to decimal input: each of the three constructors calls init unless the view
 * is shown in the layout editor, and init sets a numeric decimal input type and a key listener for
 * digits plus the decimal separator from NumberFormatUtil. Text is read back as a Double through
 * NumberFormatUtil.replaceDelimiter and written from a Double through changeDelimiterForTextView.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.components;

import android.content.Context;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.widget.EditText;

import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.NumberFormatUtil;

import java.util.Objects;

public class DecimalEditText extends EditText {

    public DecimalEditText(Context context) {
        super(context);

        if(!this.isInEditMode()) {
            init();
        }
    }

    public DecimalEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        if(!this.isInEditMode()) {
            init();
        }
    }

    public DecimalEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);


        if(!this.isInEditMode()) {
            init();
        }
    }

    private void init() {
        this.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        // No minus sign is in the accepted characters, so a negative value cannot be typed.
        this.setKeyListener(DigitsKeyListener.getInstance("0123456789"
                + NumberFormatUtil.decimalFormatSymbol.getDecimalSeparator()));
    }

    /**
     * Returns the content of the EditText as a double
     * @return The contents as a double
     */
    public Double getValueOfDouble() {
        String val = this.getText().toString();

        // An empty field reads as 0.0 instead of being handed to replaceDelimiter.
        if (!Objects.equals(val, "")) {
            return NumberFormatUtil.replaceDelimiter(val);
        } else {
            return 0.0;
        }
    }

    /**
     * Sets the value of the EditText with a double
     * @param value The value to be set
     */
    public void setTextWithDouble(Double value) {
        // A null value leaves the current text unchanged; otherwise String.valueOf always writes a
        // dot, e.g. 2.5 becomes "2.5", before changeDelimiterForTextView is applied.
        if (value != null) {
            super.setText(NumberFormatUtil.changeDelimiterForTextView(String.valueOf(value)));
        }
    }
}
