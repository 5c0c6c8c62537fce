/*
 * Groups a list of FrameRecords with one timestamp, satellite count, status and motion values; the
 * list starts empty.
 */
package app.protocol;

import java.util.ArrayList;
import java.util.List;

public class FrameBatch {
    public long timestamp;
    public int satellites;
    public int status;
    public float speed;
    public float heading;
    public float pitch;
    public float altitude;
    public int flags;
    public List<FrameRecord> frames = new ArrayList<>();
}
