/*
 * Binder callback with no arguments, signalling that the map has loaded.
 */
package maps.remote;

import android.os.IInterface;

public interface MapLoadedCallback extends IInterface {
    void onMapLoaded();
}
