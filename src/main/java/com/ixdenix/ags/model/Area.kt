/*
 * Wraps a plot's id and name so a picker lists it by its name alone.
 */
package com.ixdenix.ags.model

import picker.PickerItem

/**
 *
 * Description: 地区信息，用于选择器显示
 *
 *
 */
open class Area(val areaId: String, val areaName: String) : PickerItem {
    override fun getPickerViewText(): String {
        return areaName
    }
}
