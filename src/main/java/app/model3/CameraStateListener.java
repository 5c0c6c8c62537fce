package app.model3;

/**
 * Callbacks for camera mode, index and enabled-state changes.
 */
public interface CameraStateListener {
    public void onModeChanged(int mode, boolean changed);
    public void onIndexChanged(int index);
    public void onEnabledChanged(boolean enabled);
}
