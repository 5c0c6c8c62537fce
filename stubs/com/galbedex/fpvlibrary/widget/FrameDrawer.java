// Stand-in for the galbedex FPV library's FrameDrawer (vendor, not on Maven Central): draws an I420 frame with GLES 2.
package com.galbedex.fpvlibrary.widget;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Uploads the Y, U and V planes as three luminance textures and draws them, converted to RGB, on
 * a quad given by four vertices (bottom left, bottom right, top left, top right). The quad is
 * moved by offsetX/offsetY pixels of the view.
 */
public class FrameDrawer {

    public static final float[] DEFAULT_VERTICES = {-1F, -1F, 1F, -1F, -1F, 1F, 1F, 1F};
    private static final float[] TEXTURE_COORDS = {0F, 1F, 1F, 1F, 0F, 0F, 1F, 0F};

    private static final String VERTEX_SHADER =
            "attribute vec2 aPosition;\n"
                    + "attribute vec2 aTexCoord;\n"
                    + "uniform vec2 uOffset;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "void main() {\n"
                    + "  gl_Position = vec4(aPosition + uOffset, 0.0, 1.0);\n"
                    + "  vTexCoord = aTexCoord;\n"
                    + "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "uniform sampler2D uY;\n"
                    + "uniform sampler2D uU;\n"
                    + "uniform sampler2D uV;\n"
                    + "void main() {\n"
                    + "  float y = texture2D(uY, vTexCoord).r;\n"
                    + "  float u = texture2D(uU, vTexCoord).r - 0.5;\n"
                    + "  float v = texture2D(uV, vTexCoord).r - 0.5;\n"
                    + "  gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n"
                    + "}\n";

    public float offsetX;
    public float offsetY;

    /** The first of the three texture units the planes are bound to. */
    private final int firstUnit;
    private final int[] textures = new int[3];
    private int program;
    private FloatBuffer vertices = floats(DEFAULT_VERTICES);
    private final FloatBuffer textureCoords = floats(TEXTURE_COORDS);
    private int viewWidth = 1;
    private int viewHeight = 1;
    private boolean created;

    public FrameDrawer(int firstUnit) {
        this.firstUnit = firstUnit;
    }

    private static FloatBuffer floats(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public void create() {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        GLES20.glGenTextures(3, textures, 0);
        for (int texture : textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        created = true;
    }

    public boolean isCreated() {
        return created;
    }

    public void setVertices(float[] vertices) {
        this.vertices = floats(vertices);
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public void updateFrame(ByteBuffer y, ByteBuffer u, ByteBuffer v, int width, int height) {
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        upload(0, y, width, height);
        upload(1, u, width / 2, height / 2);
        upload(2, v, width / 2, height / 2);
    }

    private void upload(int plane, ByteBuffer data, int width, int height) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + firstUnit + plane);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[plane]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, data);
    }

    public void draw() {
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, textureCoords);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uOffset"),
                2F * offsetX / viewWidth, -2F * offsetY / viewHeight);
        String[] samplers = {"uY", "uU", "uV"};
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + firstUnit + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, samplers[i]), firstUnit + i);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }
}
