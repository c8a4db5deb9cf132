/*
 * Table row that keeps one DevicePartAndService object next to its views, so code holding the row
 * can read back the object attached to it. Both constructors only forward to TableRow, and the
 * field stays null until the setter runs.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.test;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableRow;

import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.DevicePartAndService;

public class TestDevicePartAndServiceTableRow extends TableRow {
    private DevicePartAndService devicePartAndService;

    public TestDevicePartAndServiceTableRow(Context context) {
        super(context);
    }

    public TestDevicePartAndServiceTableRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DevicePartAndService getDevicePartAndService() {
        return devicePartAndService;
    }

    public void setDevicePartAndService(DevicePartAndService devicePartAndService) {
        this.devicePartAndService = devicePartAndService;
    }
}
