/*
 * Immutable data class holding a user's work totals: one count, four float measures.
 */
package com.ixdenix.ags.model

data class UserWorkStatic(
    val sortieCount: Int,
    val flightTime: Float,
    val sprayRange: Float,
    val sprayCapacity: Float,
    val mileage: Float

)
