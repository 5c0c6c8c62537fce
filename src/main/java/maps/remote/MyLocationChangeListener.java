/*
 * Binder callback receiving location changes as an opaque ObjectWrapper.
 */
package maps.remote;

import android.os.IInterface;

import maps.wrapper.ObjectWrapper;

public interface MyLocationChangeListener extends IInterface {
    void onMyLocationChange(ObjectWrapper obj);
}
