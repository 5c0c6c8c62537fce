/*
 * Marker values for a coroutine's state: suspended, undecided and resumed.
 */
package app.intrinsics;

public enum SuspendState {
    COROUTINE_SUSPENDED,
    UNDECIDED,
    RESUMED
}
