package app.core;

/**
 * 键值对
 */
public final class KeyValuePair {
    /**
     * Public mutable fields. Either may be null, since the constructor does not check.
     */
    public String key;
    public String value;

    /**
     * 创建键值对
     *
     * @param key   键
     * @param value 值
     */
    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
