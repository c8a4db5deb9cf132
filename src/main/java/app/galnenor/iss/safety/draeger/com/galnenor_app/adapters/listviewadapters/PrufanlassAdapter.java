/*
 * Shows each PrufanlassDef as a row with its stored image, decoded from bytes, and its
 * identification text. A new row is inflated on every call.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrufanlassDef;

import java.util.List;

/**
 * A List Adapter for prufanlasse.
 */
public class PrufanlassAdapter extends ArrayAdapter<PrufanlassDef> {


    /**
     * Instantiates a new Prufanlass adapter.
     *
     * @param context      the context.
     * @param resource     the resource.
     * @param prufanlasses the prufanlasses.
     */
    public PrufanlassAdapter(Context context, int resource, List<PrufanlassDef> prufanlasses) {
        super(context, resource, prufanlasses);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View cell = LayoutInflater.from(getContext()).inflate(R.layout.choose_prufanlass_row, viewGroup, false);
        PrufanlassDef prufanlassDef = getItem(position);
        ImageView imageViewPlaese = (ImageView) cell.findViewById(R.id.image);
        // A null or empty image makes the ImageView INVISIBLE rather than GONE. The image keeps
        // its space, so the text lines up across rows.
        if (prufanlassDef.getImage() != null && prufanlassDef.getImage().length != 0) {
            // The whole byte array is decoded as one bitmap.
            Bitmap bitmap = BitmapFactory.decodeByteArray(prufanlassDef.getImage(), 0, prufanlassDef.getImage().length);
            imageViewPlaese.setImageBitmap(bitmap);
        } else {
            imageViewPlaese.setVisibility(View.INVISIBLE);
        }
        ((TextView) cell.findViewById(R.id.bezeich_text_view)).setText(prufanlassDef.getIdentification());
        return cell;
    }
}
