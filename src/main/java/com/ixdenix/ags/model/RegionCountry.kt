/*
 * Read-only record of two integer fields and one string field.
 */
package com.ixdenix.ags.model

class RegionCountry(
    val c: Int,
    val n: String,
    val p: Int
)
