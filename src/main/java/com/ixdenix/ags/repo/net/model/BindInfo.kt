/*
 * Pairs a phone number or email with a verification code; type tells which one, using the
 * companion constants.
 */
package com.ixdenix.ags.repo.net.model

class BindInfo(val phoneEmail: String, val type: Int, val verifyCode: String) {
    companion object {
        const val TYPE_PHONE = 1
        const val TYPE_EMAIL = 2
    }
}
