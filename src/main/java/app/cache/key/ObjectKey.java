/*
 * Turns an arbitrary object into a cache key. The constructor passes the object through
 * ObjectUtil.wrap, and equality, hashing and the disk cache digest all derive from the stored
 * result.
 */
package app.cache.key;

import image.load.Key;

import java.security.MessageDigest;

import util.ObjectUtil;

public final class ObjectKey implements Key {
    private final Object object;

    public ObjectKey(Object object) {
        this.object = ObjectUtil.wrap(object);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The digest sees only the stored object's toString text, encoded with the CHARSET
        // inherited from Key.
        messageDigest.update(object.toString().getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ObjectKey) {
            ObjectKey other = (ObjectKey) o;
            // Only the stored objects are compared, and hashCode uses that same object, so equal
            // keys always hash alike.
            return object.equals(other.object);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return object.hashCode();
    }

    @Override
    public String toString() {
        return "ObjectKey{" +
                "object=" + object +
                '}';
    }
}
