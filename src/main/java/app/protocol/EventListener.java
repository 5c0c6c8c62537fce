package app.protocol;

/**
 * Callbacks for events, errors, closing, and a ready flag.
 */
public interface EventListener {
    void onEvent(Object o);
    void onError(Object o);
    void onClose();
    void onReady(boolean b);
}
