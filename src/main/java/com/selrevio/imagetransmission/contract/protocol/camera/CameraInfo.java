/*
 * Plain mutable holder for what is known about one camera: an int camera type, a firmware version
 * string, and video stream parameters stored per int stream type in a SparseArray. Callers fill it
 * with setters and putStreamParameters, then read stream settings back with getStreamParameters.
 * The nested CameraUnDistortParameters carries one Parameter made of a camera matrix and
 * distortion coefficient arrays. The nested StreamParameters carries encoding, mime, bitrate,
 * frame rate and resolution for a single stream. The toString methods exist to print all of this
 * for logs.
 */
package com.selrevio.imagetransmission.contract.protocol.camera;

import android.util.SparseArray;

import java.util.Arrays;

public class CameraInfo {
    /**
     * 视频流参数
     */
    private final SparseArray<StreamParameters> streamParameters;
    /**
     * 相机类型
     */
    private int cameraType;
    /**
     * 固件版本
     */
    private String firmwareVersion;

    public CameraInfo() {
        // The array is built once here and the field is final, so putStreamParameters and
        // getStreamParameters never see a null map.
        streamParameters = new SparseArray<>();
    }

    public int getCameraType() {
        return cameraType;
    }

    public void setCameraType(int cameraType) {
        this.cameraType = cameraType;
    }

    /**
     * The key is the streamType argument, not the streamType field inside the StreamParameters
     * value, so the two can differ; a second put with the same key replaces the first entry.
     */
    public void putStreamParameters(int streamType, StreamParameters streamParameters) {
        this.streamParameters.put(streamType, streamParameters);
    }

    /**
     * Returns null when nothing was stored under this type, which is SparseArray.get's default.
     */
    public StreamParameters getStreamParameters(int type) {
        return streamParameters.get(type);
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    @Override
    public String toString() {
        // The stream entries are printed through SparseArray's own toString.
        return "CameraInfo{" +
                "mStreamParametersSparseArray=" + streamParameters +
                ", mCameraType=" + cameraType +
                ", mFirmwareVersion='" + firmwareVersion + '\'' +
                '}';
    }

    /**
     * 相机去畸变率参数
     */
    public static class CameraUnDistortParameters {
        @Override
        public String toString() {
            return "CameraUnDistortParameters{" +
                    "a2Mini=" + a2Mini +
                    '}';
        }

        public Parameter getA2Mini() {
            return a2Mini;
        }

        public void setA2Mini(Parameter a2Mini) {
            this.a2Mini = a2Mini;
        }

        /**
         * Stays null until setA2Mini is called, and toString then prints "a2Mini=null".
         */
        private Parameter a2Mini;

        /**
         * Both setters keep the array reference they are given rather than a copy, so later writes
         * to the caller's array show up here.
         */
        public static class Parameter {
            private double[] cameraMatrix;
            private double[] distortCoefficients;

            public double[] getCameraMatrix() {
                return cameraMatrix;
            }

            public double[] getDistortCoefficients() {
                return distortCoefficients;
            }

            public void setCameraMatrix(double[] cameraMatrix) {
                this.cameraMatrix = cameraMatrix;
            }

            public void setDistortCoefficients(double[] distortCoefficients) {
                this.distortCoefficients = distortCoefficients;
            }

            @Override
            public String toString() {
                // Arrays.toString prints "null" for an array that was never set.
                return "Parameter{" +
                        "cameraMatrix=" + Arrays.toString(cameraMatrix) +
                        ", distortCoefficients=" + Arrays.toString(distortCoefficients) +
                        '}';
            }
        }
    }

    public static class StreamParameters {
        /**
         * 视频流类型
         */
        private int streamType = 1;
        /**
         * This field and the numeric fields below stay 0 until their setters are called;
         * streamType instead starts at 1.
         */
        private int encodeType;
        /**
         * Starts as an empty string rather than null, so toString prints mMime='' until setMime is
         * called.
         */
        private String mime = "";
        private int videoBitrate;
        private int videoFrameRate;
        private int resolutionWidth;
        private int resolutionHeight;

        /**
         * Width and height are the only fields here with getters; the rest are write-only apart
         * from toString.
         */
        public int getResolutionWidth() {
            return resolutionWidth;
        }

        public void setVideoFrameRate(int videoFrameRate) {
            this.videoFrameRate = videoFrameRate;
        }

        public void setResolutionHeight(int resolutionHeight) {
            this.resolutionHeight = resolutionHeight;
        }

        public void setEncodeType(int encodeType) {
            this.encodeType = encodeType;
        }

        public void setStreamType(int streamType) {
            this.streamType = streamType;
        }

        public int getResolutionHeight() {
            return resolutionHeight;
        }

        public void setMime(String mime) {
            this.mime = mime;
        }

        public void setVideoBitrate(int videoBitrate) {
            this.videoBitrate = videoBitrate;
        }

        public void setResolutionWidth(int resolutionWidth) {
            this.resolutionWidth = resolutionWidth;
        }

        @Override
        public String toString() {
            return "StreamParameters{" +
                    "mStreamType=" + streamType +
                    ", encodeType=" + encodeType +
                    ", mMime='" + mime + '\'' +
                    ", mVideoBitrate=" + videoBitrate +
                    ", mVideoFrameRate=" + videoFrameRate +
                    ", mResolutionWidth=" + resolutionWidth +
                    ", mResolutionHeight=" + resolutionHeight +
                    '}';
        }
    }
}
