package image.load;

import resource.Resource;

import java.io.IOException;

/**
 * Decodes a source into a Resource at the requested size; handles reports whether a source and
 * options are accepted.
 */
public interface ResourceDecoder<T, Z> {

    Resource<Z> decode(
            T source, int width, int height, Options options)
            throws IOException;

    boolean handles(T source, Options options) throws IOException;
}
