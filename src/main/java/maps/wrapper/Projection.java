package maps.wrapper;

import android.graphics.Point;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

import app.connect.Preconditions;
import app.dynamic.ObjectWrapper;
import app.maps.MapRuntimeException;
import maps.remote.ProjectionDelegate;

/**
 * An object that maps geographical coordinates (LatLng) to screen coordinates (pixels).
 * <p>
 * You cannot instantiate a <code>Projection</code> object directly. Rather, you obtain one from {@link GoogleMap#getProjection()}.
 */
public final class Projection {

    /**
     * Every call made through this delegate that fails remotely surfaces as MapRuntimeException.
     */
    private final ProjectionDelegate delegate;

    Projection(ProjectionDelegate projection) {
        delegate = projection;
    }

    /**
     * Converts a coordinate on the Earth's surface (a latitude / longitude pair) to a point.
     *
     * @param latLng The LatLng on the Earth's surface to convert.
     * @return The converted Point.
     */
    public Point toScreenLocation(LatLng latLng) {
        // The argument is checked locally before any remote call is made.
        Preconditions.checkNotNullReference(latLng);
        try {
            // The remote result arrives wrapped and is cast to Point. Any other payload throws
            // ClassCastException.
            return (Point) ObjectWrapper.unwrap(delegate.toScreenLocation(latLng));
        } catch (RemoteException e) {
            throw new MapRuntimeException(e);
        }
    }
}
