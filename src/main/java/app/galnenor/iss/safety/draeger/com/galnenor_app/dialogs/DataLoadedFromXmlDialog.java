/*
 * Warning-titled YesNoDialog whose message is the data-loaded-from-XML string, with OK bound to
 * the yes listener and Cancel to the no listener; showing and dismissing are inherited.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;

public class DataLoadedFromXmlDialog extends YesNoDialog {

    public DataLoadedFromXmlDialog(Activity activity, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        super(activity, yesListener, noListener,
                activity.getString(R.string.warning_dialog_title),
                activity.getString(R.string.data_loaded_from_xml_dialog_title),
                R.string.ok, R.string.cancel
        );
    }
}
