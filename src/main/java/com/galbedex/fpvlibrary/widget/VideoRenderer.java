/*
 * Holds the latest planar YUV frame in three buffers and draws it with a FrameDrawer, scaled to
 * fit the surface. setFrameSize must run before setFrameData, since it allocates the buffers that
 * setFrameData fills. onSurfaceChanged supplies the view size that setFrameSize uses for the fit.
 * Buffer swaps, copies and drawing all lock on the renderer, so a draw does not overlap a copy.
 */
package com.galbedex.fpvlibrary.widget;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoRenderer implements GLSurfaceBase.FrameRenderer {

  private GLSurfaceBase glSurface;

  private int frameWidth;
  private int frameHeight;

  private int lastViewWidth;
  private int lastViewHeight;
  private int viewWidth;
  private int viewHeight;

  private FrameDrawer drawer = new FrameDrawer(0);
  private ByteBuffer yBuffer;
  private ByteBuffer uBuffer;
  private ByteBuffer vBuffer;

  public VideoRenderer(GLSurfaceBase glSurface) {
    this.glSurface = glSurface;
  }

  public void setFrameSize(int width, int height) {
    if (width <= 0 || height <= 0) {
      return;
    }

    // Vertices are recomputed only once a view size is known and the view or frame size has
    // changed. A 1920x1080 view (0.5625) with a 640x480 frame (0.75) takes the first branch: x =
    // 0.75, leaving bars left and right. A 1080x1920 view with a 1280x720 frame takes the second:
    // y = 0.316, leaving bars above and below.
    if (viewWidth > 0 && viewHeight > 0) {
      if (viewWidth != lastViewWidth || viewHeight != lastViewHeight
          || width != frameWidth || height != frameHeight) {
        lastViewWidth = viewWidth;
        lastViewHeight = viewHeight;
        float screenRatio = 1.0f * viewHeight / viewWidth;
        float videoRatio = 1.0f * height / width;
        if (screenRatio == videoRatio) {
          drawer.setVertices(FrameDrawer.DEFAULT_VERTICES);
        } else if (screenRatio < videoRatio) {
          float x = screenRatio / videoRatio;
          drawer.setVertices(new float[] {-x, -1F, x, -1F, -x, 1F, x, 1F});
        } else {
          float y = videoRatio / screenRatio;
          drawer.setVertices(new float[] {-1F, -y, 1F, -y, -1F, y, 1F, y});
        }
      }
    }

    // Buffers are reallocated only on a size change: Y gets width*height bytes, and U and V get a
    // quarter of that each.
    if (width != frameWidth || height != frameHeight) {
      int ySize = width * height;
      synchronized (VideoRenderer.this) {
        frameWidth = width;
        frameHeight = height;
        yBuffer = ByteBuffer.allocate(ySize);
        uBuffer = ByteBuffer.allocate(ySize / 4);
        vBuffer = ByteBuffer.allocate(ySize / 4);
      }
    }
  }

  public void setOffset(float offsetX, float offsetY) {
    drawer.offsetX = offsetX;
    drawer.offsetY = offsetY;
  }

  public void setFrameData(byte[] yuv) {
    synchronized (VideoRenderer.this) {
      // The Y size is derived from the array length: 216 bytes give 144 Y bytes, with U at offset
      // 144 and V at offset 180, 36 bytes each.
      int ySize = yuv.length * 2 / 3;
      yBuffer.clear();
      uBuffer.clear();
      vBuffer.clear();
      yBuffer.put(yuv, 0, ySize);
      uBuffer.put(yuv, ySize, ySize / 4);
      vBuffer.put(yuv, ySize * 5 / 4, ySize / 4);
    }
    glSurface.requestRenderFrame();
  }

  @Override
  public boolean onDrawFrame(GL10 gl) {
    synchronized (VideoRenderer.this) {
      // Before the first setFrameSize there are no buffers, so nothing is drawn.
      if (yBuffer == null) {
        return true;
      }
      // put() left each position at the end, so they are rewound for the drawer to read from the
      // start.
      yBuffer.position(0);
      uBuffer.position(0);
      vBuffer.position(0);
      drawer.updateFrame(yBuffer, uBuffer, vBuffer, frameWidth, frameHeight);
      GLES20.glClearColor(0F, 0F, 0F, 1F);
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
      drawer.draw();
    }
    return true;
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    GLES20.glViewport(0, 0, width, height);
    VideoRenderer.this.viewWidth = width;
    VideoRenderer.this.viewHeight = height;
    drawer.setViewSize(width, height);
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    if (!drawer.isCreated()) {
      drawer.create();
    }
  }

  @Override
  public void onRelease() {

  }
}
