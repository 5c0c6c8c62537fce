/*
 * A province area that also lists its cities, empty until assigned.
 */
package com.ixdenix.ags.model

class Province(areaId: String, areaName: String) : Area(areaId, areaName) {
    var cities: List<City> = emptyList<City>()
}
