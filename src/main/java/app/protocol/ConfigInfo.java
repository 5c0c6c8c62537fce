/*
 * Holds position and quality fields and converts them into a SampleStats.
 */
package app.protocol;

import app.gps.LocationInfo;
import app.gps.SampleStats;

public class ConfigInfo {
    public double longitude;
    public double latitude;
    public double altitude;
    public int level;
    public short typeCode;
    public short sourceCode;
    public short kindCode;

    public SampleStats toDataBlock() {
        int qualityLevel = this.level;
        short satCount = this.typeCode;
        int result;

        // typeCode 4 or 5 gives 3; otherwise a level above 15 gives 2, 6 to 15 gives 1, and lower
        // gives 0. Example: typeCode 0 with level 10 gives 1, and the count passed on is raised
        // from 0 to 1.
        if (satCount == 4 || satCount == 5) {
            result = 3;
        } else if (qualityLevel > 15) {
            result = 2;
        } else if (qualityLevel >= 6) {
            result = 1;
        } else {
            result = 0;
        }

        if (satCount == 0 && result > 0) {
            satCount = 1;
        }

        return new SampleStats(this.latitude, this.longitude, this.altitude, result,
                new LocationInfo((int) satCount, this.level, null, null));
    }
}
