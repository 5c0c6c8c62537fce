/*
 * Holds the settings for one marker: position, texts, icon, anchors, flags, rotation, alpha and
 * z-index. The default constructor fills in defaults, and the chainable setters each change one
 * value and return this. The package-private constructor takes every value at once. writeToParcel
 * writes them out as fields 2 to 15, in that constructor's parameter order. The icon is kept as an
 * Icon but travels as a binder.
 */
package app.maps;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import app.parcel.ParcelWriter;
import app.parcel.ParcelableBase;
import app.wrapper.IObjectWrapper;

public final class MarkerOptions extends ParcelableBase {
    /**
     * Parcels that carry a MarkerOptions are read back through this creator.
     */
    public static final Parcelable.Creator<MarkerOptions> CREATOR = new MarkerOptionsCreator();

    private LatLng position;

    private String title;

    private String snippet;

    private Icon icon;

    private boolean flat;

    private float anchorU;

    private float anchorV;

    private boolean visible;

    private boolean draggable;

    private float rotation;

    private float infoWindowAnchorU;

    private float infoWindowAnchorV;

    private float alpha;

    private float zIndex;

    /**
     * Defaults are anchor (0.5, 1.0), info-window anchor (0.5, 0.0), alpha 1, visible and not
     * draggable. Position, title, snippet and icon start null, flat starts false and z-index
     * starts 0.
     */
    public MarkerOptions() {
        this.anchorU = 0.5f;
        this.anchorV = 1.0f;
        this.visible = true;
        this.draggable = false;
        this.rotation = 0.0f;
        this.infoWindowAnchorU = 0.5f;
        this.infoWindowAnchorV = 0.0f;
        this.alpha = 1.0f;
    }

    /**
     * The defaults assigned first are all overwritten by the arguments that follow.
     */
    MarkerOptions(LatLng position, String title, String snippet, IBinder icon, float anchorU, float anchorV, boolean flat, boolean visible, boolean draggable, float rotation, float infoWindowAnchorU, float infoWindowAnchorV, float alpha, float zIndex) {
        this.anchorU = 0.5f;
        this.anchorV = 1.0f;
        this.visible = true;
        this.draggable = false;
        this.rotation = 0.0f;
        this.infoWindowAnchorU = 0.5f;
        this.infoWindowAnchorV = 0.0f;
        this.alpha = 1.0f;
        this.position = position;
        this.title = title;
        this.snippet = snippet;
        // A null binder leaves icon null. Otherwise the binder is turned into an IObjectWrapper
        // and wrapped in a new Icon.
        this.icon = icon == null ? null : new Icon(IObjectWrapper.Stub.asInterface(icon));
        this.anchorU = anchorU;
        this.anchorV = anchorV;
        this.flat = flat;
        this.visible = visible;
        this.draggable = draggable;
        this.rotation = rotation;
        this.infoWindowAnchorU = infoWindowAnchorU;
        this.infoWindowAnchorV = infoWindowAnchorV;
        this.alpha = alpha;
        this.zIndex = zIndex;
    }

    public MarkerOptions setZIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public float getRotation() {
        return this.rotation;
    }

    public String getSnippet() {
        return this.snippet;
    }

    public float getInfoWindowAnchorU() {
        return this.infoWindowAnchorU;
    }

    public MarkerOptions setAnchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public float getAnchorV() {
        return this.anchorV;
    }

    public MarkerOptions setFlat(boolean flat) {
        this.flat = flat;
        return this;
    }

    public boolean isVisible() {
        return this.visible;
    }

    /**
     * Null is rejected with IllegalArgumentException, though the default constructor leaves
     * position null until this is called.
     */
    public MarkerOptions setPosition(LatLng position) {
        if (position == null)
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");

        this.position = position;
        return this;
    }

    /**
     * Unlike setPosition, this accepts null, and writeToParcel then sends a null binder for field
     * 5.
     */
    public MarkerOptions setIcon(Icon icon) {
        this.icon = icon;
        return this;
    }

    public float getAlpha() {
        return this.alpha;
    }

    public float getInfoWindowAnchorV() {
        return this.infoWindowAnchorV;
    }

    public LatLng getPosition() {
        return this.position;
    }

    public boolean isFlat() {
        return this.flat;
    }

    public String getTitle() {
        return this.title;
    }

    public MarkerOptions setRotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public boolean isDraggable() {
        return this.draggable;
    }

    public float getAnchorU() {
        return this.anchorU;
    }

    public float getZIndex() {
        return this.zIndex;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        final int size = ParcelWriter.writeHeader(dest);
        ParcelWriter.writeParcelable(dest, 2, this.getPosition(), flags, false);
        ParcelWriter.writeString(dest, 3, this.getTitle(), false);
        ParcelWriter.writeString(dest, 4, this.getSnippet(), false);
        Icon iconOptions = this.icon;
        // The Icon is sent as the binder of its wrapped object, the same IBinder form the
        // package-private constructor turns back into an Icon.
        ParcelWriter.writeStrongBinder(dest, 5, iconOptions == null ? null : iconOptions.getWrappedObject().asBinder(), false);
        ParcelWriter.writeFloat(dest, 6, this.getAnchorU());
        ParcelWriter.writeFloat(dest, 7, this.getAnchorV());
        ParcelWriter.writeBoolean(dest, 8, this.isFlat());
        ParcelWriter.writeBoolean(dest, 9, this.isVisible());
        ParcelWriter.writeBoolean(dest, 10, this.isDraggable());
        ParcelWriter.writeFloat(dest, 11, this.getRotation());
        ParcelWriter.writeFloat(dest, 12, this.getInfoWindowAnchorU());
        ParcelWriter.writeFloat(dest, 13, this.getInfoWindowAnchorV());
        ParcelWriter.writeFloat(dest, 14, this.getAlpha());
        ParcelWriter.writeFloat(dest, 15, this.getZIndex());
        // endObject receives the value writeHeader returned, so every field write sits between the
        // two calls.
        ParcelWriter.endObject(dest, size);
    }
}
