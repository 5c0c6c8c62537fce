// Stand-in for an image picking library's picking screen (the library is not on Maven Central): forwards to the platform's gallery or camera and returns file paths.
package picker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * A gallery pick is copied into the cache folder so callers get readable paths; a camera shot is
 * written straight to a file in the Pictures folder (public or the app's own).
 */
public class ImagePickerActivity extends Activity {
    private static final int REQUEST_PICK = 1;
    private File photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            String saved = savedInstanceState.getString("photo");
            if (saved != null) photo = new File(saved);
            return;
        }
        Intent intent = getIntent();
        Intent pick;
        if (intent.getBooleanExtra(ImagePicker.EXTRA_CAMERA, false)) {
            File dir = intent.getBooleanExtra(ImagePicker.EXTRA_PUBLIC, false)
                    ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    : getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (dir == null) dir = getCacheDir();
            dir.mkdirs();
            photo = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
            pick = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(this, intent.getStringExtra(ImagePicker.EXTRA_AUTHORITY), photo))
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, intent.getBooleanExtra(ImagePicker.EXTRA_MULTIPLE, false));
        }
        startActivityForResult(pick, REQUEST_PICK);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photo != null) outState.putString("photo", photo.getAbsolutePath());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ArrayList<String> paths = new ArrayList<>();
        if (photo != null) {
            if (photo.length() > 0) paths.add(photo.getAbsolutePath());
        } else if (data != null) {
            int max = getIntent().getIntExtra(ImagePicker.EXTRA_MAX_COUNT, 1);
            ArrayList<Uri> uris = new ArrayList<>();
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            for (Uri uri : uris) {
                if (paths.size() >= max) break;
                try {
                    paths.add(copyToCache(uri, paths.size()).getAbsolutePath());
                } catch (IOException ignored) {
                    // An image that cannot be read is left out.
                }
            }
        }
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(ImagePicker.EXTRA_PATHS, paths));
        finish();
    }

    private File copyToCache(Uri uri, int index) throws IOException {
        File file = new File(getCacheDir(), "picked_" + System.currentTimeMillis() + "_" + index + ".jpg");
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            if (in == null) throw new IOException("No data at " + uri);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        }
        return file;
    }
}
