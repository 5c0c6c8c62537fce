/*
 * Pairs a drone's static device record with its dynamic user statistics.
 */
package com.ixdenix.ags.model

data class DroneDetail(
    val staticInfo: DroneDevice,
    val dynamicInfo: UserStatistic
)
