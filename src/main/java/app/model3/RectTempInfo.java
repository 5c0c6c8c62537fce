/*
 * Holds one measured rectangle: its start and end corners, the hottest and coldest temperatures
 * and where they occur, under an id fixed at construction. The setters fill the fields one at a
 * time, and toString prints them all for logging.
 */
package app.model3;

public final class RectTempInfo {
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    private int maxTempX;
    private int maxTempY;
    private float maxTemp;
    private int minTempX;
    private int minTempY;
    private float minTemp;
    private int id = 0;

    /**
     * Only the id decides equality, which matches hashCode. An instance stays equal to itself
     * after any setter runs, so it remains findable in a hash set while its values change.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ( !(obj instanceof RectTempInfo) ) {
            return false;
        }
        return (this.id == ((RectTempInfo) obj).id);
    }

    public int hashCode() {
        return this.id;
    }

    public final void setEndX(int endX) {
        this.endX = endX;
    }

    public final void setEndY(int endY) {
        this.endY = endY;
    }

    public final void setMaxTemp(float maxTemp) {
        this.maxTemp = maxTemp;
    }

    public final void setMaxTempX(int maxTempX) {
        this.maxTempX = maxTempX;
    }

    public final void setMaxTempY(int maxTempY) {
        this.maxTempY = maxTempY;
    }

    public final void setMinTemp(float minTemp) {
        this.minTemp = minTemp;
    }

    public final void setMinTempX(int minTempX) {
        this.minTempX = minTempX;
    }

    public final void setMinTempY(int minTempY) {
        this.minTempY = minTempY;
    }

    public final void setStartX(int startX) {
        this.startX = startX;
    }

    public final void setStartY(int startY) {
        this.startY = startY;
    }

    /**
     * The separators after endY and maxTempY are a bare comma with no space. Anything that parses
     * this text must allow for that.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ThermalRectTempInfo{");
        sb.append("startX: ");
        sb.append(this.startX);
        sb.append(", ");
        sb.append("startY: ");
        sb.append(this.startY);
        sb.append(", ");
        sb.append("endX: ");
        sb.append(this.endX);
        sb.append(", ");
        sb.append("endY: ");
        sb.append(this.endY);
        sb.append(",");
        sb.append("maxTemp: ");
        sb.append(this.maxTemp);
        sb.append(", ");
        sb.append("maxTempX: ");
        sb.append(this.maxTempX);
        sb.append(", ");
        sb.append("maxTempY: ");
        sb.append(this.maxTempY);
        sb.append(",");
        sb.append("minTemp: ");
        sb.append(this.minTemp);
        sb.append(", ");
        sb.append("minTempX: ");
        sb.append(this.minTempX);
        sb.append(", ");
        sb.append("minTempY: ");
        sb.append(this.minTempY);
        sb.append("}");
        return sb.toString();
    }

    public RectTempInfo(int id) {
        this.id = id;
    }
}
