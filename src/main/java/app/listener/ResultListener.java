/*
 * Receives an operation code together with the text content it produced.
 */
package app.listener;

public interface ResultListener {
    void onResult(int operation, String content);
}
