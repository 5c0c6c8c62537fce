/*
 * A collection of DeviceTransport elements that also offers indexed get.
 */
package app.text;

import java.util.Collection;

import markers.MappedMarker;

public interface RangeList extends Collection<DeviceTransport>, MappedMarker {
    DeviceTransport get(int i);
}
