package app.geometry;

import java.util.Locale;

import app.data.PointSimplifier;

/**
 * coefA, coefB and constant are set once from the constructor's points. Reassigning start or end
 * does not update them.
 */
public class Segment extends Line {

    public Point2 start, end;

    /**
     * Constructs a new Segment object which behaves like a section of a line
     *
     * @param start Start point
     * @param end   End point
     */
    public Segment(Point2 start, Point2 end) {
        super(start, end);
        this.start = start;
        this.end = end;
    }

    /**
     * Get the shortest distance in a straight line from the specified point to this segment
     *
     * @param point A Point2 object
     * @return A double representing the distance
     */
    public double distanceTo(Point2 point) {
        // A negative dot means the point projects beyond that endpoint, so the nearer endpoint
        // gives the distance. Otherwise the perpendicular distance does.
        if (Point2.difference(end, start).dot(Point2.difference(point, start)) < 0
                || Point2.difference(start, end).dot(Point2.difference(point, end)) < 0) {
            return Math.min(point.distance(start), point.distance(end));
        }

        return point.distanceToLine(this);
    }

    /**
     * Gets the intersect point of a segment and an specified line. It is the same as
     * intersectSegment() but invoked from the Line class and with the parameters inverted
     *
     * @param line An object of the Line class
     * @return A Point2 object
     */
    @Override
    public Point2 intersect(Line line) {
        // Routing through intersectSegment makes every intersect call on a segment respect its
        // span, including Line.projectPoint.
        return line.intersectSegment(this);
    }

    /**
     * Tells whether a Point2 lies between this segment's endpoints or on one of them
     *
     * @param checked A Point2 object
     * @return A boolean representing the test's result
     */
    public boolean isOutsideSpan(Point2 checked) {
        // True when the point is within about 0.0032 of an endpoint (squared length under 1e-5) or
        // the two vectors point apart (dot ≤ 0). Collinearity is not checked.
        Point2 startToTop = Point2.difference(checked, start);
        Point2 endToTop = Point2.difference(checked, end);
        return (startToTop.lengthSquared() < 1e-5 || endToTop.lengthSquared() < 1e-5 || startToTop.dot(endToTop) <= 0);
    }

    /**
     * Return the closest Point2 in the span of the segment to a given point
     *
     * @param fromPoint A Point2 object
     * @return A Point2 object
     */
    public Point2 closestPoint(Point2 fromPoint) {
        // super.intersect skips the span check to get the unbounded foot. It is null only when
        // start equals end. Copying into a new point keeps the result from aliasing start or end.
        Point2 closestPoint = super.intersect(perpendicularThrough(fromPoint)),
                point = new Point2(0, 0);
        if (closestPoint == null) {
            return null;
        }
        point.x = closestPoint.x;
        point.y = closestPoint.y;
        // Out of span, the foot is replaced by the nearer endpoint; a tie goes to end.
        if (!PointSimplifier.isReflex(closestPoint, start, end)) {
            double abs_start = this.start.distance(closestPoint), abs_end = this.end.distance(closestPoint);
            if (abs_start < abs_end) {
                point.x = this.start.x;
                point.y = this.start.y;
            }
            if (abs_start >= abs_end) {
                point.x = this.end.x;
                point.y = this.end.y;
            }
        }

        return point;
    }

    /**
     * Gets the point the two segments intersect
     *
     * @param cut A Segment object
     * @return A Point2 object
     */
    @Override
    public Point2 intersectSegment(Segment cut) {
        // Each segment must straddle or touch the other's line. Collinear segments pass both tests
        // but get null from super.intersect, whose determinant is zero.
        double sign = (coefA * cut.start.x + coefB * cut.start.y + constant)
                * (coefA * cut.end.x + coefB * cut.end.y + constant);
        if (sign > 0) {
            return null;
        }

        sign = (cut.coefA * start.x + cut.coefB * start.y + cut.constant)
                * (cut.coefA * end.x + cut.coefB * end.y + cut.constant);
        if (sign > 0) {
            return null;
        }

        // super avoids Segment.intersect, which would repeat the straddle tests through the other
        // segment.
        return super.intersect(cut);
    }

    @Override
    public String toString() {
        //noinspection SpellCheckingInspection
        return String.format(Locale.US, "p1:%s->p2:%s", start.toString(), end.toString());
    }
}
