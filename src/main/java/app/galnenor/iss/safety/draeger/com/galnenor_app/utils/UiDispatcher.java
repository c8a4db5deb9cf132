/*
 * Callback contract for handing a list of search results to a receiver.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SearchableObjectInSearcher;

import java.util.List;

public interface UiDispatcher {
    void dispatchSearchResult(List<SearchableObjectInSearcher> searchResult);
}
