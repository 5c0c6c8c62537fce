/*
 * A page of drone devices, plus work area, sortie count and flight-time figures.
 */
package com.ixdenix.ags.model

data class DroneList(val stat: DroneStat) : Page<DroneDevice>(0) {
    class DroneStat(
        val workArea: Float,
        val sortieCount: Int,
        val flightTime: Long
    )
}
