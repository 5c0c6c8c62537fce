/*
 * Callbacks for processing elements of type T, with a limit, an acceptance test and change hooks.
 */
package callback;

import java.util.List;

public interface PolygonVisitor<T> {
    void onSegmentSplit(ItemHolder holder, T element, int backIndex, List<?> points);
    int getLimit();
    boolean shouldAccept(T element, int pointCount);
    void onVertexAdded(ItemHolder holder, T element, int backIndex);
}
