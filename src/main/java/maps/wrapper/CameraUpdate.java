package maps.wrapper;

import app.connect.Preconditions;
import app.dynamic.IObjectWrapper;

/**
 * Defines how a {@link GoogleMap}'s camera should move
 * <p>
 * A <code>CameraUpdate</code> defines how the camera that renders the map scene should move. For example, you can create a
 * <code>CameraUpdate</code> that changes the target position and zoom level of the map or zooms the map viewport to a given
 * rectangular area on the Earth.
 * <p>
 * Do not instantiate this class directly. Use one of the factory methods in {@link CameraUpdateFactory}.
 *
 * @see GoogleMap#moveCamera(CameraUpdate)
 */
public final class CameraUpdate {

    /**
     * Opaque remote update that GoogleMap.moveCamera passes on unchanged. The package-private
     * constructor limits creation to this package, where CameraUpdateFactory builds instances.
     */
    private final IObjectWrapper localdelegate;

    CameraUpdate(IObjectWrapper update) {
        localdelegate = Preconditions.checkNotNullReference(update);
    }

    public final IObjectWrapper getUpdate() {
        // Returns the same wrapper given to the constructor.
        return localdelegate;
    }
}
