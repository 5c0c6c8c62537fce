/*
 * A map from Option to value that also acts as a Key, so a set of options takes part in cache
 * equality, hashing and digest building. Lookups fall back to each option's own default.
 */
package image.load;

import collection.SimpleArrayMap;
import util.ArrayMap;

import java.security.MessageDigest;

public final class Options implements Key {

    private final SimpleArrayMap<Option<?>, Object> values = new ArrayMap<>();

    /**
     * This unchecked cast relies on set having stored a value whose type matches the option's T.
     */
    private static <T> void updateEntry(
            Option<T> option, Object value, MessageDigest md) {
        option.updateDiskCacheKey((T) value, md);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Visits the entries by index, letting each option's updater add its key bytes and value
        // to the digest in turn.
        for (int i = 0; i < values.size(); i++) {
            updateEntry(values.keyAt(i), values.valueAt(i), messageDigest);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Options) {
            Options other = (Options) o;
            return values.equals(other.values);
        }
        return false;
    }

    public <T> T get(Option<T> option) {
        // The check uses containsKey rather than a null test, so an explicitly stored null is
        // returned instead of the default.
        return values.containsKey(option)
                ? (T) values.get(option)
                : option.getDefaultValue();
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    public void putAll(Options other) {
        // Entries from other replace any entries here whose options have equal keys.
        values.putAll(other.values);
    }

    @Override
    public String toString() {
        return "Options{" + "values=" + values + '}';
    }

    public <T> Options set(Option<T> option, T value) {
        // Replaces any earlier value for an option with an equal key, and returns this so calls
        // can be chained.
        values.put(option, value);
        return this;
    }
}
