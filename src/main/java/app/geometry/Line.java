package app.geometry;

/**
 * Stores the line as coefA*x + coefB*y + constant = 0. The coefficients are not normalized, so
 * only their ratios matter.
 */
public class Line {

    public double coefA, coefB, constant;

    /**
     * Constructs a new Line object which behaves like a line in space
     *
     * @param coefA    coefficient A
     * @param coefB    coefficient B
     * @param constant constant added to the equation
     */
    public Line(double coefA, double coefB, double constant) {
        this.coefA = coefA;
        this.coefB = coefB;
        this.constant = constant;
    }

    /**
     * Constructs a new Line object which behaves like a line in space
     *
     * @param q The angle of the line
     * @param p A point in the line
     */
    public Line(double q, Point2 p) {
        // (sin q, -cos q) is normal to the direction (cos q, sin q). The constant is chosen so
        // that p satisfies the equation.
        coefA = Math.sin(q);
        coefB = -Math.cos(q);
        constant = -(coefA * p.x + coefB * p.y);
    }

    /**
     * Constructs a new Line object which behaves like a line in space
     *
     * @param p First point
     * @param q Second point
     */
    public Line(Point2 p, Point2 q) {
        // Example: p=(0,0) and q=(1,1) give 1, -1, 0, that is x - y = 0. Equal points give 0, 0,
        // 0.
        coefA = q.y - p.y;
        coefB = p.x - q.x;
        constant = q.x * p.y - p.x * q.y;
    }

    /**
     * Get the intersect point for a couple of lines
     *
     * @param line An object of the Line class
     * @return A Point2 object
     */
    public Point2 intersect(Line line) {
        // Cramer's rule. Only an exact zero counts as parallel, so coincident lines also return
        // null, and nearly parallel lines give very distant points.
        double determinant = coefA * line.coefB - line.coefA * coefB;
        if (determinant == 0) {
            // Parallel lines
            return null;
        }

        double xIntercept = coefB * line.constant - line.coefB * constant;
        double yIntercept = line.coefA * constant - coefA * line.constant;

        return new Point2(xIntercept / determinant, yIntercept / determinant);
    }

    /**
     * Get a parallel line for a point from a known line
     *
     * @param throughPoint A Point2 object
     * @return An object of the Line class
     */
    public Line parallelThrough(Point2 throughPoint) {
        // Keeps the same normal, so only the constant changes.
        return new Line(coefA, coefB, -(coefA * throughPoint.x + coefB * throughPoint.y));
    }

    /**
     * Get the intersect point of this line with a segment
     *
     * @param segment A Segment object
     * @return A Point2 object
     */
    public Point2 intersectSegment(Segment segment) {
        // A positive product means both endpoints lie strictly on one side. Zero, an endpoint on
        // the line, still counts as a hit.
        double sign = (coefA * segment.start.x + coefB * segment.start.y + constant)
                * (coefA * segment.end.x + coefB * segment.end.y + constant);
        if (sign > 0) {
            return null;
        }
        return intersect(segment);
    }

    /**
     * Get the perpendicular line for a specified point
     *
     * @param throughPoint A Point2 object
     * @return An object of the Line class
     */
    public Line perpendicularThrough(Point2 throughPoint) {
        // (coefB, -coefA) is this line's direction, used here as the normal. The constant makes
        // throughPoint lie on the result.
        return new Line(coefB, -coefA, -coefB * throughPoint.x + coefA * throughPoint.y);
    }

    /**
     * Get the point projected in this line
     *
     * @param p A Point2 object
     * @return A Point2 object
     */
    public Point2 projectPoint(Point2 p) {
        // On a Segment, intersect is overridden, so the result is null when the foot falls outside
        // the segment's span.
        return intersect(perpendicularThrough(p));
    }
}
