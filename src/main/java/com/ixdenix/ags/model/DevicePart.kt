/*
 * Describes one drone component, tied to its drone by droneId, with its hardware and software ids
 * and an update flag.
 */
package com.ixdenix.ags.model

data class DevicePart(
    val droneId: Long, val devType: Int, val devNum: Int, val hwId: String, val swId: String, val manufacturer: String, val update: Boolean
)
