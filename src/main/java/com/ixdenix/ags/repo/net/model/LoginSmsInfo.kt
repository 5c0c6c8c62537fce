/*
 * Carries a phone number and a verification code for login.
 */
package com.ixdenix.ags.repo.net.model

class LoginSmsInfo(val phoneNum: String, val verifyCode: String)
