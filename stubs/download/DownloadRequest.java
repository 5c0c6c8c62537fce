// Stand-in for a file fetching library (not on Maven Central): copies a URL or a local file into a folder on a background thread.
package download;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** An http(s) url is fetched with the timeout (milliseconds); anything else is read as a local path. */
public final class DownloadRequest {
    private final Handler main;
    private String url;
    private int timeout;
    private String saveDir;
    private DownloadListener listener;

    private DownloadRequest(Context context) {
        main = new Handler(context.getMainLooper());
    }

    public static DownloadRequest with(Context context) {
        return new DownloadRequest(context);
    }

    public DownloadRequest url(String url) {
        this.url = url;
        return this;
    }

    public DownloadRequest timeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public DownloadRequest saveDir(String saveDir) {
        this.saveDir = saveDir;
        return this;
    }

    public DownloadRequest listener(DownloadListener listener) {
        this.listener = listener;
        return this;
    }

    public void start() {
        post(() -> listener.onStart());
        new Thread(() -> {
            try {
                String name = Uri.parse(url).getLastPathSegment();
                File target = new File(saveDir, name != null ? name : "download_" + System.currentTimeMillis());
                target.getParentFile().mkdirs();
                boolean remote = url.startsWith("http://") || url.startsWith("https://");
                if (!remote && new File(url).getCanonicalPath().equals(target.getCanonicalPath())) {
                    // Already in the folder: nothing to copy.
                    post(() -> listener.onSuccess(target));
                    return;
                }
                HttpURLConnection connection = null;
                if (remote) {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(timeout);
                    connection.setReadTimeout(timeout);
                }
                try (InputStream in = remote ? connection.getInputStream() : new FileInputStream(url);
                     OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                } finally {
                    if (connection != null) connection.disconnect();
                }
                post(() -> listener.onSuccess(target));
            } catch (Exception e) {
                post(() -> listener.onError(e));
            }
        }).start();
    }

    private void post(Runnable r) {
        if (listener == null) return;
        if (Looper.myLooper() == main.getLooper()) r.run();
        else main.post(r);
    }
}
