/*
 * Wraps a bitmap resource as a BitmapDrawable resource by passing the stored Resources and the
 * input resource to x_2.for_. The Resources is passed through b_2.new_ once, at construction.
 */
package app.transcode;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import image.load.ne;

import f1.q_2;

import m1.x_2;

import z1.b_2;

public class BitmapDrawableTranscoder
        implements ResourceTranscoder<Bitmap, BitmapDrawable> {
    private final Resources resources;

    public BitmapDrawableTranscoder(Resources resources) {
        this.resources = b_2.new_(resources);
    }

    @Override
    public q_2<BitmapDrawable> transcode(q_2<Bitmap> toTranscode, ne options) {
        return x_2.for_(resources, toTranscode);
    }
}
