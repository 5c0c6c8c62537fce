package com.selrevio.imagetransmission.contract.protocol;

public class DeviceInfo {
    private String rcuVer;
    private String skyEndVer;
    private String rcuImageTransVer;
    private String skyEndImageTransVer;

    public void setRcuVer(String rcuVer) { this.rcuVer = rcuVer; }

    public void setSkyEndVer(String skyEndVer) { this.skyEndVer = skyEndVer; }

    public void setRcuImageTransVer(String rcuImageTransVer) { this.rcuImageTransVer = rcuImageTransVer; }

    public void setSkyEndImageTransVer(String skyEndImageTransVer) { this.skyEndImageTransVer = skyEndImageTransVer; }
}
