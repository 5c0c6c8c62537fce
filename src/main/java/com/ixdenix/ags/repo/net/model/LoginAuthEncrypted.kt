/*
 * Wraps a single string payload in its data field.
 */
package com.ixdenix.ags.repo.net.model

class LoginAuthEncrypted(
        val data: String
)
