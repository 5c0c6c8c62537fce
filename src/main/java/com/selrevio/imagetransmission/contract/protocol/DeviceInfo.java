package com.selrevio.imagetransmission.contract.protocol;

public class DeviceInfo {
    private String rcuVer;
    private String skyEndVer;
    private String rcuImageTransVer;
    private String skyEndImageTransVer;

    public String getRcuVer() { return rcuVer; }

    public void setRcuVer(String rcuVer) { this.rcuVer = rcuVer; }

    public String getSkyEndVer() { return skyEndVer; }

    public void setSkyEndVer(String skyEndVer) { this.skyEndVer = skyEndVer; }

    public String getRcuImageTransVer() { return rcuImageTransVer; }

    public void setRcuImageTransVer(String rcuImageTransVer) { this.rcuImageTransVer = rcuImageTransVer; }

    public String getSkyEndImageTransVer() { return skyEndImageTransVer; }

    public void setSkyEndImageTransVer(String skyEndImageTransVer) { this.skyEndImageTransVer = skyEndImageTransVer; }

    @Override
    public String toString() {
        return "DeviceInfo{rcuVer=" + rcuVer + ", skyEndVer=" + skyEndVer + ", rcuImageTransVer=" + rcuImageTransVer + ", skyEndImageTransVer=" + skyEndImageTransVer + "}";
    }
}
