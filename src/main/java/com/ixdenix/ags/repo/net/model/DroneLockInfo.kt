/*
 * Gives a drone id and an operation code opr, which takes one of the three companion constants.
 */
package com.ixdenix.ags.repo.net.model

class DroneLockInfo(
        val droneId: String,
        val opr: Int
) {
    companion object {
        const val UNLOCK = 1
        const val LOCK = 2
        const val APP_LOCK = 3
    }
}
