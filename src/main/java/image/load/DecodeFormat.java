/*
 * Lists two pixel format preferences; DEFAULT stands for PREFER_ARGB_8888.
 */
package image.load;

public enum DecodeFormat {

    PREFER_ARGB_8888,

    PREFER_RGB_565;

    public static final DecodeFormat DEFAULT = PREFER_ARGB_8888;
}
