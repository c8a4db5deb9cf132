/*
 * Table row carrying one TestValue beside its views; both constructors just forward to TableRow,
 * and getTestValue returns null until setTestValue is called.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.test;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableRow;

import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.TestValue;

public class TestTableRow extends TableRow {
    private TestValue testValue;

    public TestTableRow(Context context) {
        super(context);
    }

    public TestTableRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TestValue getTestValue() {
        return testValue;
    }

    public void setTestValue(TestValue testValue) {
        this.testValue = testValue;
    }
}
