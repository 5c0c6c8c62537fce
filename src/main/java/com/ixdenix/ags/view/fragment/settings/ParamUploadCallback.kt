/*
 * Selection listener for the param list dialog; it parses the chosen item's tag as a param id and
 * has VersionFragment fetch and apply the param at that index.
 */
package com.ixdenix.ags.view.fragment.settings

import com.ixdenix.ags.repo.net.model.DroneParam

internal class ParamUploadCallback(
    private val fragment: VersionFragment,
    private val params: List<DroneParam>,
) : (Int, String) -> Unit {
    override fun invoke(index: Int, paramIdText: String) {
        val paramId = paramIdText.toLong()
        fragment.fetchAndSendParam(params[index].paramName, paramId)
    }
}
