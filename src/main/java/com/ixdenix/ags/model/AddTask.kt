/*
 * Immutable record of task fields in which every property is nullable, so any of them may be left
 * unset.
 */
package com.ixdenix.ags.model

data class AddTask(
    val taskId: Long?,
    val taskName: String?,
    val startTime: Long?,
    val region: Int?,
    val cropIds: String?,
    val estimateArea: Float?,
    val address: String?,
    val workTypeIds: String?,
    val blockIds: String?,
    val isComplete: Boolean?
)
