/*
 * Geometry helpers on point lists: offsetting a closed polygon, testing vertex angles and
 * self-intersection, and choosing which point indices to keep within a distance tolerance.
 * Offsetting first builds unit edge directions with computeEdges, then shifts each vertex along
 * the difference of its incoming and outgoing units. simplifyIndices repeatedly asks
 * findFarthestIndex for a split point inside each span between kept indices.
 */
package app.data;

import app.geometry.Line;
import app.geometry.Point2;
import app.geometry.Segment;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class PointSimplifier {
    public static List<Point2> offsetPolygon(double offset, List<Point2> vertices) {
        List<Point2> offsetVertices = new ArrayList<>();
        List<Point2> edgeUnits = computeEdges(vertices);
        // Starts from the last unit, the edge entering vertex 0, so each vertex pairs its incoming
        // and outgoing directions.
        Point2 prevUnit = edgeUnits.get(edgeUnits.size() - 1);
        for (int i = 0; i < vertices.size(); ++i) {
            Point2 unit = edgeUnits.get(i);
            Point2 edgeNormal = Point2.difference(unit, prevUnit);
            // When the two edges are parallel the cross value is zero and t is not finite.
            double t = offset / prevUnit.cross(unit);
            Point2 vertex = vertices.get(i);
            offsetVertices.add(edgeNormal.scale(t).add2(vertex));
            prevUnit = unit;
        }
        return offsetVertices;
    }
    private static Integer findFarthestIndex(List<Point2> vertices, int startIndex, int endIndex, double tolerance) {
        Integer farthestIndex = null;
        // A span with no interior points returns null at once.
        if (endIndex - startIndex > 1) {
            Line line = new Line(vertices.get(startIndex), vertices.get(endIndex));
            double maxDistance = 0.0;
            for (int i = startIndex + 1; i < endIndex; ++i) {
                double distance = vertices.get(i).distanceToLine(line);
                // Only points strictly beyond tolerance count, so null means the whole span fits.
                if (distance > tolerance && distance > maxDistance) {
                    farthestIndex = i;
                    maxDistance = distance;
                }
            }
        }
        return farthestIndex;
    }
    private static List<Point2> computeEdges(List<Point2> vertices) {
        List<Point2> edgeUnits = new ArrayList<>();
        Point2 prevVertex = vertices.get(0);
        for (int i = 0; i < vertices.size(); ++i) {
            // The last edge wraps back to vertex 0, treating the list as closed.
            Point2 nextVertex = (i == vertices.size() - 1) ? vertices.get(0) : vertices.get(i + 1);
            Point2 unit = Point2.difference(nextVertex, prevVertex).normalize();
            edgeUnits.add(unit);
            prevVertex = nextVertex;
        }
        return edgeUnits;
    }
    public static boolean isReflex(Point2 vertex, Point2 prevVertex, Point2 nextVertex) {
        // The sign of the dot product does not depend on which way the neighbour vectors point,
        // and a value of 0 or less means the angle at the vertex is 90 degrees or more.
        return Point2.difference(vertex, prevVertex).dot(Point2.difference(vertex, nextVertex)) <= 0.0;
    }
    public static boolean hasSelfIntersection(List<Point2> vertices, boolean isClosed) {
        int n = vertices.size();
        List<Segment> segments = new ArrayList<>();
        int segmentCount = isClosed ? n : (n - 1);
        for (int i = 0; i < segmentCount; ++i) {
            Segment segment = new Segment(vertices.get(i), vertices.get((i + 1) % n));
            segments.add(segment);
        }
        for (int i = 0; i < segmentCount; ++i) {
            // Starting j at i+2 skips the following segment, which shares a vertex. prevIndex
            // skips the closed-ring pair of segment 0 and the last segment, which share vertex 0.
            int prevIndex = (i - 1 + n) % n;
            Segment iSegment = segments.get(i);
            for (int j = i + 2; j < segmentCount; j++) {
                boolean areAdjVertices = (j == prevIndex);
                if (areAdjVertices) {
                    continue;
                }
                Segment jSegment = segments.get(j);
                Point2 intersection = iSegment.intersectSegment(jSegment);
                if (intersection != null) {
                    return true;
                }
            }
        }
        return false;
    }
    // Splits each index range at its farthest point until every point lies within the tolerance
    public static List<Integer> simplifyIndices(List<Point2> vertices, double tolerance) {
        // LinkedList keeps inserts at the iterator cheap.
        List<Integer> indices = new LinkedList<>();
        indices.add(0);
        indices.add(vertices.size() - 1);
        ListIterator<Integer> iterator = indices.listIterator();
        outer:
        while (true) {
            // Steps past the left end of the current span. After a span needs no split, continue
            // outer lands here and moves to the next pair, so spans are settled left to right.
            iterator.next();
            while (iterator.hasNext()) {
                // previous, next, next, previous reads the pair around the cursor and leaves the
                // cursor between them, where add inserts.
                int leftIndex = iterator.previous();
                iterator.next();
                int rightIndex = iterator.next();
                iterator.previous();
                Integer index = findFarthestIndex(vertices, leftIndex, rightIndex, tolerance);
                if (index == null) {
                    continue outer;
                }
                iterator.add(index);
                // Puts the cursor back between left and the new index so the left half is refined
                // first: [0,9] with farthest 4 becomes [0,4,9], and [0,4] is checked next.
                iterator.previous();
            }
            // Indices stay ascending with both endpoints kept, and a one-point list gives [0, 0].
            return indices;
        }
    }
}
