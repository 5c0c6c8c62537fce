package app.farm

import android.content.Context
import androidx.room.Room
import app.ags.net.AgsNet
import app.data.LogFile
import com.google.gson.Gson
import com.ixdenix.ags.model.Block
import com.ixdenix.ags.model.Group
import com.ixdenix.ags.model.Plan
import com.ixdenix.ags.model.Sortie
import com.ixdenix.ags.model.SortieRoute
import com.ixdenix.ags.model.Team
import com.ixdenix.ags.repo.db.AppDatabase
import com.ixdenix.ags.repo.db.LocalBlock
import com.ixdenix.ags.repo.db.LocalGroup
import com.ixdenix.ags.repo.db.LocalPlan
import com.ixdenix.ags.repo.db.LocalSortie
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Blocks, plans, sorties and work groups kept on the device, so that work goes on offline. Ids of the server
 * are 0 until it has the item; syncPlans hands it what it lacks once the network is back.
 */
object PlanStore {
    private lateinit var db: AppDatabase

    private val gson = Gson()

    private val syncLock = Mutex()

    fun init(context: Context) {
        // The net layer calls the store from the screens' coroutines, on the main thread.
        db = Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "ags.db")
            .allowMainThreadQueries()
            .build()
    }

    // ---------------------------------------------------------------- blocks

    /** Keeps the block (a new row, or the one of its local or server id) and sets its localBlockId. */
    fun saveBlock(block: Block) {
        val id = when {
            block.localBlockId != 0L -> block.localBlockId
            block.blockId != 0L -> db.getBlockDao().findByRemoteId(block.blockId)?.id ?: 0L
            else -> 0L
        }
        block.localBlockId = db.getBlockDao().insert(toLocal(block, id))
        if (block.blockId != 0L) {
            // Plans and sorties made while only the device had the block now name the server's block.
            db.getNaviDao().setBlockId(block.localBlockId, block.blockId)
            db.getSortieDao().setBlockId(block.localBlockId, block.blockId)
        }
    }

    /** Drops the local copy of the server's block [blockId]. */
    fun deleteBlock(blockId: Long) {
        db.getBlockDao().deleteByRemoteId(blockId)
    }

    fun removeBlock(blockId: Long) = deleteBlock(blockId)

    /** The local copies (with their update times) of the server's blocks [blockIds]. */
    fun queryUpdateTimes(blockIds: List<Long>): List<LocalBlock> = db.getBlockDao().findByRemoteIds(blockIds)

    // ---------------------------------------------------------------- plans

    fun getPlan(localPlanId: Long): Plan? = db.getNaviDao().getById(localPlanId)?.let { toPlan(it) }

    /** Keeps a plan read from the server, over its local copy if there is one. */
    fun savePlan(plan: Plan) {
        plan.localPlanId = findByPlanId(plan.planId)?.localPlanId ?: 0L
        plan.localPlanId = store(plan, false)
    }

    /** Keeps a plan made offline, to be uploaded by syncPlans; gives its localPlanId. */
    fun insertPlan(plan: Plan): Long = db.getNaviDao().insert(toLocal(plan, true, System.currentTimeMillis()))

    /** Keeps a plan the server has (or that has no server block yet); gives its localPlanId. */
    fun allocateLocalPlanId(plan: Plan): Long = db.getNaviDao().insert(toLocal(plan, false, System.currentTimeMillis()))

    /** Stores the plan over its row (localPlanId); [needUpdate] when the server has an older form. */
    fun save(plan: Plan, needUpdate: Boolean) {
        store(plan, needUpdate)
    }

    /** Writes the plan over its row, keeping the row's createTime; gives the row id. */
    private fun store(plan: Plan, needUpdate: Boolean): Long {
        val createTime = db.getNaviDao().getById(plan.localPlanId)?.createTime ?: System.currentTimeMillis()
        return db.getNaviDao().insert(toLocal(plan, needUpdate, createTime))
    }

    /** The local plan of the server's plan [planId]. */
    fun findByPlanId(planId: Long): LocalPlan? = if (planId == 0L) null else db.getNaviDao().findByPlanId(planId)

    /** The plan flown at [startTime]: the newest one made by then. */
    fun findPlan(startTime: Long): LocalPlan? = db.getNaviDao().findBefore(startTime)

    // ---------------------------------------------------------------- sorties

    /** Keeps the sortie; [uploaded] when the server has it. */
    fun saveSortie(sortie: Sortie, uploaded: Boolean, uploadedVendor: Boolean) {
        db.getSortieDao().insert(toLocal(sortie, uploaded, uploadedVendor))
    }

    /** The routes flown on the block so far, from the sorties kept here. */
    fun getSortieRoute(blockId: Long, localBlockId: Long): SortieRoute =
        SortieRoute(db.getSortieDao().getRoutes(blockId, localBlockId).flatMap { strings(it) })

    // ---------------------------------------------------------------- work groups

    fun mapGroups(teams: List<Team>): List<Group> = teams.map { Group(it.groupId, it.groupName) }

    fun cacheGroups(groups: List<Group>) {
        db.runInTransaction {
            db.getTeamDao().deleteAll()
            db.getTeamDao().insertAll(groups.map { LocalGroup(0, it.groupId, it.groupName) })
        }
    }

    fun getGroupTeams(): List<Group> = db.getTeamDao().getAll().map { Group(it.teamId, it.teamName) }

    fun toItems(teams: List<Team>): List<Group> = mapGroups(teams)

    fun setItems(groups: List<Group>) = cacheGroups(groups)

    fun clear() {
        db.getTeamDao().deleteAll()
    }

    // ---------------------------------------------------------------- sync

    /** Uploads the blocks, plans and sorties the server lacks. */
    suspend fun syncPlans() {
        upload()
    }

    /** As syncPlans; true when everything reached the server. */
    suspend fun checkUpload(): Boolean = upload()

    private suspend fun upload(): Boolean = syncLock.withLock {
        var done = true
        for (local in db.getBlockDao().getUnsynced()) {
            done = done and attempt("block ${local.id}") {
                val block = toBlock(local)
                block.blockId = AgsNet.service.addBlocks(listOf(block))[0]
                saveBlock(block)
            }
        }
        for (local in db.getNaviDao().getUnsynced()) {
            // A plan whose block the server lacks stays local, as when it was made.
            if (local.blockId == 0L) continue
            done = done and attempt("plan ${local.localPlanId}") {
                val plan = toPlan(local)
                val saved = if (plan.planId == 0L) AgsNet.service.addPlan(plan) else AgsNet.service.updatePlan(plan)
                AgsNet.checkPlan(saved)
                plan.planId = saved.planId
                save(plan, false)
                db.getSortieDao().setPlanId(plan.localPlanId, plan.planId)
            }
        }
        for (local in db.getSortieDao().getUnsynced()) {
            // As when it was flown: a sortie of a plan the server lacks waits for the plan.
            if (local.localPlanId != 0L && local.remotePlanId == 0L) continue
            done = done and attempt("sortie ${local.droneId}/${local.sortie}") {
                AgsNet.service.addSortie(toSortie(local))
                db.getSortieDao().setUploaded(local.id)
            }
        }
        done
    }

    private suspend fun attempt(what: String, job: suspend () -> Unit): Boolean =
        try {
            job()
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LogFile.write("sync $what failed: $e")
            false
        }

    // ---------------------------------------------------------------- rows

    private fun strings(json: String?): List<String> =
        if (json.isNullOrEmpty()) listOf() else gson.fromJson(json, Array<String>::class.java)?.toList() ?: listOf()

    private fun toLocal(block: Block, id: Long): LocalBlock {
        // lat/lng: the centre of the outer ring (lat, lng pairs).
        val ring = block.boundary.firstOrNull() ?: DoubleArray(0)
        val n = ring.size / 2
        var lat = 0.0
        var lng = 0.0
        for (i in 0 until n) {
            lat += ring[2 * i]
            lng += ring[2 * i + 1]
        }
        return LocalBlock(
            id, block.tool, block.blockType, block.blockName, block.area,
            gson.toJson(block.boundary), gson.toJson(block.calibPoints), block.blockId, block.userId,
            block.groupId ?: 0L, block.farmerName, block.farmerPhone,
            block.altitude?.let { gson.toJson(it) } ?: "",
            if (n > 0) lat / n else 0.0, if (n > 0) lng / n else 0.0, block.createTime, block.updateTime
        )
    }

    private fun toBlock(local: LocalBlock): Block {
        val block = Block(
            local.type, local.tool, local.blockName,
            gson.fromJson(local.boundary, Array<DoubleArray>::class.java),
            gson.fromJson(local.calibPoint, DoubleArray::class.java),
            local.area, local.groupId.takeIf { it != 0L }, local.farmerName, local.farmerPhone,
            local.altitude.takeIf { it.isNotEmpty() }?.let { gson.fromJson(it, Array<DoubleArray>::class.java) }
        )
        block.blockId = local.remoteBlockId
        block.localBlockId = local.id
        block.userId = local.userId
        block.createTime = local.createTime
        block.updateTime = local.updateTime
        block.localSaved = true
        return block
    }

    private fun toLocal(plan: Plan, needUpdate: Boolean, createTime: Long) = LocalPlan(
        plan.localPlanId, plan.routeMode, gson.toJson(plan.track), plan.width, plan.height, plan.speed,
        plan.drugQuantity, plan.drugFix, plan.blockId, plan.planId, plan.localBlockId, plan.param ?: "",
        createTime, needUpdate
    )

    private fun toPlan(local: LocalPlan): Plan {
        val plan = Plan(
            local.mode, strings(local.track).toTypedArray(), local.width, local.height, local.speed,
            local.drugQty, local.drugFix, local.blockId, local.planParam.ifEmpty { null }
        )
        plan.planId = local.planId
        plan.localPlanId = local.localPlanId
        plan.localBlockId = local.localBlockId
        return plan
    }

    private fun toLocal(sortie: Sortie, uploaded: Boolean, uploadedVendor: Boolean) = LocalSortie(
        0, sortie.sortie, sortie.sprayWidth, sortie.crop.toIntOrNull() ?: 0, sortie.drug, sortie.workArea,
        gson.toJson(sortie.track), gson.toJson(sortie.routes), sortie.pos, sortie.localPlanId, sortie.localBlockId,
        sortie.planId, sortie.blockId ?: 0L, sortie.getAdditional(), sortie.id, sortie.startTime, sortie.flightime,
        sortie.percent, sortie.odometer, sortie.groupId, sortie.userId, uploaded, uploadedVendor
    )

    /** The table keeps no height and area of a sortie: they go up as 0. */
    private fun toSortie(local: LocalSortie): Sortie {
        val sortie = Sortie(
            local.droneId, local.sortie, local.sprayWidth, 0, local.drug, local.workArea,
            strings(local.track).toMutableList(), local.startTime, local.remoteBlockId.takeIf { it != 0L },
            local.percent, local.odometer, 0.0, local.crop.toString()
        )
        sortie.planId = local.remotePlanId
        sortie.localPlanId = local.localPlanId
        sortie.localBlockId = local.localBlockId
        sortie.flightime = local.duration
        sortie.groupId = local.groupId
        sortie.userId = local.userId
        sortie.routes = strings(local.routes)
        sortie.pos = local.pos
        sortie.setAdditional(local.additional)
        return sortie
    }
}
