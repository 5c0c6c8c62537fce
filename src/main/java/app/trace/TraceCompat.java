/*
 * Tracing helpers: beginSection and endSection forward to TraceSections. isTracingEnabled asks the
 * platform directly when it can; otherwise it calls the hidden isTagEnabled method by reflection
 * with the TRACE_TAG_APP value. The reflected Method and tag are cached in static fields after the
 * first successful lookup.
 */
package app.trace;

import android.os.Trace;

public final class TraceCompat {
    /**
     * Value read from Trace.TRACE_TAG_APP by reflection; it is meaningful only once
     * isTagEnabledMethod has been set.
     */
    private static long traceTagApp;
    /**
     * Cached reflective handle; while null, isTracingEnabled tries Trace.isEnabled first.
     */
    private static java.lang.reflect.Method isTagEnabledMethod;

    /**
     * Each call should be paired with endSection on the same thread, since Android nests trace
     * sections per thread.
     */
    public static void beginSection(String sectionName) {
        TraceSections.beginSection(sectionName);
    }

    /**
     * Failures thrown inside the reflected method propagate: a RuntimeException cause is rethrown
     * unchanged, and any other cause is wrapped in a RuntimeException. Lookup or access failures
     * are only logged at verbose level.
     */
    private static void logReflectionError(String methodName, Exception e) {
        if (e instanceof java.lang.reflect.InvocationTargetException) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new RuntimeException(cause);
        }
        android.util.Log.v("Trace", "Unable to call " + methodName + " via reflection", e);
    }

    public static void endSection() {
        TraceSections.endSection();
    }

    @android.annotation.SuppressLint({"NewApi"})
    public static boolean isTracingEnabled() {
        try {
            // Once reflection has cached the method, later calls skip Trace.isEnabled and go
            // straight to the reflective path.
            if (isTagEnabledMethod == null) {
                return Trace.isEnabled();
            }
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            // Trace.isEnabled() is unavailable; fall back to reflection
        }
        // Reached when the method is already cached or when Trace.isEnabled is missing on the
        // running platform.
        return isTagEnabledReflectively();
    }

    private static boolean isTagEnabledReflectively() {
        try {
            // The lookup repeats on each call until it succeeds; if getMethod throws,
            // isTagEnabledMethod stays null.
            if (isTagEnabledMethod == null) {
                Class clazz = Trace.class;
                // getLong(null) reads a static field, so no instance is needed.
                traceTagApp = clazz.getField("TRACE_TAG_APP").getLong(null);
                isTagEnabledMethod = clazz.getMethod("isTagEnabled", new Class[]{Long.TYPE});
            }
            // The null receiver works because isTagEnabled is static; the boxed tag is unboxed to
            // long by reflection.
            return ((Boolean) isTagEnabledMethod.invoke(null, new Object[]{traceTagApp})).booleanValue();
        } catch (Exception e) {
            logReflectionError("isTagEnabled", e);
            // Reached only when logReflectionError returns, that is, for failures other than
            // InvocationTargetException.
            return false;
        }
    }
}
