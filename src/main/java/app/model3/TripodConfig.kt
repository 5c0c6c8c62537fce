/*
 * Holds a mode byte plus status flags and byte settings that are filled in one at a time through
 * setters. Two instances are equal whenever their modes match, whatever the other fields hold. A
 * hash set of them therefore keeps at most one per mode. toString prints every field.
 */
package app.model3

class TripodConfig(private val mode: Byte) {
    private var hdrStatus = false
    private var logStatus = false
    private var recordStatus = false
    private var gimbalMotionMode: Byte = 0
    private var gimbalInstallDirection: Byte = 0
    private var videoOutputMode: Byte = 0
    /**
     * No setter writes this field, so it stays -1 and toString always prints -1 for it.
     */
    private var stitchingMode: Byte = -1
    private var linkZoom = false

    fun setVideoOutputMode(videoOutputMode: Byte) {
        this.videoOutputMode = videoOutputMode
    }

    fun setRecordStatus(recordStatus: Boolean) {
        this.recordStatus = recordStatus
    }

    fun setHdrStatus(hdrStatus: Boolean) {
        this.hdrStatus = hdrStatus
    }

    fun setGimbalMotionMode(gimbalMotionMode: Byte) {
        this.gimbalMotionMode = gimbalMotionMode
    }

    fun setGimbalInstallDirection(gimbalInstallDirection: Byte) {
        this.gimbalInstallDirection = gimbalInstallDirection
    }

    fun setLinkZoom(linkZoom: Boolean) {
        this.linkZoom = linkZoom
    }

    fun setLogStatus(logStatus: Boolean) {
        this.logStatus = logStatus
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is TripodConfig) {
            return false
        }
        return mode == other.mode
    }

    override fun hashCode(): Int {
        // Uses the mode byte's signed value, so a mode of -1 hashes to -1. This agrees with
        // equals, which also compares only mode.
        return mode.toInt()
    }

    override fun toString(): String {
        return "TripodConfig{" +
                "mode='" + mode +
                ", hdrStatus='" + hdrStatus +
                ", logStatus=" + logStatus +
                ", recordStatus=" + recordStatus +
                ", gimbalMotionMode=" + gimbalMotionMode +
                ", gimbalInstallDirection=" + gimbalInstallDirection +
                ", videoOutputMode=" + videoOutputMode +
                ", stitchingMode=" + stitchingMode +
                ", linkZoom=" + linkZoom +
                '}'
    }

    companion object
}
