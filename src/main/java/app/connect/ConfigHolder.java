/*
 * Holds one StatusInfo for the whole process and replaces it only with a config whose code is
 * higher; passing null resets it to an all-zero default.
 */
package app.connect;

public final class ConfigHolder {
    private static ConfigHolder instance_;
    private static final StatusInfo defaultConfig = new StatusInfo(
            0,
            false,
            false,
            0,
            0
    );

    private StatusInfo config;

    private ConfigHolder() {}

    public static synchronized ConfigHolder getInstance() {
        if(instance_ == null) {
            instance_ = new ConfigHolder();
        }
        return instance_;
    }

    /**
     * Returns null until setConfig has been called once.
     */
    public StatusInfo getConfig() {
        return config;
    }

    public synchronized final void setConfig(StatusInfo newConfig) {
        if(newConfig == null) {
            config = defaultConfig;
            return;
        }
        // Example: with code 5 stored, a new code 5 is ignored and a code 6 replaces it. After a
        // null reset to the code-0 default, any positive code is accepted.
        if (config != null && config.getCode() >= newConfig.getCode()) {
            return;
        }
        config = newConfig;
    }
}
