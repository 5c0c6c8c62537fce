/*
 * Turns a drawable resource into bytes by dispatching on the drawable's runtime type. A
 * BitmapDrawable's bitmap is rewrapped with the bitmap pool and handed to the bitmap transcoder. A
 * v_2 drawable goes to the gif transcoder as the same resource. Any other drawable yields null.
 */
package app.transcode;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import image.load.ne;

import f1.q_2;

import g1.e_2;

import m1.ba_2;

import q1.v_2;

public final class DrawableBytesTranscoder
        implements ResourceTranscoder<Drawable, byte[]> {
    private final e_2 bitmapPool;
    private final ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder;
    private final ResourceTranscoder<v_2, byte[]> gifTranscoder;

    public DrawableBytesTranscoder(e_2 bitmapPool, ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder, ResourceTranscoder<v_2, byte[]> gifTranscoder) {
        this.bitmapPool = bitmapPool;
        this.bitmapTranscoder = bitmapTranscoder;
        this.gifTranscoder = gifTranscoder;
    }

    @Override
    public q_2<byte[]> transcode(q_2<Drawable> toTranscode, ne options) {
        Drawable drawable = toTranscode.get();
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            // The bitmap transcoder receives a new resource built from the bitmap and the pool,
            // not toTranscode itself.
            q_2<Bitmap> bitmapResource = ba_2.for_(bitmap, bitmapPool);
            return bitmapTranscoder.transcode(bitmapResource, options);
        } else if (drawable instanceof v_2) {
            q_2<v_2> gifResource = castToGif(toTranscode);
            return gifTranscoder.transcode(gifResource, options);
        } else {
            // Callers must handle null for drawables of any other type.
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static q_2<v_2> castToGif(q_2<Drawable> toTranscode) {
        // A direct cast between q_2<Drawable> and q_2<v_2> does not compile, so the cast goes
        // through q_2<?>. It is sound only because transcode checked that the drawable is a v_2
        // before calling this.
        return (q_2<v_2>) (q_2<?>) toTranscode;
    }
}
