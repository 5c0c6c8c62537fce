/*
 * Plays an RTSP stream on a texture view. The client is started when the surface becomes
 * available, and it passes frames to the inherited renderer and reports status codes back. A
 * status of -1 posts a delayed message on the main looper that builds a new client with the stored
 * TCP setting and URL. Destroying the surface cancels pending reconnects and closes the client.
 * setUrl must be called before the surface appears, because start reads the stored url.
 */
package rtsp;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ixdenix.jni.RTSPClient;

import java.lang.ref.WeakReference;

import app.video.VideoListener;

public class RtspVideoView extends VideoTextureView implements RTSPClient.Callback {

    private ReconnectHandler reconnectHandler;
    private RTSPClient client;
    private boolean useTCP = false;
    private String url;

    public RtspVideoView(Context context) {
        super(context);

        client = new RTSPClient(this);
        reconnectHandler = new ReconnectHandler(this);
    }

    private void restartStream() {
        // A fresh client replaces the old one, so the stored TCP choice has to be applied to it
        // again before starting.
        client = new RTSPClient(this);
        client.setUseTCP(useTCP);
        client.start(url);
    }

    @Override
    public void onStatus(int status) {
        Log.e("jdoe", "rtsp client status:" + status);
        // only status -1 schedules a reconnect
        if (status == -1 ||
                (status != 0 && status == 1)) {
            if (status == -1) {
                // Message id 1 fires after 5000 ms; onSurfaceTextureDestroyed removes the same id.
                reconnectHandler.sendEmptyMessageDelayed(1, 5000);
            }
        }
    }

    @Override
    public void onFrame(byte[] data, int offset, int size) {
        renderFrame(data);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureAvailable(surface, width, height);
        // super runs first so the renderer exists before the client can deliver frames.
        client.start(url);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Pending reconnects are removed before closing, so a queued restart cannot reopen the
        // stream after teardown.
        reconnectHandler.removeMessages(1);
        client.close();
        return super.onSurfaceTextureDestroyed(surface);
    }

    public void setVideoListener(final VideoListener videoListener) {

    }

    public void setUseTCP(boolean isUseTCP) {
        useTCP = isUseTCP;
        client.setUseTCP(useTCP);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    private static class ReconnectHandler extends Handler {
        /**
         * The weak reference lets the view be collected while a delayed message is still queued;
         * handleMessage then returns without restarting.
         */
        private WeakReference<RtspVideoView> owner;

        public ReconnectHandler(RtspVideoView owner) {
            super( Looper.getMainLooper());
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            RtspVideoView viewer = owner.get();
            if (viewer == null) {
                return;
            }
            viewer.restartStream();
        }
    }
}
