/*
 * Binder callback that delivers the ready map as a MapDelegate.
 */
package maps.remote;

import android.os.IInterface;

public interface MapReadyCallback extends IInterface {
    void onMapReady(MapDelegate map);
}
