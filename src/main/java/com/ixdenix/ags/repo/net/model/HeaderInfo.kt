/*
 * Wraps a single string field, userHeadUrl.
 */
package com.ixdenix.ags.repo.net.model

class HeaderInfo(val userHeadUrl: String)
