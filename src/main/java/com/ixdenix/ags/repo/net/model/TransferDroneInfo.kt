/*
 * Pairs a drone id with the id of the user it is transferred to.
 */
package com.ixdenix.ags.repo.net.model

class TransferDroneInfo(
        val droneId: String,
        val userId: Long
)
