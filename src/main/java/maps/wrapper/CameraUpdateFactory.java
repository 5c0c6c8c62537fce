package maps.wrapper;

import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import app.connect.Preconditions;
import app.maps.MapRuntimeException;
import maps.remote.CameraUpdateFactoryDelegate;

/**
 * Defines how the {@link GoogleMap}'s camera moves.
 * <p>
 * Constructs {@link CameraUpdate}s. Must be initialized with {@link #initialize(CameraUpdateFactoryDelegate)} before use.
 *
 * @see GoogleMap#moveCamera(CameraUpdate)
 */
public final class CameraUpdateFactory {

    /**
     * Shared by all factory methods. It stays null until initialize is called, and a later
     * initialize replaces it.
     */
    private static CameraUpdateFactoryDelegate factory;

    /**
     * Returns a camera update that sets the camera target.
     *
     * @param latLng latitude and longitude to set as the camera target.
     */
    public static CameraUpdate newLatLng(LatLng latLng) {
        // Arguments are checked before getFactory(), so a null argument is reported with its own
        // message even when the factory is not initialized yet.
        Preconditions.checkNotNull(latLng, "latLng must not be null");
        try {
            return new CameraUpdate(getFactory().newLatLng(latLng));
        } catch (RemoteException e) {
            throw new MapRuntimeException(e);
        }
    }

    /**
     * Returns a camera update that sets the camera target and zoom.
     *
     * @param latLng latitude and longitude to set as the camera target.
     * @param zoom   zoom level to set.
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        Preconditions.checkNotNull(latLng, "latLng must not be null");
        try {
            // The zoom value is passed through with no range check here.
            return new CameraUpdate(getFactory().newLatLngZoom(latLng, zoom));
        } catch (RemoteException e) {
            throw new MapRuntimeException(e);
        }
    }

    /**
     * Returns a camera update that fits the camera to the specified latitude/longitude bounds.
     *
     * @param bounds  the bounds to fit the camera in.
     * @param padding padding around the bounds.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        Preconditions.checkNotNull(bounds, "bounds must not be null");
        try {
            // The padding value is passed through with no range check here.
            return new CameraUpdate(getFactory().newLatLngBounds(bounds, padding));
        } catch (RemoteException e) {
            throw new MapRuntimeException(e);
        }
    }

    public static void initialize(CameraUpdateFactoryDelegate cameraUpdateFactoryDelegate) {
        // Replaces any delegate set earlier. Updates created before this call keep the wrapper
        // they already hold.
        factory = Preconditions.checkNotNullReference(cameraUpdateFactoryDelegate);
    }

    private static CameraUpdateFactoryDelegate getFactory() {
        // Every factory method obtains the delegate here, after its own argument check.
        return Preconditions.checkNotNull(factory, "CameraUpdateFactory is not initialized");
    }
}
