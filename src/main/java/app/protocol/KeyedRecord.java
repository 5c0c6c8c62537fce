package app.protocol;

public class KeyedRecord {
    public String hardwareId;
    public String softwareId;
    public long time;
    public String manufacturer;
    public boolean flag;
    public short devType;
    public short devNum;

    /**
     * Only hardwareId, softwareId and manufacturer count. A null key on this side throws.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof KeyedRecord) {
            KeyedRecord other = (KeyedRecord) obj;
            return this.hardwareId.equals(other.hardwareId) && this.softwareId.equals(other.softwareId) && this.manufacturer.equals(other.manufacturer);
        }
        return false;
    }
}
