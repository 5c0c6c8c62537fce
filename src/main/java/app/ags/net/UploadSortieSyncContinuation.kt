/*
 * Suspends while the service adds the given sortie.
 */
package app.ags.net

import com.ixdenix.ags.model.Sortie

internal suspend fun uploadSortieSyncContinuation(sortie: Sortie) {
    return AgsNet.service.addSortie(sortie)
}
