/*
 * Wraps the refresh token string as its only field.
 */
package com.ixdenix.ags.repo.net.model

class RefreshInfo(val refreshToken: String)
