/*
 * Value pair of a group id and group name, compared by content.
 */
package com.ixdenix.ags.model

data class SelectTeam(
    val groupId: Long,
    val groupName: String
)
