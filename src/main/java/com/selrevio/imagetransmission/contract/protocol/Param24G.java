package com.selrevio.imagetransmission.contract.protocol;

public class Param24G {
    private int frequency;
    private int lossRate;
    private int validPkg;
    private int validPkgRate;
    private int upload;
    private int download;
    private int videoDownload;

    public int getFrequency() { return frequency; }

    public void setFrequency(int frequency) { this.frequency = frequency; }

    public int getLossRate() { return lossRate; }

    public void setLossRate(int lossRate) { this.lossRate = lossRate; }

    public int getValidPkg() { return validPkg; }

    public void setValidPkg(int validPkg) { this.validPkg = validPkg; }

    public int getValidPkgRate() { return validPkgRate; }

    public void setValidPkgRate(int validPkgRate) { this.validPkgRate = validPkgRate; }

    public int getUpload() { return upload; }

    public void setUpload(int upload) { this.upload = upload; }

    public int getDownload() { return download; }

    public void setDownload(int download) { this.download = download; }

    public int getVideoDownload() { return videoDownload; }

    public void setVideoDownload(int videoDownload) { this.videoDownload = videoDownload; }

    @Override
    public String toString() {
        return "Param24G{frequency=" + frequency + ", lossRate=" + lossRate + ", validPkg=" + validPkg + ", validPkgRate=" + validPkgRate + ", upload=" + upload + ", download=" + download + ", videoDownload=" + videoDownload + "}";
    }
}
