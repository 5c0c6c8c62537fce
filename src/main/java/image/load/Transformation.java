package image.load;

import android.content.Context;

import resource.Resource;

/**
 * A cache Key that turns a resource into another of the requested output size.
 */
public interface Transformation<T> extends Key {

    Resource<T> transform(
            Context context, Resource<T> resource, int outWidth, int outHeight);
}
