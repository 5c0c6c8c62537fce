/*
 * Point table over the given waypoint list, which is stored by reference, not copied.
 */
package app.protocol;

import java.util.List;

public class ArrayPointTable extends Protocol.PointTable {
    public ArrayPointTable(List<Waypoint> points) {
        this.points = points;
    }
}
