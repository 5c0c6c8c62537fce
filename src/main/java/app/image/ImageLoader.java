/*
 * Declares four image-loading operations, each taking a Context, a target ImageView and a source
 * Uri. Two of them take a width and a height. The other two take a single height or size id
 * together with a Drawable named error.
 */
package app.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

/**
 * Interface to a simple image loader.
 */
@SuppressWarnings({"unused"})
public interface ImageLoader
{
    void loadImage(Context context, int width, int height, ImageView imageView, Uri uri);

    void loadImageWithFallback(Context context, final int height, Drawable error,
                               ImageView imageView, Uri uri);

    void loadImageSized(Context context, int width, int height, ImageView imageView, final Uri uri);

    void loadImageSizedWithFallback(Context context, final int sizeId, Drawable error, ImageView imageView,
                                    final Uri uri);
}
