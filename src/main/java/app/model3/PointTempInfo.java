/*
 * Holds one measured point, with its coordinates and temperature, under an id fixed at
 * construction.
 */
package app.model3;

public final class PointTempInfo {
    private int pointX;
    private int pointY;
    private float pointTemp;
    private int id = 0;

    /**
     * Equality and the hash code use the id alone. Two instances with the same id but different
     * coordinates or temperatures are equal, so one replaces the other as a map key.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ( !(obj instanceof PointTempInfo) ) {
            return false;
        }
        return this.id == ((PointTempInfo) obj).id;
    }

    public int hashCode() {
        return this.id;
    }

    public final void setPointTemp(float temp) {
        this.pointTemp = temp;
    }

    public final void setPointX(int x) {
        this.pointX = x;
    }

    public final void setPointY(int y) {
        this.pointY = y;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("pointX: ");
        sb.append(this.pointX);
        sb.append(", ");
        sb.append("pointY: ");
        sb.append(this.pointY);
        sb.append(", ");
        sb.append("pointTemp: ");
        sb.append(this.pointTemp);

        return sb.toString();
    }

    public PointTempInfo(int id) {
        this.id = id;
    }



}
