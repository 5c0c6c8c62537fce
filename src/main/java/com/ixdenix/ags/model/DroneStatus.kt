/*
 * Records a drone's activation code (constants below) with its bound account's name and phone.
 */
package com.ixdenix.ags.model

class DroneStatus(val droneId: String, val activeStatus: Int, val yyAccountName: String, val yyAccountPhone: String) {
    companion object {
        const val DEBUG = 0
        const val ACTIVATING = 1
        const val ACTIVATED = 2
    }
}
