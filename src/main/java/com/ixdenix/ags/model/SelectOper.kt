/*
 * Value pair of a user id and username, compared by content.
 */
package com.ixdenix.ags.model

data class SelectOper(
    val userId: Long,
    val username: String
)
