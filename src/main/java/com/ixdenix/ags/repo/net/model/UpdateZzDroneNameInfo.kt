/*
 * Wraps the single zzDroneNum string field.
 */
package com.ixdenix.ags.repo.net.model

class UpdateZzDroneNameInfo(
        val zzDroneNum: String
)
