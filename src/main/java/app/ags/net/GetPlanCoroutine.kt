/*
 * Fills the Ref with a plan: from PlanStore when planId is zero, otherwise fetched from the
 * service.
 */
package app.ags.net

import app.farm.PlanStore
import app.ids.SessionState
import app.log.logDebug
import com.ixdenix.ags.model.Plan
import kotlin.jvm.internal.Ref

suspend fun getPlanCoroutine(localPlanId: Long, planId: Long, plan: Ref.ObjectRef<Plan>) {
    logDebug("get plan :" + SessionState.networkAvailable + " localPlanId:" + localPlanId + " planId:" + planId)
    // When both ids are zero, plan.element is left unchanged.
    if (planId == 0L) {
        if (localPlanId != 0L) {
            plan.element = PlanStore.getPlan(localPlanId)
        }
        return
    }
    val result = AgsNet.service.getPlan(planId)
    // Saves the fetched plan to PlanStore only when localPlanId is zero.
    if (localPlanId == 0L) {
        PlanStore.savePlan(result)
    }
    plan.element = result
}
