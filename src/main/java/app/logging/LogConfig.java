/*
 * Provides one eagerly created shared instance carrying the fixed tag ExampleLog and an enabled
 * flag that defaults to false.
 */
package app.logging;

public class LogConfig {
    private final String tag;
    private boolean enabled;
    private static LogConfig instance = new LogConfig();

    private LogConfig() {
        tag = "ExampleLog";
    }
    public static LogConfig getInstance() {
        return instance;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public String getTag() {
        return tag;
    }
}
