// Stand-in for a file fetching library's callback (the library is not on Maven Central).
package download;

import java.io.File;

/** Called on the main thread: onStart before the copy, then onSuccess with the saved file or onError. */
public interface DownloadListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
