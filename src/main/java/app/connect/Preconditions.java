/*
 * Static guards that throw at the first broken argument, state or thread rule, and return the
 * checked value where one is passed so the call can be used inline. Null checks throw
 * NullPointerException and argument checks throw IllegalArgumentException. State, thread and
 * support checks throw IllegalStateException.
 */
package app.connect;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.checkerframework.checker.nullness.qual.EnsuresNonNull;

import app.util.BuildUtils;

/**
 * Simple static methods to be called at the start of your own methods to verify correct arguments
 * and state.
 */
public final class Preconditions {

    /**
     * EnsuresNonNull on parameter 1 lets the nullness checker treat the reference as non-null
     * after the call. String.valueOf turns a null message into "null".
     */
    @EnsuresNonNull({"#1"})
    public static <T> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        } else {
            return reference;
        }
    }

    @EnsuresNonNull({"#1"})
    public static<T> T checkNotNullReference(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        } else {
            return reference;
        }
    }

    /**
     * TextUtils.isEmpty is true for both null and a zero-length string, so either one fails.
     */
    @EnsuresNonNull({"#1"})
    public static String checkNotEmpty(String string) {
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException("Given String is empty or null");
        } else {
            return string;
        }
    }

    @EnsuresNonNull({"#1"})
    public static String checkNotEmptyWithMessage(String string, Object errorMessage) {
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        } else {
            return string;
        }
    }


    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkArgumentWithMessage(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    /**
     * String.format runs only when the check fails, so no formatting happens on success. A format
     * string that does not match args throws from String.format instead.
     */
    public static void checkArgumentFormatted(boolean expression, String format, Object... args) {
        if (!expression) {
            throw new IllegalArgumentException(String.format(format, args));
        }
    }

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    public static void checkStateWithMessage(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalStateException(String.valueOf(errorMessage));
        }
    }

    public static void checkStateFormatted(boolean expression, String format, Object... args) {
        if (!expression) {
            throw new IllegalStateException(String.format(format, args));
        }
    }

    /**
     * Compares the calling thread's Looper with the handler's. A thread without a Looper gets null
     * from myLooper and always fails.
     */
    public static void checkHandlerThread(Handler handler) {
        Looper looper = Looper.myLooper();
        if (looper != handler.getLooper()) {
            // Used in the message when the calling thread has no Looper.
            String currentName = "null current looper";
            if (looper != null) {
                currentName = looper.getThread().getName();
            }

            String expectedName = handler.getLooper().getThread().getName();
            // The extra capacity of 36 is the length of the fixed text: 18 for "Must be called on
            // ", 17 for " thread, but got " and 1 for the period. Example: a main-thread handler
            // called from a thread named w gives "Must be called on main thread, but got w."
            throw new IllegalStateException(
                    (new StringBuilder(36 + String.valueOf(expectedName).length() + String.valueOf(currentName).length())).append("Must be called on ").append(expectedName).append(
                            " thread, but got ").append(currentName).append(".").toString());
        }
    }

    /**
     * Runs the same Looper test without building thread names, and throws with the given message
     * unchanged.
     */
    public static void checkHandlerThreadWithMessage(Handler handler, String errorMessage) {
        if (Looper.myLooper() != handler.getLooper()) {
            throw new IllegalStateException(errorMessage);
        }
    }

    /**
     * Throws with the given message whenever BuildUtils.isSupported() returns false.
     */
    public static void checkSupported(String errorMessage) {
        if (!BuildUtils.isSupported()) {
            throw new IllegalStateException(errorMessage);
        }
    }
}
