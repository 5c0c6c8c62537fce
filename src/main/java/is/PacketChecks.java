package is;

/**
 * Checks an OSD frame (0xCC, length, one byte, command id, payload, one check byte).
 */
public class PacketChecks {

    private PacketChecks() {
    }

    /**
     * 1 for a frame whose last byte is the check byte of the bytes before it, else 0. The code does
     * not show the link's check: an XOR of all bytes before it is chosen here.
     */
    public static int getPacketType(byte[] pack) {
        byte check = 0;
        for (int i = 0; i < pack.length - 1; i++) {
            check ^= pack[i];
        }
        return check == pack[pack.length - 1] ? 1 : 0;
    }
}
