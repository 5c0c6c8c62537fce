package app.callback;

/**
 * Sends text commands to a video controller; onMessage carries each one to the link. The camera
 * commands are the controller's AT commands.
 */
public abstract class TextLogger {

    public abstract void onMessage(String method, String text);

    /** Shows the camera attached to the controller. */
    public void switchToAttachedCamera() {
        onMessage("switchToAttachedCamera", "AT+CAM -e1\r\n");
    }

    /** Shows the front camera. */
    public void switchToFrontCamera() {
        onMessage("switchToFrontCamera", "AT+CAM -e0\r\n");
    }

    public void attach() {
        switchToAttachedCamera();
    }

    public void detach() {
        switchToFrontCamera();
    }

    /** Stops the stream. */
    public void stop() {
        onMessage("stop", "AT+STREAM -e0\r\n");
    }
}
