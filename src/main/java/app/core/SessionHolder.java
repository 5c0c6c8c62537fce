/*
 * Keeps a process-wide session id in a static field; reads and writes are unsynchronized.
 */
package app.core;

public final class SessionHolder {
    private static String sessionId;
    private static String pendingSessionId;

    public static String getSessionId() {
        return sessionId;
    }

    public static void setSessionId(String newSessionId) {
        sessionId = newSessionId;
    }
}
