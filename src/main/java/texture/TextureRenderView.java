/*
 * Binds rendering to a TextureView. The constructor hands context, typeface factory class and flag
 * to ProgressEvent, then creates and starts a TextureSurfaceThread, which getRenderThread returns
 * as the base RenderThread.
 */
package texture;

import android.content.Context;
import android.view.TextureView;

import app.font.TypefaceFactory;
import render.ProgressEvent;
import render.RenderThread;

public class TextureRenderView extends ProgressEvent {
    private final TextureSurfaceThread renderer;
    public TextureRenderView(Context ctx, TextureView view,
            Class<? extends TypefaceFactory> cls, boolean enabled, boolean smooth, boolean decouplePadding) {
        super(ctx, cls, enabled);
        renderer = new TextureSurfaceThread(this, view, smooth, decouplePadding);
        renderer.start();
    }
    public TextureSurfaceThread getRenderer() {
        return renderer;
    }
    @Override public RenderThread getRenderThread() {
        return getRenderer();
    }
}
