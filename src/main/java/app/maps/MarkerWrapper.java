/*
 * Fronts a marker held behind an IMarkerDelegate. Each method forwards to the delegate and
 * rethrows any RemoteException wrapped in NativeCommand; since no method declares it, callers see
 * an unchecked exception. Equality and hash code are also asked of the delegate, so both can fail
 * the same way.
 */
package app.maps;

import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

import app.connect.Preconditions;
import app.delegate.IMarkerDelegate;
import app.wrapper.IObjectWrapper;
import app.wrapper.ObjectWrapper;

/**
 * A marker associated with a point.
 */
public final class MarkerWrapper {

    /**
     * Set once in the constructor, which rejects null through checkNotNullReference.
     */
    private final IMarkerDelegate delegate;

    public MarkerWrapper(IMarkerDelegate delegate) {
        this.delegate = Preconditions.checkNotNullReference(delegate);
    }

    public void setRotation(float rotation) {
        try {
            this.delegate.setRotation(rotation);
        } catch (RemoteException ex) {
            throw new NativeCommand(ex);
        }
    }

    public LatLng getPosition() {
        try {
            return this.delegate.getPosition();
        } catch (RemoteException ex) {
            throw new NativeCommand(ex);
        }
    }

    public void setTag(Object tag) {
        try {
            // The tag is wrapped by ObjectWrapper.wrap before it goes to the delegate, and getTag
            // unwraps what the delegate returns.
            this.delegate.setTag(ObjectWrapper.wrap(tag));
        } catch (RemoteException ex) {
            throw new NativeCommand(ex);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof MarkerWrapper))
            return false;

        try {
            // Two wrappers are equal when the delegate, given the other wrapper's delegate,
            // reports them equal. Anything that is not a MarkerWrapper, null included, is unequal
            // without a remote call.
            return this.delegate.equalsRemote(((MarkerWrapper) other).delegate);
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

    public void setAlpha(float alpha) {
        try {
            this.delegate.setAlpha(alpha);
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

    public Object getTag() {
        try {
            return ObjectWrapper.unwrap(this.delegate.getTag());
        } catch (RemoteException ex) {
            throw new NativeCommand(ex);
        }
    }


    public void setIcon(Icon icon) {
        try {
            // A null icon is forwarded as null; otherwise the Icon's wrapped object is passed.
            if (icon == null) {
                this.delegate.setIcon(null);
            } else {
                IObjectWrapper wrapper = icon.getWrappedObject();
                this.delegate.setIcon(wrapper);
            }
        } catch (RemoteException ex) {
            throw new NativeCommand(ex);
        }
    }

    public void setPosition(LatLng point) {
        // Null is rejected before any remote call, the same rule MarkerOptions.setPosition keeps.
        if (point == null)
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");

        try {
            this.delegate.setPosition(point);
        } catch (RemoteException ex) {
            throw new NativeCommand(ex);
        }
    }
}
