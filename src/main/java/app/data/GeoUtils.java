/*
 * Converts between latitude/longitude in degrees and a flat local frame in meters, measures
 * distance on the ellipsoid, and tests points against lists of latitude/longitude rectangles. A
 * Projection holds an origin, set by its two-argument constructor or by the first point passed to
 * a toLocal method. It derives meters-per-degree scales at that origin by measuring a
 * 0.0001-degree step with geodesicDistance, and every later conversion is a linear scaling of the
 * offset from the origin. metersToDegrees uses the same step measurement to turn a distance into
 * degree offsets.
 */
package app.data;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.asin;
import static java.lang.Math.atan;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.tan;

import app.geometry.Point2;

import java.util.Collection;

public class GeoUtils {
    /**
     * Each row is {north latitude, west longitude, south latitude, east longitude}, the order
     * inRect reads; isInChina needs the point inside at least one row.
     */
    private static double[][] includedRegions = {
            {49.2204, 79.4462, 42.8899, 96.3300},
            {54.1415, 109.6872, 39.3742, 135.0002},
            {42.8899, 73.1246, 29.5297, 124.143255},
            {29.5297, 82.9684, 26.7186, 97.0352},
            {29.5297, 97.0253, 20.414096, 124.367395},
            {20.414096, 107.975793, 17.871542, 111.744104}, //含海南
    };

    /**
     * Same row layout as includedRegions; a point inside any of these rectangles is rejected even
     * when an included rectangle also holds it.
     */
    private static double[][] excludedRegions = {
            {25.398623, 119.921265, 21.785006, 122.497559},
            {22.2840, 101.8652, 20.0988, 106.6650},
            {21.5422, 106.4525, 20.4878, 108.0510},
            {55.8175, 109.0323, 50.3257, 119.127},
            {55.8175, 127.4568, 49.5574, 137.0227},
            {44.8922, 131.2662, 42.5692, 137.0227}
    };

    public static class LatLng2 {
        public double lat;
        public double lon;

        public LatLng2(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
        }

        @Override
        public String toString() {
            return "(" + lat + "," + lon + ")";
        }
    }

    public static class LatLngAlt extends LatLng2 {
        public double height;

        public LatLngAlt(double lat, double lon, double height) {
            super(lat, lon);
            this.height = height;
        }

        @Override
        public String toString() {
            return "(" + lat + "," + lon + "," + height + ")";
        }

    }

    public static class Projection {
        /**
         * Null means unset: toGeo and toGeoPoint then return null, while toLocalXY and
         * toLocalPoint adopt their input as the origin.
         */
        private LatLng2 origin = null;
        /**
         * Both scales are measured once at the origin's latitude and applied unchanged to every
         * point, whatever its own latitude.
         */
        private double metersPerDegreeLat;
        private double metersPerDegreeLon;

        public Projection(){

        }

        public Projection(double originLat, double originLon) {
            setOrigin(new LatLng2(originLat, originLon));
        }

        /**
         * Inverse of toLocalXY: y meters map to latitude and x meters to longitude.
         */
        public LatLng2 toGeo(double x, double y) {
            if (origin == null) return null;
            var lat = y / metersPerDegreeLat + origin.lat;
            var lon = x / metersPerDegreeLon + origin.lon;
            return new LatLng2(lat, lon);
        }

        /**
         * The first call on an unset projection makes this point the origin and returns (0,0).
         */
        public Point2 toLocalXY(double lat, double lon) {
            if (origin == null) {
                setOrigin(new LatLng2(lat, lon));
                return new Point2(0,0);
            }
            double x = (lon - origin.lon) * metersPerDegreeLon;
            double y = (lat - origin.lat) * metersPerDegreeLat;
            return new Point2(x, y);
        }

        /**
         * Measures a 0.0001-degree step east and north of the origin and scales it up; at the
         * equator the east step is about 11.13 m, giving about 111,320 m per degree of longitude.
         */
        private void setOrigin(LatLng2 origin) {
            this.origin = origin;
            var lat0 = origin.lat;
            var lon0 = origin.lon;
            double dLon = 0.0001;
            double dLat = 0.0001;

            double metersLon = geodesicDistance(lat0, lon0, lat0, lon0 + dLon);
            double metersLat = geodesicDistance(lat0, lon0, lat0 + dLat, lon0);

            metersPerDegreeLon = metersLon / dLon;
            metersPerDegreeLat = metersLat / dLat;
        }

        /**
         * Points already converted stay relative to the old origin; the next toLocal call sets a
         * new one.
         */
        public void clearOrigin() {
            origin = null;
        }

        /**
         * Clears the output first; if the projection is unset, the first element becomes the
         * origin and maps to (0,0).
         */
        public void toLocalList(Collection<? extends LatLng2> gps_list, Collection<Point2> xy_list) {
            xy_list.clear();
            for (LatLng2 gps : gps_list) {
                xy_list.add(toLocalPoint(gps));
            }
        }

        /**
         * On an unset projection each added element is null, because toGeoPoint does not set an
         * origin.
         */
        public void toGeoList(Collection<Point2> xy_list, Collection<LatLng2> gps_list) {
            gps_list.clear();
            for (var pt : xy_list) {
                gps_list.add(toGeoPoint(pt));
            }
        }

        public LatLng2 toGeoPoint(Point2 pt) {
            if (origin == null) return null;
            var lat = pt.y / metersPerDegreeLat + origin.lat;
            var lon = pt.x / metersPerDegreeLon + origin.lon;
            return new LatLng2(lat, lon);
        }

        public Point2 toLocalPoint(LatLng2 gps) {
            if (origin == null) {
                setOrigin(gps);
                return new Point2(0,0);
            }
            double x = (gps.lon - origin.lon) * metersPerDegreeLon;
            double y = (gps.lat - origin.lat) * metersPerDegreeLat;
            return new Point2(x, y);
        }
        public boolean isUnset() {
            return origin == null;
        }
    }

    /**
     * Returns degree offsets, not a position: lat holds the latitude change and lon the longitude
     * change spanning metres at xy. At the equator 100 m gives about 100 / 11.13 * 0.0001 ≈
     * 0.000898 degrees of longitude.
     */
    public static LatLng2 metersToDegrees(LatLng2 xy, float metres) {
        double dLon = 0.0001; // 单位度
        double dLat = 0.0001; // 单位度

        double newPointDistanceLon = geodesicDistance(xy.lat, xy.lon, xy.lat, xy.lon + dLon);
        double newPointDistanceLat = geodesicDistance(xy.lat, xy.lon, xy.lat + dLat, xy.lon);

        double deltaLon = metres / newPointDistanceLon * dLon;
        double deltaLat = metres / newPointDistanceLat * dLat;

        return new LatLng2(deltaLat, deltaLon);
    }


    // Vincenty distance on the WGS-84 ellipsoid, 0 when the iteration does not converge
    public static double geodesicDistance(double lat1, double lon1, double lat2, double lon2) {
        final double a = 6378137.0;      // 半长轴 (米)
        final double f = 1 / 298.257223563;  // 扁率
        final double b = (1 - f) * a;    // 半短轴 (米)

        double L = toRadians(lon2 - lon1);
        double U1 = atan((1 - f) * tan(toRadians(lat1)));
        double U2 = atan((1 - f) * tan(toRadians(lat2)));

        double sinU1 = sin(U1);
        double cosU1 = cos(U1);
        double sinU2 = sin(U2);
        double cosU2 = cos(U2);

        double lambda = L;
        // Starting lambdaPrev at 2π forces the first pass; because iterations is decremented
        // before each pass, at most 19 updates run before the loop gives up.
        double lambdaPrev = 2 * PI;
        double sinLambda, cosLambda, sinSigma = 0, cosSigma = 0, sigma = 0, sinAlpha, cos2Alpha = 0, cos2SigmaM = 0;
        int iterations = 20;

        while (abs(lambda - lambdaPrev) > 1e-12) {
            if (--iterations <= 0) break;
            lambdaPrev = lambda;
            sinLambda = sin(lambda);
            cosLambda = cos(lambda);

            sinSigma = sqrt((cosU2 * sinLambda) * (cosU2 * sinLambda)
                    + (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda)
                    * (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda));
            // A zero sinSigma, as for coincident points, ends the calculation with distance 0.
            if (sinSigma == 0) return 0;

            cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
            sigma = atan2(sinSigma, cosSigma);
            double alpha = asin(cosU1 * cosU2 * sinLambda / sinSigma);
            sinAlpha = sin(alpha);
            cos2Alpha = cos(alpha) * cos(alpha);
            cos2SigmaM = cosSigma - 2 * sinU1 * sinU2 / cos2Alpha;

            double C = f / 16 * cos2Alpha * (4 + f * (4 - 3 * cos2Alpha));
            lambda = L + (1 - C) * f * sinAlpha
                    * (sigma + C * sinSigma * (cos2SigmaM + C * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
        }

        // iterations reaches 0 only when the pass limit ended the loop, not when lambda converged.
        if (iterations == 0) return 0;

        // u² comes from the second eccentricity; A and B are the series coefficients that correct
        // the angular distance.
        double uSquared = cos2Alpha * (a * a - b * b) / (b * b);
        double A = 1 + uSquared / 16384 *
                (4096 + uSquared * (-768 + uSquared * (320 - 175 * uSquared)));
        double B = uSquared / 1024 *
                (256 + uSquared * (-128 + uSquared * (74 - 47 * uSquared)));
        double deltaSigma = B * sinSigma *
                (cos2SigmaM + B / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM) -
                        (B / 6) * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) *
                                (-3 + 4 * cos2SigmaM * cos2SigmaM)));

        double s = b * A * (sigma - deltaSigma);
        return s;
    }

    private static double toRadians(double degrees) {
        return degrees * PI / 180;
    }

    //判断区域
    private static boolean inRect(double[] rc, double lat, double lon) {
        // Comparisons are strict, so a point exactly on an edge counts as outside.
        return (lat < rc[0] && lat > rc[2] && lon > rc[1] && lon < rc[3]);
    }

    /**
     * Only the first included rectangle holding the point is used, then every excluded rectangle
     * is checked. Example: (39.9, 116.4) is below the first row's southern bound 42.8899 but fits
     * the second row, and no excluded row holds it, so the result is true.
     */
    public static boolean isInChina(double lat, double lon) {
        for (var included : includedRegions) {
            if (inRect(included, lat, lon)) {
                for (var excluded : excludedRegions) {
                    if (inRect(excluded, lat, lon)) return false;
                }
                return true;
            }
        }
        return false;
    }
}
