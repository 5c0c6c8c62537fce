/*
 * Contract for a decoder that is also a StreamControl: renders to an output or cached Surface,
 * reports configuration and state through listeners, and can pause, stop and report readiness.
 */
package app.rtsp;

import android.view.Surface;

import app.connection.ConnAttribute;
import app.model3.StreamControl;
import com.selrevio.imagetransmission.decoder.IDecodeConfigListener;
import protocol.Completable;

public interface Decoder2 extends StreamControl {

    void setDecodeConfigListener(IDecodeConfigListener listener);

    void stop();

    void setOutputSurface(Surface surface);

    ConnAttribute getFrameSource();

    String getName();

    Surface getSurface();

    void setStateListener(Completable listener);

    void setCachedSurface(Surface surface);

    void pause();

    boolean isReady();
}
