/*
 * Wraps a list of BeaconRecord objects, storing the given list itself.
 */
package app.protocol;

import java.util.List;

public class BeaconList {
    public List<BeaconRecord> beacons;

    public BeaconList(List<BeaconRecord> beacons) {
        this.beacons = beacons;
    }
}
