/*
 * Wraps the farm-machinery cloud API behind one singleton. `init` builds an OkHttp client that, on
 * each request, rewrites foreign hosts to the configured upgrade host, adds the bearer token and
 * turns error replies into `ServerErrorException`. It also installs an authenticator that renews a
 * stale token once per request. Public suspend methods call the Retrofit `AgsApi` and report
 * failure as text, through `command` (null or error text) or `mapContinuation` (a pair). Plan,
 * block and sortie uploads also write to `PlanStore`. `init` must run before any call, and
 * `saveUserInfo` supplies the token and the re-login credentials.
 */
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
import com.ixdenix.ags.model.FlyHistoryStatic
import com.ixdenix.ags.model.Sortie
import com.ixdenix.ags.model.SortieItem
import com.ixdenix.ags.model.SortiePhoto
import com.ixdenix.ags.model.UserInfo
import com.ixdenix.ags.repo.net.model.CreateGroupInfo
import com.ixdenix.ags.repo.net.model.DroneLockInfo
import com.ixdenix.ags.repo.net.model.DroneState
import com.ixdenix.ags.repo.net.model.LoginInfo
import com.ixdenix.ags.repo.net.model.UpdateGroupNameInfo
import retrofit2.await
import app.format.formatDouble
import java.io.File
import com.ixdenix.ags.model.TaskList
import com.ixdenix.ags.model.TftzAccount
import com.ixdenix.ags.model.TftzDrone
import com.ixdenix.ags.repo.net.model.TftzAddDrone
import http.ServerErrorException
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import android.app.Application
import app.config2.AppConfig
import app.config2.UserConfigStore
import app.ids.StringIds
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.ixdenix.ags.R
import com.ixdenix.ags.model.AddPayOrder
import com.ixdenix.ags.model.AddTask
import com.ixdenix.ags.model.AddUserInfo
import com.ixdenix.ags.model.BlockList
import com.ixdenix.ags.model.BlockPlan
import com.ixdenix.ags.model.BlockWorks
import com.ixdenix.ags.model.BlockWorksDetail
import com.ixdenix.ags.model.BulletinState
import com.ixdenix.ags.model.Chart
import com.ixdenix.ags.model.CompanyInfo
import com.ixdenix.ags.model.DroneDetail
import com.ixdenix.ags.model.DroneList
import com.ixdenix.ags.model.DroneStatus
import com.ixdenix.ags.model.EmployeeDetailInfo
import com.ixdenix.ags.model.FlyHistoryDetail
import com.ixdenix.ags.model.FlyHistoryLocusWarper
import com.ixdenix.ags.model.Member
import com.ixdenix.ags.model.MemberReportDetail
import com.ixdenix.ags.model.NoticeMsgPojo
import com.ixdenix.ags.model.PayOrder
import com.ixdenix.ags.model.QxInfo
import com.ixdenix.ags.model.RegionCountry
import com.ixdenix.ags.model.SelectOper
import com.ixdenix.ags.model.SelectTeam
import com.ixdenix.ags.model.SimpleEmployeeInfo
import com.ixdenix.ags.model.SortieInfo
import com.ixdenix.ags.model.SortieRoute
import com.ixdenix.ags.model.TaskDetail
import com.ixdenix.ags.model.Team
import com.ixdenix.ags.model.TeamEmployee
import com.ixdenix.ags.model.TeamWorkReport
import com.ixdenix.ags.model.TftzDroneBrief
import com.ixdenix.ags.model.TftzList
import com.ixdenix.ags.model.TftzSortie
import com.ixdenix.ags.model.TftzStatic
import com.ixdenix.ags.model.TrackBrief
import com.ixdenix.ags.model.UpdateUserInfo
import com.ixdenix.ags.model.UserStatistic
import com.ixdenix.ags.model.UserWorkStatic
import com.ixdenix.ags.model.WarningMsgPojo
import com.ixdenix.ags.model.WorkFlyHistory
import com.ixdenix.ags.repo.net.model.AddGroupMemberInfo
import com.ixdenix.ags.repo.net.model.AppLog
import com.ixdenix.ags.repo.net.model.BindInfo
import com.ixdenix.ags.repo.net.model.BlockId
import com.ixdenix.ags.repo.net.model.ChangePasswordInfo
import com.ixdenix.ags.repo.net.model.ErrorResult
import com.ixdenix.ags.repo.net.model.HeaderInfo
import com.ixdenix.ags.repo.net.model.LoginSmsInfo
import com.ixdenix.ags.repo.net.model.RefreshInfo
import com.ixdenix.ags.repo.net.model.RegisterInfo
import com.ixdenix.ags.repo.net.model.TransferDroneInfo
import com.ixdenix.ags.repo.net.model.TransferLeaderInfo
import com.ixdenix.ags.repo.net.model.UpdateDroneNameInfo
import com.ixdenix.ags.repo.net.model.UpdateZzDroneNameInfo
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import retrofit2.Call
import retrofit2.Retrofit
import app.ags.net.getBlockWorks as blockWorksCall
import app.ags.net.getBlockWorksDetail as blockWorksDetailCall
import app.ags.net.getQxInfo as qxInfoCall
import app.ags.net.getSelectTeams as selectTeamsCall
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 农机/云平台 API 封装。
 */
object AgsNet {


    /**
     * Failures are not caught here; `activateQxDevice` wraps the call in `command`, which turns
     * them into the error text.
     */
    private suspend fun runActiveQxDevice(deviceSn: String) {
        service.activateRtkDevice(deviceSn)
    }

    /**
     * The ids are sent as a `GroupList` whose first field is the id passed in. `updateTaskTeams`
     * passes the task id there and runs this only after the add step has returned.
     */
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

    /**
     * The server is updated first, so a throwing `updateBlock` leaves `PlanStore` and the block's
     * `updateTime` untouched. Only after the server accepts the change is the block saved locally
     * and stamped with the current time.
     */
    private suspend fun runUpdateBlocks(info: BlockInfo, block: Block) {
        service.updateBlock(info)
        PlanStore.saveBlock(block)
        refreshBlock(block)
    }

    /**
     * No server call is made here; only the local store is touched. A plan whose `localPlanId` is
     * 0 is inserted and takes the id `PlanStore` returns, and any other plan is left as it is. The
     * flag is always cleared, so `uploadPlan` reports false whenever this path completes.
     */
    private suspend fun runUploadPlan(plan: Plan, flag: BooleanRef) {
        logDebug(
            "upload plan-planId(local): " + plan.planId + "  localPlanId: " + plan.localPlanId + " blockId: " + plan.blockId + "/" + plan.localBlockId + " param:" + plan.param +
                    " plan:" + plan
        )
        if (plan.localPlanId == 0L) { // 本地未插入时插入
            plan.localPlanId = PlanStore.insertPlan(plan)
        }
        // Cleared after the insert, so if `insertPlan` throws the flag keeps its earlier value.
        flag.element = false
    }

    private suspend fun runChangeTftz(tftz: AddTftz) {
        // A null `tftzId` throws `NullPointerException` here before any request. Under `command`
        // in `changeTftz`, that becomes the network-error text.
        val tftzId = tftz.tftzId!!
        // The id goes in the path and the whole `AddTftz` as the body, so the id is sent twice.
        service.updateTftz(tftzId, tftz)
    }

    private suspend fun runGetDroneParams(): List<DroneParam> {
        return service.getDroneParamNames()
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

    /**
     * Returns the server's id for the newly added plan. `checkPlan` throws when the reply carries
     * `planId` 0, so a caller never receives 0 from here.
     */
    internal suspend fun runUploadPlanSync(plan: Plan): Long {
        val p = service.addPlan(plan)
        checkPlan(p)
        // This is the id from the reply; the `plan` passed in is not updated with it.
        return p.planId
    }


    /**
     * `ids` is comma-joined, for example "12,34". After the server call returns, blocks 12 and 34
     * are deleted from `PlanStore` one by one. Each piece must parse as a Long, and a piece that
     * does not throws after the server deletion.
     */
    private suspend fun runDeleteBlocks(ids: String) {
        // `run` only orders the local deletion after the server call; its receiver is not used.
        service.deleteBlock(ids).run {
            // drop the deleted blocks from the local store as well
            ids.split(",").forEach {
                PlanStore.deleteBlock(it.toLong())
            }
        }
    }


    /**
     * Passes every filter straight to the service; a null filter is handed on as null.
     * `getSortieItems` calls this inside `mapContinuation`.
     */
    suspend fun getFlyDetailHistory(
        droneId: String,
        page: Int,
        size: Int,
        beginDate: Long?,
        endDate: Long?,
        minTime: Long?,
        maxTime: Long?,
        type: Int?
    ): Page<SortieItem> =
        service.getDroneSortieList(droneId, page, size, beginDate, endDate, minTime, maxTime, type)

    /**
     * The statistics counterpart of `getFlyDetailHistory`, taking the same filters without paging.
     */
    suspend fun getFlyDetailHistoryStatist(
        droneId: String,
        beginDate: Long?,
        endDate: Long?,
        minTime: Long?,
        maxTime: Long?,
        type: Int?
    ): FlyHistoryStatic =
        service.getDroneSortieStatistics(droneId, beginDate, endDate, minTime, maxTime, type)

    /**
     * `loginApp` yields a Retrofit `Call`, awaited here as a suspend call that throws on failure.
     * `reauthenticate` runs the same endpoint with a blocking `execute()`. A 401 from the login
     * path itself is never renewed.
     */
    suspend fun login(loginInfo: LoginInfo): UserInfo =
        service.loginApp(loginInfo).let { call: Call<UserInfo> -> call.await() }


    /**
     * Returns whatever `simulateSortie` returns, with no error mapping; callers handle exceptions
     * themselves.
     */
    suspend fun uploadSortieSimulate(record: Sortie) =
        service.simulateSortie(record)

    /**
     * Builds a multipart upload: the image file plus drone id, timestamp and coordinates as
     * separate parts. Coordinates are formatted with 7 as the digit count given to `formatDouble`.
     * Note that `lng` precedes `lat` in the service call.
     */
    private suspend fun runUploadSortiePhoto(photo: SortiePhoto) {
        // `photo.path` is used as is; a missing file fails when the request body is written,
        // inside the call.
        val file = File(photo.path)
        val fileRequest = filePart("file", file, "multipart/form-data")
        val droneId = formPart("form-data", photo.droneId)
        val timestamp = formPart("form-data", photo.timestamp.toString())
        val lat = formPart("form-data", formatDouble(photo.lat, 7))
        val lng = formPart("form-data", formatDouble(photo.lng, 7))
        service.uploadSortiePictures(droneId, timestamp, lng, lat, fileRequest)
    }

    suspend fun getTasks(blockId: Int, pageNo: Int, type: String?) =
        service.getTasks(blockId, pageNo, type)

    suspend fun getTaskTeams(taskId: Long) =
        service.getGroupTasks(taskId)

    /**
     * Returns the raw service result. The `createGroup(name)` overload wraps this in `command`.
     */
    suspend fun createGroup(createGroupInfo: CreateGroupInfo) =
        service.createGroup(createGroupInfo)

    suspend fun updateGroupName(info: UpdateGroupNameInfo) =
        service.updateGroupName(info)


    /**
     * `lockDrone(droneId, opr)` builds the `DroneLockInfo` and routes it through here.
     */
    suspend fun lockOpr(info: DroneLockInfo) =
        service.lockDrone(info)

    /**
     * Sends the `DroneState` to the track-data endpoint and returns its result unmapped.
     */
    suspend fun updateDroneState(drone: DroneState) =
        service.uploadTrackData(drone)

    
    
    /**
     * 更新计划，可以用planId localPlanId特征匹配本地计划
     */
    private fun updatePlanContinuation2(plan: Plan, done: Ref.BooleanRef) {
        logDebug("update plan-planId(local): ${plan.planId}  localPlanId: ${plan.localPlanId} blockId: ${plan.blockId}/${plan.localBlockId} param:${plan.param} plan:$plan")
        // With no local id, the plan is matched by server `planId`. When `PlanStore` has none,
        // nothing is saved at all.
        if (plan.localPlanId == 0L) {
            //没有本地id 按planId查本地已有的计划
            val planEntity = PlanStore.findByPlanId(plan.planId)
            if (planEntity != null) {
                // Takes the local row's id so `save` updates that row instead of adding another.
                plan.localPlanId = planEntity.localPlanId
                PlanStore.save(plan,true)
            }
        } else {
            PlanStore.save(plan,true)
        }
        // Always cleared after the local write, so `updatePlan` reports false when this path
        // completes.
        done.element = false
    }
    
    
    /**
     * 获取作业详情
     * @param tldId Long
     */
    private suspend fun workTaskDetailContinuation(tldId: Long): TaskList  {
        // Used by `getTask`. The parameter is the task id passed through unchanged.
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
        // Both bounds may be null and are sent as null, leaving the range to the server.
        return service.getUserSortieStatistics(beginTime, endTime)
    }
    
    
    /**
     * Returns the drones of fleet `id` as a page; `getTftzDroneList` wraps it.
     */
    private suspend fun tftzDronesContinuation(id: Long): Page<TftzDrone> {
        return service.getTftzDrones(id)
    }
    
    
    /**
     * 同步更新计划，返回服务器返回计划的planId
     */
    internal suspend fun updatePlanSyncContinuation(plan: Plan): Long {
        // Same contract as `runUploadPlanSync`, but against the update endpoint. A reply with
        // `planId` 0 throws instead of returning.
        val saved = service.updatePlan(plan)
        checkPlan(saved)
        return saved.planId
    }
    
    
    /**
     * 修改作业占用标识
     * @param id 占用标识
     * @param missionId 监控计划的Id
     */
    private suspend fun worksRelateTaskContinuation(id: Long, missionId: String) {
        // `relateWorksToTask` passes the task id as `id` and the comma-joined work ids as
        // `missionId`.
        service.updateWorks(id, missionId)
    }
    
    
    /**
     * 根据id删除任务和账号关联,根据批量任务id删除
     * @param accountList AccountList
     */
    private suspend fun deleteTaskAccountContinuation(accountList: AccountList) {
        // All ids in `accountList` go in one request, and the whole batch fails or succeeds
        // together.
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
        // Paging and time range go to the server unchanged; `getSortieItemsByPlan` calls this.
        return service.getUserSorties(currentPage, pageSize, beginTime, endTime)
    }
    
    
    /**
     * 获取机群内的账户列表
     *
     * @param id Long
     * @return List<TftzAccount>
     */
    private suspend fun tftzReportAccountsContinuation(id: Long): List<TftzAccount> {
        // `getTftzAccounts` wraps this; the id is the fleet's.
        return service.getTftzAccountGroup(id)
    }
    
    /**
     * Callers pass a fresh ref whose element is null. Since success writes nothing, a null element
     * afterwards means the block finished.
     */
    private suspend fun map2Continuation(block: suspend () -> Unit, error: Ref.ObjectRef<String?>) {
        try {
            // Any exception from the block is classified below; none escapes except cancellation.
            block()
        } catch (e: ServerErrorException) {
            // Server errors report their own message, other exceptions the network-error text, and error
            // is left untouched on success.
            error.element = errorMessage(e)
        } catch (e: Exception) {
            // Printed for every non-server exception, cancellation included.
            e.printStackTrace()
            // Cancellation is not reported as an error message but rethrown, so error keeps its old
            // value, though the trace is still printed.
            if (e !is CancellationException) {
                error.element = app.getString(StringIds.networkError)
            } else {
                // Rethrowing keeps coroutine cancellation working: swallowing it would let a
                // cancelled caller go on as if the call had failed.
                throw e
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
        // The date travels as a separate argument beside the `TftzAddDrone` body.
        // `addTftzDroneWithPlan` passes its drone id in that position.
        service.updateTftzDroneDataDate(id, date, tftzDrone)
    }
    
    /**
     * Runs the steps strictly in order, one after another. The first one to throw stops the loop,
     * so the later steps never run. In `updateBlocks`, a failed add means the removal is never
     * sent.
     */
    private suspend fun zip2Continuation(list: List<suspend () -> Unit>) {
        for (suspendFun in list) {
            suspendFun()
        }
    }

    // ---------------------------------------------------------------- client, session, token

    lateinit var app: Application

    /**
     * Null until `init` runs; read only through `service`.
     */
    private var api: AgsApi? = null

    /** The Retrofit service; init() must have run. */
    val service: AgsApi
        /**
         * Dereferencing before `init` throws `NullPointerException`. The JVM name avoids a clash
         * with the explicit `getService()` below, which would otherwise share the getter's
         * signature.
         */
        @JvmName("service") get() = api!!

    /**
     * A plain function form of `service`, for callers that cannot use the property.
     */
    fun getService(): AgsApi = service

    /** Sent with every verification-code request. */
    var smsSender: String = ""

    /**
     * Holds the current token and refresh token. `reauthenticate` updates it in place, so the
     * interceptor sees a renewed token on the next request.
     */
    private var user: UserInfo? = null
    /**
     * Empty means no fallback login when refreshing fails; `reauthenticate` needs both this and
     * `password` to be non-empty.
     */
    private var account: String = ""
    private var password: String = ""

    /**
     * The same name is written by `withToken` and read back in `reauthenticate` to learn which
     * token a failed request carried.
     */
    private const val AUTH_HEADER = "Authorization"

    /**
     * Builds the client for [server], given without scheme and trailing slash ("ag.fieldcloud.example/api");
     * a server that already names its scheme keeps it.
     */
    fun init(context: Application, server: String) {
        // Stored first, because the interceptors and the error texts read `app` on every call.
        app = context
        var url = if (server.startsWith("http://") || server.startsWith("https://")) server else "https://$server"
        // Retrofit rejects a base URL without a trailing slash, so one is added.
        if (!url.endsWith("/")) url += "/"
        // One Gson instance serves both the response converter and the parsing of error bodies in
        // `checkReply`.
        val gson = GsonBuilder().create()
        // Computed once; `toHttpUrl` throws `IllegalArgumentException` for a string OkHttp cannot
        // parse, before any client exists.
        val serverHost = url.toHttpUrl().host
        // Application interceptors run in the order added: host rewrite, then token, then the
        // reply check. A 401 is first seen by the authenticator deeper in the chain. Only when
        // `reauthenticate` gives up does the 401 reach `checkReply`, becoming a
        // `ServerErrorException` with code 401 that `errorMessage` turns into the re-login text.
        val client = OkHttpClient.Builder()
            .addInterceptor { chain -> chain.proceed(toUpgradeHost(chain.request(), serverHost)) }
            .addInterceptor { chain -> chain.proceed(withToken(chain.request(), user?.token)) }
            .addInterceptor { chain -> checkReply(chain.proceed(chain.request()), gson) }
            .authenticator { _, response -> reauthenticate(response) }
            .build()
        // Every service method goes through the client above, so token, host rewrite and error
        // mapping apply to all calls.
        api = Retrofit.Builder()
            .baseUrl(url)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(AgsApi::class.java)
    }

    /**
     * Hands the logged-in user (its token) to the net layer; [account] and [password] let it log in again
     * when the token cannot be refreshed. Null logs out.
     */
    fun saveUserInfo(user: UserInfo?, account: String = "", password: String = "") {
        // Null makes `withToken` send no header and `reauthenticate` give up at once.
        this.user = user
        // The defaults leave these empty, which disables the login fallback in `reauthenticate`.
        this.account = account
        this.password = password
    }

    /** A request for a host other than the server's (the upgrade host AgsApi names) goes to the upgrade host setting, when set. */
    private fun toUpgradeHost(request: Request, serverHost: String): Request {
        // The setting is read on every request, so a change takes effect without calling `init`
        // again. An unparsable or unset value yields null and leaves the request alone.
        val host = AppConfig(app).upgradeHost.toHttpUrlOrNull()
        if (host == null || request.url.host == serverHost) return request
        return request.newBuilder().url(request.url.newBuilder().scheme(host.scheme).host(host.host).port(host.port).build()).build()
    }

    /**
     * Null or empty tokens send no header. `header` replaces any existing value, which lets
     * `reauthenticate` reuse a request that already carries a stale token.
     */
    private fun withToken(request: Request, token: String?): Request =
        if (token.isNullOrEmpty()) request else request.newBuilder().header(AUTH_HEADER, "Bearer $token").build()

    /**
     * A non-2xx reply is never returned to Retrofit; it always ends in `ServerErrorException`
     * carrying the status code.
     */
    private fun checkReply(response: Response, gson: Gson): Response {
        if (response.isSuccessful) return response
        // Reading the body consumes it; a reply with no body gives null here.
        val body = response.body?.string()
        val result = try {
            // Gson returns null for a null or empty body and throws on malformed JSON, which the
            // catch also turns into null.
            gson.fromJson(body, ErrorResult::class.java)
        } catch (e: Exception) {
            null
        }
        // A parsed result without a message is dropped too, so the exception then carries only the
        // code.
        throw ServerErrorException(response.code, result?.takeIf { it.message != null })
    }

    /**
     * The server said the token is stale (401): refresh it, or log in again with the saved account, and
     * repeat the request once. Null gives up, and the 401 reaches the caller.
     */
    @Synchronized
    private fun reauthenticate(response: Response): Request? {
        // With no logged-in user there is nothing to renew, and the 401 reaches the caller.
        val current = user ?: return null
        // A prior response means this request is already the retry, so renewal is tried at most
        // once per request.
        if (response.priorResponse != null) return null
        val path = response.request.url.encodedPath
        // The refresh and login calls run through this same client. Without this check, a 401 from
        // them would re-enter renewal.
        if (path.endsWith("refreshToken") || path.endsWith("loginPdApp")) return null
        // The token this request actually carried, taken from its header.
        val sent = response.request.header(AUTH_HEADER)?.removePrefix("Bearer ")
        // Another call has already renewed the token.
        if (sent != current.token) return withToken(response.request, current.token)
        // `execute()` blocks the OkHttp thread that called the authenticator, and `@Synchronized`
        // makes other 401s wait meanwhile. The refresh call itself carries the stale token. If it
        // gets a 401, the path check returns null, `checkReply` throws, and the catch yields null,
        // moving on to login.
        val renewed = try {
            service.refreshToken(RefreshInfo(current.refreshToken)).execute().body()
        } catch (e: Exception) {
            null
        } ?: if (account.isNotEmpty() && password.isNotEmpty()) {
            try {
                service.loginApp(LoginInfo(account, password)).execute().body()
            } catch (e: Exception) {
                null
            }
        } else {
            null
        } ?: return null
        // Mutating the shared `UserInfo` makes later requests pick up the new tokens through the
        // interceptor.
        current.token = renewed.token
        current.refreshToken = renewed.refreshToken
        // Persisted so the renewed tokens are still there after a restart.
        UserConfigStore(app).setUserInfo(current)
        // The retry does not pass through the application interceptors again, so the new header
        // has to be set here.
        return withToken(response.request, current.token)
    }

    /**
     * A 401 has already gone through renewal and failed, so the text asks the user to log in
     * again. Other codes use the exception's own message.
     */
    fun errorMessage(e: ServerErrorException): String =
        if (e.code == 401) app.getString(R.string.relogin) else e.errorMessage()

    /**
     * The part's file name is taken from the file, and an unparsable `mime` gives a body with no
     * content type.
     */
    fun createFilePart(name: String, file: File, mime: String): MultipartBody.Part =
        MultipartBody.Part.createFormData(name, file.name, file.asRequestBody(mime.toMediaTypeOrNull()))

    private fun filePart(name: String, file: File, mime: String) = createFilePart(name, file, mime)

    private fun formPart(name: String, value: String): RequestBody =
        value.toRequestBody(name.toMediaTypeOrNull())

    /** A plan the server stored comes back with its planId. */
    fun checkPlan(plan: Plan) {
        // A reply `planId` of 0 means the server did not store the plan. Under `command` or
        // `map2Continuation` the exception becomes the network-error text.
        if (plan.planId == 0L) throw IllegalStateException("plan not stored: $plan")
    }

    fun markSynced(block: Block) {
        // Sets only the in-memory flag; nothing is written to `PlanStore` here.
        block.localSaved = true
    }

    fun refreshBlock(block: Block) {
        // Milliseconds since the epoch, from the device clock.
        block.updateTime = System.currentTimeMillis()
    }

    /** Runs a command: null on success, else the error text. */
    private suspend fun command(block: suspend () -> Unit): String? {
        // Starts as null, so the result stays null unless `map2Continuation` records an error.
        val error = Ref.ObjectRef<String?>()
        map2Continuation(block, error)
        // Cancellation is rethrown inside `map2Continuation`, so it never arrives here as text.
        return error.element
    }

    // ---------------------------------------------------------------- account and user

    suspend fun loginWithPassword(phone: String, password: String): Pair<UserInfo?, String?> =
        mapContinuation { login(LoginInfo(phone, password)) }

    suspend fun loginBySms(phone: String, code: String): Pair<UserInfo?, String?> =
        mapContinuation { loginSmsContinuation(LoginSmsInfo(phone, code)) }

    /**
     * `VerifyCodeContinuation(phone, type)` is built and then invoked as a function.
     */
    suspend fun getVerifyCode(phone: String, type: Int): String? =
        command { VerifyCodeContinuation(phone, type)() }

    suspend fun checkVerifyCode(account: String, code: String, flag: Int): String? =
        command { checkVerifyCodeCoroutine(account, code, flag) }

    suspend fun bindPhoneEmail(phoneEmail: String, code: String, type: Int): Pair<UserInfo?, String?> =
        mapContinuation { BindPhoneEmailCoroutine(BindInfo(phoneEmail, type, code)).run() }

    suspend fun resetPassword(account: String, password: String): String? =
        command { ResetPasswordCoroutine(LoginInfo(account, password)).run() }

    suspend fun registerByEmail(email: String, password: String, code: String, name: String): Pair<UserInfo?, String?> =
        mapContinuation { registerViaEmail(RegisterInfo("", email, password, code, name)) }

    suspend fun registerByPhone(phone: String, password: String, code: String, name: String): Pair<UserInfo?, String?> =
        mapContinuation { registerViaPhone(RegisterInfo(phone, "", password, code, name)) }

    /**
     * The two `deleteUser` overloads differ only in the id type and reach different service
     * methods.
     */
    suspend fun deleteUser(userId: Long): String? = command { service.deleteUser(userId) }

    suspend fun deleteUser(userId: String): String? = command { service.deleteUserById(userId) }

    /** Uploads the avatar and makes it the user's head photo; gives its url. */
    suspend fun uploadHeadPhoto(path: String): Pair<String?, String?> = mapContinuation {
        val url = service.uploadUserFile(createFilePart("file", File(path), "image/*")).url
        // Runs only after the upload returned a url; if it throws, the file is already uploaded
        // but the url is not returned.
        service.updateUserHeadPhoto(HeaderInfo(url))
        // The block's result, so the first element of the pair is the new url.
        url
    }

    /**
     * `type` selects which bulletins are marked and is passed on unchanged.
     */
    suspend fun markAllRead(type: Int): String? = command { service.markAllBulletinsRead(type) }

    suspend fun getNoticeMsgs(page: Int, size: Int, order: Int): Pair<Page<NoticeMsgPojo>?, String?> =
        mapContinuation { BulletinListCoroutine(page, size, order).run() }

    suspend fun getWarningMsgs(page: Int, size: Int, order: Int): Pair<Page<WarningMsgPojo>?, String?> =
        mapContinuation { service.getWarningBulletinList(page, size, order) }

    suspend fun getBulletinState(): Pair<BulletinState?, String?> = mapContinuation { BulletinStateContinuation()() }

    /**
     * Updates the contact phone through `runUpdateConcatPhone`.
     */
    suspend fun concatPhone(phone: String): String? = command { runUpdateConcatPhone(ConcatPhoneInfo(phone)) }

    suspend fun changePassword(oldPassword: String, newPassword: String): String? =
        command { service.updateUserPassword(ChangePasswordInfo(oldPassword, newPassword)) }

    suspend fun updateUserInfo(info: UpdateUserInfo): String? = command { service.updateUser(info) }

    /**
     * Calls the `addUser` service function with the given info.
     */
    suspend fun addUserInfo(info: AddUserInfo): String? = command { addUser(info) }

    suspend fun getSimpleEmployees(page: Int, size: Int): Pair<Page<SimpleEmployeeInfo>?, String?> =
        mapContinuation { getUserList(page, size) }

    suspend fun getEmployeeDetail(userId: String): Pair<EmployeeDetailInfo?, String?> =
        mapContinuation { getUserDetail(userId) }

    suspend fun getCompanyInfo(): Pair<CompanyInfo?, String?> = mapContinuation { CompanyInfoContinuation()() }

    /**
     * Without an id this asks for the logged-in user's statistics; the overload below takes any
     * user id.
     */
    suspend fun getUserStatistic(): Pair<UserStatistic?, String?> = mapContinuation { getOwnUserStatistic() }

    suspend fun getUserStatistic(userId: Long): Pair<UserStatistic?, String?> =
        mapContinuation { getUserStatisticById(userId) }

    /** Clears the local store and caches the user's groups again. */
    suspend fun syncAll(): String? = command { SyncNecessaryDataContinuation()() }

    // ---------------------------------------------------------------- groups

    suspend fun getTeams(page: Int, size: Int): Pair<Page<Team>?, String?> =
        mapContinuation { getGroupsContinuation(page, size) }

    /** The work groups: from the server when online (cached locally), else the cached ones. */
    suspend fun getGroups(): List<Group>? {
        // A slot the chosen lambda fills with the group list.
        val result = Ref.ObjectRef<Any?>()
        processCoroutine(result, { getWorkGroupsTeamsCoroutine() }, { getWorkGroupsCoroutine() })
        // The cast is unchecked: a list of another element type would only fail where an element
        // is used.
        @Suppress("UNCHECKED_CAST")
        return result.element as List<Group>?
    }

    /**
     * Resolves to the `createGroup(CreateGroupInfo)` overload by argument type, not to itself.
     */
    suspend fun createGroup(name: String): String? = command { createGroup(CreateGroupInfo(name)) }

    /**
     * Same overload resolution: the `UpdateGroupNameInfo` form is called.
     */
    suspend fun updateGroupName(name: String, groupId: Long): String? =
        command { updateGroupName(UpdateGroupNameInfo(name, groupId)) }

    /**
     * Returns the group's details as a pair through `runGroupDetail`.
     */
    suspend fun getGroupDetail(groupId: Long): Pair<GroupDetail?, String?> = mapContinuation { runGroupDetail(groupId) }

    suspend fun getGroupMembers(groupId: Long, page: Int, size: Int): Pair<Page<Member>?, String?> =
        mapContinuation { groupUserListCoroutine(groupId, page, size) }

    suspend fun getTeamEmployees(groupId: Long, page: Int, size: Int): Pair<Page<TeamEmployee>?, String?> =
        mapContinuation { addableUserList(groupId, page, size) }

    suspend fun addGroupMember(groupId: Long, userIds: String?, phones: String?): String? =
        command { addGroupMembers(AddGroupMemberInfo(groupId, userIds, phones)) }

    suspend fun transferLeader(groupId: Long, userId: Long): String? =
        command { transferLeaderCoroutine(TransferLeaderInfo(groupId, userId)) }

    suspend fun removeGroupMember(groupId: Long, userId: Long): String? =
        command { deleteGroupMembersContinuation(groupId, userId) }

    suspend fun leaveGroup(groupId: Long): String? = command { leaveGroupCoroutine(groupId) }

    suspend fun deleteGroup(groupId: Long): String? = command { deleteGroupContinuation(groupId) }

    suspend fun getTeamWorkReports(
        groupId: Long, page: Int, size: Int, startTime: Long?, endTime: Long?, userIds: Array<Long>?
    ): Pair<Page<TeamWorkReport>?, String?> =
        mapContinuation { getTeamWorkReportContinuation(groupId, page, size, startTime, endTime, userIds) }

    suspend fun getFlyHistoryStatic(
        groupId: Long, startTime: Long?, endTime: Long?, userIds: Array<Long>?
    ): Pair<FlyHistoryStatic?, String?> =
        mapContinuation { getTeamWorkStaticContinuation(groupId, startTime, endTime, userIds) }

    suspend fun getMemberReports(
        groupId: Long, userId: Long, page: Int, size: Int, startTime: Long, endTime: Long
    ): Pair<Page<MemberReportDetail>?, String?> =
        mapContinuation { UserWorkReportCoroutine(groupId, userId, page, size, startTime, endTime).run() }

    suspend fun getUserWorkStatic(groupId: Long, userId: Long, startTime: Long, endTime: Long): Pair<UserWorkStatic?, String?> =
        mapContinuation { UserWorkStaticCoroutine(groupId, userId, startTime, endTime).run() }

    // ---------------------------------------------------------------- tasks and works

    suspend fun getTaskList(page: Int, size: Int, groupIds: String?): Pair<Page<TaskList>?, String?> =
        mapContinuation { getTasks(page, size, groupIds) }

    suspend fun getTaskDetail(taskId: Long): Pair<TaskDetail?, String?> = mapContinuation { TaskDetailContinuation(taskId)() }

    suspend fun getTask(taskId: Long): Pair<TaskList?, String?> = mapContinuation { workTaskDetailContinuation(taskId) }

    suspend fun addTask(task: AddTask): String? = command { addTaskCoroutine(task) }

    suspend fun changeTask(task: AddTask): String? = command { ChangeTaskCoroutine(task).run() }

    suspend fun getBlockList(taskId: Long): Pair<BlockList?, String?> = mapContinuation { getTaskBlocksCoroutine(taskId) }

    /**
     * Additions are sent before removals; an empty list still produces its request.
     */
    suspend fun updateBlocks(taskId: Long, addIds: List<Long>, removeIds: List<Long>): String? = command {
        // Ids are wrapped as `BlockId` objects, so [3, 7] becomes [BlockId(3), BlockId(7)].
        zip2Continuation(listOf(
            { ChangeTaskBlocksContinuation(taskId, addIds.map { BlockId(it) }.toMutableList())() },
            { ChangeTaskBlocksAltContinuation(taskId, removeIds.map { BlockId(it) }.toMutableList())() }
        ))
    }

    suspend fun getGroupList(taskId: Long): Pair<GroupList?, String?> = mapContinuation { getTaskTeams(taskId) }

    /**
     * The same ordering as `updateBlocks`: the removal is sent only if the addition did not throw.
     */
    suspend fun updateTaskTeams(taskId: Long, addTeams: List<Group>, removeTeams: List<Group>): String? = command {
        zip2Continuation(listOf(
            { changeTaskTeamsCoroutine(taskId, addTeams) },
            { runChangeTaskTeams(taskId, removeTeams) }
        ))
    }

    suspend fun getAccountList(taskId: Long): Pair<AccountList?, String?> = mapContinuation { runGetTaskAccounts(taskId) }

    suspend fun addAccountList(list: AccountList): String? = command { addTaskAccountsCoroutine(list) }

    suspend fun deleteTaskAccounts(list: AccountList): String? = command { deleteTaskAccountContinuation(list) }

    suspend fun getWorkFlyHistory(taskId: Long, page: Int, size: Int): Pair<Page<WorkFlyHistory>?, String?> =
        mapContinuation { getTaskFlyHistoryCoroutine(taskId, page, size) }

    suspend fun getWorkFlyHistories(workId: Long, page: Int, size: Int): Pair<Page<WorkFlyHistory>?, String?> =
        mapContinuation { WorkFlyHistoryContinuation(workId, page, size)() }

    /**
     * `workIds` is a single string passed through unchanged to the update call.
     */
    suspend fun relateWorksToTask(taskId: Long, workIds: String): String? =
        command { worksRelateTaskContinuation(taskId, workIds) }

    suspend fun getBlockWorks(
        pageIndex: Int, pageSize: Int, keyword: String?, teamIds: String?,
        startTime: Long?, endTime: Long?, taskId: Long?, noTask: String?
    ): Pair<Page<BlockWorks>?, String?> =
        mapContinuation { blockWorksCall(pageIndex, pageSize, keyword, teamIds, startTime, endTime, taskId, noTask) }

    suspend fun getBlockWorksDetail(workId: Long): Pair<BlockWorksDetail?, String?> =
        mapContinuation { blockWorksDetailCall(workId) }

    suspend fun getTrackBriefs(ids: List<Long>): Pair<List<TrackBrief>?, String?> =
        mapContinuation { getTrackBriefCoroutine(ids) }

    // ---------------------------------------------------------------- blocks and plans

    suspend fun getBlocks(
        page: Int, size: Int, startTime: Long?, endTime: Long?, region: Int?, keyword: String?
    ): Pair<Page<Block>?, String?> =
        mapContinuation { BlocksListCoroutine(page, size, startTime, endTime, region, keyword).run() }

    suspend fun getBlock(blockId: Long): Pair<Block?, String?> = mapContinuation { getBlockDetail(blockId) }

    /** Downloads the block into the local store. */
    suspend fun downloadBlock(blockId: Long): String? = command { downloadBlockCoroutine(blockId) }

    /** Deletes the blocks (comma-joined ids); "599" when one is in use. */
    suspend fun deleteBlocks(ids: String): String? = command { runDeleteBlocks(ids) }

    /** Deletes a block that is in use. */
    suspend fun forceDeleteBlock(blockId: Long): String? = command { forceDeleteBlocksCoroutine(blockId) }

    suspend fun shareBlock(blockId: String, userId: Long?, phone: String): String? =
        command { ShareBlocksContinuation(blockId, userId, phone)() }

    /** Uploads the blocks, or keeps them locally when offline or the upload fails; gives the text to show. */
    suspend fun uploadBlocks(blocks: List<Block>): String {
        // Preset to the success text; a step that fails or keeps the blocks locally can overwrite
        // it.
        val result = Ref.ObjectRef<String>()
        result.element = app.getString(R.string.upload_success)
        process2({ UploadBlocksContinuation(blocks, result)() }, { UploadBlocksCoroutine(blocks).run() })
        return result.element
    }

    suspend fun updateBlock(blockId: Long, block: Block): String? = command {
        runUpdateBlocks(
            BlockInfo(blockId, block.blockName, block.boundary, block.calibPoints, block.area,
                block.farmerName, block.farmerPhone, null, block.altitude),
            block
        )
    }

    /**
     * Only the first element of the pair is kept, so the error text is discarded.
     */
    suspend fun getBlockPlans(
        maxLat: Double, minLat: Double, maxLng: Double, minLng: Double, startTime: Long, endTime: Long
    ): List<BlockPlan>? =
        mapContinuation { service.getSquareBlocks(maxLat, minLat, maxLng, minLng, startTime, endTime) }.first

    /** The plan from the server when online (kept locally), else the local one. */
    suspend fun getPlan(planId: Long, localPlanId: Long): Plan? {
        // Stays null unless one of the lambdas stores a plan, and then null is returned.
        val plan = Ref.ObjectRef<Plan>()
        // The first argument is a throwaway slot; the plan travels through `plan` instead.
        processCoroutine(Ref.ObjectRef(), { getPlanFallbackCoroutine(plan, localPlanId) },
            { getPlanCoroutine(localPlanId, planId, plan) })
        return plan.element
    }

    suspend fun getSortieTrack(blockId: Long, localBlockId: Long): SortieRoute? {
        // As in `getPlan`, the route comes back through `route`, and null means neither lambda set
        // it.
        val route = Ref.ObjectRef<SortieRoute>()
        processCoroutine(Ref.ObjectRef(), { getSortieTrackRouteCoroutine(route, blockId, localBlockId) },
            { SortieTrackContinuation(route, blockId)() })
        return route.element
    }

    /** Uploads the plan (or keeps it locally); gives its planId and whether the server has it. */
    suspend fun uploadPlan(plan: Plan): Pair<Long, Boolean> {
        // Starts false; only the lambdas passed to `process2` change it.
        val done = Ref.BooleanRef()
        process2({ runUploadPlan(plan, done) }, { uploadPlanCoroutine(plan, done) })
        // `planId` is read after `process2` returns, so it reflects whatever the lambdas wrote
        // into `plan`.
        return plan.planId to done.element
    }

    suspend fun updatePlan(plan: Plan): Pair<Long, Boolean> {
        val done = Ref.BooleanRef()
        // The second lambda stores the boolean `updatePlanContinuation` returns.
        process2({ updatePlanContinuation2(plan, done) }, { done.element = updatePlanContinuation(plan) })
        return plan.planId to done.element
    }

    /** Uploads the sortie when online, keeping it locally either way. */
    suspend fun uploadPlanSortie(plan: Plan?, sortie: Sortie) =
        process2({ uploadSortieFailCoroutine(plan, sortie) }, { uploadSortieCoroutine(sortie, plan) })

    /**
     * Errors while reading the file or sending it come back as text through `command`.
     */
    suspend fun uploadSortiePhoto(photo: SortiePhoto): String? = command { runUploadSortiePhoto(photo) }

    suspend fun getSortieItems(
        droneId: String, page: Int, size: Int, startTime: Long?, teamId: Long?, operatorId: Long?, endTime: Long?, status: Int?
    ): Pair<Page<SortieItem>?, String?> =
        mapContinuation { getFlyDetailHistory(droneId, page, size, teamId, operatorId, startTime, endTime, status) }

    suspend fun getFlyHistoryStatics(
        droneId: String, startTime: Long?, teamId: Long?, operatorId: Long?, endTime: Long?, status: Int?
    ): Pair<FlyHistoryStatic?, String?> =
        mapContinuation { getFlyDetailHistoryStatist(droneId, teamId, operatorId, startTime, endTime, status) }

    suspend fun getFlyHistoryDetail(droneId: String, sortieId: Long, startTime: Long): Pair<FlyHistoryDetail?, String?> =
        mapContinuation { SortieDetailCoroutine(droneId, sortieId, startTime).run() }

    suspend fun getFlyHistoryLocus(droneId: String, sortieId: Long, startTime: Long): Pair<FlyHistoryLocusWarper?, String?> =
        mapContinuation { getSortieTrackLocusCoroutine(droneId, sortieId, startTime) }

    suspend fun getSortieItemsByPlan(page: Int, size: Int, startTime: Long?, endTime: Long?): Pair<Page<SortieItem>?, String?> =
        mapContinuation { mySortiesContinuation(page, size, startTime, endTime) }

    suspend fun getFlyHistoryStaticsByUser(startTime: Long?, endTime: Long?): Pair<FlyHistoryStatic?, String?> =
        mapContinuation { myHistoryStatisticContinuation(startTime, endTime) }

    suspend fun getSortieInfos(ids: List<Long>): Pair<List<SortieInfo>?, String?> =
        mapContinuation { SortieInfoCoroutine(ids).run() }

    // ---------------------------------------------------------------- drones, logs, RTK

    suspend fun getDroneList(page: Int, size: Int, droneId: String): Pair<DroneList?, String?> =
        mapContinuation { getDroneListCoroutine(page, size, droneId) }

    suspend fun getDroneDetail(droneId: String): Pair<DroneDetail?, String?> = mapContinuation { getDroneDetailCoroutine(droneId) }

    /**
     * Names are joined with commas, so ["A", "B"] is sent as "A,B".
     */
    suspend fun getDroneStatuses(names: List<String>): Pair<List<DroneStatus>?, String?> =
        mapContinuation { getDroneStatusCoroutine(names.joinToString(",")) }

    suspend fun getSelectOpers(droneId: String): Pair<List<SelectOper>?, String?> = mapContinuation { getSelectPersons(droneId) }

    suspend fun getSelectTeams(droneId: String): Pair<List<SelectTeam>?, String?> =
        mapContinuation { selectTeamsCall(droneId) }

    suspend fun activateDrone(droneId: String): String? = command { activeDrone(droneId) }

    suspend fun updateDroneName(droneId: String, name: String): String? =
        command { updateDroneNameCoroutine(UpdateDroneNameInfo(droneId, name)) }

    suspend fun updateZzDroneName(droneId: String, name: String): String? =
        command { updateZzDroneNameCoroutine(droneId, UpdateZzDroneNameInfo(name)) }

    suspend fun transferDrone(droneId: String, userId: Long): String? =
        command { transferDroneCoroutine(TransferDroneInfo(droneId, userId)) }

    /**
     * `opr` is passed to `DroneLockInfo` unchanged; its values are defined by the server.
     */
    suspend fun lockDrone(droneId: String, opr: Int): String? = command { lockOpr(DroneLockInfo(droneId, opr)) }

    suspend fun addPayOrder(order: AddPayOrder): Pair<PayOrder?, String?> = mapContinuation { addPayOrderCoroutine(order) }

    suspend fun getDroneParams(): Pair<List<DroneParam>?, String?> = mapContinuation { runGetDroneParams() }

    suspend fun getDroneParam(paramId: Long): Pair<DroneParam?, String?> = mapContinuation { runGetDroneParam(paramId) }

    /** Saves a parameter file on the server under [name]. */
    suspend fun uploadDroneParam(name: String, text: String): String? = command { UploadDroneParamContinuation(name, text)() }

    /** Uploads a drone log file; null on success, else the error text. */
    suspend fun uploadFile(droneId: String, logTime: Long, file: File): String? =
        command { uploadLogCoroutine(file, logTime, droneId) }

    /** Uploads an app log; gives the uploaded file's url, or null when it failed. */
    suspend fun uploadLog(file: File, log: AppLog): String? =
        mapContinuation { uploadAppLog(file, log); log.fileUrl }.first

    /**
     * Delegates to the `getQxInfo` top-level function, imported under a different name to avoid
     * clashing with this method.
     */
    suspend fun getQxInfo(sn: String): Pair<QxInfo?, String?> = mapContinuation { qxInfoCall(sn) }

    /** Activates the RTK device [sn]. */
    suspend fun activateQxDevice(sn: String): String? = command { runActiveQxDevice(sn) }

    /**
     * Sends the coordinate array and returns the float array the service gives back.
     */
    suspend fun convertCoordinates(ds: DoubleArray): Pair<FloatArray?, String?> = mapContinuation { getDsmCoroutine(ds) }

    // ---------------------------------------------------------------- fleets (tftz)

    suspend fun getTftzList(page: Int, size: Int): Pair<Page<TftzList>?, String?> = mapContinuation { getTftzsCoroutine(page, size) }

    /**
     * Creates a fleet; the `tftzId` of `AddTftz` is not read here, unlike in `changeTftz`.
     */
    suspend fun addTftz(tftz: AddTftz): String? = command { addTftzCoroutine(tftz) }

    /** Changes the fleet [tftz] (PATCH). */
    suspend fun changeTftz(tftz: AddTftz): String? = command { runChangeTftz(tftz) }

    /**
     * All drone ids share one start and end time in a single `TftzAddDrone`.
     */
    suspend fun addTftzDroneList(tftzId: Long, droneIds: List<String>, startTime: Long, endTime: Long): String? =
        command { addTftzDrone(tftzId, TftzAddDrone(droneIds, startTime, endTime)) }

    /**
     * The body carries no drone list (null), only the time range.
     */
    suspend fun addTftzDroneWithPlan(tftzId: Long, droneId: String, startTime: Long, endTime: Long): String? =
        command { updateTftzDroneDateContinuation(tftzId, droneId, TftzAddDrone(null, startTime, endTime)) }

    /** Confirms the fleet drone. */
    suspend fun confirmTftzDrone(tftzId: Long, droneId: String): String? =
        command { confirmTftzDroneCoroutine(tftzId, droneId) }

    /**
     * Calls the service directly inside `command`, with no separate wrapper.
     */
    suspend fun deleteTftzDrone(tftzId: Long, droneId: String): String? = command { service.deleteTftzDrone(tftzId, droneId) }

    suspend fun getTftzDroneList(tftzId: Long): Pair<Page<TftzDrone>?, String?> = mapContinuation { tftzDronesContinuation(tftzId) }

    suspend fun getTftzAccounts(tftzId: Long): Pair<List<TftzAccount>?, String?> =
        mapContinuation { tftzReportAccountsContinuation(tftzId) }

    /**
     * Returns the fleet's drones as brief records, straight from the service.
     */
    suspend fun getTftzDroneBriefs(tftzId: Long): Pair<List<TftzDroneBrief>?, String?> =
        mapContinuation { service.getTftzDroneGroup(tftzId) }

    suspend fun getTftzSorties(tftzId: Long): Pair<List<TftzSortie>?, String?> = mapContinuation { service.getTftzSorties(tftzId) }

    suspend fun getTftzReport(
        tftzId: Long, droneIds: String?, showItem: Boolean?, startTime: Long?, endTime: Long?, accountIds: String?
    ): Pair<HashMap<String, List<Chart>>?, String?> =
        mapContinuation { getTftzChartContinuation(tftzId, showItem, droneIds, startTime, endTime, accountIds) }

    suspend fun getTftzStatic(
        tftzId: Long, type: Int?, droneIds: String?, startTime: Long?, endTime: Long?, accountIds: String?
    ): Pair<TftzStatic?, String?> =
        mapContinuation { service.getTftzStatistics(tftzId, type, droneIds, startTime, endTime, accountIds) }

    // ---------------------------------------------------------------- reference lists, upgrades

    suspend fun getWorkTypes(): Pair<List<WorkType>?, String?> = mapContinuation { runGetWorkType() }

    suspend fun getSpecies(page: Int, size: Int): Pair<Page<Species>?, String?> = mapContinuation { runGetSpecies(page, size) }

    /**
     * Reads the whole region list in one call, with no paging.
     */
    suspend fun getRegionCountries(): Pair<ArrayList<RegionCountry>?, String?> = mapContinuation { getAllRegions() }

    suspend fun fetchUpgradeInfo(file: String): Pair<Map<String, Any?>?, String?> = mapContinuation { upgrade(file) }

    suspend fun fetchAllFirmware(file: String): Pair<Map<String, Any>?, String?> = mapContinuation { upgradeFirm(file) }
}

/** The service, for the call bodies beside AgsNet. */
fun getService(): AgsApi = AgsNet.service

/** Null when the sortie belongs to [plan] (or there is no plan), else why it does not. */
fun checkSortie(plan: Plan?, sortie: Sortie): String? {
    // With no plan there is nothing to compare, and the sortie is accepted.
    if (plan == null) return null
    // Either id matching is enough. Example: plan (planId 12, localPlanId 5) and sortie (planId 0,
    // localPlanId 5) match by local id, giving null.
    if (sortie.planId != plan.planId && sortie.localPlanId != plan.localPlanId) {
        // The text names both sortie fields and both plan ids for the log or the caller.
        return "sortie ${sortie.id}/${sortie.sortie} is not of plan ${plan.planId}(${plan.localPlanId})"
    }
    return null
}
