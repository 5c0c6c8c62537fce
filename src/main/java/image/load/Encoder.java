/*
 * Writes data of type T to a file, returning whether it succeeded.
 */
package image.load;

import java.io.File;

public interface Encoder<T> {
    boolean encode(T data, File file, Options options);
}
