/*
 * Holds one employee's details; as a data class, equality compares every field.
 */
package com.ixdenix.ags.model

data class EmployeeDetailInfo(
    val userId: String,
    val userName: String,
    val userPhone: String,
    val isEnable: Int,
    val userHeadUrl: String,
    val userType: Int,
    val dataAuth: Int
)
