package image.load;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * A cache key contract: equality, hashing, and feeding identifying bytes into a MessageDigest,
 * using a UTF-8 CHARSET.
 */
public interface Key {
    Charset CHARSET = Charset.forName("UTF-8");

    boolean equals(Object o);

    @Override
    int hashCode();

    void updateDiskCacheKey(MessageDigest messageDigest);
}
