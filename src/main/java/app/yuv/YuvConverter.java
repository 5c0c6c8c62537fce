/*
 * Rearranges the chroma bytes of 4:2:0 YUV frames between planar i420 and the interleaved nv21 and
 * nv12 layouts, each converter first copying the width*height luma plane unchanged, and searches
 * byte arrays forward or backward for a byte pattern. Source and destination must each hold
 * width*height*3/2 bytes, or an ArrayIndexOutOfBoundsException follows.
 */
package app.yuv;

/**
 * i420：按y、u、v排列
 * nv21：按y、vu排列
 * nv12：按y、uv排列
 */
public class YuvConverter {

    //nv21 => i420
    public static void nv21ToI420(byte[] srcData, byte[] destData, int width, int height) {
        int ySize = width * height;
        // Each chroma plane holds a quarter as many samples as luma: a 4x2 frame has ySize 8 and
        // udSize 2, 12 bytes in total.
        int udSize = ySize / 4;

        System.arraycopy(srcData, 0, destData, 0, ySize);

        for (int i = 0; i < udSize; i++) {
            // In nv21 the even byte of each pair is v and the odd byte is u, so odd bytes fill the
            // u plane and even bytes the v plane.
            destData[ySize + i] = srcData[ySize + i * 2 + 1];
            destData[ySize + udSize + i] = srcData[ySize + i * 2];
        }
    }

    public static void i420ToNv21(byte[] srcData, byte[] destData, int width, int height) {
        int ySize = width * height;
        int udSize = ySize / 4;

        System.arraycopy(srcData, 0, destData, 0, ySize);

        for (int i = 0; i < udSize; i++) {
            destData[ySize + i * 2 + 1] = srcData[ySize + i];
            destData[ySize + i * 2] = srcData[ySize + udSize + i];
        }
    }

    public static void i420ToNv12(byte[] srcData, byte[] destData, int width, int height) {
        int ySize = width * height;
        int udSize = ySize / 4;

        System.arraycopy(srcData, 0, destData, 0, ySize);

        for (int i = 0; i < udSize; i++) {
            destData[ySize + i * 2 + 1] = srcData[ySize + udSize + i];
            destData[ySize + i * 2] = srcData[ySize + i];
        }
    }

    // swaps each interleaved chroma byte pair (uv <-> vu)
    public static void swapUvBytes(byte[] input, byte[] output, int i, int j) {
        int size = i * j;

        System.arraycopy(input, 0, output, 0, size);

        // Stepping by 2 up to size/2 visits every pair of the size/2-byte chroma area; for a 4x2
        // frame the pairs at 8-9 and 10-11 are swapped.
        for (int index = 0; index < size / 2; index += 2) {
            output[size + index + 1] = input[size + index];
            output[size + index] = input[size + index + 1];
        }
    }

    // swaps the u and v planes of a planar frame
    public static void swapPlanes(byte[] input, byte[] output, int i, int j) {
        int size = i * j;

        System.arraycopy(input, 0, output, 0, size);

        for (int index = 0; index < size / 4; index++) {
            // temp indexes the same sample in the second chroma plane, so each pass swaps one u
            // byte with its v byte.
            int temp = size + size / 4 + index;
            output[temp] = input[size + index];
            output[size + index] = input[temp];
        }
    }

    public static int indexOfBytes(byte[] byteArray, int len, int left, final byte[] match) {
        // Returns the first start at or after left whose bytes equal match, or -1; len bounds the
        // part of the array that is searched.
        for (int idx = left; idx < len - match.length; idx++) {
            if (byteArray[idx] == match[0]) {
                boolean startMatch = true;

                for (int i = 1; i < match.length; i++) {
                    if (byteArray[idx + i] != match[i]) {
                        startMatch = false;
                        break;
                    }
                }

                if (startMatch) {
                    return idx;
                }
            }
        }

        return -1;
    }

    public static int lastIndexOfBytes(byte[] byteArray, int len, final byte[] match) {
        for (int idx = len - match.length - 1; idx >= 0; idx--) {
            if (byteArray[idx] == match[0]) {
                boolean startMatch = true;

                for (int i = 1; i < match.length; i++) {
                    if (byteArray[idx + i] != match[i]) {
                        startMatch = false;
                        break;
                    }
                }

                if (startMatch) {
                    return idx;
                }
            }
        }

        return -1;
    }
}
