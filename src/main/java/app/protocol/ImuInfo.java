/*
 * Holds numeric fields grouped into lettered sections, with helpers that decode z1, z3 and m1 and
 * convert the record to a SampleStats. toString prints every section in declaration order.
 * toDataBlock passes on latitude, longitude and altitude together with a type derived from g2.
 */
package app.protocol;

import app.gps.LocationInfo;
import app.gps.SampleStats;
import java.util.Locale;

public class ImuInfo {
    // L section
    public double latitude;
    public double longitude;
    public float altitude;
    public float l4;

    // P section
    public float p1;
    public float p2;
    public float p3;
    public float p4;
    public float p5;
    public float p6;
    public float p7;

    // D section
    public float d1;
    public int d2;

    // E section
    public int e1;
    public float e2;
    public int e3;

    // N section
    public short n1;
    public byte n2;

    // G section
    public short g1;
    public short g2;

    // M section
    public short m1;
    public byte m2;
    public short m3;
    public short m4;
    public short m5;
    public byte m6;

    // F section
    public short f1;
    public short f2;
    public short f3;
    public short f4;
    public int f5;
    public int f6;

    // B section
    public float b1;
    public double b2;
    public float b3;
    public byte b4;
    public short b5;
    public float b6;

    // T section
    public short t1;
    public short t2;

    // Z section
    public int z1;
    public float z2;
    public int z3;
    public float z4;

    /**
     * Returns 0 when both low bits are clear, 2 when bit 3 is set, and otherwise 1 if bit 2 is
     * set; 0x0D gives 2, 0x05 gives 1, and 0x0C gives 0 because its low bits are clear.
     */
    private int decodeFlags(int flags) {
        if ((flags & 0x3) == 0) {
            return 0;
        } else if ((flags & 0x8) != 0) {
            return 2;
        } else {
            return ((flags & 0x4) != 0) ? 1 : 0;
        }
    }

    public int getSourceType() {
        return decodeFlags(z1);
    }

    public int getDirType() {
        return decodeFlags(z3);
    }

    public boolean isAligned() {
        // True only for m1 values 0x14 through 0x17, that is, 20 to 23.
        return m1 == 0x14 ||
            m1 == 0x15 ||
            m1 == 0x16 ||
            m1 == 0x17;
    }

    @Override
    public String toString() {
        // Locale.US keeps a dot as the decimal mark; altitude prints with no decimals, latitude
        // and longitude with seven.
        return String.format(Locale.US,
                "IMU:L(%.7f,%.7f,%.0f,%.1f),P(%.1f,%.1f,%.1f,%.1f,%.1f,%.1f,%.1f),D(%.1f,%d),E(%d,%.1f,%d),N(%d,%d),G(%d,%d),M(%d,%d,%d,%d,%d,%d),F(%d,%d,%d,%d,%d,%d),B(%.1f,%.1f,%.1f,%d,%d,%.2f),T(%d,%d),Z(%d,%.1f,%d,%.1f)",
                this.latitude, this.longitude, this.altitude, this.l4,
                this.p1, this.p2, this.p3, this.p4, this.p5, this.p6, this.p7,
                this.d1, this.d2,
                this.e1, this.e2, this.e3,
                this.n1, this.n2,
                this.g1, this.g2,
                this.m1, this.m2, this.m3, this.m4, this.m5, this.m6,
                this.f1, this.f2, this.f3, this.f4, this.f5, this.f6,
                this.b1, this.b2, this.b3, this.b4, this.b5, this.b6,
                this.t1, this.t2,
                this.z1, this.z2, this.z3, this.z4
        );
    }

    public SampleStats toDataBlock() {
        // g1 becomes the LocationInfo's second argument; the first is 0 here.
        LocationInfo status = new LocationInfo(0, (int) g1, null, null);

        int type = 0;
        // g2 of 2 or 5 gives type 1 and 3 or 6 gives type 2, both setting status type 1; 4 or 7
        // gives type 3 with status type 4. Any other value keeps type 0 and leaves the status type
        // unset.
        switch (g2) {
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
}
