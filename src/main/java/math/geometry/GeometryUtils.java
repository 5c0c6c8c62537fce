package math.geometry;

/**
 * Plane geometry helpers: Euclidean distance through Math.hypot, linear interpolation, and the
 * distance from a pivot to the farthest corner of a rectangle.
 */
public final class GeometryUtils {
    public static float distance(float x1, float y1, float x2, float y2) {
        final float dx = x2 - x1;
        float dy = y2 - y1;
        // dy is reused to hold the hypotenuse; for example, (0,0) to (3,4) gives 5.
        dy = (float) Math.hypot(dx, dy);
        return dy;
    }

    public static float lerp(float a, float b, float t) {
        // t = 0 gives a and t = 1 gives b; with a = 0, b = 8 and t = 0.25 the result is 2. Values
        // of t outside 0 to 1 extrapolate.
        return (1.0F - t) * a + t * b;
    }

    // Returns the largest of the four values.
    private static float maxWithEdgeFlags(float point0ToPoint1, float point1ToPoint2, float point2ToPoint3, float point3ToPoint1) {
        float ret;
        // Because the comparisons are strict, ties go to a later argument, which yields the same
        // value either way.
        if (point0ToPoint1 > point1ToPoint2 && point0ToPoint1 > point2ToPoint3 && point0ToPoint1 > point3ToPoint1) {
            ret = point0ToPoint1;
        } else if (point1ToPoint2 > point2ToPoint3 && point1ToPoint2 > point3ToPoint1) {
            ret = point1ToPoint2;
        } else if (point2ToPoint3 > point3ToPoint1) {
            ret = point2ToPoint3;
        } else {
            ret = point3ToPoint1;
        }

        return ret;
    }

    /**
     * For pivot (0,0) and rectangle left 1, top 1, right 4, bottom 5, the corner distances are
     * about 1.41, 4.12, 6.40 and 5.10, so the result is 6.40, the distance to the right-bottom
     * corner.
     */
    public static float maxCornerDistance(float pivotX, float pivotY, float left, float top, float right, float bottom) {
        final float toLeftTop = GeometryUtils.distance(pivotX, pivotY, left, top);
        final float toRightTop = GeometryUtils.distance(pivotX, pivotY, right, top);
        final float toRightBottom = GeometryUtils.distance(pivotX, pivotY, right, bottom);
        return GeometryUtils.maxWithEdgeFlags(toLeftTop, toRightTop, toRightBottom, GeometryUtils.distance(pivotX, pivotY, left, bottom));
    }
}
