/*
 * Shows each Mangel as a row with its number and text, status icon, ident, place, type and locally
 * formatted completion date. Tapping a row opens MangelDeviceActivity with the Mangel in the
 * "mangel" extra. A new row is inflated on every call and no view is recycled.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.MangelDeviceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Mangel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IconsUtil;

import java.util.List;

public class MangelsAdapter extends ArrayAdapter<Mangel> {

    public MangelsAdapter(Context context, int resource, List<Mangel> mangels) {
        super(context, resource, mangels);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        Mangel mangel = getItem(position);
        View cell = LayoutInflater.from(getContext()).inflate(R.layout.mangel_list_item, viewGroup, false);
        setInfo(cell, mangel);
        return cell;
    }

    /**
     * Sets info to the mangel row.
     *
     * @param cell    the mangel row view.
     * @param mangel a mangel object.
     */
    private void setInfo(View cell, Mangel mangel) {
        // A Mangel with no number is labelled "<NEU>", and its text is added after a space if it
        // has one. For example, number "12" and text "Leak" give "12 Leak", and no number and no
        // text give "<NEU>".
        String temp = "";
        if (mangel.getMangelNumber() != null) {
            temp = mangel.getMangelNumber();
        } else {
            temp = "<NEU>";
        }

        if (mangel.getMangelText() != null) {
            temp += " " + mangel.getMangelText();
        }

        ((TextView) cell.findViewById(R.id.mangel_list_nr_mangel)).setText(temp);

        // Mangel.getIconResourceId maps the Mangel status to its drawable.
        IconsUtil.setIcon(cell, R.id.mangel_list_status_icon, Mangel.getIconResourceId(mangel.getMangelStatus()));

        ((TextView) cell.findViewById(R.id.mangel_list_ident)).setText(mangel.getIdent());

        ((TextView) cell.findViewById(R.id.mangel_list_stan)).setText(mangel.getStandort());

        ((TextView) cell.findViewById(R.id.mangel_list_typ)).setText(mangel.getTyp());

        ((TextView) cell.findViewById(R.id.mangel_list_erledigen)).setText(DateConverter.getLocalFormattedDate(mangel.getErledigenBis(), getContext()));

        // Each row's handler captures its own Mangel, so the position is never looked up again.
        cell.setOnClickListener(click -> {

            Intent cameraIntent = new Intent(getContext(), MangelDeviceActivity.class);
            cameraIntent.putExtra("mangel", mangel);
            getContext().startActivity(cameraIntent);

        });


    }

    /**
     * Public wrapper that lets callers refresh the list after changing its items.
     */
    public void notifyChange() {
        notifyDataSetChanged();
    }
}
