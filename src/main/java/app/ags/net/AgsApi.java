/*
 * Declares the app's HTTP endpoints as a Retrofit service interface. Retrofit builds the
 * implementation, resolves each relative path against its configured base URL, and converts
 * request bodies and results with its registered converters. Every method except loginApp and
 * refreshToken takes a trailing Continuation and returns Object. Retrofit treats that shape as a
 * Kotlin suspend function: the caller awaits the type named in the Continuation, and a non-2xx
 * response is thrown as an HttpException. Boxed parameters (Long, Integer, Boolean, String) work
 * as optional filters, because Retrofit drops a query parameter whose value is null; primitive
 * parameters are always sent.
 */
package app.ags.net;

import com.ixdenix.ags.model.AccountList;
import com.ixdenix.ags.model.AddPayOrder;
import com.ixdenix.ags.model.AddTask;
import com.ixdenix.ags.model.AddTftz;
import com.ixdenix.ags.model.AddUserInfo;
import com.ixdenix.ags.model.Block;
import com.ixdenix.ags.model.BlockList;
import com.ixdenix.ags.model.BlockPlan;
import com.ixdenix.ags.model.BlockWorks;
import com.ixdenix.ags.model.BlockWorksDetail;
import com.ixdenix.ags.model.BulletinState;
import com.ixdenix.ags.model.Chart;
import com.ixdenix.ags.model.CompanyInfo;
import com.ixdenix.ags.model.DroneDetail;
import com.ixdenix.ags.model.DroneList;
import com.ixdenix.ags.model.DroneStatus;
import com.ixdenix.ags.model.EmployeeDetailInfo;
import com.ixdenix.ags.model.FlyHistoryDetail;
import com.ixdenix.ags.model.FlyHistoryLocusWarper;
import com.ixdenix.ags.model.FlyHistoryStatic;
import com.ixdenix.ags.model.GroupDetail;
import com.ixdenix.ags.model.GroupList;
import com.ixdenix.ags.model.Member;
import com.ixdenix.ags.model.MemberReportDetail;
import com.ixdenix.ags.model.NoticeMsgPojo;
import com.ixdenix.ags.model.Page;
import com.ixdenix.ags.model.PayOrder;
import com.ixdenix.ags.model.Plan;
import com.ixdenix.ags.model.QxInfo;
import com.ixdenix.ags.model.RegionCountry;
import com.ixdenix.ags.model.SelectOper;
import com.ixdenix.ags.model.SelectTeam;
import com.ixdenix.ags.model.SimpleEmployeeInfo;
import com.ixdenix.ags.model.Sortie;
import com.ixdenix.ags.model.SortieInfo;
import com.ixdenix.ags.model.SortieItem;
import com.ixdenix.ags.model.SortieRoute;
import com.ixdenix.ags.model.Species;
import com.ixdenix.ags.model.TaskDetail;
import com.ixdenix.ags.model.TaskList;
import com.ixdenix.ags.model.Team;
import com.ixdenix.ags.model.TeamEmployee;
import com.ixdenix.ags.model.TeamWorkReport;
import com.ixdenix.ags.model.TftzAccount;
import com.ixdenix.ags.model.TftzDrone;
import com.ixdenix.ags.model.TftzDroneBrief;
import com.ixdenix.ags.model.TftzList;
import com.ixdenix.ags.model.TftzSortie;
import com.ixdenix.ags.model.TftzStatic;
import com.ixdenix.ags.model.TrackBrief;
import com.ixdenix.ags.model.UpdateUserInfo;
import com.ixdenix.ags.model.UploadResult;
import com.ixdenix.ags.model.UserInfo;
import com.ixdenix.ags.model.UserPhone;
import com.ixdenix.ags.model.UserStatistic;
import com.ixdenix.ags.model.UserWorkStatic;
import com.ixdenix.ags.model.WarningMsgPojo;
import com.ixdenix.ags.model.WorkFlyHistory;
import com.ixdenix.ags.model.WorkType;
import com.ixdenix.ags.repo.net.model.AddGroupMemberInfo;
import com.ixdenix.ags.repo.net.model.AppLog;
import com.ixdenix.ags.repo.net.model.BindInfo;
import com.ixdenix.ags.repo.net.model.BlockIdList;
import com.ixdenix.ags.repo.net.model.BlockInfo;
import com.ixdenix.ags.repo.net.model.ChangePasswordInfo;
import com.ixdenix.ags.repo.net.model.ConcatPhoneInfo;
import com.ixdenix.ags.repo.net.model.CreateGroupInfo;
import com.ixdenix.ags.repo.net.model.DroneLockInfo;
import com.ixdenix.ags.repo.net.model.DroneLog;
import com.ixdenix.ags.repo.net.model.DroneParam;
import com.ixdenix.ags.repo.net.model.DroneState;
import com.ixdenix.ags.repo.net.model.HeaderInfo;
import com.ixdenix.ags.repo.net.model.LoginInfo;
import com.ixdenix.ags.repo.net.model.LoginSmsInfo;
import com.ixdenix.ags.repo.net.model.RefreshInfo;
import com.ixdenix.ags.repo.net.model.RegisterInfo;
import com.ixdenix.ags.repo.net.model.TftzAddDrone;
import com.ixdenix.ags.repo.net.model.TransferDroneInfo;
import com.ixdenix.ags.repo.net.model.TransferLeaderInfo;
import com.ixdenix.ags.repo.net.model.UpdateDroneNameInfo;
import com.ixdenix.ags.repo.net.model.UpdateGroupNameInfo;
import com.ixdenix.ags.repo.net.model.UpdateZzDroneNameInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import retrofit2.Call;

import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Body;
import retrofit2.http.Path;
import retrofit2.http.Query;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Paths here have no leading slash, so they are appended to the base URL's path rather than
 * replacing it. A method resuming with Unit has no result to return, so success means only that
 * the call did not throw.
 */
public interface AgsApi {
    /**
     * The UpdateUserInfo is serialized as the request body by the configured converter.
     */
    @PUT("user/user/manage/updateUser")
    Object updateUser(@Body UpdateUserInfo body, Continuation<? super Unit> cont);

    /**
     * tftzId fills the path segment, and each nullable filter that is null is left out of the
     * query. For example, type = 1 with the other filters null sends only queryType=1. droneIds
     * and yyAccountIds are single strings, so the caller decides how several ids are packed into
     * one value.
     */
    @GET("tftz/tftz-statistics/{tftzId}")
    Object getTftzStatistics(
            @Path("tftzId") long tftzId,
            @Query("queryType") Integer type,
            @Query("droneIds") String droneIds,
            @Query("startTime") Long st,
            @Query("endTime") Long et,
            @Query("yyAccountIds") String yyAccountIds,
            Continuation<? super TftzStatic> cont
    );

    @PUT("oper/drones/updateDroneName")
    Object updateDroneName(@Body UpdateDroneNameInfo body, Continuation<? super Unit> cont);

    /**
     * Reads the AccountList for a task. addMonitorsTasks and deleteMonitorsTasks send the same
     * type to the collection path.
     */
    @GET("oper/monitors-tasks/{taskId}")
    Object getMonitorTaskAccounts(@Path("taskId") long taskId, Continuation<? super AccountList> cont);

    /**
     * The parameter named taskId fills the tftzId segment.
     */
    @GET("tftz/tftzs/{tftzId}/yyAccountGroup")
    Object getTftzAccountGroup(@Path("tftzId") long taskId, Continuation<? super List<TftzAccount>> cont);

    /**
     * Retrofit URL-encodes path values, so a '/' inside devId is escaped and does not add a
     * segment.
     */
    @PUT("rtk/device/{devId}/active")
    Object activateRtkDevice(@Path("devId") String devId, Continuation<? super Unit> cont);

    @GET("tftz/tftzs/{tftzId}/droneGroup")
    Object getTftzDroneGroup(@Path("tftzId") long taskId, Continuation<? super List<TftzDroneBrief>> cont);

    /**
     * The block id is a String here, while getBlock and forceDeleteBlock take a long for the same
     * kind of segment. The UserPhone is the request body.
     */
    @POST("oper/blocks-share/{blockId}")
    Object shareBlock(@Path("blockId") String blockId, @Body UserPhone phone, Continuation<? super Unit> cont);

    @POST("tftz/tftzs/{tftzId}/drones")
    Object addTftzDrone(@Path("tftzId") long tftzId, @Body TftzAddDrone body, Continuation<? super Unit> cont);

    /**
     * Suspends and resumes with the UserInfo, unlike loginApp, which returns a Call.
     */
    @POST("user/baseaccount/loginSmS")
    Object loginBySms(@Body LoginSmsInfo body, Continuation<? super UserInfo> cont);

    /**
     * The result is declared as a concrete ArrayList, so the converter must produce that type.
     */
    @GET("oper/regions/allCountries")
    Object getAllCountries(Continuation<? super ArrayList<RegionCountry>> cont);

    @POST("oper/trackData")
    Object uploadTrackData(@Body DroneState body, Continuation<? super Unit> cont);

    @GET("oper/block/route/{blockId}")
    Object getBlockRoute(@Path("blockId") long blockId, Continuation<? super SortieRoute> cont);

    /**
     * Shares its path with deleteBlockTasks. Both send a BlockIdList, and only the HTTP method
     * differs.
     */
    @POST("oper/blocks-tasks")
    Object addBlockTasks(@Body BlockIdList body, Continuation<? super Unit> cont);

    @GET("tftz/tftzs/{tftzId}/sorties")
    Object getTftzSorties(@Path("tftzId") long tftzId, Continuation<? super List<TftzSortie>> cont);

    @GET("tftz/tftzs/{tftzId}/drones")
    Object getTftzDrones(@Path("tftzId") long tftzId, Continuation<? super Page<TftzDrone>> cont);

    @GET("oper/blocks-tasks/{taskId}")
    Object getBlockTasks(@Path("taskId") long taskId, Continuation<? super BlockList> cont);

    /**
     * Returns a Call instead of suspending, so the caller must execute or enqueue it. Each Call
     * object runs only once, so a retry needs clone().
     */
    @POST("user/baseaccount/loginPdApp")
    Call<UserInfo> loginApp(@Body LoginInfo body);

    /**
     * All drone ids travel in one query value, ids.
     */
    @GET("drone/device/manage/sorties")
    Object getDroneSorties(@Query("ids") String ids, Continuation<? super List<SortieInfo>> cont);

    @PUT("oper/drones/transferDrone")
    Object transferDrone(@Body TransferDroneInfo body, Continuation<? super Unit> cont);

    @PUT("user/user/manage/updateUserHeadPhoto")
    Object updateUserHeadPhoto(@Body HeaderInfo body, Continuation<? super Unit> cont);

    /**
     * The absolute URL makes Retrofit ignore the base URL for this request. file fills the last
     * segment, and the result is an untyped map.
     */
    @GET("https://updates.example/upgrade/{file}")
    Object getUpgradeInfo(@Path("file") String file, Continuation<? super Map<String, ? extends Object>> cont);

    /**
     * Shares the single-string id style of getDroneSorties and getDroneTracks.
     */
    @GET("drone/device/manage/getDroneStatus")
    Object getDroneStatus(@Query("droneIds") String ids, Continuation<? super List<DroneStatus>> cont);

    /**
     * Both ids are path segments, so the request has no body.
     */
    @DELETE("oper/groups-users/{groupId}/{userId}")
    Object removeGroupUser(
            @Path("groupId") long groupId,
            @Path("userId") long userId,
            Continuation<? super Unit> cont
    );

    /**
     * oper/ and tftz/ list endpoints page with pageIndex and size. user/ and drone/ list endpoints
     * use currentPage and pageSize instead.
     */
    @GET("oper/groups/userList/{groupId}")
    Object getGroupUsers(
            @Path("groupId") long groupId,
            @Query("pageIndex") int pageIndex,
            @Query("size") int size,
            Continuation<? super Page<Member>> cont
    );

    @HTTP(method = "DELETE", path = "oper/blocks-tasks", hasBody = true)
    Object deleteBlockTasks(@Body BlockIdList body, Continuation<? super Unit> cont);

    /**
     * Paging uses the currentPage/pageSize names.
     */
    @GET("user/user/manage/getUserList")
    Object getUserList(
            @Query("currentPage") int page,
            @Query("pageSize") int size,
            Continuation<? super Page<SimpleEmployeeInfo>> cont
    );

    @GET("oper/worktypes")
    Object getWorkTypes(Continuation<? super List<WorkType>> cont);

    /**
     * A null startTime or endTime drops that bound from the query.
     */
    @GET("oper/user-sorties")
    Object getUserSorties(
            @Query("pageIndex") int pageIndex,
            @Query("size") int size,
            @Query("startTime") Long st,
            @Query("endTime") Long et,
            Continuation<? super Page<SortieItem>> cont
    );

    @GET("oper/groups/{groupId}")
    Object getGroupDetail(@Path("groupId") long groupId, Continuation<? super GroupDetail> cont);

    @Multipart
    @POST("oper/upload/droneFiles")
    Object uploadDroneFiles(@Part MultipartBody.Part part, Continuation<? super UploadResult> cont);

    /**
     * Like loginApp, it returns a Call, so it can run synchronously outside a coroutine.
     */
    @POST("user/baseaccount/refreshToken")
    Call<UserInfo> refreshToken(@Body RefreshInfo info);

    /**
     * Both ids are path segments. The workIds String is inserted as one segment, with Retrofit
     * escaping any reserved characters.
     */
    @PUT("oper/works/{taskId}/{workIds}")
    Object updateWorks(@Path("taskId") long taskId, @Path("workIds") String ids, Continuation<? super Unit> cont);

    /**
     * Creates with POST on the collection. updateTftz sends the same AddTftz type with PATCH to
     * one record's path.
     */
    @POST("tftz/tftzs")
    Object addTftz(@Body AddTftz body, Continuation<? super Unit> cont);

    /**
     * Creates a parameter set. getDroneParam reads one back by its numeric id.
     */
    @POST("drone/param")
    Object addDroneParam(@Body DroneParam body, Continuation<? super Unit> cont);

    /**
     * Sends a DroneLog as the body. uploadDroneFiles is the multipart upload.
     */
    @POST("oper/droneFiles")
    Object addDroneLog(@Body DroneLog body, Continuation<? super Unit> cont);

    /**
     * Pages over users that the endpoint reports as addable to the group. addGroupMembers performs
     * the add.
     */
    @GET("oper/groups/addableUserList/{groupId}")
    Object getAddableUserList(
            @Path("groupId") long groupId,
            @Query("pageIndex") int page,
            @Query("size") int size,
            Continuation<? super Page<TeamEmployee>> cont
    );

    /**
     * showItem is a nullable Boolean, so null omits it. The result maps string keys to chart
     * series lists.
     */
    @GET("tftz/tftz-charts/{tftzId}")
    Object getTftzCharts(
            @Path("tftzId") long tftzId,
            @Query("showItem") Boolean showItem,
            @Query("droneIds") String droneIds,
            @Query("startTime") Long st,
            @Query("endTime") Long et,
            @Query("yyAccountIds") String yyAccountIds,
            Continuation<? super HashMap<String, List<Chart>>> cont);

    /**
     * Both paging values are primitives and are always sent.
     */
    @GET("tftz/tftzs")
    Object getTftzList(
            @Query("pageIndex") int page,
            @Query("size") int size,
            Continuation<? super Page<TftzList>> cont
    );

    @DELETE("oper/groups/{groupId}")
    Object deleteGroup(@Path("groupId") long groupId, Continuation<? super Unit> cont);

    @GET("oper/tasks/{taskId}")
    Object getTaskDetail(@Path("taskId") long taskId, Continuation<? super TaskDetail> cont);

    /**
     * Takes no parameters and resumes with the unread state.
     */
    @GET("user/bulletin/manage/getUnReadCount")
    Object getUnreadBulletinCount(Continuation<? super BulletinState> cont);

    /**
     * The same nullable time bounds as getUserSorties, but it returns aggregates instead of a
     * page.
     */
    @GET("oper/user-sorties/statistics")
    Object getUserSortieStatistics(
            @Query("startTime") Long st,
            @Query("endTime") Long et,
            Continuation<? super FlyHistoryStatic> cont);

    /**
     * deleteUserById sends a String to this same path. Here the id is a long.
     */
    @DELETE("user/user/manage/deleteUser/{userId}")
    Object deleteUser(@Path("userId") long userId, Continuation<? super Unit> cont);

    /**
     * codeType is always sent. sender is dropped from the query when null.
     */
    @GET("user/baseaccount/getVerifyCode")
    Object getVerifyCode(
            @Query("phoneNum") String phoneNum,
            @Query("codeType") int codeType,
            @Query("sender") String sender,
            Continuation<? super Unit> cont
    );

    @GET("oper/plans/{planId}")
    Object getPlan(@Path("planId") long planId, Continuation<? super Plan> cont);

    /**
     * checkOpr is a primitive and always sent. A rejected code surfaces only as a non-2xx failure,
     * since the result is Unit.
     */
    @GET("user/baseaccount/checkVerifyCode")
    Object checkVerifyCode(
            @Query("phoneNum") String phoneNum,
            @Query("code") String code,
            @Query("checkOpr") int checkOpr,
            Continuation<? super Unit> cont
    );

    /**
     * simulateSortie posts the same Sortie type to a sibling path.
     */
    @POST("oper/sorties")
    Object addSortie(@Body Sortie body, Continuation<? super Unit> cont);

    @DELETE("oper/groups/leaveGroup/{groupId}")
    Object leaveGroup(@Path("groupId") long groupId, Continuation<? super Unit> cont);

    /**
     * The operation type goes in the path as an int.
     */
    @PUT("user/bulletin/manage/markAllRead/{oprType}")
    Object markAllBulletinsRead(@Path("oprType") int type, Continuation<? super Unit> cont);

    @HTTP(method = "DELETE", path = "oper/groups-tasks", hasBody = true)
    Object deleteGroupTasks(@Body GroupList body, Continuation<? super Unit> cont);

    /**
     * Same WorkFlyHistory page type as getWorkSorties, keyed by task instead of work.
     */
    @GET("oper/tasks-sorties/{taskId}")
    Object getTaskSorties(
            @Path("taskId") long taskId,
            @Query("pageIndex") int pageIndex,
            @Query("size") int size,
            Continuation<? super Page<WorkFlyHistory>> cont);

    @POST("oper/groups")
    Object createGroup(@Body CreateGroupInfo body, Continuation<? super Unit> cont);

    /**
     * Reuses the LoginInfo body type that loginApp sends.
     */
    @PUT("user/baseaccount/resetPassword")
    Object resetPassword(@Body LoginInfo body, Continuation<? super Unit> cont);

    @GET("oper/works-sorties/{workId}")
    Object getWorkSorties(
            @Path("workId") long workId,
            @Query("pageIndex") int pageIndex,
            @Query("size") int size,
            Continuation<? super Page<WorkFlyHistory>> cont);

    /**
     * The group is identified inside the UpdateGroupNameInfo body, not by the path.
     */
    @PUT("oper/groups/updateName")
    Object updateGroupName(@Body UpdateGroupNameInfo body, Continuation<? super Unit> cont);

    @Multipart
    @POST("oper/sortie/pictures")
    Object uploadSortiePictures(
            @Part("droneId") RequestBody droneId,
            @Part("timestamp") RequestBody timestamp,
            @Part("lng") RequestBody lng,
            @Part("lat") RequestBody lat,
            @Part MultipartBody.Part picture,
            Continuation<? super Unit> cont
    );

    /**
     * The fixed path takes no arguments.
     */
    @GET("drone/paramNames/0")
    Object getDroneParamNames(Continuation<? super List<DroneParam>> cont);

    @GET("oper/drones/{droneId}/users")
    Object getDroneUsers(@Path("droneId") String droneId, Continuation<? super List<SelectOper>> cont);

    /**
     * droneId is in the path. The group, user, time and region filters are all nullable and
     * dropped when null. getDroneSortieList takes the same filters plus paging.
     */
    @GET("oper/drones-sorties/statistics/{droneId}")
    Object getDroneSortieStatistics(
            @Path("droneId") String droneId,
            @Query("groupId") Long groupId,
            @Query("userId") Long userId,
            @Query("startTime") Long st,
            @Query("endTime") Long et,
            @Query("region") Integer region,
            Continuation<? super FlyHistoryStatic> cont);

    /**
     * Pool and heartbeat ids are ints here, while RTK device ids are Strings.
     */
    @GET("rtk/pool/{id}")
    Object getRtkPool(@Path("id") int id, Continuation<? super QxInfo> cont);

    /**
     * Sends AddTask with PUT to the same path that createTask uses with POST.
     */
    @PUT("oper/tasks")
    Object addTask(@Body AddTask body, Continuation<? super Unit> cont);

    /**
     * Every bound and both times are primitives, so all six are always sent. The four lat/lng
     * values describe a box by its minimum and maximum edges.
     */
    @GET("oper/square-blocks")
    Object getSquareBlocks(
            @Query("maxLat") double maxLat,
            @Query("minLat") double minLat,
            @Query("maxLng") double maxLng,
            @Query("minLng") double minLng,
            @Query("startTime") long startTime,
            @Query("endTime") long endTime,
            Continuation<? super List<BlockPlan>> cont);

    /**
     * Members are listed in the AddGroupMemberInfo body.
     */
    @POST("oper/groups-users")
    Object addGroupMembers(@Body AddGroupMemberInfo body, Continuation<? super Unit> cont);

    /**
     * The double array is the request body, and the result is read as a float array.
     */
    @POST("dsm/dsm")
    Object computeDsm(@Body double[] body, Continuation<? super float[]> cont);

    /**
     * getSortieDetail uses the same droneId/sortieId path pair and required startTime query. This
     * endpoint returns the track wrapper.
     */
    @GET("oper/sorties-tracks/{droneId}/{sortieId}")
    Object getSortieTracks(
            @Path("droneId") String droneId,
            @Path("sortieId") long sortieId,
            @Query("startTime") long startTime,
            Continuation<? super FlyHistoryLocusWarper> cont
    );

    @HTTP(method = "DELETE", path = "oper/monitors-tasks", hasBody = true)
    Object deleteMonitorsTasks(@Body AccountList body, Continuation<? super Unit> cont);

    /**
     * Resumes with the Plan the server returns. updatePlan does the same after a PUT.
     */
    @POST("oper/plans")
    Object addPlan(@Body Plan body, Continuation<? super Plan> cont);

    @GET("oper/groups-tasks/{taskId}")
    Object getGroupTasks(@Path("taskId") long taskId, Continuation<? super GroupList> cont);

    /**
     * All five filters are nullable, so a call with only paging lists blocks unfiltered.
     */
    @GET("oper/blocks")
    Object getBlocks(
            @Query("pageIndex") int pageIndex,
            @Query("size") int size,
            @Query("startTime") Long st,
            @Query("endTime") Long et,
            @Query("region") Integer region,
            @Query("search") String search,
            Continuation<? super Page<Block>> cont
    );

    /**
     * Takes no id, unlike getRtkPool and getRtkDevice.
     */
    @GET("rtk/account")
    Object getRtkAccount(Continuation<? super QxInfo> cont);

    /**
     * PATCH to one record, sending the same AddTftz type used for creation.
     */
    @PATCH("tftz/tftzs/{tftzId}")
    Object updateTftz(@Path("tftzId") long tftzId, @Body AddTftz body, Continuation<? super Unit> cont);

    @GET("oper/sorties/{droneId}/{sortieId}")
    Object getSortieDetail(
            @Path("droneId") String droneId,
            @Path("sortieId") long sortieId,
            @Query("startTime") long st,
            Continuation<? super FlyHistoryDetail> cont);

    /**
     * groupIds is one string, and null omits the filter.
     */
    @GET("oper/tasks")
    Object getTasks(
            @Query("pageIndex") int pageIndex,
            @Query("size") int size,
            @Query("groupIds") String groupIds,
            Continuation<? super Page<TaskList>> cont);

    @POST("oper/sorties/simulate")
    Object simulateSortie(@Body Sortie body, Continuation<? super Unit> cont);

    /**
     * Posts a log record as the body. uploadAppLogFile sends a file as multipart.
     */
    @POST("oper/appLog")
    Object addAppLog(@Body AppLog body, Continuation<? super Unit> cont);

    /**
     * Same path as deleteUser. The id is a String here.
     */
    @DELETE("user/user/manage/deleteUser/{userId}")
    Object deleteUserById(@Path("userId") String userId, Continuation<? super Unit> cont);

    @PUT("oper/plans")
    Object updatePlan(@Body Plan body, Continuation<? super Plan> cont);

    @GET("drone/param/{paramId}")
    Object getDroneParam(@Path("paramId") long paramId, Continuation<? super DroneParam> cont);

    /**
     * getOwnUserStatistic calls this same path without the userId query.
     */
    @GET("drone/datastat/manage/getUserStatistic")
    Object getUserStatistic(@Query("userId") long userId, Continuation<? super UserStatistic> cont);

    @POST("user/user/manage/addUser")
    Object addUser(@Body AddUserInfo body, Continuation<? super Unit> cont);

    /**
     * Posts a list of blocks and resumes with a list of Long values.
     */
    @POST("oper/blocks")
    Object addBlocks(@Body List<Block> body, Continuation<? super List<Long>> cont);

    /**
     * The drone id goes in the path, and the new name data in the body.
     */
    @PUT("drone/device/manage/{droneId}/zzDroneNum")
    Object updateZzDroneName(@Path("droneId") String droneId, @Body UpdateZzDroneNameInfo body, Continuation<? super Unit> cont);

    /**
     * Resumes with a UserInfo rather than Unit.
     */
    @PUT("user/user/manage/phone/email")
    Object bindPhoneEmail(@Body BindInfo body, Continuation<? super UserInfo> cont);

    @PUT("drone/device/manage/lockOpr")
    Object lockDrone(@Body DroneLockInfo droneLockInfo, Continuation<? super Unit> cont);

    @GET("oper/crops")
    Object getCrops(
            @Query("pageIndex") int pageIndex,
            @Query("size") int size,
            Continuation<? super Page<Species>> cont);

    /**
     * Both ids are path segments, so the request has no body.
     */
    @PUT("tftz/tftzs/{tftzId}/drones/{droneId}/sure")
    Object confirmTftzDrone(
            @Path("tftzId") long tftzId,
            @Path("droneId") String droneId,
            Continuation<? super Unit> cont
    );

    @GET("user/user/manage/getUserDetail")
    Object getUserDetail(@Query("userId") String userId, Continuation<? super EmployeeDetailInfo> cont);

    /**
     * Unlike most statistic calls, the time bounds are primitive longs and always sent.
     */
    @GET("oper/users-sorties/statistics/{groupId}/{userId}")
    Object getUserWorkStatistics(
            @Path("groupId") long groupId,
            @Path("userId") long userId,
            @Query("startTime") long st,
            @Query("endTime") long et,
            Continuation<? super UserWorkStatic> cont);

    @GET("oper/blocks/{blockId}")
    Object getBlock(@Path("blockId") long blockId, Continuation<? super Block> cont);

    /**
     * Paging and both time bounds are primitives and always sent.
     */
    @GET("oper/users-sorties/{groupId}/{userId}")
    Object getMemberSorties(
            @Path("groupId") long groupId,
            @Path("userId") long userId,
            @Query("pageIndex") int pageIndex,
            @Query("size") int size,
            @Query("startTime") long st,
            @Query("endTime") long et,
            Continuation<? super Page<MemberReportDetail>> cont);

    /**
     * Every filter except the paging values is nullable. noTask is a String, so the caller chooses
     * its exact text.
     */
    @GET("oper/blocks-works")
    Object getBlockWorks(
            @Query("pageIndex") int pageIndex,
            @Query("size") int size,
            @Query("search") String search,
            @Query("groupIds") String groupIds,
            @Query("startTime") Long st,
            @Query("endTime") Long et,
            @Query("taskId") Long taskId,
            @Query("noTask") String noTask,
            Continuation<? super Page<BlockWorks>> cont);

    /**
     * POST to oper/tasks with AddTask. addTask uses PUT on the same path.
     */
    @POST("oper/tasks")
    Object createTask(@Body AddTask body, Continuation<? super Unit> cont);

    @GET("user/account/manage/getOwnAccountDetail")
    Object getOwnAccountDetail(Continuation<? super CompanyInfo> cont);

    @GET("oper/groups")
    Object getGroups(
            @Query("pageIndex") int pageIndex,
            @Query("size") int size,
            Continuation<? super Page<Team>> cont);

    /**
     * Paging uses currentPage/pageSize, and order is always sent as an int.
     */
    @GET("user/bulletin/manage/getOddBulletinList")
    Object getWarningBulletinList(
            @Query("currentPage") int page,
            @Query("pageSize") int size,
            @Query("order") int order,
            Continuation<? super Page<WarningMsgPojo>> cont);

    /**
     * Unnamed multipart part, the same contract as uploadDroneFiles.
     */
    @Multipart
    @POST("user/upload")
    Object uploadUserFile(@Part MultipartBody.Part part, Continuation<? super UploadResult> cont);

    @PUT("oper/groups/transferLeader")
    Object transferGroupLeader(@Body TransferLeaderInfo body, Continuation<? super Unit> cont);

    @PUT("user/user/manage/updateConcatPhone")
    Object updateConcatPhone(@Body ConcatPhoneInfo body, Continuation<? super Unit> cont);

    /**
     * Posts to the heartbeat path with no body.
     */
    @POST("rtk/hb/{id}")
    Object sendRtkHeartbeat(@Path("id") int id, Continuation<? super Unit> cont);

    /**
     * For a Long[] query, Retrofit adds one pair per element and skips null elements. For example,
     * {3, 7} sends userIds=3&userIds=7, and a null array omits it entirely.
     */
    @GET("oper/groups-sorties/statistics/{groupId}")
    Object getGroupSortieStatistics(
            @Path("groupId") long groupId,
            @Query("startTime") Long st,
            @Query("endTime") Long et,
            @Query("userIds") Long[] userIds,
            Continuation<? super FlyHistoryStatic> cont);

    /**
     * Uses the same userIds array encoding as getGroupSortieStatistics, plus primitive paging.
     */
    @GET("oper/groups-sorties/{groupId}")
    Object getGroupSorties(
            @Path("groupId") long groupId,
            @Query("pageIndex") int pageIndex,
            @Query("size") int size,
            @Query("startTime") Long st,
            @Query("endTime") Long et,
            @Query("userIds") Long[] userIds,
            Continuation<? super Page<TeamWorkReport>> cont);

    /**
     * droneId is an optional filter, dropped when null.
     */
    @GET("drone/device/manage/getDroneList")
    Object getDroneList(
            @Query("currentPage") int pageIndex,
            @Query("pageSize") int size,
            @Query("droneId") String droneId,
            Continuation<? super DroneList> cont);

    @PUT("oper/drones/active/{droneId}")
    Object activateDrone(@Path("droneId") String droneId, Continuation<? super Unit> cont);

    /**
     * The id is a String here. forceDeleteBlock takes a long and adds a force segment.
     */
    @DELETE("oper/blocks/{blockId}")
    Object deleteBlock(@Path("blockId") String blockId, Continuation<? super Unit> cont);

    /**
     * Resumes with the PayOrder the server creates.
     */
    @POST("oper/payOrders/app")
    Object createPayOrder(@Body AddPayOrder body, Continuation<? super PayOrder> cont);

    /**
     * Resumes with a UserInfo, as loginBySms does.
     */
    @POST("user/baseaccount/reg")
    Object register(@Body RegisterInfo body, Continuation<? super UserInfo> cont);

    @GET("rtk/device/{devId}")
    Object getRtkDevice(@Path("devId") String devId, Continuation<? super QxInfo> cont);

    @GET("oper/drones/{droneId}/groups")
    Object getDroneGroups(@Path("droneId") String droneId, Continuation<? super List<SelectTeam>> cont);

    /**
     * Paging is primitive. The group, user, time and region filters are nullable and dropped when
     * null.
     */
    @GET("oper/drones-sorties/{droneId}")
    Object getDroneSortieList(
            @Path("droneId") String droneId,
            @Query("pageIndex") int pageIndex,
            @Query("size") int size,
            @Query("groupId") Long groupId,
            @Query("userId") Long userId,
            @Query("startTime") Long st,
            @Query("endTime") Long et,
            @Query("region") Integer region,
            Continuation<? super Page<SortieItem>> cont);

    @GET("drone/device/manage/getDroneDetail")
    Object getDroneDetail(@Query("droneId") String droneId, Continuation<? super DroneDetail> cont);

    /**
     * POST counterpart of deleteGroupTasks, sending the same GroupList type.
     */
    @POST("oper/groups-tasks")
    Object addGroupTasks(@Body GroupList body, Continuation<? super Unit> cont);

    /**
     * Same paging and order parameters as getWarningBulletinList, with a different message type.
     */
    @GET("user/bulletin/manage/getBulletinList")
    Object getBulletinList(
            @Query("currentPage") int page,
            @Query("pageSize") int size,
            @Query("order") int order,
            Continuation<? super Page<NoticeMsgPojo>> cont);

    @GET("drone/device/manage/tracks")
    Object getDroneTracks(@Query("ids") String ids, Continuation<? super List<TrackBrief>> cont);

    /**
     * Both ids are path segments, directly under the record, without the drones segment used by
     * addTftzDrone.
     */
    @DELETE("tftz/tftzs/{tftzId}/{droneId}")
    Object deleteTftzDrone(
            @Path("tftzId") long tftzId,
            @Path("droneId") String droneId,
            Continuation<? super Unit> cont
    );

    @PUT("user/user/manage/updateUserPassword")
    Object updateUserPassword(@Body ChangePasswordInfo body, Continuation<? super Unit> cont);

    /**
     * Reuses the TftzAddDrone body type from addTftzDrone for this per-drone update.
     */
    @PUT("tftz/tftzs/{tftzId}/drones/{droneId}/dataDate")
    Object updateTftzDroneDataDate(
            @Path("tftzId") long tftzId,
            @Path("droneId") String droneId,
            @Body TftzAddDrone body,
            Continuation<? super Unit> cont
    );

    @GET("oper/works-tasks/{taskId}")
    Object getWorkTask(@Path("taskId") long taskId, Continuation<? super TaskList> cont);

    /**
     * Adds a force segment after the block id.
     */
    @DELETE("oper/blocks/{blockId}/force")
    Object forceDeleteBlock(@Path("blockId") long blockId, Continuation<? super Unit> cont);

    /**
     * POST counterpart of deleteMonitorsTasks, sending the same AccountList type.
     */
    @POST("oper/monitors-tasks")
    Object addMonitorsTasks(@Body AccountList body, Continuation<? super Unit> cont);

    /**
     * The block being changed is identified inside the BlockInfo body.
     */
    @PUT("oper/blocks")
    Object updateBlock(@Body BlockInfo body, Continuation<? super Unit> cont);

    @GET("drone/datastat/manage/getUserStatistic")
    Object getOwnUserStatistic(Continuation<? super UserStatistic> cont);

    /**
     * Unnamed multipart part, so the Part carries its own name and headers.
     */
    @Multipart
    @POST("oper/upload/appLog")
    Object uploadAppLogFile(@Part MultipartBody.Part log, Continuation<? super UploadResult> cont);

    /**
     * Reads one work record by its numeric id from the path.
     */
    @GET("oper/blocks-works/{workId}")
    Object getBlockWork(@Path("workId") long workId, Continuation<? super BlockWorksDetail> cont);
}
