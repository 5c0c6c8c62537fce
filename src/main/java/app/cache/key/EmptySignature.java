/*
 * Provides one shared key that leaves any disk cache digest unchanged. The private constructor
 * makes the instance returned by getInstance the only one, and toString returns a fixed name.
 */
package app.cache.key;

import image.load.Key;

import java.security.MessageDigest;

public final class EmptySignature implements Key {
    private static final EmptySignature INSTANCE = new EmptySignature();

    public static EmptySignature getInstance() {
        return INSTANCE;
    }

    private EmptySignature() { }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Do nothing.
    }

    @Override
    public String toString() {
        return "EmptySignature";
    }
}
