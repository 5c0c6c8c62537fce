package com.selrevio.imagetransmission.contract.protocol.osd;

/**
 * Receives the flight data (OSD) that the video link carries beside the picture.
 */
public interface IOSDInfoListener {
    void onHeartbeat(boolean heartbeat, String version);
    void onBatteryInfo(float current, float voltage, int level, int recommendedSec);
    void onGPSRaw(int fixType, float hdop, int satellites);
    void onIMUTemperature(float temperature);
    void onPressureTemperature(float pressure);
    void onAttitude(float yawRelative, float roll);
    void onGlobalPosition(GlobalPosition position);
    void onChannelRaw(byte channel);
    void onRcChannels(RcChannel channel);
    void onHud(int heading, float speed, float climb, float thrust);
    void onWindInfo(int direction, float speed);
    void onBatteryStatus(long lifetime, int temperature);
    void onHomePosition(float lng, float lat, int height);
    void onVideoInfo(long timestamp, int frameRate);
    void onStatus(byte flightMode, String message);
    void onMisc(float rangefinderDistance, int airSpeed);
}
