/*
 * Callback contract for thermal camera state changes: frame rate, temperatures, palette, focus,
 * distance, zoom, emissivity, shutter, ranges, measured points and rectangles, region and alarm
 * info, camera info and error messages.
 */
package app.model3;

import com.selrevio.imagetransmission.contract.protocol.camera.CameraInfo;

/**
 * Because this extends CameraStateListener, every implementer must also handle the record result,
 * record status and boot record status callbacks.
 */
public interface ThermalCameraListener extends CameraStateListener {
    void onFrameRateChanged(int rate);
    void onTempMeasureEnabled(boolean enabled);
    void onErrorMessage(String message);
    void onAmbientTempChanged(float ambTemp);
    void onShutterStateChanged(boolean enabled);
    void onPaletteIndexChanged(int position);
    void onFocusPositionChanged(int x, int y);
    void onDistanceChanged(int meter);
    void onRectTempInfo(RectTempInfo rectTempInfo);
    void onCameraInfo(CameraInfo cameraInfo);
    void onRangeChanged(float min, float max);
    void onZoomLevelChanged(int i);
    void onPointTempInfo(PointTempInfo pointTempInfo);
    void onRegionInfo(TripodConfig config);
    void onEmissivityChanged(float emissivity);
    void onAutoShutterChanged(boolean autoShutterOn);
    void onMaxMinPointChanged(PointTempInfo maxPointTempInfo, PointTempInfo minPointTempInfo);
    void onAlarmInfo(CameraWorkMode cameraWorkMode);
    void onTempRangeModeChanged(int mode);
    void onImageModeChanged(int mode);
    void onPseudoColorEnabledChanged(boolean enabled);
    /**
     * Optical zoom factor, e.g. 4.5.
     */
    void onZoomChanged(float zoom);
}
