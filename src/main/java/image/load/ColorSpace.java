/*
 * Enumerates the two colour spaces a caller can choose: SRGB and DISPLAY_P3.
 */
package image.load;

public enum ColorSpace {

    SRGB,
    DISPLAY_P3
}
