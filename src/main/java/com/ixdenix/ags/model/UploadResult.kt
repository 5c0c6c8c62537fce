/*
 * Holds the url from an upload result.
 */
package com.ixdenix.ags.model

class UploadResult(val url: String)
