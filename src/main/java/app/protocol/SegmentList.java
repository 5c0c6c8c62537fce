/*
 * Segments with a total, where the list starts empty rather than null.
 */
package app.protocol;

import java.util.ArrayList;
import java.util.List;

public class SegmentList {
    public int total;
    public List<Segment> items = new ArrayList<>();
}
