package app.ags.net

import app.farm.PlanStore
import app.log.logDebug
import com.ixdenix.ags.model.Plan
import com.ixdenix.ags.model.Sortie

suspend fun uploadSortieCoroutine(sortie: Sortie, plan: Plan?) {
    logDebug("upload sortie: " + sortie)
    // A sortie bound to a local plan that has no server plan yet is only saved locally
    if (sortie.localPlanId == 0L || sortie.planId != 0L) {
        // If addSortie throws, nothing below runs and the sortie is not saved here.
        getService().addSortie(sortie)
        logDebug("upload sortie: " + sortie.id + "/" + sortie.sortie + " success")
        val sortieError = checkSortie(plan, sortie)
        PlanStore.saveSortie(sortie, true, sortieError == null)
    } else {
        val sortieError = checkSortie(plan, sortie)
        // Second flag is false because the server was not contacted for this sortie.
        PlanStore.saveSortie(sortie, false, sortieError == null)
        logDebug("local save sortie: " + sortie.id + "/" + sortie.sortie)
    }
}
