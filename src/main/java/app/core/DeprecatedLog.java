package app.core;

@Deprecated
public final class DeprecatedLog {

    public static void log(String msg) {
        AppInfo.setApiKey(msg);
    }
}
