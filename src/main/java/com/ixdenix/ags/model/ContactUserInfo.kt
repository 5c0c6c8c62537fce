/*
 * Pairs a contact's name and phone; as a data class, it compares by value.
 */
package com.ixdenix.ags.model

data class ContactUserInfo(
    val contactUserName: String, val contactUserPhone: String
)
