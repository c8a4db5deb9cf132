/*
 * Holds the interval filter and the two LiveData streams that the interval screen observes: the
 * IntervalItem rows and a one-line description of the active filter. init must run before
 * fillIntervalList, because it sets both the filter and the context used for string resources.
 * fillIntervalList queries PrsWartDAO with the caller's sort order, the logged user id and the
 * filter, then posts the rows and the rebuilt filter text. tryToFind checks a device against the
 * last delivered rows.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.intervalle;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.content.Intent;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.IntervalItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsWartDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.IntervalsFilter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SearchableObjectInSearcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

import java.util.List;
import java.util.Objects;

public class IntervalleViewModel extends ViewModel {

    private final MutableLiveData<String> filterText = new MutableLiveData<>();
    private final MutableLiveData<List<IntervalItem>> intervals = new MutableLiveData<>();
    private final GalnenorApp app;
    private final PrsWartDAO prsWartDao;
    private final PlaceHelper placeHelper;
    private IntervalsFilter filter;
    /**
     * Set in init and used only to resolve string resources for the filter text.
     */
    private Context baseContext;

    public IntervalleViewModel(final GalnenorApp app, final PrsWartDAO prsWartDao, final PlaceHelper placeHelper) {
        this.app=app;
        this.prsWartDao = prsWartDao;
        this.placeHelper = placeHelper;
    }

    public void init(final Intent intent, final Context baseContext) {
        initFilter(intent);
        this.baseContext = baseContext;
    }

    private void initFilter(final Intent intent) {
        // A filter passed in the intent takes precedence; otherwise an empty IntervalsFilter is
        // used.
        if (IntentCompatEx.getSerializableExtra(intent, IntervalleActivity.FILTER_INTENT, IntervalsFilter.class) != null) {
            this.filter = IntentCompatEx.getSerializableExtra(intent, IntervalleActivity.FILTER_INTENT, IntervalsFilter.class);
        } else {
            this.filter = new IntervalsFilter();
        }

        // When system info asks for a permanent place and names its UUID, the place found for that
        // UUID replaces both the last place and the current place, even in a filter passed through
        // the intent.
        if (app.getSystemInfo().isIntervalPermaStan()) {
            if (app.getSystemInfo().getIntervalPermaStanUUID() != null) {
                this.filter.setLastPlace(placeHelper.findPlaceByUUID(app.getSystemInfo().getIntervalPermaStanUUID()));
                this.filter.setPlace(filter.getLastPlace());
            }

        }
    }

    /**
     * Method to collect all needed data from the database and write them to the intervallelist
     *
     * @param sort the string which will be set as "ORDER BY" in the sql statement
     */
    void fillIntervalList(final String sort) {
        // postValue delivers the rows on the main thread later, so getIntervals().getValue() may
        // still hold the previous list right after this call returns.
        notifyIntervals(prsWartDao.findAllOrderedByDate(sort, (int) app.getSystemInfo().getLoggedUserId(), filter));
        final StringBuilder filtertext = new StringBuilder();
        fillStandortFilterText(filtertext);
        fillMatFilterText(filtertext);
        notifyFilterText(filtertext.toString());
    }

    private void fillStandortFilterText(final StringBuilder filtertext) {
        // The place part is added only when a first-level place with a positive LfdNr is set.
        // Deeper levels that are missing are passed to getSubPlacesText as 0.
        if (filter.getPlace1() != null && filter.getPlace1().getLfdNr() > 0) {
            appendFilterText(filtertext, baseContext.getString(R.string.place) + ": " + placeHelper.getSubPlacesText(0,
                    filter.getPlace1() != null ? filter.getPlace1().getLfdNr() : 0,
                    filter.getPlace2() != null ? filter.getPlace2().getLfdNr() : 0,
                    filter.getPlace3() != null ? filter.getPlace3().getLfdNr() : 0,
                    filter.getPlace4() != null ? filter.getPlace4().getLfdNr() : 0,
                    filter.getPlace5() != null ? filter.getPlace5().getLfdNr() : 0,
                    filter.getPlace6() != null ? filter.getPlace6().getLfdNr() : 0,
                    filter.getPlace7() != null ? filter.getPlace7().getLfdNr() : 0));
        }
    }

    private void fillMatFilterText(final StringBuilder filtertext) {
        // For example, modules text M with an art named A and no typ yields the material label,
        // then ": M, A".
        if (filter.getModules() != null && !filter.getModules().isEmpty()) {
            final StringBuilder matFilter = new StringBuilder();
            matFilter.append(baseContext.getString(R.string.mat_hierarchy)).append(": ").append(filter.getModulesText());
            if (filter.getArt() != null && filter.getArt().getLfdNr() > 0) {
                matFilter.append(", ").append(filter.getArt().getBezeich());
            }
            if (filter.getTyp() != null && filter.getTyp().getLfdNr() > 0) {
                matFilter.append(", ").append(filter.getTyp().getBezeich());
            }
            appendFilterText(filtertext, matFilter.toString());
        }
    }

    /**
     * Empty parts are skipped, and the separator goes only between parts: appending "A" to ""
     * gives "A", then appending "B" gives "A, B".
     */
    private void appendFilterText(final StringBuilder masterFilterText, final String newFilterPart) {
        if (!newFilterPart.isEmpty()) {
            if (masterFilterText.length() > 0) {
                masterFilterText.append(", ");
            }
            masterFilterText.append(newFilterPart);
        }
    }

    public SearchableObjectInSearcher tryToFind(final Device deviceToTryFor) {
        if (deviceToTryFor != null) {
            // Returns the given device object itself as soon as one row's device id equals its
            // LfdNr; Objects.equals also handles boxed or null ids.
            for (final IntervalItem intervalItem : intervals.getValue()) {
                if (Objects.equals(intervalItem.getDeviceId(), deviceToTryFor.getLfdNr())) {
                    return deviceToTryFor;
                }
            }
        }
        return null;
    }

    public void notifyFilterText(final String text) {
        // Can be called from any thread. If several values are posted before the main thread runs,
        // only the latest one is delivered.
        filterText.postValue(text);
    }

    public MutableLiveData<String> getFilterText() {
        return filterText;
    }

    public IntervalsFilter getFilter() {
        return filter;
    }

    public MutableLiveData<List<IntervalItem>> getIntervals() {
        return intervals;
    }
    private void notifyIntervals(final List<IntervalItem> intervals) {
        this.intervals.postValue(intervals);
    }

}
