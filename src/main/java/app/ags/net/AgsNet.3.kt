package app.ags.net

import app.farm.PlanStore
import app.log.logDebug
import com.ixdenix.ags.model.AccountList
import com.ixdenix.ags.model.FlyHistoryStatic
import com.ixdenix.ags.model.Page
import com.ixdenix.ags.model.Plan
import com.ixdenix.ags.model.SortieItem
import com.ixdenix.ags.model.TaskList
import com.ixdenix.ags.model.TftzAccount
import com.ixdenix.ags.model.TftzDrone
import com.ixdenix.ags.repo.net.model.TftzAddDrone
import http.ServerErrorException
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

object AgsNet {
    
    
    /**
     * 更新计划，可以用planId localPlanId特征匹配本地计划
     */
    private fun updatePlanContinuation2(plan: Plan, b: Ref.BooleanRef) {
        logDebug("update plan-planId(local): ${plan.planId}  localPlanId: ${plan.localPlanId} blockId: ${plan.blockId}/${plan.localBlockId} param:${plan.param} plan:$plan")
        // A localPlanId of 0 means the plan has no local id, so the local entry is found by planId
        // instead.
        if (plan.localPlanId == 0L) {
            //没有本地id 按planId查本地已有的计划
            val planEntity = PlanStore.findByPlanId(plan.planId)
            // With no local match the plan is not saved, so server plans unknown locally are
            // dropped here.
            if (planEntity != null) {
                // The plan takes the local id of the matching entry before it is saved.
                plan.localPlanId = planEntity.localPlanId
                PlanStore.save(plan,true)
            }
        } else {
            PlanStore.save(plan,true)
        }
        // Cleared on every path, including when nothing was saved.
        b.element = false
    }
    
    
    /**
     * 获取作业详情
     * @param tldId Long
     */
    private suspend fun workTaskDetailContinuation(tldId: Long): TaskList  {
        return service.getWorkTask(tldId)
    }
    
    
    /**
     * 个人飞行的历史技术统计
     * @param beginTime Long?
     * @param endTime Long?
     * @return FlyHistoryStatic
     */
    private suspend fun myHistoryStatisticContinuation(
        beginTime: Long?, endTime: Long?
    ): FlyHistoryStatic {
        return service.getUserSortieStatistics(beginTime, endTime)
    }
    
    
    private suspend fun tftzDronesContinuation(id: Long): Page<TftzDrone> {
        return service.getTftzDrones(id)
    }
    
    
    /**
     * 同步更新计划，返回服务器返回计划的planId
     */
    private suspend fun updatePlanSyncContinuation(plan: Plan): Long {
        val execute = service.updatePlan(plan)
        // The server reply goes through checkPlan before its planId is returned.
        checkPlan(execute)
        return execute.planId
    }
    
    
    /**
     * 修改作业占用标识
     * @param id 占用标识
     * @param missionId 监控计划的Id
     */
    private suspend fun worksRelateTaskContinuation(id: Long, missionId: String) {
        service.updateWorks(id, missionId)
    }
    
    
    /**
     * 根据id删除任务和账号关联,根据批量任务id删除
     * @param accountList AccountList
     */
    private suspend fun deleteTaskAccountContinuation(accountList: AccountList) {
        service.deleteMonitorsTasks(accountList)
    }
    
    
    /**
     * 个人登录用户的历史飞行记录
     * @param currentPage Int
     * @param pageSize Int
     * @param beginTime Long?
     * @param endTime Long?
     * @return Page<SortieItem>
     */
    private suspend fun mySortiesContinuation(
        currentPage: Int,
        pageSize: Int,
        beginTime: Long?,
        endTime: Long?
    ): Page<SortieItem> {
        return service.getUserSorties(currentPage, pageSize, beginTime, endTime)
    }
    
    
    /**
     * 获取机群内的账户列表
     *
     * @param id Long
     * @return List<TftzAccount>
     */
    private suspend fun tftzReportAccountsContinuation(id: Long): List<TftzAccount> {
        return service.getTftzAccountGroup(id)
    }
    
    private suspend fun map2Continuation(block: suspend () -> Unit, o: Ref.ObjectRef<String?>) {
        try {
            block()
        } catch (e: ServerErrorException) {
            // Server errors report their own message. Other exceptions report toString(), and o is
            // left untouched on success.
            o.element = e.errorMessage()
        } catch (e: Exception) {
            e.printStackTrace()
            // Cancellation is not reported as an error message, so o keeps its old value, though
            // the trace is still printed.
            if (e !is CancellationException) {
                o.element = e.toString()
            }
        }
    }
    
    
    /**
     * 更新机群信息
     * @param id Long
     * @param date String?
     * @param tftzDrone TftzAddDrone
     */
    private suspend fun updateTftzDroneDateContinuation(id: Long, date: String?, tftzDrone: TftzAddDrone) {
        service.updateTftzDroneDataDate(id, date, tftzDrone)
    }
    
    private suspend fun zip2Continuation(list: List<suspend () -> Unit>) {
        // Runs one after another in list order. The first exception stops the rest and propagates
        // to the caller.
        for (suspendFun in list) {
            suspendFun()
        }
    }
}
