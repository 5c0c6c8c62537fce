package app.model3;

/**
 * Callbacks for camera mode, index and enabled-state changes.
 */
public interface CameraStateListener {
    public void onRecordResult(int type, boolean succeeded);
    public void onRecordStatus(int status);
    public void onBootRecordStatus(boolean autoRecord);
}
