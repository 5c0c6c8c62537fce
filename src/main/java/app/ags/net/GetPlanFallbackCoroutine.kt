/*
 * Sets the Ref to PlanStore's plan for localPlanId, with no service call.
 */
package app.ags.net

import app.farm.PlanStore
import com.ixdenix.ags.model.Plan
import kotlin.jvm.internal.Ref

suspend fun getPlanFallbackCoroutine(plan: Ref.ObjectRef<Plan>, localPlanId: Long) {
    plan.element = PlanStore.getPlan(localPlanId)
}
