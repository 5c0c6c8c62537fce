/*
 * Holds a range on a GridProjection as four corner points, whose coord and index values become
 * integer bounds. A range can be given by its left/right pair, its top/bottom pair, or all four;
 * normalize() builds the missing pair and recomputes minX, maxX, minY and maxY on every
 * construction path. union() combines two ranges, and expand() returns a new range with indices
 * pushed outward and clamped to the grid.
 */
package app.grid;

import geometry.CoordinateException;
import geometry.Point2;
import image.GridProjection;

final class GridRange {
    private GridProjection grid;
    private Point2 leftPoint;
    private Point2 rightPoint;
    private Point2 topPoint;
    private Point2 bottomPoint;
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;

    GridRange(GridProjection grid, Point2 leftPoint, Point2 rightPoint, Point2 topPoint, Point2 bottomPoint)
            throws CoordinateException {
        // At least one full pair is required: left and top cannot both be null, nor right and
        // bottom; a left needs a right, and a top needs a bottom.
        if ((leftPoint == null && topPoint == null) || (rightPoint == null && bottomPoint == null) ||
                (leftPoint != null && rightPoint == null) || (topPoint != null && bottomPoint == null)) {
            throw CoordinateException.create();
        }
        assign(grid, leftPoint, rightPoint, topPoint, bottomPoint);
    }

    /**
     * Copies another range's grid and points without repeating the null checks, then recomputes
     * the bounds.
     */
    GridRange(GridRange range) {
        assign(range.grid, range.leftPoint, range.rightPoint, range.topPoint, range.bottomPoint);
    }

    private void assign(GridProjection grid, Point2 leftPoint, Point2 rightPoint, Point2 topPoint, Point2 bottomPoint) {
        this.grid = grid;
        this.leftPoint = leftPoint;
        this.rightPoint = rightPoint;
        this.topPoint = topPoint;
        this.bottomPoint = bottomPoint;
        normalize();
    }

    static GridRange union(GridRange first, GridRange second) throws CoordinateException {
        if (first == null) {
            return second;
        } else if (second == null) {
            return first;
        } else {
            // Left and right come from first, top and bottom from second, and the grid from first;
            // a null argument returns the other range itself.
            return new GridRange(first.grid, first.leftPoint, first.rightPoint, second.topPoint, second.bottomPoint);
        }
    }

    // Fills in a missing side from the opposite one and recomputes the bounds.
    private void normalize() {
        // A missing pair is rebuilt at a grid edge: left/right at coord 0 from the top and bottom
        // indices, or top/bottom at coord width-1 from the left and right indices.
        if (leftPoint == null) {
            leftPoint = new Point2(0.0f, topPoint.getIndex());
            rightPoint = new Point2(0.0f, bottomPoint.getIndex());
        } else if (topPoint == null) {
            topPoint = new Point2(grid.getWidth() - 1, leftPoint.getIndex());
            bottomPoint = new Point2(grid.getWidth() - 1, rightPoint.getIndex());
        }
        // Example: width 100, left (5, 10), right (7, 20), no top: top becomes (99, 10) and bottom
        // (99, 20), so minX 5, maxX 99, minY 10, maxY 20.
        minX = (int) Math.min(leftPoint.getCoord(), rightPoint.getCoord());
        maxX = (int) Math.max(topPoint.getCoord(), bottomPoint.getCoord());
        minY = (int) Math.min(leftPoint.getIndex(), topPoint.getIndex());
        maxY = (int) Math.max(rightPoint.getIndex(), bottomPoint.getIndex());
    }

    Point2 getLeftPoint() {
        return leftPoint;
    }

    Point2 getRightPoint() {
        return rightPoint;
    }

    Point2 getTopPoint() {
        return topPoint;
    }

    Point2 getBottomPoint() {
        return bottomPoint;
    }

    GridRange expand(int xLeft, int xRight, boolean x) throws CoordinateException {
        Point2 newLeftPoint = leftPoint;
        Point2 newRightPoint = rightPoint;
        Point2 newTopPoint = topPoint;
        Point2 newBottomPoint = bottomPoint;

        // Moves the left point (x true) or the top point (x false) down by xLeft steps, clamped at
        // 0, so index 3 with xLeft 5 gives 0; zero or negative amounts change nothing.
        if (xLeft > 0) {
            Point2 targetPoint = x ? leftPoint : topPoint;
            int index = (int) targetPoint.getIndex() - xLeft;
            if (index < 0) {
                index = 0;
            }

            if (x) {
                newLeftPoint = new Point2(targetPoint.getCoord(), index);
            } else {
                newTopPoint = new Point2(targetPoint.getCoord(), index);
            }
        }
        if (xRight > 0) {
            Point2 targetPoint = x ? rightPoint : bottomPoint;
            int index = (int) targetPoint.getIndex() + xRight;
            // Clamped to the last row: with 50 rows, index 48 plus 5 becomes 49.
            if (index >= grid.getRows()) {
                index = grid.getRows() - 1;
            }
            if (x) {
                newRightPoint = new Point2(targetPoint.getCoord(), index);
            } else {
                newBottomPoint = new Point2(targetPoint.getCoord(), index);
            }
        }
        normalize();
        // The result goes through the checking constructor and can throw CoordinateException; this
        // range's points stay as they were.
        return new GridRange(grid, newLeftPoint, newRightPoint, newTopPoint, newBottomPoint);
    }

    int getMinX() {
        return minX;
    }

    int getMaxX() {
        return maxX;
    }

    int getMinY() {
        return minY;
    }

    int getMaxY() {
        return maxY;
    }
}
