/*
 * Callback receiving a spinner's newly selected position and its Place.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;

public interface SpinnerManager {

    void onSpinnerSelectionChanged(int selectedPosition, Place place);
}
