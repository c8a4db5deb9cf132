package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.choose_location.ChooseLocationActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place1;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

import java.util.List;

/**
 * The adapter for displaying the locations, with the favourites listed first.
 */

public class DisplayedLocationsAdapter extends ArrayAdapter<Place> {

  private final ChooseLocationActivity chooseLocationActivity;
  private int favouritePlacesCount;
  private boolean showFavouriteDummyPlace;
  private final PlaceHelper placeHelper;

  /**
   * The constructor for an Adapter.
   *
   * @param context the context of the view.
   * @param resource the layout resource.
   * @param places the places.
   * @param chooseLocationActivity the associated activity.
   * @param favouritePlacesCount the number of favourites.
   * @param app the application.
   */
  public DisplayedLocationsAdapter(Context context, int resource, List<Place> places,
      ChooseLocationActivity chooseLocationActivity, int favouritePlacesCount,
      GalnenorApp app) {
    super(context, resource, places);
    this.chooseLocationActivity = chooseLocationActivity;
    this.favouritePlacesCount = favouritePlacesCount;
    placeHelper = new PlaceHelper(app);
  }

  /**
   * Setter for showing favorites
   *
   * @param showFavourites the showFavourites.
   */
  public void setShowFavourites(boolean showFavourites) {
    this.showFavouriteDummyPlace = showFavourites;
    if (showFavourites) {
      this.favouritePlacesCount = 1;
      this.add(new Place1());
    }
    notifyChanged();
  }

  /**
   * Wrapper for notfyDataSetChanged.
   */
  @SuppressWarnings("WeakerAccess")
  public void notifyChanged() {
    notifyDataSetChanged();
  }

  /**
   * The getView method responsible for displaying the location data.
   *
   * @param position the position of the location in the list.
   * @param convertView the convertView.
   * @param parent the parent.
   * @return the view.
   */
  @NonNull
  @Override
  public View getView(int position, View convertView, @NonNull ViewGroup parent) {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    View rowView = inflater.inflate(R.layout.location_row, parent, false);
    Place place = getItem(position);
    TextView locationName = rowView.findViewById(R.id.location_name_text_view);

    // Positions below favouritePlacesCount form the favourites section. At position 0 the
    // favourites header is shown. The remaining positions get the bold style for places with
    // sub-places and the place icon.
    if (position < favouritePlacesCount) { //position is in the favourites area

      if (position == 0) {
        rowView.findViewById(R.id.description_layout).setVisibility(View.VISIBLE);
        TextView favourites = rowView.findViewById(R.id.description);
        favourites.setText(chooseLocationActivity.getString(R.string.favourites));

        // With the dummy favourite active, the first row shows only the favourites header; its
        // place view is hidden and the row cannot be clicked.
        if (showFavouriteDummyPlace) {
          rowView.setClickable(false);
          rowView.findViewById(R.id.place_view).setVisibility(View.GONE);
        }
      }
    } else { //position is in the entire places area
      if (position == favouritePlacesCount) {

        // The "all places" header marks the first non-favourite row. It is skipped when that row
        // is position 0, meaning there are no favourites, so no header appears above an unsplit
        // list.
        if (position != 0) {
          rowView.findViewById(R.id.description_layout).setVisibility(View.VISIBLE);
          TextView allPlaces = rowView.findViewById(R.id.description);
          allPlaces.setText(chooseLocationActivity.getString(R.string.allPlaces));
        }
      }
      if (hasPlaceSubPlaces(place)) {
        locationName.setTypeface(Typeface.DEFAULT_BOLD);
      }
      rowView.findViewById(R.id.standort_image).setVisibility(View.VISIBLE);
      ImageView imageView = rowView.findViewById(R.id.standort_image);
      imageView.setImageDrawable(placeHelper.getPlaceIcon(getContext(), place));
    }
    // getItem can return null here, in which case the name is left empty.
    if(place != null)
    {
      locationName.setText(place.getBezeich());
    }

    return rowView;
  }

  private boolean hasPlaceSubPlaces(Place place) {
    List<Place> subPlaces = chooseLocationActivity.getViewModel().getSubPlaces(place);
    return subPlaces != null && !subPlaces.isEmpty();
  }
}
