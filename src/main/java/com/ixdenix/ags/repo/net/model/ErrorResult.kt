/*
 * Holds an error message together with its numeric status.
 */
package com.ixdenix.ags.repo.net.model

class ErrorResult(val message: String, val status: Int)
