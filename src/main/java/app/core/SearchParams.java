/*
 * Pairs a POI search query with the bound that limits it, as public mutable fields.
 */
package app.core;

import com.amap.api.services.poisearch.PoiSearch;

public final class SearchParams {
    public SearchParams(PoiSearch.Query query, PoiSearch.SearchBound bound) {
        this.query = query;
        this.bound = bound;
    }

    public PoiSearch.Query query;
    public PoiSearch.SearchBound bound;
}
