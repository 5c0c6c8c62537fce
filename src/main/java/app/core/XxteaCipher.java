/*
 * Encrypts bytes by padding them to whole 4-byte words, running a fixed number of mixing rounds
 * over those words as little-endian ints, and writing the ints back as little-endian bytes. The
 * key is read as at most four ints. Empty input is returned as is, and any other output is a
 * multiple of 4 bytes longer than the input.
 */
package app.core;

public final class XxteaCipher {
    private static int blockSize = 4;
    
    public static byte[] encrypt(byte[] data, byte[] keyu8) 
    {
        if (data.length == 0)
            return data;
        // pad to the next multiple of blockSize; each padding byte holds the padding length
        int padding = blockSize - data.length % blockSize;
        // A padding block is always added: 4 input bytes give padding 4 and 8 output bytes, and 5
        // input bytes give padding 3 and also 8.
        int paddedSize = (data.length / blockSize + 1) * blockSize;
        byte[] paddedData = new byte[paddedSize];
        System.arraycopy(data, 0, paddedData, 0, data.length);
        for (int i = data.length; i < paddedData.length; i++)
            paddedData[i] = (byte) padding;

        int[] vi = toIntArray(paddedData);
        int[] ki = toIntArray(keyu8);
        int n = vi.length - 1;
        if (n > 0) {
            // Shorter keys are zero-extended to four ints, and the index p & 3 ^ e stays in 0..3,
            // so key bytes past the sixteenth are never read.
            if (ki.length < 4) {
                int[] kii = new int[4];
                System.arraycopy(ki, 0, kii, 0, ki.length);
                ki = kii;
            }
            int z = vi[n], y, delta = 0x9e3779b9, sum = 0, e, p;
            // The round count falls as the word count rises: two words (n = 1) get 6 + 26 = 32
            // rounds.
            for (int q = 6 + 52 / (n + 1); q-- > 0;) {
                sum += delta;
                e = sum >>> 2 & 3;
                for (p = 0; p < n; p++) {
                    y = vi[p + 1];
                    z = (vi[p] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (ki[p & 3 ^ e] ^ z));
                }
                y = vi[0];
                z = (vi[n] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (ki[p & 3 ^ e] ^ z));
            }
        }
        
        byte[] result = new byte[vi.length << 2];
        // little-endian: byte i is taken from int i / 4
        for (int i = 0; i < result.length; i++)
            result[i] = (byte)(((vi[i >>> 2]) >>> ((i & 3) << 3)) & 0xFF);
        return result;
    }

    private static int[] toIntArray(byte[] data) {
        int[] inst = new int[(data.length + 3) >>> 2];
        // little-endian: every 4 bytes form one int
        for (int i = 0; i < data.length; i++)
            inst[i >>> 2] |= (((int)data[i]) & 0xFF) << ((i & 3) << 3);
        return inst;
    }
}
