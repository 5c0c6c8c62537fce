package app.protocol;

import java.util.List;

/**
 * Parameter table (message 30). Keys are 1-based in wire order; PacketCodec.makeEntry gives each
 * entry its raw value (intValue) and its scaled value (floatValue).
 */
public class CalibrationEvent extends Protocol.PointTable {
    public boolean linked;

    public CalibrationEvent(List<Waypoint> points) {
        this.points = points;
    }

    public void setLinked(boolean linked) {
        this.linked = linked;
    }

    /** Raw value of a key; 0 past the end of the table. */
    public int getInt(int key) {
        return intValueAt(key);
    }

    /** A choice parameter's value (the item id its button group shows). */
    public int getChoice(int key) {
        return getInt(key);
    }

    /** Scaled value of a key (tenths for the keys makeEntry scales); 0 past the end. */
    public float getFloat(int key) {
        return floatValueAt(key);
    }
}
