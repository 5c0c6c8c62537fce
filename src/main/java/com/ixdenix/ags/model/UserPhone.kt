/*
 * Pairs a phone number with a userId that may be null.
 */
package com.ixdenix.ags.model

class UserPhone(val userId: Long?, val phone: String)
