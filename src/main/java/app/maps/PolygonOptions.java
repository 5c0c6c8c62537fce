/*
 * Holds the settings for one polygon: its outline points, any holes, stroke and fill, z-index,
 * flags, joint type and pattern. Points are added with addPoints and holes with addHole; the other
 * setters each replace one value and return this for chaining. writeToParcel writes the values as
 * fields 2 to 12, and the package-private constructor takes them in the same order.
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

public final class PolygonOptions extends ParcelableBase {
    /**
     * Parcels carrying a PolygonOptions are read back through this creator.
     */
    public static final Parcelable.Creator<PolygonOptions> CREATOR = new MessageData();
    private final List<LatLng> points;
    /**
     * Each element is one hole's own list of points.
     */
    private final List<List<LatLng>> holes;
    private float strokeWidth;
    private int strokeColor;
    private int fillColor;
    private float zIndex;
    private boolean visible;
    private boolean geodesic;
    private boolean clickable;
    private int jointType;
    private List<SimpleRtspClient> pattern;

    /**
     * Defaults are stroke width 10, stroke color -16777216, fill color 0 and z-index 0. The
     * polygon is visible, not geodesic and not clickable, with joint type 0 and no pattern.
     */
    public PolygonOptions() {
        this.strokeWidth = 10.0f;
        this.strokeColor = -16777216;
        this.fillColor = 0;
        this.zIndex = 0.0f;
        this.visible = true;
        this.geodesic = false;
        this.clickable = false;
        this.jointType = 0;
        this.pattern = null;
        this.points = new ArrayList<>();
        this.holes = new ArrayList<>();
    }

    /**
     * The lists are stored as given, not copied, so later changes by the caller show up here and
     * in what writeToParcel sends.
     */
    PolygonOptions(List<LatLng> points, List holes, float strokeWidth, int strokeColor, int fillColor, float zIndex, boolean visible, boolean geodesic, boolean clickable, int jointType, List<SimpleRtspClient> pattern) {
        this.points = points;
        this.holes = holes;
        this.strokeWidth = strokeWidth;
        this.strokeColor = strokeColor;
        this.fillColor = fillColor;
        this.zIndex = zIndex;
        this.visible = visible;
        this.geodesic = geodesic;
        this.clickable = clickable;
        this.jointType = jointType;
        this.pattern = pattern;
    }

    public float getStrokeWidth() {
        return this.strokeWidth;
    }

    public float getZIndex() {
        return this.zIndex;
    }

    public int getStrokeColor() {
        return this.strokeColor;
    }

    /**
     * Points are appended in iteration order, so two calls with three points each leave six
     * points.
     */
    public PolygonOptions addPoints(Iterable<LatLng> points) {
        Preconditions.checkNotNull(points, "points must not be null.");

        for (LatLng point : points)
            this.points.add(point);

        return this;
    }


    /**
     * Returns the live list, so edits made through it change what is written to the parcel.
     */
    public List<LatLng> getPoints() {
        return this.points;
    }

    public PolygonOptions addHole(Iterable<LatLng> points) {
        Preconditions.checkNotNull(points, "points must not be null.");
        // Each hole is copied into its own new list, unaffected by later changes to the iterable's
        // contents. Two addHole calls with three points each give a holes list of size two, each
        // holding three points.
        ArrayList<LatLng> hole = new ArrayList<>();

        for (LatLng point : points)
            hole.add(point);

        this.holes.add(hole);
        return this;
    }

    public PolygonOptions setZIndex(final float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public PolygonOptions setFillColor(final int color) {
        this.fillColor = color;
        return this;
    }

    public int getStrokeJointType() {
        return this.jointType;
    }

    public List<SimpleRtspClient> getStrokePattern() {
        return this.pattern;
    }

    public PolygonOptions setStrokeColor(final int color) {
        this.strokeColor = color;
        return this;
    }

    public boolean isClickable() {
        return this.clickable;
    }

    public PolygonOptions setStrokeWidth(final float width) {
        this.strokeWidth = width;
        return this;
    }

    public int getFillColor() {
        return this.fillColor;
    }

    public boolean isGeodesic() {
        return this.geodesic;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        final int size = ParcelWriter.writeHeader(dest);
        ParcelWriter.writeTypedList(dest, 2, this.getPoints(), false);
        // Holes are written with writeList, since each element is itself a list of points rather
        // than one LatLng.
        ParcelWriter.writeList(dest, 3, this.holes, false);
        ParcelWriter.writeFloat(dest, 4, this.getStrokeWidth());
        ParcelWriter.writeInt(dest, 5, this.getStrokeColor());
        ParcelWriter.writeInt(dest, 6, this.getFillColor());
        ParcelWriter.writeFloat(dest, 7, this.getZIndex());
        ParcelWriter.writeBoolean(dest, 8, this.isVisible());
        ParcelWriter.writeBoolean(dest, 9, this.isGeodesic());
        ParcelWriter.writeBoolean(dest, 10, this.isClickable());
        ParcelWriter.writeInt(dest, 11, this.getStrokeJointType());
        ParcelWriter.writeTypedList(dest, 12, this.getStrokePattern(), false);
        ParcelWriter.endObject(dest, size);
    }

}
