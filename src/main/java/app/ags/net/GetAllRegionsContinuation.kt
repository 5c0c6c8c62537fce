/*
 * Suspending call returning the country list from AgsNet's getAllCountries endpoint.
 */
package app.ags.net

import com.ixdenix.ags.model.RegionCountry

suspend fun getAllRegions(): ArrayList<RegionCountry> {
    return AgsNet.service.getAllCountries()
}
