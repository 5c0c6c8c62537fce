/*
 * Abstract base for the video decoders: it holds the codec kind (one of the H.264/H.265
 * constants), the output Surface, a decode listener and a decode type that subclasses set and
 * read. The hooks onInit, onStop and onTimestamp do nothing here, and isSupported always returns
 * true, so subclasses override only what they need. dumpFrame can also copy each frame into a file
 * opened by openOutputFile, but only while mEnableTest is set. release closes that file under the
 * same condition.
 */
package com.selrevio.imagetransmission.decoder;

import android.content.Context;
import android.os.Environment;
import android.view.Surface;

import com.selrevio.imagetransmission.log.Logcat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class BaseDecoder {
    public static final int ENCODE_MIME_H264 = 1;
    public static final int ENCODE_MIME_H265 = 2;
    protected Surface mSurface;
    private Context mContext;
    private FileOutputStream mOutputStream;
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
    private String mVideoDirectory;
    /**
     * Gates both the file writes in dumpFrame and the close in release; it starts false and this
     * class has no setter for it.
     */
    private boolean mEnableTest = false;
    protected int mDecodeType;
    protected int mEncodeMime;
    protected IDecodeListener mDecodeListener;

    public BaseDecoder(Context context, int encodeMime) {
        mContext = context;
        this.mEncodeMime = encodeMime;
        mDecodeType = 0;
    }

    public boolean isSupported() {
        return true;
    }

    public void onInit() {

    }

    public void onStop() {

    }

    public Surface getSurface() {
        Logcat.d("get surface, " + mSurface);
        return mSurface;
    }

    public void setSurface(Surface surface) {
        this.mSurface = surface;
    }

    public void onSurfaceDestroyed(Surface surface) {
        mSurface = null;
    }

    public abstract boolean isKeyFrame(byte[] data);

    public void dumpFrame(byte[] data) {
        if (mEnableTest) {
            writeToFile(data);
        }
    }

    /**
     * Write errors are only printed, so a failing dump does not interrupt the caller; with no
     * stream opened the call does nothing.
     */
    protected void writeToFile(byte[] data) {
        if (mOutputStream != null) {
            try {
                mOutputStream.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void release() {
        if (mEnableTest && mOutputStream != null) {
            try {
                mOutputStream.flush();
                mOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public int getDecodeType() {
        return mDecodeType;
    }

    protected void openOutputFile(String videoPath) {
        // The path is relative to the external storage root. FileOutputStream(File) truncates an
        // existing file, so each open starts a fresh dump. If creating or opening fails, the error
        // is printed and mOutputStream keeps its previous value.
        String filePath = Environment.getExternalStorageDirectory() + "/" + videoPath;
        File videoFile = new File(filePath);
        if (!videoFile.exists()) {
            try {
                videoFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            mOutputStream = new FileOutputStream(videoFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void setDecodeListener(IDecodeListener listener) {
        this.mDecodeListener = listener;
    }

    public void onTimestamp(long timestamp) {

    }
}
