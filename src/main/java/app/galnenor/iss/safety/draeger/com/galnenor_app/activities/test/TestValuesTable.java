package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.test;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableLayout;

/**
 * Represents a table containing the test value labels and their entry fields
 */

public class TestValuesTable extends TableLayout {
    public TestValuesTable(Context context)
    {
        super(context);
    }

    /**
     * Layout inflation calls this constructor, so the table can be declared in XML layouts.
     */
    public TestValuesTable(Context context, AttributeSet set)
    {
        super(context, set);
    }
}
