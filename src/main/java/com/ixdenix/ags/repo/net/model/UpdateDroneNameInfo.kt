/*
 * Pairs a drone id with the new name for that drone.
 */
package com.ixdenix.ags.repo.net.model

class UpdateDroneNameInfo(
        val droneId: String,
        val droneName: String
)
