package image.load;

import resource.Resource;

/**
 * An Encoder for resources that also picks its EncodeStrategy from the options.
 */
public interface ResourceEncoder<T> extends Encoder<Resource<T>> {

 EncodeStrategy getEncodeStrategy(Options options);
}
