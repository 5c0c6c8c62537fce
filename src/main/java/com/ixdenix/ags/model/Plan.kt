/*
 * Holds one plan's route settings, track and block link, plus ids set after construction; toString
 * renders everything as one line.
 */
package com.ixdenix.ags.model

class Plan(
    val routeMode: Int,
    var track: Array<String>,
    var width: Float,
    var height: Float,
    var speed: Float,
    var drugQuantity: Float,
    var drugFix: Int,
    val blockId: Long,
    var param: String?
) {
    var planId: Long = 0
    var localPlanId: Long = 0L
    var localBlockId: Long = 0L
    var graphId: String? = null

    override fun toString(): String {
        // A null param or graphId prints as empty text, floats get two decimals, and each id is
        // followed by its local id in parentheses.
        return "Plan:%d,%.2f,%.2f,%.2f,%.2f,%d,%s,%d(%d),%d(%d),%s,%s".format(
            routeMode,
            width,
            height,
            speed,
            drugQuantity,
            drugFix,
            param.orEmpty(),
            blockId,
            localBlockId,
            planId,
            localPlanId,
            graphId.orEmpty(),
            track.contentToString()
        )
    }

}
