package app.protocol;

/**
 * Callbacks for events, decoded records, closing, and a ready flag.
 */
public interface EventListener {
    void onEvent(Object o);
    void onRecord(Object o);
    void onClose();
    void onReady(boolean b);
}
