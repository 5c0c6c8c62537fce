package app.geometry;

/**
 * Serves as both point and vector. sum and difference return new objects. add2, subtract, divide,
 * scale, normalize and perpendicular change this instance and return it for chaining, so every
 * holder of a shared instance sees the change.
 */
public class Point2 {

    public double x, y;

    /**
     * Constructs a new Point2 object which behaves as a point in space in two dimensions
     *
     * @param x The point's coordinate in x
     * @param y The point's coordinate in y
     */
    public Point2(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Generates a new object from two given
     *
     * @param pointA The first Point2 object
     * @param pointB The second Point2 object
     *
     * @return A new Point2 object
     */
    public static Point2 sum(Point2 pointA, Point2 pointB) {
        return new Point2(pointA.x + pointB.x, pointA.y + pointB.y);
    }

    /**
     * Generates a new object from the difference between two others
     *
     * @param pointA The first Point2 object
     * @param pointB The second Point2 object
     *
     * @return A new Point2 object
     */
    public static Point2 difference(Point2 pointA, Point2 pointB) {
        return new Point2(pointA.x - pointB.x, pointA.y - pointB.y);
    }

    /**
     * Adds a new Point2 object to the current one
     *
     * @param other A Point2 object
     *
     * @return The resulting object
     */
    public Point2 add2(Point2 other) {
        x += other.x;
        y += other.y;
        return this;
    }

    /**
     * Subtracts a Point2 object from the current one
     *
     * @param other A Point2
     *
     * @return The resulting object
     */
    public Point2 subtract(Point2 other) {
        x -= other.x;
        y -= other.y;
        return this;
    }

    /**
     * Divides the object by a number n
     *
     * @param n A double number
     *
     * @return The resulting object
     */
    public Point2 divide(double n) {
        // Dividing by zero gives infinities or NaN rather than an exception.
        x /= n;
        y /= n;
        return this;
    }

    /**
     * Scales the object by a number n
     *
     * @param n A double number
     *
     * @return The resulting object
     */
    public Point2 scale(double n) {
        x *= n;
        y *= n;
        return this;
    }

    /**
     * Sets the object's norm to one, leaving its vector form
     *
     * @return The resulting object
     */
    public Point2 normalize() {
        // A zero vector becomes (NaN, NaN).
        double norm = Math.sqrt(x * x + y * y);
        x /= norm;
        y /= norm;
        return this;
    }

    /**
     * Sets a point perpendicular to the current one
     *
     * @param clockwise Sets the perpendicular vector from one side or the other
     *
     * @return The resulting object
     */
    public Point2 perpendicular(boolean clockwise) {
        // With clockwise true, (1,0) becomes (0,1); with false, (0,-1). _x keeps the old x because
        // x is overwritten first.
        double _x = x, _y = y;
        if (clockwise) {
            x = -_y;
        } else {
            x = _y;
            _x = -_x;
        }
        y = _x;
        return this;
    }

    /**
     * Calculate the signed distance between this point and a line
     *
     * @param line The line
     * @return The distance
     */
    public double signedDistance(Line line) {
        // Positive on the side where coefA*x + coefB*y + constant > 0. Dividing by the normal's
        // length turns the raw value into a distance. A line with both coefficients zero gives NaN
        // or infinity.
        return (line.coefA * x + line.coefB * y + line.constant) / Math.sqrt(line.coefA * line.coefA + line.coefB * line.coefB);
    }

    /**
     * Calculate the squared norm of the current point
     */
    public double lengthSquared() {
        return x * x + y * y;
    }

    /**
     * Calculate the absolute distance between the current point and other point
     */
    public double distance(Point2 other) {
        double x = this.x - other.x, y = this.y - other.y;
        return Math.sqrt(x * x + y * y);
    }

    /**
     * Calculate the distance between this point and a line
     *
     * @param line The line
     * @return The distance
     */
    public double distanceToLine(Line line) {
        return Math.abs(signedDistance(line));
    }

    /**
     * Calculate the slope angle of the point if transformed into a vector
     */
    public double angle() {
        // The range is -π to π; (0,0) gives 0.
        return Math.atan2(y, x);
    }

    /**
     * Calculate the dot product between the current point and other
     */
    public double dot(Point2 other) {
        return x * other.x + y * other.y;
    }

    /**
     * Calculate the cross product between the current point and other
     */
    public double cross(Point2 other) {
        // This is the z component of the 3D cross product. It is positive when other lies
        // counterclockwise of this, with y pointing up.
        return x * other.y - other.x * y;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Point2) {
            Point2 other = (Point2) o;
            // Coordinates within 1e-8 compare equal, so equality is not transitive: a equal to b
            // and b equal to c need not give a equal to c.
            return (Math.abs(x - other.x) < 1e-8 && Math.abs(y - other.y) < 1e-8);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }

}
