/*
 * Trajectory summary with count, timing, distance and speed, plus its points. The count field is
 * stored separately from the list's size.
 */
package app.protocol;

import java.util.List;

public class Trajectory {

    public int      count;
    public short    version;
    public byte     mode;
    public byte     flag;
    public int      startTime;
    public int      endTime;
    public float    distance;
    public float    speed;

    public List<Point3> points;
}
