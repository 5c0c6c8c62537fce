/*
 * Immutable value holding an order type, a year and a drone id string.
 */
package com.ixdenix.ags.model

data class AddPayOrder(
    val orderType: Int,
    val year: Int,
    val droneId: String,
)
