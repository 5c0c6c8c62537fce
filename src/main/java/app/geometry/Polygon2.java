/*
 * Stores a polygon as an ordered vertex array, closing it by pairing the last vertex with the
 * first, and computes its unsigned area, a cached winding order and an even-odd containment test.
 */
package app.geometry;

import java.util.List;

public class Polygon2 {

    // 0 -> undetermined, 1 -> clockwise, 2 -> counterclockwise, cache
    private int orientation;

    public Point2[] vertices;

    public Polygon2(List<Point2> vertices) {
        orientation = 0;
        this.vertices = new Point2[vertices.size()];
        int ptr = 0;
        for (Point2 point : vertices) {
            this.vertices[ptr] = point;
            ptr++;
        }
    }

    /**
     * Shoelace sum: for the square (0,0),(1,0),(1,1),(0,1) the terms total 2, giving area 1; an
     * empty array fails on vertices[-1].
     */
    public double area() {
        double area = 0;

        Point2 lastV = vertices[vertices.length - 1];
        for (Point2 vertex : vertices) {
            area += lastV.x * vertex.y - vertex.x * lastV.y;
            lastV = vertex;
        }

        return Math.abs(area) / 2;
    }

    /**
     * A positive sum of (x2-x1)(y2+y1) caches 1 and a negative one caches 2, so that square sums
     * to -2 and gives 2; a zero sum stays 0 and is recomputed on every call.
     */
    public int windingOrder() {
        if (orientation > 0) {
            return orientation;
        }

        Point2 lastV = vertices[vertices.length - 1];
        double area = 0;
        for (Point2 vertex : vertices) {
            area += (vertex.x - lastV.x) * (vertex.y + lastV.y);
            lastV = vertex;
        }

        if (area > 0) orientation = 1;
        else if (area < 0) orientation = 2;

        return orientation;
    }

    /**
     * Each edge that straddles testPoint.y and crosses it left of the point flips result, so an
     * odd count means inside.
     */
    public boolean contains(Point2 testPoint) {

        Point2 lastV = vertices[vertices.length - 1];
        boolean result = false;
        for (Point2 v : vertices) {
            if (v.y < testPoint.y && lastV.y >= testPoint.y || lastV.y < testPoint.y && v.y >= testPoint.y)
                if (v.x <= testPoint.x || lastV.x <= testPoint.x)
                    result ^= v.x + (testPoint.y - v.y) / (lastV.y - v.y) * (lastV.x - v.x) < testPoint.x;
            lastV = v;
        }
        return result;
    }

}
