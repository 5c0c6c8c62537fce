/*
 * Binds a map renderer to a GLSurfaceView. The constructor sets the view up for OpenGL ES 2, a
 * config chooser built from the translucency flag, on-demand rendering, media-overlay z-order and
 * context preservation on pause, then registers this object as the view's renderer. The overridden
 * methods forward pause, resume, event queueing and render requests to that same view.
 */
package app.map.gl;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.naver.maps.map.renderer.GLMapRenderer;

import app.egl.EglConfigChooser;
import app.font.TypefaceFactory;

public class GlSurfaceMapRenderer extends GLMapRenderer implements GLSurfaceView.Renderer {
    private final GLSurfaceView surfaceView;

    public GlSurfaceMapRenderer(
            final Context context,
            final GLSurfaceView surfaceView,
            final Class<? extends TypefaceFactory> typefaceFactoryClass,
            final boolean addTextGLView,
            final boolean translucent,
            final boolean mediaOverlay,
            final boolean preserve
    ) {
        super(context, typefaceFactoryClass, addTextGLView);
        this.surfaceView = surfaceView;

        surfaceView.setEGLContextClientVersion(2);
        surfaceView.setEGLConfigChooser(new EglConfigChooser(translucent, false));
        // GLSurfaceView requires the client version and config chooser to be set before
        // setRenderer, so this order must stay.
        surfaceView.setRenderer(this);
        // Frames are drawn on request rather than continuously, so redraws depend on requestRender
        // below.
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        surfaceView.setZOrderMediaOverlay(mediaOverlay);
        surfaceView.setPreserveEGLContextOnPause(preserve);
    }

    @Override
    public void else_() {
        surfaceView.onPause();
    }

    @Override
    public void goto_() {
        surfaceView.onResume();
    }

    @Override
    public void queueEvent(final Runnable r) {
        surfaceView.queueEvent(r);
    }

    @Override
    public void requestRender() {
        surfaceView.requestRender();
    }
}
