// Stand-in for an image picking library (not on Maven Central): a builder that starts ImagePickerActivity for a result.
package picker;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.ui.param.ThemeParams;
import capture.FileProviderConfig;

/**
 * The result intent carries the picked images as file paths (see getImages). The platform's
 * pickers show their own grid, so showCamera, spacing, ratio and style change nothing.
 */
public final class ImagePicker {
    static final String EXTRA_CAMERA = "picker.camera";
    static final String EXTRA_MULTIPLE = "picker.multiple";
    static final String EXTRA_MAX_COUNT = "picker.max_count";
    static final String EXTRA_PUBLIC = "picker.public";
    static final String EXTRA_AUTHORITY = "picker.authority";
    static final String EXTRA_PATHS = "picker.paths";

    private final Activity activity;
    private ImageSource source = ImageSource.gallery();
    private boolean multiple;
    private int maxCount = 1;
    private FileProviderConfig fileProvider;

    private ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public static ImagePicker with(Activity activity) {
        return new ImagePicker(activity);
    }

    public ImagePicker source(ImageSource source) {
        this.source = source;
        return this;
    }

    public ImagePicker multiple(boolean multiple) {
        this.multiple = multiple;
        return this;
    }

    public ImagePicker showCamera(boolean showCamera) {
        return this;
    }

    public ImagePicker fileProvider(FileProviderConfig fileProvider) {
        this.fileProvider = fileProvider;
        return this;
    }

    public ImagePicker maxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public ImagePicker spacing(int spacing) {
        return this;
    }

    public ImagePicker ratio(float ratio) {
        return this;
    }

    public ImagePicker style(ThemeParams style) {
        return this;
    }

    public void start(int requestCode) {
        Intent intent = new Intent(activity, ImagePickerActivity.class)
                .putExtra(EXTRA_CAMERA, source.camera)
                .putExtra(EXTRA_MULTIPLE, multiple)
                .putExtra(EXTRA_MAX_COUNT, maxCount);
        if (fileProvider != null) {
            intent.putExtra(EXTRA_PUBLIC, fileProvider.isPublic).putExtra(EXTRA_AUTHORITY, fileProvider.authority);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /** The paths of the picked images, in pick order; empty when there are none. */
    public static List<String> getImages(Intent data) {
        ArrayList<String> paths = data.getStringArrayListExtra(EXTRA_PATHS);
        return paths != null ? paths : Collections.<String>emptyList();
    }
}
