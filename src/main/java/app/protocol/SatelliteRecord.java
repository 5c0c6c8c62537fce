/*
 * Plain mutable holder of elevation, prn, snr, ids, names, labels, status codes and counters, with
 * no logic.
 */
package app.protocol;

public class SatelliteRecord {
    public float elevation;
    public short prn;
    public float snr;
    public int index;
    public int id;
    public byte status;
    public int time;
    public String name;
    public byte type;
    public String label;
    public int code;
    public byte mode;
    public short quality;
    public short channel;
    public int count;
    public short flags;
    public short extra;
}
