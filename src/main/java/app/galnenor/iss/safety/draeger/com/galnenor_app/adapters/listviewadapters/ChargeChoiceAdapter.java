/*
 * Shows one row per charge candidate, with its charge label, expiry date and place, and reports
 * the tapped row back to the hosting screen. getView inflates a row and dispatches on the item's
 * runtime type to one of two setInfo overloads, one for AusgabeItem and one for Artikel. Each
 * overload binds the text and installs a click listener that casts getContext() to a known
 * activity and calls its chooseCharge. The ausgabe flag only decides whether AusgabeItem rows show
 * their place.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.choose_article.ChooseArticleActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_choose.CommonChooseActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.delivery.DeliveryArticlesActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.wareneingang.WareneingangOrderActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.AusgabeItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Artikel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;

import java.util.List;
import java.util.Locale;

public class ChargeChoiceAdapter<T> extends ArrayAdapter<T> {
  /**
   * When false, the place line is hidden on AusgabeItem rows. Artikel rows always show it.
   */
  private final boolean ausgabe;

  public ChargeChoiceAdapter(Context context, int resource, List<T> items,
                             boolean ausgabe) {
    super(context, resource, items);
    this.ausgabe = ausgabe;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    T item = getItem(position);
    View view =
        LayoutInflater.from(getContext()).inflate(R.layout.choose_charge_list_item, parent, false);
    // Items of any other type still get a row, but it keeps the layout's default texts and has no
    // click listener.
    if (item instanceof AusgabeItem) {
      setInfo(view, (AusgabeItem) item);
    } else if (item instanceof Artikel) {
      setInfo(view, (Artikel) item);
    }

    return view;
  }

  private void setInfo(View view, final AusgabeItem ausgabeItem) {
    TextView text = view.findViewById(R.id.text);
    // The row text is the charge, a comma, then the locale-formatted expiry date; for example,
    // charge "A12" renders as "A12, " followed by the date.
    text.setText(String.format(Locale.getDefault(), "%s, %s", ausgabeItem.getCharge(),
        DateConverter.getLocalFormattedDate(ausgabeItem.getAblaufDatum(), getContext())));

    TextView place = view.findViewById(R.id.place);
    place.setText(ausgabeItem.getPlaceString());
    if (!ausgabe)
      view.findViewById(R.id.place).setVisibility(View.GONE);

    view.setOnClickListener(view1 -> {
      Context context = getContext();
      // The host is found from the adapter's context, so the adapter must be built with the
      // activity itself. In any other context, a tap does nothing.
      if (context instanceof CommonChooseActivity)
        ((CommonChooseActivity) context).chooseCharge(ausgabeItem);
      else if (context instanceof ChooseArticleActivity)
        ((ChooseArticleActivity) context).chooseCharge(ausgabeItem);
      else if (context instanceof WareneingangOrderActivity)
        ((WareneingangOrderActivity) context).chooseCharge(ausgabeItem);
    });
  }

  private void setInfo(View view, final Artikel artikel) {
    TextView text = view.findViewById(R.id.text);
    text.setText(String.format(Locale.getDefault(), "%s, %s", artikel.getCharge(),
        DateConverter.getLocalFormattedDate(artikel.getAblaufd(), getContext())));

    TextView place = view.findViewById(R.id.place);
    place.setText(artikel.getPlaceString());

    // Only DeliveryArticlesActivity receives Artikel choices; in any other host the tap is
    // ignored.
    view.setOnClickListener(view1 -> {
      Context context = getContext();
      if (context instanceof DeliveryArticlesActivity)
        ((DeliveryArticlesActivity) context).chooseCharge(artikel);
    });
  }
}
