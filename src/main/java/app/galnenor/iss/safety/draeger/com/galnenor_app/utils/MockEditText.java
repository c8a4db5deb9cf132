/*
 * A plain EditText subclass built from a Context alone, adding no behaviour.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import android.content.Context;
import android.widget.EditText;

public class MockEditText extends EditText {

    public MockEditText(Context context)
    {
        super(context);
    }
}
