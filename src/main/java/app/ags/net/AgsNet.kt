package app.ags.net

import app.log.logDebug
import com.ixdenix.ags.model.AccountList
import com.ixdenix.ags.model.AddTftz
import com.ixdenix.ags.model.Block
import com.ixdenix.ags.model.Group
import com.ixdenix.ags.model.GroupDetail
import com.ixdenix.ags.model.GroupList
import com.ixdenix.ags.model.Page
import com.ixdenix.ags.model.Plan
import com.ixdenix.ags.model.Species
import com.ixdenix.ags.model.WorkType
import com.ixdenix.ags.repo.net.model.BlockInfo
import com.ixdenix.ags.repo.net.model.ConcatPhoneInfo
import com.ixdenix.ags.repo.net.model.DroneParam
import kotlin.jvm.internal.Ref.BooleanRef
import app.farm.PlanStore

/**
 * 农机/云平台 API 封装。
 */
object AgsNet {

    private suspend fun runActiveQxDevice(deviceSn: String) {
        service.activateRtkDevice(deviceSn)
    }

    private suspend fun runChangeTaskTeams(groupId: Long, groupList: List<Group>) {
        service.deleteGroupTasks(GroupList(groupId, groupList))
    }

    private suspend fun runGetDroneParam(droneId: Long): DroneParam {
        return service.getDroneParam(droneId)
    }

    private suspend fun runGetSpecies(page: Int, size: Int): Page<Species> {
        return service.getCrops(page, size)
    }

    private suspend fun runGetWorkType(): List<WorkType> {
        return service.getWorkTypes()
    }

    private suspend fun runUpdateBlocks(info: BlockInfo, b: Block) {
        // The server update runs first, so if it throws, the block is neither saved locally nor
        // refreshed.
        service.updateBlock(info)
        PlanStore.saveBlock(b)
        refreshBlock(b)
    }

    private suspend fun runUploadPlan(plan: Plan, flag: BooleanRef) {
        logDebug(
            "upload plan-planId(local): " + plan.planId + "  localPlanId: " + plan.localPlanId + " blockId: " + plan.blockId + "/" + plan.localBlockId + " param:" + plan.param +
                    " plan:" + plan
        )
        // A localPlanId of 0 means the plan is not yet stored locally, so it is inserted once and
        // the new id is kept on the plan, and a repeat call does not insert it again.
        if (plan.localPlanId == 0L) { // 本地未插入时插入
            plan.localPlanId = PlanStore.insertPlan(plan)
        }
        // Cleared on every call, whether or not an insert happened.
        flag.element = false
    }

    private suspend fun runChangeTftz(b: AddTftz) {
        // A null tftzId throws here, before any request is sent.
        val tftzId = b.tftzId!!
        service.updateTftz(tftzId, b)
    }

    private suspend fun runGetDroneParams(): List<DroneParam> {
        return service.getDroneParams()
    }

    private suspend fun runGetTaskAccounts(id: Long): AccountList {
        return service.getMonitorTaskAccounts(id)
    }

    private suspend fun runGroupDetail(id: Long): GroupDetail {
        return service.getGroupDetail(id)
    }

    private suspend fun runUpdateConcatPhone(info: ConcatPhoneInfo) {
        service.updateConcatPhone(info)
    }

    private suspend fun runUploadPlanSync(plan: Plan): Long {
        val p = service.addPlan(plan)
        checkPlan(p)
        // The id is returned only after checkPlan(p) completes without throwing.
        return p.planId
    }
}
