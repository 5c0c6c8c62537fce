package app.ags.net

import app.log.logDebug
import app.farm.PlanStore
import com.ixdenix.ags.model.Plan
import kotlin.jvm.internal.Ref

/**
 * Uploads the plan when it belongs to a block, assigns a local plan id if missing,
 * and marks the caller's captured flag as done.
 */
internal suspend fun uploadPlanCoroutine(plan: Plan, done: Ref.BooleanRef) {
    logDebug("upload plan-planId: ${plan.planId}  localPlanId: ${plan.localPlanId} " +
            "blockId: ${plan.blockId}/${plan.localBlockId} param: ${plan.param} plan:$plan")
    // A plan with blockId 0 is not uploaded and gets only a local id.
    if (plan.blockId != 0L) {
        val saved = AgsNet.service.addPlan(plan)
        plan.planId = saved.planId
        AgsNet.checkPlan(saved)
    }
    if (plan.localPlanId == 0L) {
        plan.localPlanId = PlanStore.allocateLocalPlanId(plan)
    }
    // This is set last, so it stays false if the upload or id allocation throws.
    done.element = true
}
