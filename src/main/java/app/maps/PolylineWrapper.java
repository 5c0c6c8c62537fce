/*
 * Fronts a polyline held behind an IPolylineDelegate. It forwards removal, point updates, equality
 * and hash code, and rethrows any RemoteException wrapped in the unchecked NativeCommand.
 */
package app.maps;

import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

import app.connect.Preconditions;
import app.delegate.IPolylineDelegate;

import java.util.List;

public final class PolylineWrapper {
    private final IPolylineDelegate delegate;

    public PolylineWrapper(final IPolylineDelegate delegate) {
        this.delegate = Preconditions.checkNotNullReference(delegate);
    }

    public void remove() {
        try {
            this.delegate.remove();
        } catch (RemoteException ex) {
            throw new NativeCommand(ex);
        }
    }

    @Override
    public boolean equals(Object other) {
        // Anything that is not a PolylineWrapper, null included, is unequal without a remote call.
        if (!(other instanceof PolylineWrapper))
            return false;

        try {
            return this.delegate.equalsRemote(((PolylineWrapper) other).delegate);
        } catch (RemoteException ex) {
            throw new NativeCommand(ex);
        }
    }

    @Override
    public int hashCode() {
        try {
            // The hash code comes from the delegate, which also decides equals.
            return this.delegate.hashCodeRemote();
        } catch (RemoteException ex) {
            throw new NativeCommand(ex);
        }
    }

    public void setPoints(List<LatLng> points) {
        // This check runs before the try, so anything it throws is outside the RemoteException
        // handling.
        Preconditions.checkNotNull(points, "points must not be null");
        try {
            this.delegate.setPoints(points);
        } catch (RemoteException ex) {
            throw new NativeCommand(ex);
        }
    }
}
