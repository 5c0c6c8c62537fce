/*
 * Sizes an OpenGL surface to a video aspect ratio and feeds frames into a VideoRenderer. initView
 * must run before resetView or onEncodedFrame, because it creates the renderer they use. A new
 * ratio is stored at once, but the relayout it needs is posted to the given Handler; onMeasure
 * then shrinks one dimension to keep that ratio. resetView restores the 16:9 default and loads a
 * 16x9 placeholder frame.
 */
package com.galbedex.fpvlibrary.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import java.util.Arrays;

public class GLHttpVideoSurface extends GLSurfaceBase {

    private double aspectRatio = 16.0F / 9;
    private VideoRenderer renderer;
    private Context context;

    public GLHttpVideoSurface(Context context) {
        this(context, null);
        this.context = context;
    }

    public void setAspectRatio(int width, int height, Handler handler) {
        // Float division keeps the ratio fractional: 1280x720 gives 1.777 rather than 1.
        float aspectRatio = 1.0f * width / height;
        updateAspectRatio(aspectRatio, handler);
    }

    public void initView() {
        // Version 2 is set before setRenderer so the renderer gets an OpenGL ES 2.0 context, which
        // its GLES20 calls need.
        setEGLContextClientVersion(2);
        renderer = new VideoRenderer(this);
        setRenderer(renderer);
        this.setFocusable(true);
    }

    public final VideoRenderer getRenderer() {
        return renderer;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 0: render only when requested
        this.setRenderMode(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Padding is removed before comparing and added back in the EXACTLY specs. With no
        // padding, 1080x1000 gives a view ratio of 1.08 against 1.777, a positive difference, so
        // the height becomes 1080/1.777 = 607. 1000x400 gives 2.5, a negative difference, so the
        // width becomes 400*1.777 = 711. A difference within 1% keeps the parent's specs.
        if (aspectRatio > 0) {
            int targetWidth = MeasureSpec.getSize(widthMeasureSpec);
            int targetHeight = MeasureSpec.getSize(heightMeasureSpec);
            int w_pad = this.getPaddingLeft() + this.getPaddingRight();
            int h_pad = this.getPaddingTop() + this.getPaddingBottom();

            targetWidth -= w_pad;
            targetHeight -= h_pad;

            double viewAspectRatio = (double) (targetWidth) / targetHeight;
            double aspectDifference = aspectRatio / viewAspectRatio - 1;

            if (Math.abs(aspectDifference) > 0.01) {
                if (aspectDifference > 0) {
                    targetHeight = (int) (targetWidth / aspectRatio);
                } else {
                    targetWidth = (int) (targetHeight * aspectRatio);
                }
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(targetWidth + w_pad, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(targetHeight + h_pad, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void resetView(Handler handler) {
        aspectRatio = 16.0F / 9;
        renderer.setOffset(0F, 0F);
        // 默认的黑色 YUV 数据
        byte[] buffer = new byte[16 * 9 * 3 / 2];
        // The buffer holds 16*9*3/2 = 216 bytes: the first 144 (luma) stay zero and the last 72
        // (two quarter-size chroma planes) get 0x80.
        Arrays.fill(buffer, 16 * 9, buffer.length, (byte) 0x80);
        renderer.setFrameSize(16, 9);
        renderer.setFrameData(buffer);

        handler.post(new Runnable() {
            @Override
            public void run() {
                requestRenderFrame();
            }
        });
    }

    public void updateAspectRatio(double aspectRatio, Handler handler) {
        if (aspectRatio < 0) {
            throw new IllegalArgumentException();
        }

        // Only a changed ratio triggers a relayout. Zero passes the check above and turns off the
        // onMeasure adjustment.
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    /**
     * The array is read as Y, U and V planes of width*height, width*height/4 and width*height/4
     * bytes; setFrameData requests the render itself.
     */
    public void onEncodedFrame(byte[] rgb, int width, int height) {
        getRenderer().setFrameSize(width, height);
        getRenderer().setFrameData(rgb);
    }

    public GLHttpVideoSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }
}
