package app.threads;

public final class ThreadGuard {

    // Throws when called from any thread other than the expected one.
    public static void check(final Thread expectedThread) {
        final Thread currentThread = Thread.currentThread();
        // Thread compares by identity here. A null expectedThread always throws.
        if (!currentThread.equals(expectedThread)) {
            throw new com.naver.maps.map.l_2();
        }
    }
}
