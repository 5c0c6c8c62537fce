package app.gps

/**
 * The settings a route is uploaded with; the points, navi type and limit are assigned after construction.
 */
class TrackStyle(
        val height: Float,
        val speed: Float,
        val width: Float,
        val quantity: Float,
        val fix: Float,
        val naviId: Int,
        val blockType: Int
) {
    /**
     * Stays null until points are assigned.
     */
    var points: List<TrackPoint>? = null
    var naviType = 1
    var limit: Int? = null

    companion object
}
