/*
 * A named, typed setting with a default value and an updater that folds the setting's name and
 * value into a disk-cache digest. Identity rests on the key string alone, so Options can use it as
 * a map key. The factories differ only in updater and default: of and withKey use a shared no-op
 * updater, and withKey also leaves the default null.
 */
package image.load;

import util.Preconditions;

import java.security.MessageDigest;

public final class Option<T> {

    /**
     * A single no-op updater shared by every option. The unchecked cast in getEmptyUpdater cannot
     * fail at runtime because generics are erased and update never reads its arguments.
     */
    private static final CacheKeyUpdater<Object> EMPTY_UPDATER =
            new CacheKeyUpdater<Object>() {
                @Override
                public void update(byte[] keyBytes, Object value, MessageDigest messageDigest) {
                    // Do nothing.
                }
            };
    private final T defaultValue;
    /**
     * The key's UTF-8 bytes, computed on first use. Two threads may both compute them, but they
     * get equal content.
     */
    private volatile byte[] keyBytes;
    private final String key;
    private final CacheKeyUpdater<T> updater;

    private Option(String key, T defaultValue, CacheKeyUpdater<T> updater) {
        this.key = Preconditions.checkNotEmpty(key);
        this.defaultValue = defaultValue;
        this.updater = Preconditions.checkNotNull(updater);
    }

    public static <T> Option<T> of(String key, T defaultValue) {
        return new Option<T>(key, defaultValue, Option.<T>getEmptyUpdater());
    }

    public static <T> Option<T> withUpdater(
            String key, T defaultValue, CacheKeyUpdater<T> updater) {
        return new Option<>(key, defaultValue, updater);
    }

    @SuppressWarnings("unchecked")
    private static <T> CacheKeyUpdater<T> getEmptyUpdater() {
        return (CacheKeyUpdater<T>) EMPTY_UPDATER;
    }

    private byte[] getKeyBytes() {
        if (keyBytes == null) {
            keyBytes = key.getBytes(Key.CHARSET);
        }
        return keyBytes;
    }

    public static <T> Option<T> withKey(String key){
        return new Option<T>(key,null,getEmptyUpdater());
    }

    /**
     * The updater receives the key bytes along with the value, so the digest can depend on both
     * the option's name and its setting.
     */
    public void updateDiskCacheKey(T value, MessageDigest messageDigest) {
        updater.update(getKeyBytes(), value, messageDigest);
    }

    @Override
    public boolean equals(Object o) {
        // Defaults and updaters are not compared. Two options with the same key are equal and
        // share one entry in Options.
        if (o instanceof Option) {
            Option<?> other = (Option<?>) o;
            return key.equals(other.key);
        }
        return false;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "Option{" + "key='" + key + '\'' + '}';
    }

    public interface CacheKeyUpdater<T> {

        void update(
                byte[] keyBytes, T value, MessageDigest messageDigest);
    }
}
