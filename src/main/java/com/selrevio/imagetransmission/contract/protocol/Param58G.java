package com.selrevio.imagetransmission.contract.protocol;

public class Param58G {
    private int signal;
    private int delayTime;
    private int upstreamAmount;
    private int downStreamAmount;
    private int upstreamBandWidth;
    private int downstreamBandWidth;
    private int signalStrength;
    private int frequency;
    private int channel;

    public int getSignal() { return signal; }

    public void setSignal(int signal) { this.signal = signal; }

    public int getDelayTime() { return delayTime; }

    public void setDelayTime(int delayTime) { this.delayTime = delayTime; }

    public int getUpstreamAmount() { return upstreamAmount; }

    public void setUpstreamAmount(int upstreamAmount) { this.upstreamAmount = upstreamAmount; }

    public int getDownStreamAmount() { return downStreamAmount; }

    public void setDownStreamAmount(int downStreamAmount) { this.downStreamAmount = downStreamAmount; }

    public int getUpstreamBandWidth() { return upstreamBandWidth; }

    public void setUpstreamBandWidth(int upstreamBandWidth) { this.upstreamBandWidth = upstreamBandWidth; }

    public int getDownstreamBandWidth() { return downstreamBandWidth; }

    public void setDownstreamBandWidth(int downstreamBandWidth) { this.downstreamBandWidth = downstreamBandWidth; }

    public int getSignalStrength() { return signalStrength; }

    public void setSignalStrength(int signalStrength) { this.signalStrength = signalStrength; }

    public int getFrequency() { return frequency; }

    public void setFrequency(int frequency) { this.frequency = frequency; }

    public int getChannel() { return channel; }

    public void setChannel(int channel) { this.channel = channel; }

    @Override
    public String toString() {
        return "Param58G{signal=" + signal + ", delayTime=" + delayTime + ", upstreamAmount=" + upstreamAmount + ", downStreamAmount=" + downStreamAmount + ", upstreamBandWidth=" + upstreamBandWidth + ", downstreamBandWidth=" + downstreamBandWidth + ", signalStrength=" + signalStrength + ", frequency=" + frequency + ", channel=" + channel + "}";
    }
}
