/*
 * Plain holder of two shorts, three bytes, elevation, height, speed, and a latitude and longitude.
 */
package app.protocol;

public class MixedRecord {
    public short shortA;
    public short shortB;
    public byte heightType;
    public float elevation;

    public double longitude;

    public byte flagB;
    public float height;

    public double latitude;

    public byte flagC;
    public float speed;
}
