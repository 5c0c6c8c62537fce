// Stand-in for the image picking library's source choice (the library is not on Maven Central).
package picker;

/** Pick from the gallery or take a photo with the camera. */
public final class ImageSource {
    final boolean camera;

    private ImageSource(boolean camera) {
        this.camera = camera;
    }

    public static ImageSource gallery() {
        return new ImageSource(false);
    }

    public static ImageSource camera() {
        return new ImageSource(true);
    }
}
