package app.model3;

/**
 * Callbacks for the camera's record result, record status and boot record status.
 */
public interface CameraStateListener {
    public void onRecordResult(int type, boolean succeeded);
    public void onRecordStatus(int status);
    public void onBootRecordStatus(boolean autoRecord);
}
