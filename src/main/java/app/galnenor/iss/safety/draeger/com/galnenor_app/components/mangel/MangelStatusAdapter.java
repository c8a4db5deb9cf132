/*
 * Spinner adapter that lists every MangelStatus constant and draws each one as an icon plus its
 * localized name. It uses the same drawing in the closed spinner and in its drop-down: getView and
 * getDropDownView both delegate to getRow.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.components.mangel;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Mangel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MangelStatus;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IconsUtil;

public class MangelStatusAdapter extends ArrayAdapter<MangelStatus> {

    public MangelStatusAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);

        // values() returns the constants in declaration order, which fixes each status's spinner
        // position.
        addAll(MangelStatus.values());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getRow(position, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getRow(position, parent);
    }

    /**
     * convertView is ignored, so every call inflates a new row. The label is resolved the same way
     * as in MangelRow: a string resource named after the enum constant.
     */
    private View getRow(int position, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View row = inflater.inflate(R.layout.mangel_status_spinner_item, parent, false);

        MangelStatus status = getItem(position);
        IconsUtil.setIcon(row, R.id.icon, Mangel.getIconResourceId(status));

        Resources resources = getContext().getResources();
        TextView textView = row.findViewById(R.id.text);
        textView.setText(resources.getString(resources.getIdentifier(status.name(), "string", getContext().getPackageName())));

        return row;
    }
}
