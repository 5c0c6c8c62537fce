/*
 * Implements ImageLoader by handing every request to a Glide chain: start from Glide.public_ with
 * the context, give it the uri, apply a new ba_2 built from the requested dimensions, then pass
 * the target ImageView to N. The width-and-height methods add Priority.HIGH and finish the ba_2
 * with final_(). The single-size fallback methods add the placeholder drawable and finish with
 * goto_().
 */
package image.loading;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;

import app.image.ImageLoader;
import v1.ba_2;

public class GlideImageLoader implements ImageLoader {

    @Override
    public void loadImage(Context context, int width, int height, ImageView imageView, Uri uri) {
        // The uri goes straight to while_ here, whereas loadImageSized first calls class_() and
        // then passes the uri to P; apart from that the two chains are the same.
        Glide
                .public_(context)
                .while_(uri)
                .for_(((ba_2) new ba_2()
                        .l(width, height)
                        .o(Priority.HIGH))
                        .final_())
                .N(imageView);
    }

    @Override
    public void loadImageWithFallback(Context context, int size, Drawable placeholder, ImageView imageView, Uri uri) {
        // The single size is passed to l for both dimensions. This chain matches
        // loadImageSizedWithFallback call for call.
        Glide
                .public_(context)
                .break_()
                .P(uri)
                .for_(((ba_2) new ba_2()
                        .l(size, size)
                        .n(placeholder))
                        .goto_())
                .N(imageView);
    }

    @Override
    public void loadImageSized(Context context, int width, int height, ImageView imageView, Uri uri) {
        Glide
                .public_(context)
                .class_()
                .P(uri)
                .for_(((ba_2) new ba_2()
                        .l(width, height)
                        .o(Priority.HIGH))
                        .final_())
                .N(imageView);
    }

    @Override
    public void loadImageSizedWithFallback(Context context, int size, Drawable placeholder, ImageView imageView, Uri uri) {
        Glide
                .public_(context)
                .break_()
                .P(uri)
                .for_(((ba_2) new ba_2()
                        .l(size, size)
                        .n(placeholder))
                        .goto_())
                .N(imageView);
    }

}
