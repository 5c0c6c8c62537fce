/*
 * Reads a QR code from an image file. fromPath downsamples the image to about 400 pixels on its
 * longer side, crops it to even dimensions and converts it to a YUV 4:2:0 buffer. decode then
 * feeds that buffer to ZXing's QR reader. If loading fails, the fields keep their defaults and
 * decode returns an empty string.
 */
package app.log;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.HashMap;

public final class QrImageDecoder {
    /**
     * Width and height are kept even by loadImage, so every 2x2 chroma block is complete.
     */
    private int width = 0;
    private int height = 0;
    private byte[] yuvData;

    private QrImageDecoder() {
    }

    public static QrImageDecoder fromPath(String path) {
        QrImageDecoder decoder = new QrImageDecoder();
        decoder.loadImage(path);
        return decoder;
    }

    /**
     * The output layout is a full Y plane followed by interleaved V,U pairs, one pair per 2x2
     * block, taken from the block's top-left pixel. The buffer needs width*height*3/2 bytes.
     */
    private void convertRgbToYuv(byte[] yuv, int[] rgb, int width, int height) {
        final int frameSize = width * height;
        int yIndex = 0;
        int uvIndex = frameSize;

        int r, g, b, y, u, v;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                r = (rgb[index] & 0xff0000) >> 16;
                g = (rgb[index] & 0xff00) >> 8;
                b = rgb[index] & 0xff;

                //  rgb to yuv
                y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;

                // clip to 0..255
                y = Math.max(0, Math.min(y, 255));
                u = Math.max(0, Math.min(u, 255));
                v = Math.max(0, Math.min(v, 255));

                // Y
                yuv[yIndex++] = (byte) y;

                // VU
                if (j % 2 == 0 && i % 2 == 0) {
                    yuv[uvIndex++] = (byte) v;
                    yuv[uvIndex++] = (byte) u;
                }
                index++;
            }
        }
    }

    private void loadImage(String path) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass reads only outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            int scale = 400;
            float scaleX = options.outWidth / (float) scale;
            float scaleY = options.outHeight / (float) scale;
            float max = Math.max(scaleX, scaleY);
            // Example: a 1600x1200 image gives scales 4 and 3, so inSampleSize is 4 (about
            // 400x300). Images smaller than 400 on both sides use 1. BitmapFactory rounds
            // non-powers of two down, so 2.5 becomes 2.
            options.inSampleSize = (int) (max < 1.0f ? 1.0f : max);
            options.inJustDecodeBounds = false;

            Bitmap src = BitmapFactory.decodeFile(path, options);
            // Clearing the low bit drops an odd last column or row, for example 301 becomes 300.
            // The buffer size then divides exactly.
            width = src.getWidth() & ~0x01;
            height = src.getHeight() & ~0x01;
            int[] argb = new int[width * height];
            src.getPixels(argb, 0, width, 0, 0, width, height);
            src.recycle();

            yuvData = new byte[width * height * 3 / 2];
            convertRgbToYuv(yuvData, argb, width, height);
        } catch (Exception e) {
            Log.e("jdoe", "error: " + e);
        }
    }

    public String decode() {
        try {
            HybridBinarizer binarizer;
            // The luminance source reads only the first width*height bytes, the Y plane; the
            // chroma bytes are not used for decoding.
            PlanarYUVLuminanceSource luminanceSource = new PlanarYUVLuminanceSource(yuvData, width, height, 0, 0, width, height, false);
            HashMap<DecodeHintType, Object> hints = new HashMap<>();
            hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, BarcodeFormat.QR_CODE);

            binarizer = new HybridBinarizer(luminanceSource);
            Result result = new QRCodeReader().decode(new BinaryBitmap(binarizer), hints);
            Log.d("jdoe", "result: " + result.getText());
            return result.getText();
        } catch (Exception e) {
            // This is reached when no QR code is found, and also when yuvData is null because
            // loading failed.
            Log.e("jdoe", "error: " + e);
        }
        return "";
    }
}
