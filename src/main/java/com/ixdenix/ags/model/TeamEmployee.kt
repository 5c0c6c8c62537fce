/*
 * An employee who can join a group; only isSelected changes, starting false.
 */
package com.ixdenix.ags.model

// 可加入班组的人员
class TeamEmployee(val userId: Long, val username: String, val userHeadUrl: String) {
    var isSelected: Boolean = false
}
