/*
 * Sends the plan to the server only when blockId is nonzero, then saves it locally, and returns
 * true unless a call throws.
 */
package app.ags.net

import app.farm.PlanStore
import app.log.logDebug
import com.ixdenix.ags.model.Plan

internal suspend fun updatePlanContinuation(plan: Plan): Boolean {
    logDebug("update plan-planId: ${plan.planId}  localPlanId: ${plan.localPlanId} blockId: ${plan.blockId}/${plan.localBlockId} param: ${plan.param} plan:${plan.toString()}")

    if (plan.blockId != 0L) {
        AgsNet.service.updatePlan(plan)
        AgsNet.checkPlan(plan)
    }

    // With no local id, the plan is saved only after copying the id from a stored plan with the
    // same planId.
    if (plan.localPlanId == 0L) {
        PlanStore.findByPlanId(plan.planId)?.let {
            plan.localPlanId = it.localPlanId
            PlanStore.save(plan, false)
        }
    } else {
        PlanStore.save(plan, false)
    }
    return true
}
