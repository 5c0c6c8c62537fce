/*
 * Read-only employee summary with auth text, id, name, phone, status and type codes, and head
 * image URL.
 */
package com.ixdenix.ags.model

data class SimpleEmployeeInfo(
    val auth: String,
    val userId: String,
    val userName: String,
    val userPhone: String,
    val userStatus: Int,
    val userType: Int,
    val userHeadUrl: String
)
