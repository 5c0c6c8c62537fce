/*
 * Encodes a bitmap resource into a byte array using a fixed compress format and quality, JPEG at
 * 100 by default. It then recycles the source resource and wraps the bytes in a new o_2.
 */
package app.transcode;

import android.graphics.Bitmap;

import image.load.ne;

import f1.q_2;

import java.io.ByteArrayOutputStream;

import n1.o_2;

public class BitmapBytesTranscoder
        implements ResourceTranscoder<Bitmap, byte[]> {
    private final Bitmap.CompressFormat format;
    private final int quality;

    public BitmapBytesTranscoder() {
        this(Bitmap.CompressFormat.JPEG, 100);
    }

    public BitmapBytesTranscoder(Bitmap.CompressFormat format, int quality) {
        this.format = format;
        this.quality = quality;
    }

    @Override
    public q_2<byte[]> transcode(q_2<Bitmap> toTranscode, ne options) {
        Bitmap bitmap = toTranscode.get();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(format, quality, os);
        // Recycling happens only after compress has finished reading the bitmap. The input
        // resource must not be used by the caller once this returns.
        toTranscode.recycle();
        return new o_2(os.toByteArray());
    }
}
