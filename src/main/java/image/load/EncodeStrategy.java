/*
 * Lists the three values that ResourceEncoder.getEncodeStrategy can return.
 */
package image.load;

public enum EncodeStrategy {

    SOURCE,

    TRANSFORMED,

    NONE,
}
