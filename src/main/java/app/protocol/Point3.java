/*
 * Single point held in Trajectory's list: index, group, flags, speed, altitude and accuracy.
 */
package app.protocol;

public class Point3 {
    public int index;
    public int groupId;
    public int flags;
    public float speed;
    public float altitude;
    public float accuracy;
}
