/*
 * Binds each ReturnReason into a return_reason_row for both the selected view and the dropdown,
 * and reuses convertView when one is given. The image comes from a Base64 string, and two optional
 * text lines are shown only when they are non-empty.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ReturnReason;

import java.util.List;

/**
 * List Adapter for the return reason screen.
 */
public class ReturnReasonsAdapter extends ArrayAdapter<ReturnReason> {

    /**
     * Instantiates a new Return reasons adapter.
     *
     * @param context      the context.
     * @param resource     the resource.
     * @param returnReasons the return reasons.
     */
    public ReturnReasonsAdapter(Context context, int resource, List<ReturnReason> returnReasons) {
        super(context, resource, returnReasons);
    }


    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        return bindRow(position, view, viewGroup);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Wichtig: DropDown sollte dieselbe View wie die Auswahl-View verwenden
        return bindRow(position, convertView, parent);
    }

    private View bindRow(int position, View convertView, ViewGroup parent) {
        // Because rows are reused, every branch below sets both the visibility and the content.
        // Otherwise a row could keep the image or text of the item it showed before.
        View cell = convertView;
        if (cell == null) {
            cell = LayoutInflater.from(getContext()).inflate(R.layout.return_reason_row, parent, false);
        }

        ReturnReason returnReason = getItem(position);
        // A null item returns the row as it is, without binding anything.
        if (returnReason == null) {
            return cell;
        }

        // Bild
        ImageView imageViewPlaese = cell.findViewById(R.id.image);
        String b64 = returnReason.getImage();
        // The string is Base64-decoded with the DEFAULT flags, and the bytes are then decoded as a
        // bitmap.
        if (b64 != null && !b64.isEmpty()) {
            imageViewPlaese.setVisibility(View.VISIBLE);
            byte[] decodeString = Base64.decode(b64, Base64.DEFAULT);
            Bitmap decoded = BitmapFactory.decodeByteArray(decodeString, 0, decodeString.length);
            imageViewPlaese.setImageBitmap(decoded);
        } else {
            // INVISIBLE keeps the image's space. Clearing the drawable removes a bitmap left from
            // an earlier item.
            imageViewPlaese.setVisibility(View.INVISIBLE);
            imageViewPlaese.setImageDrawable(null);
        }

        // Text 1
        TextView text1View = cell.findViewById(R.id.text1);
        String t1 = returnReason.getText();
        // An empty or null text makes the view GONE, which collapses its line.
        if (t1 != null && !t1.isEmpty()) {
            text1View.setVisibility(View.VISIBLE);
            text1View.setText(t1);
        } else {
            text1View.setVisibility(View.GONE);
            text1View.setText(null);
        }

        // Text 2
        TextView text2View = cell.findViewById(R.id.text2);
        // Same rule as for the first text line.
        String t2 = returnReason.getText2();
        if (t2 != null && !t2.isEmpty()) {
            text2View.setVisibility(View.VISIBLE);
            text2View.setText(t2);
        } else {
            text2View.setVisibility(View.GONE);
            text2View.setText(null);
        }

        return cell;
    }
}
