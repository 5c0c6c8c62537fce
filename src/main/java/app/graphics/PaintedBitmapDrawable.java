/*
 * Draws one bitmap through a dithered, bitmap-filtered Paint and reports the bitmap's size as both
 * its intrinsic and its minimum size. That size is captured once at construction. setAlpha and
 * setColorFilter change the shared paint, so they apply to every later draw.
 */
package app.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class PaintedBitmapDrawable
        extends Drawable {
    protected Bitmap bitmap;
    protected int width, height;

    protected Paint paint;

    public PaintedBitmapDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;

        // A null bitmap leaves both sizes at 0. The sizes are not recomputed if a subclass later
        // replaces the bitmap field.
        width = 0;
        height = 0;
        if (this.bitmap != null) {
            width = this.bitmap.getWidth();
            height = this.bitmap.getHeight();
        }

        paint = new Paint();
        paint.setDither(true);
        paint.setFilterBitmap(true);
    }

    @Override
    public void draw(Canvas c) {
        // Skips drawing when the bitmap is null or recycled, because drawing a recycled bitmap
        // throws. The bitmap is always placed at the canvas origin and ignores the drawable's
        // bounds.
        if (bitmap != null && !bitmap.isRecycled()) {
            c.drawBitmap(bitmap, 0, 0, paint);
        }
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getMinimumHeight() {
        return height;
    }

    @Override
    public int getMinimumWidth() {
        return width;
    }

    @Override
    public int getOpacity() {
        // Always reports translucent, whatever the bitmap's pixels hold, so the drawable is never
        // treated as opaque.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
    }
}
