/*
 * Encrypts bytes with XXTEA over little-endian 32-bit words after padding to a multiple of four
 * bytes. toIntArray packs both data and key into words, and the result is unpacked little-endian
 * back to the padded length.
 */
package app.core;

public final class XxteaCodec {

    private static int blockSize = 4;

    public static byte[] encrypt(byte[] input, byte[] key) {
        // Empty input comes back as the same array; a null input throws NullPointerException here.
        if (input.length == 0) {
            return input;
        }
        int len = input.length;
        // Padding always adds 1 to 4 bytes, each holding the pad count: a 5-byte input gets three
        // bytes of 3, and an 8-byte input a full block of four bytes of 4.
        int padding = blockSize - (len % blockSize);
        byte[] data = new byte[(len / blockSize + 1) * blockSize];
        System.arraycopy(input, 0, data, 0, input.length);
        for (int i = len; i < data.length; i++) {
            data[i] = (byte) padding;
        }

        int[] intData = toIntArray(data);
        int[] intKey = toIntArray(key);
        int last = intData.length - 1;
        // With a single word, from inputs of 1 to 3 bytes, last is 0 and the padded bytes are
        // returned without mixing.
        if (last > 0) {
            // Short keys are zero-filled to four words; only the first four words of a longer key
            // are read, since the index (p & 3) ^ e stays in 0..3.
            if (intKey.length < 4) {
                int[] tmp = new int[4];
                System.arraycopy(intKey, 0, tmp, 0, intKey.length);
                intKey = tmp;
            }
            int z = intData[last];
            // Example: an 8-byte input pads to 12 bytes, three words, last 2, so 52 / 3 + 6 = 23
            // rounds.
            int rounds = 52 / (last + 1) + 6;
            int sum = 0;
            while (rounds-- > 0) {
                // adding the XXTEA delta 0x9E3779B9
                sum -= 1640531527;
                int e = (sum >>> 2) & 3;
                int p;
                for (p = 0; p < last; p++) {
                    int y = intData[p + 1];
                    z = intData[p] + ((((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((y ^ sum) + (z ^ intKey[(p & 3) ^ e])));
                    intData[p] = z;
                }
                int first = intData[0];
                z = intData[last] + ((((z >>> 5) ^ (first << 2)) + ((first >>> 3) ^ (z << 4))) ^ ((first ^ sum) + (z ^ intKey[(p & 3) ^ e])));
                intData[last] = z;
            }
        }
        byte[] encodedData = new byte[(intData.length << 2)];
        for (int i = 0; i < encodedData.length; i++) {
            encodedData[i] = (byte) ((intData[i >>> 2] >>> ((i & 3) << 3)) & 255);
        }
        return encodedData;
    }

    /**
     * Packs bytes little-endian, four per int. A trailing partial group fills the low bytes of one
     * more int.
     */
    private static int[] toIntArray(byte[] data) {
        int[] result = new int[((data.length + 3) >>> 2)];
        for (int i = 0; i < data.length; i++) {
            result[i >>> 2] = result[i >>> 2] | ((data[i] & 255) << ((i & 3) << 3));
        }
        return result;
    }
}
