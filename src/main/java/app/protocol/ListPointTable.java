/*
 * Point table over the given waypoint list, which is stored by reference, not copied.
 */
package app.protocol;

import java.util.List;

public class ListPointTable extends Protocol.PointTable {
    public ListPointTable(List<Waypoint> points) {
        this.points = points;
    }
}
