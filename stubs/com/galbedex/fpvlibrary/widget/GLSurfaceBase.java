// Stand-in for the galbedex FPV library's GLSurfaceBase (vendor, not on Maven Central): a TextureView drawn by an EGL thread.
package com.galbedex.fpvlibrary.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Runs the renderer on its own thread while the texture exists. Render mode 0 draws only when
 * requestRenderFrame is called; any other mode draws continuously.
 */
public class GLSurfaceBase extends TextureView implements TextureView.SurfaceTextureListener {

    public interface FrameRenderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        /** Returns true when the frame is to be shown. */
        boolean onDrawFrame(GL10 gl);

        void onRelease();
    }

    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private int clientVersion = 2;
    private FrameRenderer renderer;
    private volatile int renderMode = 1;
    private RenderThread renderThread;

    public GLSurfaceBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setEGLContextClientVersion(int version) {
        clientVersion = version;
    }

    public void setRenderer(FrameRenderer renderer) {
        this.renderer = renderer;
    }

    public void setRenderMode(int mode) {
        renderMode = mode;
        requestRenderFrame();
    }

    public void requestRenderFrame() {
        RenderThread thread = renderThread;
        if (thread != null) {
            thread.request(-1, -1);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        renderThread = new RenderThread(surface, width, height);
        renderThread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (renderThread != null) {
            renderThread.request(width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (renderThread != null) {
            renderThread.finish();
            renderThread = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private class RenderThread extends Thread {
        private final SurfaceTexture texture;
        private int width;
        private int height;
        private boolean sizeChanged = true;
        private boolean dirty = true;
        private boolean done;

        RenderThread(SurfaceTexture texture, int width, int height) {
            super("GLSurfaceBase");
            this.texture = texture;
            this.width = width;
            this.height = height;
        }

        /** A new size when width and height are not negative; always a new frame. */
        synchronized void request(int width, int height) {
            if (width >= 0 && height >= 0) {
                this.width = width;
                this.height = height;
                sizeChanged = true;
            }
            dirty = true;
            notifyAll();
        }

        synchronized void finish() {
            done = true;
            notifyAll();
            try {
                wait(1000);
            } catch (InterruptedException ignored) {
            }
        }

        @Override
        public void run() {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            egl.eglInitialize(display, new int[2]);
            int[] attribs = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            egl.eglChooseConfig(display, attribs, configs, 1, new int[1]);
            EGLContext context = egl.eglCreateContext(display, configs[0], EGL10.EGL_NO_CONTEXT,
                    new int[]{EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL10.EGL_NONE});
            EGLSurface surface = egl.eglCreateWindowSurface(display, configs[0], texture, null);
            egl.eglMakeCurrent(display, surface, surface, context);
            GL10 gl = (GL10) context.getGL();
            FrameRenderer r = renderer;
            r.onSurfaceCreated(gl, configs[0]);
            try {
                while (true) {
                    int w, h;
                    boolean resize;
                    synchronized (this) {
                        while (!done && !dirty && renderMode == 0) {
                            wait();
                        }
                        if (done) break;
                        resize = sizeChanged;
                        sizeChanged = false;
                        dirty = false;
                        w = width;
                        h = height;
                    }
                    if (resize) r.onSurfaceChanged(gl, w, h);
                    if (r.onDrawFrame(gl)) egl.eglSwapBuffers(display, surface);
                    if (renderMode != 0) Thread.sleep(16);
                }
            } catch (InterruptedException ignored) {
            } finally {
                r.onRelease();
                egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl.eglDestroySurface(display, surface);
                egl.eglDestroyContext(display, context);
                egl.eglTerminate(display);
                synchronized (this) {
                    notifyAll();
                }
            }
        }
    }
}
