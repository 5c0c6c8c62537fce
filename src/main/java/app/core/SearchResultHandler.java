/*
 * Delivers results from the AMap search SDK to their listeners on the main thread. Each Message
 * names the search family in arg1 and the callback or result code in what; obj carries either a
 * bare listener or one of the holder classes pairing a listener with its result, and other results
 * and codes travel in the Message bundle under "result" and "errorCode" or in arg2. One shared
 * handler from getInstance serves every search, and an exception during dispatch is reported
 * rather than reaching the looper.
 */
package app.core;

import android.os.BaseBundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.amap.api.services.busline.BusLineResult;
import com.amap.api.services.busline.BusLineSearch;
import com.amap.api.services.busline.BusStationResult;
import com.amap.api.services.busline.BusStationSearch;
import com.amap.api.services.cloud.CloudItemDetail;
import com.amap.api.services.cloud.CloudResult;
import com.amap.api.services.cloud.CloudSearch;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.district.DistrictResult;
import com.amap.api.services.district.DistrictSearch;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.nearby.NearbySearch;
import com.amap.api.services.nearby.NearbySearchResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DistanceResult;
import com.amap.api.services.route.DistanceSearch;
import com.amap.api.services.route.DriveRoutePlanResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.TruckRouteRestult;
import com.amap.api.services.route.WalkRouteResult;
import com.amap.api.services.routepoisearch.RoutePOISearch;
import com.amap.api.services.routepoisearch.RoutePOISearchResult;
import com.amap.api.services.share.ShareSearch;
import com.amap.api.services.weather.LocalWeatherForecastResult;
import com.amap.api.services.weather.LocalWeatherLiveResult;
import com.amap.api.services.weather.WeatherSearch;

import java.util.List;

public final class SearchResultHandler extends Handler {
    /**
     * Created on the first getInstance call and never cleared, so all senders share one handler.
     */
    private static SearchResultHandler instance;

    /**
     * Pairs a bus line listener with its result so one Message.obj carries both; case 3 reads it
     * and passes the result only when what is 1000.
     */
    public static final class BusLineHolder {
        public BusLineSearch.OnBusLineSearchListener listener;
        public BusLineResult result;
    }

    /**
     * Read in case 7 under the same rule as BusLineHolder: the result is passed only when what is
     * 1000.
     */
    public static final class BusStationHolder {
        public BusStationSearch.OnBusStationSearchListener listener;
        public BusStationResult result;
    }

    /**
     * PoiItemHolder and PoiResultHolder share the POI listener type and differ only in the result;
     * in case 6, what 602 or 600 decides which cast is made.
     */
    public static final class PoiItemHolder {
        public PoiSearch.OnPoiSearchListener listener;
        public PoiItem result;
    }

    public static final class PoiResultHolder {
        public PoiSearch.OnPoiSearchListener listener;
        public PoiResult result;
    }

    /**
     * Geocode holders are read in case 2: what 200 expects a GeocodeHolder and 201 a
     * RegeocodeHolder, with the code taken from arg2.
     */
    public static final class GeocodeHolder {
        public GeocodeSearch.OnGeocodeSearchListener listener;
        public GeocodeResult result;
    }

    public static final class RegeocodeHolder {
        public GeocodeSearch.OnGeocodeSearchListener listener;
        public RegeocodeResult result;
    }

    /**
     * Holds a list of listeners rather than one; case 9 calls every listener with the same result.
     */
    public static final class NearbyResultHolder {
        public List<NearbySearch.NearbyListener> listeners;
        public NearbySearchResult result;
    }

    /**
     * Cloud holders are read in case 12: what 700 expects a CloudResultHolder and 701 a
     * CloudItemHolder, with the code from arg2.
     */
    public static final class CloudResultHolder {
        public CloudSearch.OnCloudSearchListener listener;
        public CloudResult result;
    }

    public static final class CloudItemHolder {
        public CloudSearch.OnCloudSearchListener listener;
        public CloudItemDetail result;
    }

    /**
     * Weather holders are read in case 13: what 1301 expects the live holder and 1302 the forecast
     * holder.
     */
    public static final class WeatherLiveHolder {
        public WeatherSearch.OnWeatherSearchListener listener;
        public LocalWeatherLiveResult result;
    }

    public static final class WeatherForecastHolder {
        public WeatherSearch.OnWeatherSearchListener listener;
        public LocalWeatherForecastResult result;
    }

    /**
     * Read in case 14; the code comes from the bundle's errorCode, not from this holder.
     */
    public static final class RoutePoiHolder {
        public RoutePOISearch.OnRoutePOISearchListener listener;
        public RoutePOISearchResult result;
    }

    /**
     * Handler() binds to the calling thread's Looper; getInstance uses this form only when that
     * thread is the main thread.
     */
    SearchResultHandler() {
    }

    /**
     * Used when getInstance runs on a thread with no looper or a non-main looper, binding the
     * handler explicitly to the main looper.
     */
    private SearchResultHandler(Looper looper) {
        super(looper);
    }

    /**
     * Both branches yield a handler on the main looper, so handleMessage always runs on the main
     * thread no matter which thread first asked for the instance.
     */
    public static synchronized SearchResultHandler getInstance() {
        SearchResultHandler searchResultHandler;
        synchronized (SearchResultHandler.class) {
            if (instance == null) {
                // Looper.myLooper() is null on a plain worker thread, where the no-argument
                // Handler constructor would throw, so that case also takes the main-looper path.
                if (Looper.myLooper() == null || Looper.myLooper() != Looper.getMainLooper()) {
                    instance = new SearchResultHandler(Looper.getMainLooper());
                } else {
                    instance = new SearchResultHandler();
                }
            }
            searchResultHandler = instance;
        }
        return searchResultHandler;
    }

    /**
     * Dispatches first on arg1, the search family, then on what; an obj of the wrong type raises
     * ClassCastException, which the catch below reports, and unknown arg1 or what values fall
     * through without a call.
     */
    @Override
    public final void handleMessage(Message msg) {
        try {
            switch (msg.arg1) {
                case 1:
                    // Route results carry a bare listener in obj, with the parcelable result and
                    // the errorCode in the bundle; msg.what selects the callback, for example 100
                    // bus, 101 drive, 102 walk and 103 ride.
                    RouteSearch.OnRouteSearchListener onRouteSearchListener = (RouteSearch.OnRouteSearchListener) msg.obj;
                    if (onRouteSearchListener != null) {
                        BaseBundle data;
                        if (msg.what == 100) {
                            data = msg.getData();
                            if (data != null) {
                                onRouteSearchListener.onBusRouteSearched((BusRouteResult) msg.getData().getParcelable("result"), data.getInt("errorCode"));
                            }
                        } else if (msg.what == 101) {
                            data = msg.getData();
                            if (data != null) {
                                onRouteSearchListener.onDriveRouteSearched((DriveRouteResult) msg.getData().getParcelable("result"), data.getInt("errorCode"));
                            }
                        } else if (msg.what == 102) {
                            data = msg.getData();
                            if (data != null) {
                                onRouteSearchListener.onWalkRouteSearched((WalkRouteResult) msg.getData().getParcelable("result"), data.getInt("errorCode"));
                            }
                        } else if (msg.what == 103) {
                            data = msg.getData();
                            if (data != null) {
                                onRouteSearchListener.onRideRouteSearched((RideRouteResult) msg.getData().getParcelable("result"), data.getInt("errorCode"));
                            }
                        } else if (msg.what == 104) {
                            data = msg.getData();
                            if (data != null) {
                                onRouteSearchListener.onRideRouteSearched((RideRouteResult) msg.getData().getParcelable("result"), data.getInt("errorCode"));
                            }
                        }
                    }
                    return;
                case 2:
                    // Geocoding passes the code in arg2; a missing holder or listener skips the
                    // call.
                    if (msg.what == 201) {
                        RegeocodeHolder holder = (RegeocodeHolder) msg.obj;
                        if (holder != null && holder.listener != null) {
                            holder.listener.onRegeocodeSearched(holder.result, msg.arg2);
                        }
                    } else if (msg.what == 200) {
                        GeocodeHolder holder2 = (GeocodeHolder) msg.obj;
                        if (!(holder2 == null || holder2.listener == null)) {
                            holder2.listener.onGeocodeSearched(holder2.result, msg.arg2);
                        }
                    }
                    return;
                case 3:
                    BusLineHolder breturnval = (BusLineHolder) msg.obj;
                    if (!(breturnval == null || breturnval.listener == null)) {
                        // what doubles as the code argument: the stored result is passed only when
                        // what is 1000, and any other value gives the listener null together with
                        // that value.
                        breturnval.listener.onBusLineSearched(msg.what == 1000 ? breturnval.result : null, msg.what);
                    }
                    return;
                case 4:
                    DistrictSearch.OnDistrictSearchListener onDistrictSearchListener = (DistrictSearch.OnDistrictSearchListener) msg.obj;
                    if (onDistrictSearchListener != null) {
                        // District results have no code argument; only the parcelable from the
                        // bundle is passed.
                        onDistrictSearchListener.onDistrictSearched((DistrictResult) msg.getData().getParcelable("result"));
                    }
                    return;
                case 5:
                    Inputtips.InputtipsListener inputtipsListener = (Inputtips.InputtipsListener) msg.obj;
                    if (inputtipsListener != null) {
                        // The tip list is read from the bundle only when what is 1000; otherwise
                        // null is passed with what as the code.
                        inputtipsListener.onGetInputtips(msg.what == 1000 ? msg.getData().getParcelableArrayList("result") : null, msg.what);
                    }
                    return;
                case 6:
                    // 600 pairs with PoiResultHolder and 602 with PoiItemHolder; both read the
                    // code from the bundle's errorCode, and a null bundle skips the call.
                    if (msg.what == 600) {
                        PoiResultHolder holder3 = (PoiResultHolder) msg.obj;
                        if (holder3 != null && holder3.listener != null) {
                            BaseBundle bundle = msg.getData();
                            if (bundle != null) {
                                holder3.listener.onPoiSearched(holder3.result, bundle.getInt("errorCode"));
                            }
                        }
                    } else if (msg.what == 602) {
                        PoiItemHolder holder4 = (PoiItemHolder) msg.obj;
                        if (holder4 != null) {
                            PoiSearch.OnPoiSearchListener listener = holder4.listener;
                            BaseBundle bundle2 = msg.getData();
                            if (bundle2 != null) {
                                listener.onPoiItemSearched(holder4.result, bundle2.getInt("errorCode"));
                            }
                        }
                    }
                    return;
                case 7:
                    BusStationHolder breturnval2 = (BusStationHolder) msg.obj;
                    if (breturnval2 != null && breturnval2.listener != null) {
                        // Same rule as case 3: the result reaches the listener only when what is
                        // 1000.
                        breturnval2.listener.onBusStationSearched(msg.what == 1000 ? breturnval2.result : null, msg.what);
                    }
                    return;
                case 8:
                    List<NearbySearch.NearbyListener> list = (List) msg.obj;
                    // A null or empty list notifies nobody; otherwise every listener is called in
                    // list order with what as its code.
                    if (list != null && list.size() != 0) {
                        for (NearbySearch.NearbyListener nearbyListener : list) {
                            nearbyListener.onUserInfoCleared(msg.what);
                        }
                    }
                    return;
                case 9:
                    NearbyResultHolder holder5 = (NearbyResultHolder) msg.obj;
                    if (holder5 != null && holder5.listeners != null && holder5.listeners.size() != 0) {
                        NearbySearchResult mResult = null;
                        // The result is shared by all listeners but only when what is 1000; for
                        // any other what each listener gets null.
                        if (msg.what == 1000) {
                            mResult = holder5.result;
                        }
                        for (NearbySearch.NearbyListener listener : holder5.listeners) {
                            listener.onNearbyInfoSearched(mResult, msg.what);
                        }
                    }
                    return;
                case 10:
                    List<NearbySearch.NearbyListener> list2 = (List) msg.obj;
                    // Upload notifications carry only the code in what, sent to each listener in
                    // list order.
                    if (list2 != null && list2.size() != 0) {
                        for (NearbySearch.NearbyListener nearbyListener2 : list2) {
                            nearbyListener2.onNearbyInfoUploaded(msg.what);
                        }
                    }
                    return;
                case 11:
                    // Share results put the code in arg2 and the URL in the bundle under
                    // shareurlkey; Bundle.getString returns null when that key is absent.
                    int errorCode = msg.arg2;
                    ShareSearch.OnShareSearchListener shareListener = (ShareSearch.OnShareSearchListener) msg.obj;
                    String shareUrl = msg.getData().getString("shareurlkey");
                    if (shareListener == null) {
                        return;
                    }
                    // what picks the callback: 1100 POI, 1101 location, 1102 navigation, 1103 bus
                    // route, 1104 driving route and 1105 walking route; other values call nothing.
                    if (msg.what == 1100) {
                        shareListener.onPoiShareUrlSearched(shareUrl, errorCode);
                        return;
                    } else if (msg.what == 1102) {
                        shareListener.onNaviShareUrlSearched(shareUrl, errorCode);
                        return;
                    } else if (msg.what == 1101) {
                        shareListener.onLocationShareUrlSearched(shareUrl, errorCode);
                        return;
                    } else if (msg.what == 1103) {
                        shareListener.onBusRouteShareUrlSearched(shareUrl, errorCode);
                        return;
                    } else if (msg.what == 1104) {
                        shareListener.onDrivingRouteShareUrlSearched(shareUrl, errorCode);
                        return;
                    } else if (msg.what == 1105) {
                        shareListener.onWalkRouteShareUrlSearched(shareUrl, errorCode);
                        return;
                    } else {
                        return;
                    }
                case 12:
                    // Cloud searches: 700 reads a CloudResultHolder and 701 a CloudItemHolder,
                    // both with the code from arg2.
                    if (msg.what == 700) {
                        CloudResultHolder breturnval3 = (CloudResultHolder) msg.obj;
                        if (breturnval3 != null) {
                            breturnval3.listener.onCloudSearched(breturnval3.result, msg.arg2);
                        }
                    } else if (msg.what == 701) {
                        CloudItemHolder breturnval4 = (CloudItemHolder) msg.obj;
                        if (breturnval4 != null) {
                            breturnval4.listener.onCloudItemDetailSearched(breturnval4.result, msg.arg2);
                        }
                    }
                    return;
                case 13:
                    // Each weather holder gets its code from the bundle's errorCode; a missing
                    // holder, listener or bundle skips the call.
                    if (msg.what == 1301) {
                        WeatherLiveHolder holder6 = (WeatherLiveHolder) msg.obj;
                        if (holder6 != null && holder6.listener != null) {
                            BaseBundle data2 = msg.getData();
                            if (data2 != null) {
                                holder6.listener.onWeatherLiveSearched(holder6.result, data2.getInt("errorCode"));
                            }
                        }
                    } else if (msg.what == 1302) {
                        WeatherForecastHolder holder7 = (WeatherForecastHolder) msg.obj;
                        if (holder7 != null && holder7.listener != null) {
                            BaseBundle data3 = msg.getData();
                            if (data3 != null) {
                                holder7.listener.onWeatherForecastSearched(holder7.result, data3.getInt("errorCode"));
                            }
                        }
                    }
                    return;
                case 14:
                    // Route POI results: the holder supplies listener and result, and the bundle
                    // supplies errorCode.
                    RoutePoiHolder holder8 = (RoutePoiHolder) msg.obj;
                    if (holder8 != null && holder8.listener != null) {
                        BaseBundle data4 = msg.getData();
                        if (data4 != null) {
                            holder8.listener.onRoutePoiSearched(holder8.result, data4.getInt("errorCode"));
                            return;
                        }
                        return;
                    }
                    return;
                // No case handles arg1 15, so it falls to default like any unknown value.
                case 16:
                    DistanceSearch.OnDistanceSearchListener distanceListener = (DistanceSearch.OnDistanceSearchListener) msg.obj;
                    // Distance results are delivered only for what 400, with both result and code
                    // taken from the bundle.
                    if (distanceListener != null && msg.what == 400) {
                        BaseBundle data5 = msg.getData();
                        if (data5 != null) {
                            distanceListener.onDistanceSearched((DistanceResult) msg.getData().getParcelable("result"), data5.getInt("errorCode"));
                        }
                    }
                    return;
                case 17:
                    RouteSearch.OnTruckRouteSearchListener truckListener = (RouteSearch.OnTruckRouteSearchListener) msg.obj;
                    // Truck routes use their own listener type under arg1 17 and are delivered
                    // only for what 104.
                    if (truckListener != null && msg.what == 104) {
                        BaseBundle data6 = msg.getData();
                        if (data6 != null) {
                            truckListener.onTruckRouteSearched((TruckRouteRestult) msg.getData().getParcelable("result"), data6.getInt("errorCode"));
                        }
                    }
                    return;
                case 18:
                    RouteSearch.OnRoutePlanSearchListener onRoutePlanSearchListener = (RouteSearch.OnRoutePlanSearchListener) msg.obj;
                    // Route plan results are delivered only for what 105 under arg1 18, again with
                    // result and code from the bundle.
                    if (onRoutePlanSearchListener != null && msg.what == 105) {
                        BaseBundle data7 = msg.getData();
                        if (data7 != null) {
                            onRoutePlanSearchListener.onDriveRoutePlanSearched((DriveRoutePlanResult) msg.getData().getParcelable("result"), data7.getInt("errorCode"));
                        }
                    }
                    return;
                default:
                    return;
            }
        } catch (Throwable e) {
            // Catching Throwable keeps a failed cast or a throwing listener from propagating out
            // of the handler into the looper; the error goes to DistanceUtil.reportError with
            // fixed tags.
            DistanceUtil.reportError(e, "MessageHandler", "handleMessage");
        }
    }
}
