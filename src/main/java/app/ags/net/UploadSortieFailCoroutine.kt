/*
 * Saves a sortie locally after a failed upload, then logs it.
 */
package app.ags.net

import app.farm.PlanStore
import app.log.logDebug
import com.ixdenix.ags.model.Plan
import com.ixdenix.ags.model.Sortie

suspend fun uploadSortieFailCoroutine(plan: Plan?, sortie: Sortie) {
    val sortieError = checkSortie(plan, sortie)
    // false mirrors the local-only path of uploadSortieCoroutine, which passes true only after
    // addSortie succeeds; the last flag is true only when checkSortie returned null.
    PlanStore.saveSortie(sortie, false, sortieError == null)
    logDebug("upload sortie: " + sortie + " " + sortie.id + "/" + sortie.sortie + " fail, save local")
}
