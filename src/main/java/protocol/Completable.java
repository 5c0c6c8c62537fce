/*
 * Single-method contract called with no arguments to signal that work has finished.
 */
package protocol;

public interface Completable {
    void onFinished();
}
