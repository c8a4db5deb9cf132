/*
 * Fills a list with one row per Auftrag, showing its number, title, locally formatted date, name
 * and customer number, and opens AuftragActivity when a row is tapped. getView inflates a row and
 * passes it to setInfo, which binds the fields and attaches a click listener that captures the
 * item and the adapter's place filter, so both travel with the Intent.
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
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.auftrag.AuftragActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Auftrag;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.PlaceFilter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;

import java.util.List;

public class AuftragAdapter extends ArrayAdapter<Auftrag> {
  /**
   * Passed unchanged into every AuftragActivity this adapter launches, so the detail screen gets
   * the same filter as the list.
   */
  private final PlaceFilter placeFilter;

  public AuftragAdapter(Context context, int resource, List<Auftrag> items,
                        PlaceFilter placeFilter) {
    super(context, resource, items);
    this.placeFilter = placeFilter;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Auftrag item = getItem(position);
    // A new row is inflated on every call and convertView is ignored, so bindings and listeners
    // from another position never carry over.
    View view =
        LayoutInflater.from(getContext()).inflate(R.layout.auftrage_list_item, parent, false);
    setInfo(view, item);
    return view;
  }

  private void setInfo(View view, final Auftrag auftrag) {
    TextView auftragNr = view.findViewById(R.id.auftrag_nr);
    auftragNr.setText(auftrag.getAuftragNr());
    TextView title = view.findViewById(R.id.auftrag_title);
    title.setText(auftrag.getTitle());
    TextView datum = view.findViewById(R.id.auftrag_datum);
    datum.setText(DateConverter.getLocalFormattedDate(auftrag.getDate(), getContext()));
    TextView name = view.findViewById(R.id.auftrag_name);
    name.setText(auftrag.getName1());
    TextView kdNr = view.findViewById(R.id.auftrag_kdnr);
    kdNr.setText(auftrag.getIhreKdnr());

    view.setOnClickListener(v -> {
      Intent intent = new Intent(getContext(), AuftragActivity.class);
      // putExtra with an object needs Auftrag and PlaceFilter to be Serializable or Parcelable for
      // these lines to compile.
      intent.putExtra("auftrag", auftrag);
      intent.putExtra("placeFilter", placeFilter);
      getContext().startActivity(intent);
    });
  }
}
