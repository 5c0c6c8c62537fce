/*
 * Draws the view's current drawable as a circle. Each image setter converts the drawable to a
 * bitmap in loadBitmap, and setupShader turns that bitmap into a BitmapShader that centre-crops it
 * into a square fitted inside the padding. setupShader also derives viewBounds, imageBounds and
 * the two radii, which onDraw, the touch hit test and the outline provider all share, so any
 * change to size, padding, image or border placement reruns it. Setup requested before init only
 * sets a flag and is replayed once init marks the view ready. With the circular transformation
 * disabled, drawing falls back to the plain ImageView.
 */
package com.ixdenix.api.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import app.ids2.ResourceIds;

/**
 * A circular ImageView with an optional border and fill color.
 *
 * The border can sit on top of the image or next to it, and the fill color,
 * when set, is drawn as a solid circle behind the image.
 */
public class CircleImageView extends AppCompatImageView {

    // Default values
    private static final ScaleType SCALE_TYPE = ScaleType.CENTER_CROP;
    /**
     * ARGB_8888 keeps an alpha channel, so areas a rendered drawable leaves empty stay
     * transparent.
     */
    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    // Objects used for drawing in the onDraw method
    private final RectF imageBounds = new RectF();
    /**
     * The square inside the padding; the border circle, the touch hit test and the outline are all
     * centred on it.
     */
    private final RectF viewBounds = new RectF();
    private final Matrix shaderMatrix = new Matrix();
    private final Paint bitmapPaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final Paint fillPaint = new Paint();

    // Objects used for XML attributes
    private int borderColor = Color.BLACK;
    /**
     * Border stroke width in pixels; zero means no border is drawn and the image is not inset.
     */
    private int borderWidth = 0;
    private boolean borderOverlay;
    /**
     * Zero means no fill; any nonzero value is drawn as a circle behind the image.
     */
    private int fillColor = 0;

    // Miscellaneous objects, variables
    private Bitmap bitmap;
    private BitmapShader shader;
    private int bitmapWidth;
    private int bitmapHeight;
    /**
     * Radius of the border stroke's centre line, measured on viewBounds.
     */
    private float borderRadius;
    /**
     * Radius of the image and fill circles, measured on imageBounds.
     */
    private float imageRadius;
    private ColorFilter colorFilter;
    /**
     * False until init runs; while false, setupShader only sets pendingSetup.
     */
    private boolean ready;
    private boolean pendingSetup;
    /**
     * When true, the bitmap is dropped and onDraw delegates to ImageView.
     */
    private boolean disableCircularTransformation;

    public CircleImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads the border and fill attributes and prepares the view.
     *
     * @param context Context for obtaining the attributes
     * @param attrs Attribute set for obtaining custom attributes
     * @param defStyle Default style for obtaining a typed array
     */
    public CircleImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // Attributes not set in XML fall back to the defaults given here.
        final TypedArray attributes = context.obtainStyledAttributes(attrs, ResourceIds.ATTRS_CIRCLE_IMAGE_VIEW, defStyle, 0);
        borderWidth = attributes.getDimensionPixelSize(ResourceIds.ATTRS_BORDER_WIDTH, 0);
        borderColor = attributes.getColor(ResourceIds.ATTRS_BORDER_COLOR, Color.BLACK);
        borderOverlay = attributes.getBoolean(ResourceIds.ATTRS_BORDER_OVERLAY, false);
        // When the attribute is absent, fillColor stays 0, meaning no fill.
        if(attributes.hasValue(ResourceIds.ATTRS_FILL_COLOR))
            fillColor = attributes.getColor(ResourceIds.ATTRS_FILL_COLOR, 0);
        attributes.recycle();
        // init runs after the attributes are read, so a replayed setup uses the XML border values.
        init();
    }

    private void init() {
        // Calls super directly because this class's setScaleType only validates and never passes
        // the type on.
        super.setScaleType(SCALE_TYPE);
        ready = true;
        // Gives the view a circular outline over viewBounds, which shapes its elevation shadow.
        setOutlineProvider(new CircleOutlineProvider());

        // Replays a setup requested before the view was ready, such as one caused by an image set
        // in the superclass constructor.
        if (pendingSetup) {
            setupShader();
            pendingSetup = false;
        }
    }

    /**
     * Rebuilds shader, paints, bounds and radii from the current bitmap, size and border settings,
     * then redraws.
     */
    private void setupShader() {
        if (!ready) {
            pendingSetup = true;
            return;
        }

        // Before the first layout there is no size to fit; onSizeChanged calls this again once one
        // is known.
        if (getWidth() == 0 && getHeight() == 0) {
            return;
        }

        // With no bitmap onDraw draws nothing, so a redraw alone clears the previous image.
        if (bitmap == null) {
            invalidate();
            return;
        }

        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setShader(shader);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor);
        // The stroke is centred on borderRadius, so half its width lies on each side of that
        // circle.
        borderPaint.setStrokeWidth(borderWidth);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(fillColor);

        bitmapHeight = bitmap.getHeight();
        bitmapWidth = bitmap.getWidth();

        viewBounds.set(getSquareBounds());
        // Subtracting the full width keeps the stroke's outer edge inside the square: for an 80 px
        // square and a 4 px border, borderRadius is (80 - 4) / 2 = 38 and the stroke spans 36 to
        // 40.
        borderRadius = Math.min((viewBounds.height() - borderWidth) / 2.0f, (viewBounds.width() - borderWidth) / 2.0f);

        imageBounds.set(viewBounds);
        // The inset is one pixel less than the border, so the image edge tucks under the stroke:
        // with the same 80 px square and 4 px border the image square shrinks by 3 px per side to
        // 74 px, giving imageRadius 37, one pixel past the stroke's inner edge at 36. With
        // borderOverlay the image keeps the full square and the border covers its rim.
        if (!borderOverlay && borderWidth > 0) {
            imageBounds.inset(borderWidth - 1.0f, borderWidth - 1.0f);
        }
        imageRadius = Math.min(imageBounds.height() / 2.0f, imageBounds.width() / 2.0f);

        // Both depend on the new shader and imageBounds, so they must run after the bounds are
        // set.
        updatePaintColorFilter();
        updateShaderMatrix();
        invalidate();
    }

    /**
     * A BitmapDrawable's own bitmap is returned directly; any other drawable is rendered into a
     * new bitmap. Returns null for a null drawable or when rendering fails.
     */
    private Bitmap getBitmapFromDrawable(final Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        try {
            final Bitmap frameBitmap;

            if (drawable instanceof ColorDrawable) {
                // A ColorDrawable reports no intrinsic size, so a tiny bitmap of its solid color
                // is enough once scaled over the circle.
                frameBitmap = Bitmap.createBitmap(2, 2, BITMAP_CONFIG);
            } else {
                // A drawable without an intrinsic size reports -1, which makes createBitmap throw;
                // the catch below turns that into null, so nothing is drawn.
                frameBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), BITMAP_CONFIG);
            }

            final Canvas canvas = new Canvas(frameBitmap);
            // Bounds must cover the whole canvas, or the drawable would render into only part of
            // the bitmap.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return frameBitmap;
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a centre-crop transform: the bitmap is scaled by the larger fit ratio so it fills
     * imageBounds, and the overflowing axis is centred.
     */
    private void updateShaderMatrix() {
        float scale;
        float dx = 0.0f;
        float dy = 0.0f;

        shaderMatrix.set(null);

        // Compares aspect ratios without dividing; true when the bitmap is relatively wider.
        // Example: a 400 x 200 bitmap in a 100 x 100 square gives 40000 > 20000, so scale is 100 /
        // 200 = 0.5, the scaled width is 200, and dx = (100 - 200) * 0.5 = -50 crops 50 px from
        // each side.
        if (bitmapWidth * imageBounds.height()> imageBounds.width() * bitmapHeight) {
            scale = imageBounds.height() / bitmapHeight;
            dx = (imageBounds.width() - bitmapWidth * scale) * 0.5f;
        } else {
            scale = imageBounds.width() / bitmapWidth;
            dy = (imageBounds.height() - bitmapHeight * scale) * 0.5f;
        }

        shaderMatrix.setScale(scale, scale);
        // The shader draws in view coordinates, so the offsets are truncated to whole pixels and
        // shifted to the image square's top-left corner.
        shaderMatrix.postTranslate((int) (dx + 0.5f) + imageBounds.left, (int) (dy + 0.5f) + imageBounds.top);

        shader.setLocalMatrix(shaderMatrix);
    }

    /**
     * Returns the filter applied to the bitmap paint, not one stored in ImageView.
     */
    @Override
    public ColorFilter getColorFilter() {
        return colorFilter;
    }

    @Override
    public ScaleType getScaleType() {
        return SCALE_TYPE;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // The plain ImageView draws the drawable as a rectangle.
        if (disableCircularTransformation) {
            super.onDraw(canvas);
            return;
        }

        if (bitmap == null) {
            return;
        }

        // Fill goes first so the image, which may have transparent parts, draws over it, and the
        // border goes last on top.
        if (fillColor != 0) {
            canvas.drawCircle(imageBounds.centerX(), imageBounds.centerY(), imageRadius, fillPaint);
        }
        canvas.drawCircle(imageBounds.centerX(), imageBounds.centerY(), imageRadius, bitmapPaint);
        if (borderWidth > 0) {
            // The border is centred on viewBounds because its radius was derived from the full
            // square.
            canvas.drawCircle(viewBounds.centerX(), viewBounds.centerY(), borderRadius, borderPaint);
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setupShader();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // While the circle is in use, touches outside it are not passed to ImageView and return
        // false. Without a bitmap, or with the transformation disabled, the whole rectangle
        // handles touches.
        return (disableCircularTransformation || bitmap == null || isInsideCircle(event.getX(), event.getY())) && super.onTouchEvent(event);
    }

    private boolean isInsideCircle(final float pointX, final float pointY) {
        // Compares squared distances against the border's centre-line circle on viewBounds.
        return Math.pow(pointX - viewBounds.centerX(), 2) + Math.pow(pointY - viewBounds.centerY(), 2) <= Math.pow(borderRadius, 2);
    }

    @Override
    public void setAdjustViewBounds(final boolean adjustViewBounds) {
        // Only true is rejected; false is accepted but not passed to ImageView.
        if (adjustViewBounds) {
            throw new IllegalArgumentException("adjustViewBounds not supported.");
        }
    }

    /**
     * Sets whether the border is drawn over the image instead of next to it.
     *
     * @param borderOverlay whether the border should be drawn over the image.
     */
    public void setBorderOverlay(final boolean borderOverlay) {
        if (borderOverlay == this.borderOverlay) {
            return;
        }

        this.borderOverlay = borderOverlay;
        setupShader();
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
        // Compared by reference; the filter goes to the bitmap paint only.
        if (colorFilter == this.colorFilter) {
            return;
        }

        this.colorFilter = colorFilter;
        updatePaintColorFilter();
        invalidate();
    }

    private void updatePaintColorFilter() {
        bitmapPaint.setColorFilter(colorFilter);
    }

    /**
     * Disables the circular transformation, letting the ImageView draw the
     * image as usual.
     *
     * @param disableCircularTransformation whether the circular transformation should be disabled
     */
    public void setDisableCircularTransformation(final boolean disableCircularTransformation) {
        if (this.disableCircularTransformation == disableCircularTransformation) {
            return;
        }

        this.disableCircularTransformation = disableCircularTransformation;
        // Reloading sets the bitmap to null when disabling, or converts the drawable again when
        // re-enabling.
        loadBitmap();
    }

    @Override
    public void setImageBitmap(final Bitmap bm) {
        // ImageView stores the new image first, so getDrawable returns it inside loadBitmap.
        super.setImageBitmap(bm);
        loadBitmap();
    }

    @Override
    public void setImageDrawable(final Drawable drawable) {
        super.setImageDrawable(drawable);
        loadBitmap();
    }

    @Override
    public void setImageResource(final int resId) {
        super.setImageResource(resId);
        loadBitmap();
    }

    @Override
    public void setImageURI(final Uri uri) {
        super.setImageURI(uri);
        loadBitmap();
    }

    private void loadBitmap() {
        bitmap = disableCircularTransformation ? null : getBitmapFromDrawable(getDrawable());
        setupShader();
    }

    @Override
    public void setPadding(final int left, final int top, final int right, final int bottom) {
        super.setPadding(left, top, right, bottom);
        // Padding changes the square the circle fits in.
        setupShader();
    }

    @Override
    public void setPaddingRelative(final int start, final int top, final int end, final int bottom) {
        super.setPaddingRelative(start, top, end, bottom);
        setupShader();
    }

    @Override
    public void setScaleType(final ScaleType scaleType) {
        // Any other type, including null, throws; CENTER_CROP itself is accepted with no further
        // effect.
        if (scaleType != SCALE_TYPE) {
            throw new IllegalArgumentException(String.format("ScaleType %s not supported.", scaleType));
        }
    }

    /**
     * Returns the largest square inside the padding, centred along the longer axis. Example: a 200
     * x 100 view with 10 px padding leaves 180 x 80, so the side is 80, left = 10 + 100 / 2 = 60
     * and top = 10, giving (60, 10, 140, 90).
     */
    private RectF getSquareBounds() {
        final int availableWidth  = getWidth() - getPaddingLeft() - getPaddingRight();
        final int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        final int sideLength = Math.min(availableWidth, availableHeight);

        final float left = getPaddingLeft() + (availableWidth - sideLength) / 2f;
        final float top = getPaddingTop() + (availableHeight - sideLength) / 2f;

        return new RectF(left, top, left + sideLength, top + sideLength);
    }

    private class CircleOutlineProvider extends ViewOutlineProvider {

        @Override
        public void getOutline(final View view, final Outline outline) {
            final Rect bounds = new Rect();
            // roundOut expands fractional edges outward to whole pixels, so the outline covers the
            // whole circle.
            viewBounds.roundOut(bounds);
            // A corner radius of half the width turns the square into a circle.
            outline.setRoundRect(bounds, bounds.width() / 2.0f);
        }
    }
}
