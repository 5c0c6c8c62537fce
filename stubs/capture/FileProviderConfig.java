// Stand-in for the image picking library's capture settings (the library is not on Maven Central).
package capture;

/** Where a camera shot is saved: the public Pictures folder or the app's own, shared through a FileProvider authority. */
public class FileProviderConfig {
    public final boolean isPublic;
    public final String authority;

    public FileProviderConfig(boolean isPublic, String authority) {
        this.isPublic = isPublic;
        this.authority = authority;
    }
}
