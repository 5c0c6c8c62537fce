package app.ags.net

import com.ixdenix.ags.model.Page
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
import vc.await
import app.farm.PlanStore
import app.format.formatDouble
import java.io.File

object AgsNet {

    suspend fun deleteBlocks(ids: String) {
        // The local store is touched only after the remote delete returns, so a request that
        // throws leaves every local block in place.
        service.deleteBlock(ids).run {
            // drop the deleted blocks from the local store as well
            ids.split(",").forEach {
                // Each comma-separated id must parse as a Long; a blank segment such as in "3,,4"
                // throws NumberFormatException midway, after earlier ids were already removed
                // locally.
                PlanStore.deleteBlock(it.toLong())
            }
        }
    }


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

    suspend fun getFlyDetailHistoryStatist(
        droneId: String,
        beginDate: Long?,
        endDate: Long?,
        minTime: Long?,
        maxTime: Long?,
        type: Int?
    ): FlyHistoryStatic =
        service.getDroneSortieStatistics(droneId, beginDate, endDate, minTime, maxTime, type)

    suspend fun login(loginInfo: LoginInfo): UserInfo =
        service.loginApp(loginInfo).await()


    suspend fun uploadSortieSimulate(record: Sortie) =
        service.simulateSortie(record)

    /**
     * The file is opened from photo.path with no existence check here, and the service receives
     * lng before lat.
     */
    suspend fun uploadSortiePhoto(photo: SortiePhoto) {
        val file = File(photo.path)
        val fileRequest = filePart("file", file, "multipart/form-data")
        val droneId = formPart("form-data", photo.droneId)
        val timestamp = formPart("form-data", photo.timestamp.toString())
        // Coordinates are passed to formatDouble with 7 as its second argument.
        val lat = formPart("form-data", formatDouble(photo.lat, 7))
        val lng = formPart("form-data", formatDouble(photo.lng, 7))
        service.uploadSortiePictures(droneId, timestamp, lng, lat, fileRequest)
    }

    suspend fun getTasks(blockId: Int, pageNo: Int, type: String) =
        service.getTasks(blockId, pageNo, type)

    suspend fun getTaskTeams(taskId: Long) =
        service.getGroupTasks(taskId)

    suspend fun createGroup(createGroupInfo: CreateGroupInfo) =
        service.createGroup(createGroupInfo)

    suspend fun updateGroupName(info: UpdateGroupNameInfo) =
        service.updateGroupName(info)


    suspend fun lockOpr(info: DroneLockInfo) =
        service.lockDrone(info)

    suspend fun updateDroneState(drone: DroneState) =
        service.uploadTrackData(drone)
}
