/*
 * Holds the settings for one polyline: points, width, color, z-index, flags, start and end caps,
 * joint type and pattern. Points are appended with addPoints, and the other setters each replace
 * one value and return this. writeToParcel writes the values as fields 2 to 12 in the
 * package-private constructor's parameter order. Neither cap is ever null, because each
 * constructor puts a DefaultBitmapDescriptor in place of a missing one and no setter changes them.
 */
package app.maps;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import app.connect.Preconditions;
import app.parcel.ParcelWriter;
import app.parcel.ParcelableBase;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions extends ParcelableBase {
    private final List<LatLng> points;
    private float width;
    private int color;
    private float zIndex;
    private boolean visible;
    private boolean geodesic;
    private boolean clickable;
    private BitmapDescriptor startCap;
    private BitmapDescriptor endCap;
    private int jointType;
    private List<SimpleRtspClient> pattern;
    /**
     * Parcels carrying a PolylineOptions are read back through this creator.
     */
    public static final Parcelable.Creator<PolylineOptions> CREATOR = new PolylineOptionsCreator();

    /**
     * Defaults are width 10, color -16777216 and z-index 0. The polyline is visible, not geodesic
     * and not clickable, with default caps, joint type 0 and no pattern.
     */
    public PolylineOptions() {
        this.width = 10.0f;
        this.color = -16777216;
        this.zIndex = 0.0f;
        this.visible = true;
        this.geodesic = false;
        this.clickable = false;
        this.startCap = new DefaultBitmapDescriptor();
        this.endCap = new DefaultBitmapDescriptor();
        this.jointType = 0;
        this.pattern = null;
        this.points = new ArrayList<>();
    }

    /**
     * The defaults set first matter only for the caps, since every other field is overwritten by
     * its argument right after.
     */
    PolylineOptions(List points, float width, int color, float zIndex, boolean visible, boolean geodesic, boolean clickable, BitmapDescriptor startCap, BitmapDescriptor endCap, int jointType, List<SimpleRtspClient> pattern) {
        this.width = 10.0f;
        this.color = -16777216;
        this.zIndex = 0.0f;
        this.visible = true;
        this.geodesic = false;
        this.clickable = false;
        this.startCap = new DefaultBitmapDescriptor();
        this.endCap = new DefaultBitmapDescriptor();
        this.jointType = 0;
        this.pattern = null;
        // The caller's list is stored as is, not copied, and the raw parameter type lets any List
        // through.
        this.points = points;
        this.width = width;
        this.color = color;
        this.zIndex = zIndex;
        this.visible = visible;
        this.geodesic = geodesic;
        this.clickable = clickable;

        // A null cap argument keeps the DefaultBitmapDescriptor assigned above. For example,
        // passing a descriptor for startCap and null for endCap gives one custom cap and one
        // default cap.
        if (startCap != null)
            this.startCap = startCap;

        if (endCap != null)
            this.endCap = endCap;

        this.jointType = jointType;
        this.pattern = pattern;
    }

    public float getWidth() {
        return this.width;
    }

    public float getZIndex() {
        return this.zIndex;
    }

    public List<SimpleRtspClient> getPattern() {
        return this.pattern;
    }

    /**
     * Appends each point, in order, to the same list that getPoints returns.
     */
    public PolylineOptions addPoints(Iterable<LatLng> points) {
        Preconditions.checkNotNull(points, "points must not be null.");

        for (LatLng point : points)
            this.points.add(point);

        return this;
    }

    public int getJointType() {
        return this.jointType;
    }

    public PolylineOptions setColor(final int color) {
        this.color = color;
        return this;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public int getColor() {
        return this.color;
    }

    /**
     * Returns the live list, so changes made through it reach writeToParcel.
     */
    public List<LatLng> getPoints() {
        return this.points;
    }

    public BitmapDescriptor getStartCap() {
        return this.startCap;
    }

    public PolylineOptions setWidth(final float width) {
        this.width = width;
        return this;
    }

    public boolean isClickable() {
        return this.clickable;
    }

    public PolylineOptions setZIndex(final float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public BitmapDescriptor getEndCap() {
        return this.endCap;
    }

    public boolean isGeodesic() {
        return this.geodesic;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        final int size = ParcelWriter.writeHeader(dest);
        ParcelWriter.writeTypedList(dest, 2, this.getPoints(), false);
        ParcelWriter.writeFloat(dest, 3, this.getWidth());
        ParcelWriter.writeInt(dest, 4, this.getColor());
        ParcelWriter.writeFloat(dest, 5, this.getZIndex());
        ParcelWriter.writeBoolean(dest, 6, this.isVisible());
        ParcelWriter.writeBoolean(dest, 7, this.isGeodesic());
        ParcelWriter.writeBoolean(dest, 8, this.isClickable());
        // The caps are written as nested parcelables in fields 9 and 10, and neither is null here.
        ParcelWriter.writeParcelable(dest, 9, this.getStartCap(), flags, false);
        ParcelWriter.writeParcelable(dest, 10, this.getEndCap(), flags, false);
        ParcelWriter.writeInt(dest, 11, this.getJointType());
        ParcelWriter.writeTypedList(dest, 12, this.getPattern(), false);
        ParcelWriter.endObject(dest, size);
    }
}
