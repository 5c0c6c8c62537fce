/*
 * Binder callback for a marker click; its boolean result is sent back to the caller.
 */
package maps.remote;

import android.os.IInterface;

import maps.ipc.MarkerDelegate;

public interface MarkerClickListener extends IInterface {
    boolean onMarkerClick(MarkerDelegate marker);
}
