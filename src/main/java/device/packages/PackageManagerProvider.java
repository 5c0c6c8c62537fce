package device.packages;

import android.content.Context;

/**
 * Lazily creates one PackageManagerWrapper shared by the whole process through the static
 * INSTANCE. The context of the first caller decides which context the wrapper holds.
 */
public class PackageManagerProvider {

    private static PackageManagerProvider INSTANCE = new PackageManagerProvider();

    private PackageManagerWrapper wrapper = null;

    public static PackageManagerWrapper getWrapper(Context context) {
        return INSTANCE.getOrCreateWrapper(context);
    }

    /**
     * Because this method is synchronized, concurrent first calls create only one wrapper, and the
     * contexts of later calls are ignored.
     */
    public final synchronized PackageManagerWrapper getOrCreateWrapper(Context context) {
        Context appContext = context;
        if (this.wrapper == null) {
            // Falls back to the given context when getApplicationContext returns null.
            if (context.getApplicationContext() != null) {
                appContext = context.getApplicationContext();
            }

            this.wrapper = new PackageManagerWrapper(appContext);
        }

        return this.wrapper;
    }
}
