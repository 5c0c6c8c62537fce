/*
 * Small configuration record of byte and short fields, with no checks.
 */
package app.protocol;

public class PackedConfig {
    public byte mode;
    public byte channel;
    public short sequence;
    public byte priority;
    public short retries;
    public short timeout;
}
