/*
 * Carries the old and the new password for a password change.
 */
package com.ixdenix.ags.repo.net.model

class ChangePasswordInfo(val oldPassword: String, val newPassword: String)
