/*
 * Logs a message at INFO level through a java.util.logging logger named after this class.
 */
package app.core;

@Deprecated
public final class DeprecatedLog {

    public static void log(String msg) {
        java.util.logging.Logger.getLogger(DeprecatedLog.class.getName()).info(msg);
    }
}
