/*
 * Carries four strings for login auth: phone number, name, uid and from.
 */
package com.ixdenix.ags.repo.net.model

class LoginAuthInfo(val phoneNum: String, val name: String, val uid: String, val from: String)
