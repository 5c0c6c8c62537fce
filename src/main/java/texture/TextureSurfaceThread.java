/*
 * Feeds TextureView surface events into RenderThread's shared fields. Each listener callback
 * updates the surface, the size and the ready, destroyed or size-changed flags under lock, then
 * calls notifyAll so a thread waiting on lock can react.
 */
package texture;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import java.lang.ref.WeakReference;

import render.RenderThread;

class TextureSurfaceThread extends RenderThread implements TextureView.SurfaceTextureListener {
    private static class TextureViewRef implements RenderThread.SurfaceSource {
        private final WeakReference<TextureView> viewRef;
        private TextureViewRef(TextureView view) {
            // A weak reference, so the thread does not keep the view alive, and isAvailable turns
            // false once it is collected.
            viewRef = new WeakReference<TextureView>(view);
        }
        @Override public boolean isAvailable() {
            return viewRef.get() != null;
        }
        @Override public Object getSurface() {
            TextureView view = viewRef.get();
            return view == null ? null : view.getSurfaceTexture();
        }
    }
    TextureSurfaceThread(TextureRenderView host,
            TextureView view, boolean smooth, boolean decouplePadding) {
        super(host, new TextureViewRef(view), smooth, decouplePadding);
        // Opaque only when padding is not decoupled.
        view.setOpaque(!decouplePadding);
        view.setSurfaceTextureListener(this);
    }
    @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
        synchronized (lock) {
            surface = st;
            this.width = width;
            this.height = height;
            surfaceReady = true;
            lock.notifyAll();
        }
    }
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        synchronized (lock) {
            surface = null;
            surfaceDestroyed = true;
            surfaceReady = false;
            lock.notifyAll();
        }
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true;
    }
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
        synchronized (lock) {
            this.width = width;
            this.height = height;
            sizeChanged = true;
            // A size change also marks the surface ready.
            surfaceReady = true;
            lock.notifyAll();
        }
    }
    @Override public void onSurfaceTextureUpdated(SurfaceTexture st) { }
}
