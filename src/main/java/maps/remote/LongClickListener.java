/*
 * Binder callback reporting a long press on the map at a LatLng.
 */
package maps.remote;

import android.os.IInterface;

import com.google.android.gms.maps.model.LatLng;

public interface LongClickListener extends IInterface {
    void onMapLongClick(LatLng location);
}
