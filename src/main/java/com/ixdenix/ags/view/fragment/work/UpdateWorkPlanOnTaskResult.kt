/*
 * Suspends while AgsNet.updatePlan sends DroneModel's current work plan.
 */
package com.ixdenix.ags.view.fragment.work

import app.ags.net.AgsNet
import app.viewmodel2.DroneModel

suspend fun updateWorkPlanOnTaskResult() {
        AgsNet.updatePlan(DroneModel.workPlan)
    }
