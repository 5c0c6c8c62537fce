/*
 * One sortie-list row, open so TeamWorkReport extends it; its var fields start at zero, false or
 * empty until set.
 */
package com.ixdenix.ags.model

// 架次列表项
open class SortieItem(
    val droneId: String,
    val startTime: Long,
    val stopTime: Long,
    val operName: String,
    val isFinished: Boolean,
    val regionName: String,
    val sprayArea: Float
) {
    var id: Long = 0
    var sortieId: Long = 0
    var createTime: Long = 0
    var isAuto: Boolean = false
    var operUserName: String = ""
    var sprayRange: Float = 0f
}
