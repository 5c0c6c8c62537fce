/*
 * Returns Arrays.asList, a fixed-size list backed by the given array.
 */
package app.collections;

import java.util.Arrays;
import java.util.List;

class WaypointData {

    static <T> List<T> asList(T[] $this$asList) {
        return Arrays.asList($this$asList);
    }
}
