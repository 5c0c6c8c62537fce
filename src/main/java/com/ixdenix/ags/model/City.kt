/*
 * Extends Area with a list of counties, which stays empty until assigned.
 */
package com.ixdenix.ags.model

class City(areaId: String, areaName: String) : Area(areaId, areaName){
    var counties: List<Area> = emptyList()
}
