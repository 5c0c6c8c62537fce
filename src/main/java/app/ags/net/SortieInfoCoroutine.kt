/*
 * Fetches SortieInfo for several sorties in a single request.
 */
package app.ags.net

import com.ixdenix.ags.model.SortieInfo

internal class SortieInfoCoroutine(private val ids: List<Long>) {
    suspend fun run(): List<SortieInfo> {
        // The ids are sent as one comma-separated string, so [3, 7] becomes "3,7".
        val idsStr = ids.joinToString(",")
        return AgsNet.service.getDroneSorties(idsStr)
    }
}
