/*
 * Registers a thermal camera callback and frame listeners on a stream.
 */
package app.model3;

import com.selrevio.imagetransmission.connection.FrameListener;

public interface StreamControl {
    void setInfoListener(ThermalCameraListener thermalCameraListener);
    void addFrameListener(FrameListener frameListener);
}
