package com.ixdenix.ags.view.fragment.settings

import app.ui.param.MultiTypeAdapter

/**
 * Page 5, the EFT spreader: the spreader page of SeedBaseFragment (live readings, interface,
 * weight / flow calibration, reset, parameter files) with no model-specific parameters.
 */
class EFTSeedFragment : SeedBaseFragment() {

    override fun getDefaultParams(): List<MultiTypeAdapter.ItemType> = emptyList()
}
