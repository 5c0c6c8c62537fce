package app.protocol;

/**
 * Drone status (message 3), as PacketCodec.readExtendedStatus reads it.
 */
public class ExtendedStatus {
    public float roll;
    public float pitch;
    public float yaw;
    public float groundSpeed;
    public float verticalSpeed;
    public float height;
    public short heading;
    public float distance;
    public short flightTime;
    public int flowMode;
    public float flowRate;
    public int flowCount;
    public byte flightMode;
    public byte armState;
    public short warnings;
    public short satellites;
    public short gpsState;
    public short rtkState;
    public short linkQuality;
    public short batteryPercent;
    public short pumpState;
    public float batteryVoltage;
    public short tankLevel;
    public double longitude;
    public double latitude;
    public short altitude;
    public short radarState;
    public short terrainState;
    public short obstacleState;
    public short gimbalState;
    public short errorCode;
    public double area;
    public float volume;
    public byte taskState;
    public byte routeState;
    public int sprayLevel;
    public int spreadLevel;
    public float sprayWidth;
    public float sprayHeight;
    public byte lightState;
    public short statusCode;
    public float accelX;
    public float accelY;
    public float accelZ;

    // The names the voice and status screens read these fields by. The codec has no power type
    // or height-valid flag; the terrain state stands for the latter, and both reasons (hover,
    // return home) are the status code, as only one of them applies in a given flight mode.
    public float getSpeed() { return groundSpeed; }
    public float getVoltage() { return batteryVoltage; }
    public short getCapacity() { return batteryPercent; }
    public int getPowerType() { return 0; }
    public int getHeightFlag() { return terrainState; }
    public short getReason() { return errorCode; }
    public short getHoverReason() { return statusCode; }
    public short getReturnHomeReason() { return statusCode; }
}
