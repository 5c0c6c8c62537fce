package app.protocol;

import app.gps.LocationInfo;
import app.gps.SampleStats;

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
    public int flightTime;
    public int flowMode;
    public float flowRate;
    public int flowCount;
    public int flightMode;
    public byte armState;
    public short warnings;
    public short satellites;
    public short gpsState;
    public short rtkState;
    public short linkQuality;
    public int batteryPercent;
    public short pumpState;
    public float batteryVoltage;
    public short tankLevel;
    public double longitude;
    public double latitude;
    public float altitude;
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
    // The status carries no velocity components: the ground speed along the heading stands for them.
    public double getVelocityX() { return groundSpeed * Math.sin(Math.toRadians(heading)); }
    public double getVelocityY() { return groundSpeed * Math.cos(Math.toRadians(heading)); }
    public float getVoltage() { return batteryVoltage; }
    public int getCapacity() { return batteryPercent; }
    public int getPowerType() { return 0; }
    public int getHeightFlag() { return terrainState; }
    public short getReason() { return errorCode; }
    public short getHoverReason() { return statusCode; }
    public short getReturnHomeReason() { return statusCode; }

    // The names the settings, status and voice code reads the status by (the debug page's slots
    // follow the titles of its debug_name array). The frame has no byte for the fields below;
    // they stay 0.
    public int batteryModel;
    public float reading;
    public int linkFlags;
    public float sourceDistance;
    public float dirDistance;
    public float gotoVal;
    public int importVal;
    public int nativeVal;
    public int publicVal;
    public int returnVal;
    public int staticVal;
    public int switchVal;
    public int extendsVal;
    public int finallyVal;
    public double strictVal;
    public int finalVal;
    public int interfaceVal;
    public int volatileVal;

    // Power source: 1 battery, 2 engine (the codec has no power type).
    public int getBrkCount() { return getPowerType(); }
    public int getBatteryType() { return getPowerType(); }
    public int getState() { return armState; }
    public int getFlightStatus() { return taskState; }
    public int getAbMode() { return routeState; }
    public int getWarningFlags() { return warnings; }
    public float getSpray() { return flowRate; }
    public float getDrugVolume() { return volume; }
    public int getDrugPercent() { return tankLevel; }
    public int getSatelliteCount() { return satellites; }
    public int getGpsType() { return gpsState; }
    // Front (source) and rear (dir) radar: the radar and obstacle state bytes are their flag words.
    public int getProtectedMode() { return radarState; }
    public int getTransientMode() { return obstacleState; }
    public int getSourceType() { return decodeFlags(radarState); }
    public int getDirType() { return decodeFlags(obstacleState); }
    public float getImplementsVal() { return sourceDistance; }
    public float getInstanceofVal() { return dirDistance; }
    public float getDoVal() { return roll; }
    public float getIfVal() { return pitch; }
    public float getForVal() { return yaw; }
    public float getNewVal() { return groundSpeed; }
    public float getCaseVal() { return verticalSpeed; }
    public float getElseVal() { return distance; }
    public int getThisVal() { return satellites; }
    public float getCatchVal() { return batteryVoltage; }
    public int getClassVal() { return batteryPercent; }
    public int getConstVal() { return flightMode; }
    public int getSuperVal() { return getState(); }
    public int getThrowVal() { return gpsState; }
    public int getWhileVal() { return rtkState; }
    public int getPackageVal() { return pumpState; }
    public int getPrivateVal() { return spreadLevel; }
    public int getKindAbs() { return errorCode; }
    public float getContVal() { return flowRate; }
    public int getSyncVal() { return warnings; }
    public float getAxisA() { return accelX; }
    public float getAxisB() { return accelY; }
    public float getAxisE() { return accelZ; }

    /**
     * If bits 0-1 are both clear, the result is 0. Otherwise bit 3 gives 2, bit 2 gives 1, and
     * anything else gives 0.
     */
    private static int decodeFlags(int flags) {
        if ((flags & 0x3) == 0) {
            return 0;
        } else if ((flags & 0x8) != 0) {
            return 2;
        } else {
            return ((flags & 0x4) != 0) ? 1 : 0;
        }
    }

    /**
     * The drone's position as a position source: GPS state 2 or 5 gives type 1, 3 or 6 type 2,
     * 4 or 7 type 3 (status type 4); any other keeps type 0.
     */
    public SampleStats toDataBlock() {
        LocationInfo status = new LocationInfo(0, (int) satellites, null, null);
        int type = 0;
        switch (gpsState) {
            case 2: case 5:
                status.setType(1);
                type = 1;
                break;
            case 3: case 6:
                status.setType(1);
                type = 2;
                break;
            case 4: case 7:
                status.setType(4);
                type = 3;
                break;
        }
        return new SampleStats(latitude, longitude, altitude, type, status);
    }

    // Used by work
    // The work screen reads the work mode, the waypoint being flown to and the info page to show.
    // The frame has no byte for them; they stay 0.
    public int workMode;
    public int waypointIndex;
    public int infoType;
}
