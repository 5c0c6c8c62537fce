/*
 * Owns the video decoder and picks its kind (hardware, rectifying or software) from settings and
 * camera type. It keeps the listener, a cached surface and the shared DecodeFormat attached each
 * time a decoder is built or replaced. A decoder is replaced in two ways: the software fallback
 * after a failure, and a decode type change. Either way the old decoder is stopped and released,
 * the new one takes over the old surface, and subclasses learn of it through onDecoderUpdated.
 * Subclasses supply parse and may postpone building the decoder by passing false for setupDecoder.
 */
package com.selrevio.imagetransmission.contract.parser;

import android.content.Context;
import android.view.Surface;

import com.selrevio.imagetransmission.config.SettingsConfig;
import com.selrevio.imagetransmission.contract.protocol.camera.CameraInfo;
import com.selrevio.imagetransmission.decoder.BaseDecoder;
import com.selrevio.imagetransmission.decoder.DecodeFormat;
import com.selrevio.imagetransmission.decoder.HardwareDecoder;
import com.selrevio.imagetransmission.decoder.IDecodeConfigListener;
import com.selrevio.imagetransmission.decoder.IDecodeListener;
import com.selrevio.imagetransmission.decoder.RectifyHDecoder;
import com.selrevio.imagetransmission.decoder.SoftDecoder;
import com.selrevio.imagetransmission.log.Logcat;

import app.transport.BaseWrapper;
import protocol.ParseResult;

/**
 * data packages parser for RC
 */
public abstract class DecoderParser extends BaseParser implements IDecodeListener {

    private static final String TAG = "RCDecoderParser";

    protected BaseDecoder mDecoder;
    /**
     * This field hides BaseParser's mWrapper of the same name, so subclasses of this class read
     * the value stored by the setWrapper override at the end of this class.
     */
    protected BaseWrapper mWrapper;
    private Surface mSurface;
    private DecodeFormat mDecodeFormat;
    private IDecodeConfigListener mConfigListener;
    private int mEncodeMime = 1;

    static {
        // Loaded once, when the class is first initialized and before any decoder exists. A
        // missing library is only logged; SoftDecoder then decodes without it.
        try {
            System.loadLibrary("softdecoder");
        } catch (UnsatisfiedLinkError e) {
            Logcat.w(TAG, "softdecoder library not found: " + e.getMessage());
        }
    }

    public DecoderParser(Context context) {
        this(context, true);
    }

    public DecoderParser(Context context, boolean setupDecoder) {
        super(context);
        if (setupDecoder) {
            // When setupDecoder is false, mDecoder stays null until a subclass calls initDecoder.
            // getSurface, isSurfaceAvailable and clearSurface allow for that.
            initDecoder(SettingsConfig.getDecodeType(context), 1);
        }
    }

    public void clearSurface() {
        if (mDecoder != null) mDecoder.onInit();
    }

    public Surface getSurface() {
        return mDecoder != null ? mDecoder.getSurface() : null;
    }

    protected void initDecoder(int decodeType, int mime) {
        initDecoder(decodeType, mime, 0);
    }

    /**
     * The steps run in this order: store the mime, build the decoder, register this as its
     * listener, apply any surface cached before a decoder existed, then update the single
     * DecodeFormat instance and tell the config listener, if one is set.
     */
    protected void initDecoder(int decodeType, int mime, int cameraType) {
        mEncodeMime = mime;
        // decode type 0 uses the hardware decoder, camera type 116 may use the rectifying decoder
        if (decodeType == 0) {
            if (cameraType == 116) {
                if (SettingsConfig.isRectify(mContext)) {
                    // Rectification also needs the stored undistortion parameters; their camera
                    // matrix and distortion coefficients are handed to the decoder when it is
                    // built.
                    CameraInfo.CameraUnDistortParameters unDistortParameters = SettingsConfig.getInstance().getCameraUnDistortParameters();
                    mDecoder = new RectifyHDecoder(mContext, mEncodeMime, unDistortParameters.getA2Mini().getCameraMatrix(), unDistortParameters.getA2Mini().getDistortCoefficients());
                } else {
                    mDecoder = new HardwareDecoder(mContext, mEncodeMime);
                }
            } else {
                mDecoder = new HardwareDecoder(mContext, mEncodeMime);
            }
        } else {
            mDecoder = new SoftDecoder(mContext, mEncodeMime);
        }
        Logcat.d(TAG, "initDecoder, type: " + cameraType + " decoder: " + mDecoder, new Throwable("init decoder"));
        mDecoder.setDecodeListener(this);
        if (mSurface != null) {
            mDecoder.setSurface(mSurface);
        }
        if (mDecodeFormat == null) {
            mDecodeFormat = new DecodeFormat();
        }
        mDecodeFormat.setEncodeMime(mime);
        if (mConfigListener != null) {
            mConfigListener.onDecodeFormat(mDecodeFormat);
        }
    }

    public boolean isSurfaceAvailable() {
        // Before any decoder exists this reports true, so callers do not treat the surface as
        // unsupported during deferred setup.
        return mDecoder != null ? mDecoder.isSupported() : true;
    }

    @Override
    public void onDecodeFailed(int width, int height) {
        // Only the exact pair width 0 and height 1 causes the switch to SoftDecoder; every other
        // failure is ignored here. The surface is read before the old decoder is stopped and
        // released, so the new decoder draws to the same target.
        if (width == 0 && height == 1) {
            Surface surface = mDecoder.getSurface();
            mDecoder.onStop();
            mDecoder.release();
            mDecoder = new SoftDecoder(mContext, mEncodeMime);
            mDecoder.setDecodeListener(this);
            mDecoder.setSurface(surface);
            onDecoderUpdated(mDecoder);
        }
    }

    public void onDecodeTypeChanged(int decodeType) {
        // A decoder must already exist, because mDecoder is used without a null check. The rebuild
        // goes through the two-argument initDecoder, which passes camera type 0, so it yields a
        // HardwareDecoder or a SoftDecoder, never the rectifying one.
        if (decodeType == mDecoder.getDecodeType()) {
            Logcat.w(TAG, "current decode type equals to be set, ignore!");
            return;
        }

        // The surface is captured before release so that it can be handed to the replacement
        // decoder.
        Surface surface = mDecoder.getSurface();
        mDecoder.onStop();
        mDecoder.release();
        initDecoder(decodeType, mEncodeMime);
        mDecoder.setSurface(surface);
        onDecoderUpdated(mDecoder);
    }

    /**
     * decoder updated
     * @param decoder
     */
    protected abstract void onDecoderUpdated(BaseDecoder decoder);

    /**
     * surface is create
     * @param surface
     */
    public void onSurfaceCreate(Surface surface) {
        Logcat.d(TAG, "onSurfaceCreate, surface: " + surface);
        if (mDecoder != null) {
            mDecoder.setSurface(surface);
        } else {
            mSurface = surface; // cache the surface if decoder is null for later use
            Logcat.d(TAG, "onSurfaceCreate, mDecoder is null, cache the surface!!!");
        }
    }

    /**
     * surface is destroyed
     * @param surface
     */
    public void onSurfaceDestroy(Surface surface) {
        Logcat.d(TAG, "onSurfaceDestroy, surface: " + surface);
        if (mDecoder != null) {
            mDecoder.onSurfaceDestroyed(surface);
        } else {
            Logcat.w(TAG, "onSurfaceDestroy, mDecoder is null");
        }
    }

    @Override
    public abstract ParseResult parse(byte[] data);

    /**
     * release resources
     */
    public void release() {
        // Setting mDecoder and mSurface to null lets a later initDecoder start with no decoder and
        // no cached surface.
        if (mDecoder != null) {
            mDecoder.release();
            mDecoder = null;
        }
        mSurface = null;
    }

    /**
     * listen to decode format
     * @param listener
     */
    public void setDecodeConfigListener(IDecodeConfigListener listener) {
        // The listener is not called right away; it gets the format on the next initDecoder.
        mConfigListener = listener;
    }

    /**
     * set wrapper
     * @param wrapper
     */
    public void setWrapper(BaseWrapper wrapper) {
        mWrapper = wrapper;
    }
}
