/*
 * Holds one shared set of limits for route and search requests, rejecting out-of-range input by
 * throwing AMapException or capping counts by clamping. Each check first reads its own enabled
 * flag and returns early when it is off, and each check also returns without error when its main
 * argument is null. The distance checks divide DistanceUtil.calculateDistance results by 1000
 * before comparing them with kilometre limits.
 */
package app.core;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.RouteSearch;

import java.util.List;

/**
 * 路线参数限制管理
 */
public class RouteLimits {
    /**
     * Volatile so the double-checked locking in getInstance never hands a partly built object to
     * another thread.
     */
    private static volatile RouteLimits instance;
    /**
     * 是否启用避让区域限制
     */
    boolean avoidAreaEnabled = true;
    /**
     * 是否启用关键字限制
     */
    boolean keywordEnabled = true;
    /**
     * 是否启用总距离限制
     */
    boolean totalDistanceEnabled = true;
    /**
     * 是否启用结果截断
     */
    boolean clampEnabled = true;
    /**
     * 是否启用端点距离限制
     */
    boolean endpointDistanceEnabled = true;
    /**
     * 是否启用途经点数量限制
     */
    boolean viaCountEnabled = true;
    /**
     * 是否启用路线距离限制
     */
    boolean routeDistanceEnabled = true;
    /**
     * 最大路线数量
     */
    int maxRouteCount = 25;
    /**
     * 最大关键字长度
     */
    int maxKeywordLength = 100;
    /**
     * 最大避让区域数量
     */
    int maxAvoidAreas = 100;
    /**
     * 最大路线距离（公里）
     */
    int maxRouteDistanceKm = 100;
    /**
     * 最大途经点数量
     */
    int maxViaPoints = 6;
    /**
     * 最大截断数值
     */
    int maxClampValue = 100;
    /**
     * 最大总距离（公里）
     */
    int maxTotalDistanceKm = 5000;
    /**
     * 最大端点距离（公里）
     */
    int maxEndpointDistanceKm = 1200;
    /**
     * 最大区域面积（平方米）
     */
    int maxAreaSize = 100000000;
    /**
     * 最大区域顶点数量
     */
    int maxAreaPoints = 16;

    /**
     * The second null check inside the lock stops two threads that both saw null from creating two
     * instances.
     */
    public static RouteLimits getInstance() {
        if (instance == null) {
            synchronized (RouteLimits.class) {
                if (instance == null) {
                    instance = new RouteLimits();
                }
            }
        }
        return instance;
    }

    /**
     * 检查途经点数量
     *
     * @param points 途经点列表
     * @throws AMapException 超过限制时抛出
     */
    public final void checkViaPointCount(List<LatLonPoint> points) throws AMapException {
        if (!viaCountEnabled) {
            return;
        }
        if (points == null) {
            return;
        }
        int count = points.size();
        // Only a count strictly above maxViaPoints fails: with the default 6, six via points pass
        // and seven throw.
        if (maxViaPoints < count) {
            throw new AMapException("\u9014\u7ecf\u70b9\u4e2a\u6570\u8d85\u9650");
        }
    }

    /**
     * 截断到最大值
     *
     * @param value 原始值
     * @return 截断后的值
     */
    public final int clampToMaxValue(int value) {
        if (!clampEnabled) {
            return value;
        }
        // With the default 100, an input of 150 returns 100; values at or below the limit,
        // including negatives, come back unchanged.
        int limit = maxClampValue;
        if (limit < value) {
            return limit;
        }
        return value;
    }

    /**
     * 截断到最大路线数
     *
     * @param value 原始值
     * @return 截断后的值
     */
    public final int clampToMaxRoutes(int value) {
        if (!clampEnabled) {
            return value;
        }
        // Shares clampEnabled with clampToMaxValue, so one flag turns off both caps; by default 30
        // becomes 25.
        int limit = maxRouteCount;
        if (limit < value) {
            return limit;
        }
        return value;
    }

    /**
     * 检查端点距离
     *
     * @param fromAndTo 起终点
     * @throws AMapException 超过限制时抛出
     */
    public final void checkEndpointDistance(RouteSearch.FromAndTo fromAndTo) throws AMapException {
        if (!endpointDistanceEnabled) {
            return;
        }
        if (fromAndTo != null && fromAndTo.getFrom() != null && fromAndTo.getTo() != null) {
            // Straight-line distance between the two endpoints only; with the default 1200, a
            // result of 1,500,000 gives 1500 and throws.
            double distance = DistanceUtil.calculateDistance(fromAndTo.getFrom(), fromAndTo.getTo()) / 1000.0;
            if (maxEndpointDistanceKm < distance) {
                throw new AMapException("\u8d77\u70b9\u7ec8\u70b9\u8ddd\u79bb\u8fc7\u957f");
            }
        }
    }

    /**
     * 检查路线距离
     *
     * @param fromAndTo 起终点
     * @throws AMapException 超过限制时抛出
     */
    public final void checkRouteDistance(RouteSearch.FromAndTo fromAndTo) throws AMapException {
        if (!routeDistanceEnabled) {
            return;
        }
        if (fromAndTo != null && fromAndTo.getFrom() != null && fromAndTo.getTo() != null) {
            // Same measure as checkEndpointDistance, but against the much smaller
            // maxRouteDistanceKm (100 by default).
            double distance = DistanceUtil.calculateDistance(fromAndTo.getFrom(), fromAndTo.getTo()) / 1000.0;
            if (maxRouteDistanceKm < distance) {
                throw new AMapException("\u8d77\u70b9\u7ec8\u70b9\u8ddd\u79bb\u8fc7\u957f");
            }
        }
    }

    /**
     * 检查总距离
     *
     * @param fromAndTo  起终点
     * @param viaPoints  途经点列表
     * @throws AMapException 超过限制时抛出
     */
    public final void checkTotalDistance(RouteSearch.FromAndTo fromAndTo, List<LatLonPoint> viaPoints) throws AMapException {
        if (!totalDistanceEnabled) {
            return;
        }
        if (fromAndTo == null || fromAndTo.getFrom() == null || fromAndTo.getTo() == null) {
            return;
        }
        double distance;
        // Without via points the total is the direct endpoint distance.
        if (viaPoints == null || viaPoints.size() == 0) {
            distance = DistanceUtil.calculateDistance(fromAndTo.getFrom(), fromAndTo.getTo());
        } else {
            LatLonPoint previous = fromAndTo.getFrom();
            LatLonPoint target = fromAndTo.getTo();
            double total = 0.0;
            // Sums each leg in list order, from the start to the first via point and then from via
            // point to via point; with two via points this gives three legs once the final leg
            // below is added.
            for (LatLonPoint point : viaPoints) {
                total += DistanceUtil.calculateDistance(previous, point);
                previous = point;
            }
            // The last leg runs from the final via point to the destination.
            total += DistanceUtil.calculateDistance(previous, target);
            distance = total;
        }
        double km = distance / 1000.0;
        if (maxTotalDistanceKm < km) {
            throw new AMapException("\u8d77\u70b9\u7ec8\u70b9\u8ddd\u79bb\u8fc7\u957f");
        }
    }

    /**
     * 检查避让区域
     *
     * @param areas 避让区域列表
     * @throws AMapException 超过限制时抛出
     */
    public final void checkAvoidAreas(List<List<LatLonPoint>> areas) throws AMapException {
        if (!avoidAreaEnabled) {
            return;
        }
        if (areas == null) {
            return;
        }
        // The number of areas is checked before any polygon is measured.
        int count = areas.size();
        if (maxAvoidAreas < count) {
            throw new AMapException("\u907f\u8ba9\u533a\u57df\u4e2a\u6570\u8d85\u9650");
        }
        for (List<LatLonPoint> area : areas) {
            double area_val = 0.0;
            // Areas with fewer than three points keep an area of 0 and so never fail the size
            // check.
            if (area != null && area.size() >= 3) {
                int size = area.size();
                int j = 0;
                for (int i = 0; i < size; i++) {
                    LatLonPoint latLonPoint = area.get(i);
                    j++;
                    // j equals i + 1, and the modulo wraps the last vertex back to the first so
                    // the polygon closes.
                    LatLonPoint point2 = area.get(j % size);
                    // 0.017453292519943295 is π/180, turning degrees into radians; multiplying
                    // longitude by the cosine of latitude shrinks east-west spans away from the
                    // equator, and both axes use the same 111319.49079327357 factor per degree.
                    double xOrig = (latLonPoint.getLongitude() * 111319.49079327357) * Math.cos(latLonPoint.getLatitude() * 0.017453292519943295);
                    double yOrig = latLonPoint.getLatitude() * 111319.49079327357;
                    double xNext = (point2.getLongitude() * 111319.49079327357) * Math.cos(point2.getLatitude() * 0.017453292519943295);
                    double yNext = point2.getLatitude() * 111319.49079327357;
                    // Shoelace sum: for projected points (0,0),(1,0),(1,1),(0,1) the terms are 0,
                    // 1, 1, 0, totalling 2.
                    area_val += (xOrig * yNext) - (xNext * yOrig);
                }
                // Halving gives the enclosed area (1 in the example), and abs removes the sign
                // that the vertex order sets.
                area_val = Math.abs(area_val / 2.0);
            }
            int areaSize = area.size();
            // A 17-point area fails under the default 16 even when its size is small.
            if (maxAreaPoints < areaSize) {
                throw new AMapException("\u907f\u8ba9\u533a\u57df\u70b9\u4e2a\u6570\u8d85\u9650");
            }
            if (maxAreaSize < area_val) {
                throw new AMapException("\u907f\u8ba9\u533a\u57df\u5927\u5c0f\u8d85\u9650");
            }
        }
    }

    /**
     * 检查关键字长度
     *
     * @param keyword 关键字
     * @throws AMapException 超过限制时抛出
     */
    public final void checkKeywordLength(String keyword) throws AMapException {
        // A null keyword is accepted before the flag is read; with the default 100, a
        // 101-character keyword throws and a 100-character one passes.
        if (keyword == null) {
            return;
        }
        if (!keywordEnabled) {
            return;
        }
        if (keyword.length() > maxKeywordLength) {
            throw new AMapException("\u5173\u952e\u5b57\u8fc7\u957f");
        }
    }
}
