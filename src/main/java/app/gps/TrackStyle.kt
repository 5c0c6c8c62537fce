package app.gps

/**
 * Visual settings for drawing a track; the points, zoom and limit are assigned after construction.
 */
class TrackStyle(
        val strokeWidth: Float,
        val alpha: Float,
        val textSize: Float,
        val padding: Float,
        val cornerRadius: Float,
        val color: Int,
        val textColor: Int
) {
    /**
     * Stays null until points are assigned.
     */
    var points: List<TrackPoint>? = null
    var zoom = 1
    var limit: Int? = null

    companion object
}
