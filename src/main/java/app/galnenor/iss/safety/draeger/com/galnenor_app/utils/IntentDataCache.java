package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.AbgangItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;

import java.util.List;

/**
 * Helper class which is responsible for holding huge amounts of data that should be transferred between activities
 */
public class IntentDataCache {
    public static List<Place> subPlaces;
    public static List<AbgangItem> abgangItems;
}
