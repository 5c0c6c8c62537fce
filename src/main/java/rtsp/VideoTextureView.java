/*
 * Registers itself as its own surface listener and wraps each new SurfaceTexture in a Surface and
 * a VideoRenderer of the reported size. It then sends frame bytes to that renderer. renderFrame
 * relies on the surface having become available first, because renderer stays null until then.
 */
package rtsp;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import app.video.VideoRenderer;

public class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    private Surface surface;
    private VideoRenderer renderer;

    public VideoTextureView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setSurfaceTextureListener(this);
    }

    public void renderFrame(byte[] data) {
        renderer.onFrame(data);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        // A new renderer is built each time a surface arrives, replacing any earlier one.
        renderer = new VideoRenderer(surface, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        renderer.stop();
        // Returning true tells TextureView to release the SurfaceTexture itself after this
        // callback.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }
}
