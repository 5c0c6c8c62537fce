/*
 * Holds two version strings plus an extra flag and code. Equality and hashing depend on the two
 * versions alone.
 */
package app.model3

class GimbalZoomInfo(
    private var gimbalVersion: String,
    private var zoomVersion: String
) {
    private var extraFlag = 0
    private var extraCode = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is GimbalZoomInfo) {
            return false
        }
        if (gimbalVersion != other.gimbalVersion) {
            return false
        }
        if (zoomVersion != other.zoomVersion) {
            return false
        }
        return true
    }

    /**
     * Computes 31 * gimbal hash + zoom hash, matching equals. Because a version setter changes the
     * hash, an instance must not be changed while it is held in a hash set or used as a map key.
     */
    override fun hashCode(): Int {
        var result = gimbalVersion.hashCode()
        result = 31 * result + zoomVersion.hashCode()
        return result
    }

    override fun toString(): String {
        return "GimbalZoomInfo(gimbalVersion=" + gimbalVersion + ", zoomVersion=" + zoomVersion + ")"
    }

    fun setGimbalVersion(gimbalVersion: String) {
        this.gimbalVersion = gimbalVersion
    }

    fun setZoomVersion(zoomVersion: String) {
        this.zoomVersion = zoomVersion
    }

    /**
     * extraFlag and extraCode take no part in equals, hashCode or toString.
     */
    fun setExtraFlag(extraFlag: Int) {
        this.extraFlag = extraFlag
    }

    fun setExtraCode(extraCode: Int) {
        this.extraCode = extraCode
    }
}
