/*
 * Immutable named parts of a location: region, city, province and detail.
 */
package com.ixdenix.ags.model

data class Region(
    val regionName: String,
    val cityName: String,
    val provinceName: String,
    val detailName: String
)
