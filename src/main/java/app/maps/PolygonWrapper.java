/*
 * Fronts a polygon held behind an IPolygonDelegate. Each method forwards one call and rethrows any
 * RemoteException wrapped in the unchecked NativeCommand. Equality and hash code are also decided
 * by the delegate, so they can throw the same way.
 */
package app.maps;

import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

import app.connect.Preconditions;
import app.delegate.IPolygonDelegate;

import java.util.List;

public final class PolygonWrapper {
    /**
     * Set once from the constructor, which passes it through checkNotNullReference first.
     */
    private final IPolygonDelegate delegate;

    public PolygonWrapper(IPolygonDelegate delegate) {
        this.delegate = Preconditions.checkNotNullReference(delegate);
    }

    public void setFillColor(int color) {
        try {
            this.delegate.setFillColor(color);
        } catch (RemoteException ex) {
            throw new NativeCommand(ex);
        }
    }

    public List<LatLng> getPoints() {
        try {
            // The list comes straight from the delegate; this wrapper keeps no state besides the
            // delegate.
            return this.delegate.getPoints();
        } catch (RemoteException ex) {
            throw new NativeCommand(ex);
        }
    }

    public void setZIndex(float zIndex) {
        try {
            this.delegate.setZIndex(zIndex);
        } catch (RemoteException ex) {
            throw new NativeCommand(ex);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PolygonWrapper))
            return false;

        try {
            // Anything that is not a PolygonWrapper, null included, is unequal without a remote
            // call. Otherwise the delegate compares itself with the other wrapper's delegate.
            return this.delegate.equalsRemote(((PolygonWrapper) other).delegate);
        } catch (RemoteException ex) {
            throw new NativeCommand(ex);
        }
    }

    public void setStrokeColor(int color) {
        try {
            this.delegate.setStrokeColor(color);
        } catch (RemoteException ex) {
            throw new NativeCommand(ex);
        }
    }

    public void setStrokeWidth(float width) {
        try {
            this.delegate.setStrokeWidth(width);
        } catch (RemoteException ex) {
            throw new NativeCommand(ex);
        }
    }

    @Override
    public int hashCode() {
        try {
            return this.delegate.hashCodeRemote();
        } catch (RemoteException ex) {
            throw new NativeCommand(ex);
        }
    }

    public void remove() {
        try {
            this.delegate.remove();
        } catch (RemoteException ex) {
            throw new NativeCommand(ex);
        }
    }

    public void setHoles(List<? extends List<LatLng>> polygon) {
        try {
            // Each inner list holds one hole's points, and the whole list is passed to the
            // delegate as given.
            this.delegate.setHoles(polygon);
        } catch (RemoteException ex) {
            throw new NativeCommand(ex);
        }
    }

    public void setPoints(List<LatLng> points) {
        try {
            // Only RemoteException is caught here, so anything else thrown inside the try,
            // including from checkNotNull, passes through unchanged.
            Preconditions.checkNotNull(points, "points must not be null.");
            this.delegate.setPoints(points);
        } catch (RemoteException ex) {
            throw new NativeCommand(ex);
        }
    }
}
