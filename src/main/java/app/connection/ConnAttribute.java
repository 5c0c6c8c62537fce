/*
 * Holds a snapshot of one connection: its type and name plus byte, loss, sequence and frame-size
 * counters, filled through setters and printed in full by toString.
 */
package app.connection;

import java.util.Objects;

public class ConnAttribute {
    private int mType;// 连接类型
    private String mName;// 连接的名字
    private long mByteCount;// 接收数据的字节数
    private long mLossCount; //丢帧数量
    private int mSeq;  //序号
    private int mFrameSize; //帧大小

    public ConnAttribute(int type) {
        mType = type;
    }

    public void setFrameSize(int frameSize) {
        mFrameSize = frameSize;
    }

    /**
     * Equality and hashCode use only type and name, so two snapshots of the same link with
     * different counters compare equal. For example, type 1 named usb with 10 bytes equals type 1
     * named usb with 500 bytes; two null names also match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ConnAttribute)) return false;
        ConnAttribute that = (ConnAttribute) o;
        return mType == that.mType && Objects.equals(mName, that.mName);
    }

    public void setName(String name) {
        mName = name;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mType, mName);
    }

    public void setByteCount(long byteCount) {
        this.mByteCount = byteCount;
    }

    public void setSeq(int seq) {
        mSeq = seq;
    }

    @Override
    public String toString() {
        return "ConnAttribute{" +
                "mType=" + mType +
                ", mName='" + mName + '\'' +
                ", mByteCount=" + mByteCount +
                ", mLossCount=" + mLossCount +
                ", mSeq=" + mSeq +
                ", mFrameSize=" + mFrameSize +
                '}';
    }

    public void setLossCount(long lossCount) {
        mLossCount = lossCount;
    }
}
