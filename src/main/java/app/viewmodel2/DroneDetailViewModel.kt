/*
 * Loads one drone's detail, flight statistics, selectable teams and operators, and a paged list of
 * its sorties, all keyed by droneId. The filter fields (team, operator, time range, status) are
 * read by both fetchPage and requestStatistic, so they must be set before a page or statistics
 * request is made. onStart requests the detail and the statistics, and requests the team and
 * operator lists only when no operator filter is set.
 */
package app.viewmodel2

import androidx.lifecycle.MutableLiveData
import app.ags.net.AgsNet
import com.ixdenix.ags.model.DroneDetail
import com.ixdenix.ags.model.FlyHistoryStatic
import com.ixdenix.ags.model.Page
import com.ixdenix.ags.model.SelectOper
import com.ixdenix.ags.model.SelectTeam
import com.ixdenix.ags.model.SortieItem

class DroneDetailViewModel : PagedListViewModel<SortieItem>(40) {
    /**
     * Reads the filter fields at call time, so a filter change affects only pages fetched after
     * it.
     */
    override suspend fun fetchPage(pageIndex: Int, pageSize: Int): Pair<Page<SortieItem>?, String?> {
        return AgsNet.getSortieItems(droneId, pageIndex, pageSize, startTime,teamId,operatorId,endTime,status)
    }

    var teamId: Long? = null
    var operatorId:Long? = null
    var startTime: Long? = null
    var endTime:Long? = null
    var status: Int? = null
    var keyword:String? = null
    val droneDetailLiveData: MutableLiveData<DroneDetail> = MutableLiveData()
    val teamsLiveData: MutableLiveData<List<SelectTeam>> = MutableLiveData()
    val personsLiveData: MutableLiveData<List<SelectOper>> = MutableLiveData()
    val statisticLiveData = MutableLiveData<FlyHistoryStatic>()
    /**
     * Must be assigned before onStart, since every request is keyed by it.
     */
    var droneId: String = ""
    fun requestDroneDetail() {
        addJob {
            val (data, err) = AgsNet.getDroneDetail(droneId)
            if (err != null) {
                message.value = err
            } else if (data != null) {
                droneDetailLiveData.value = data
            }
        }
    }
    fun requestPersons() {
        // Skips the request once a non-empty list is held; a null or empty list triggers a fetch.
        if (personsLiveData.value != null && personsLiveData.value?.isEmpty() != true) {
            return
        }
        addJob {
            val (data, err) = AgsNet.getSelectOpers(droneId)
            if (err != null) {
                message.value = err
            } else if (data != null) {
                personsLiveData.value = data
            }
        }
    }
    fun requestStatistic() {
        addJob {
            val (data, err) = AgsNet.getFlyHistoryStatics(droneId,startTime,teamId,operatorId,endTime,status)
            if (err != null) {
                message.postValue(err)
            } else {
                // Unlike the other requests, this posts data even when it is null, so observers
                // may receive null.
                statisticLiveData.postValue(data)
            }
        }
    }
    fun requestTeams() {
        if (teamsLiveData.value != null && teamsLiveData.value?.isEmpty() != true) {
            return
        }
        addJob {
            val (data, err) = AgsNet.getSelectTeams(droneId)
            if (err != null) {
                message.value = err
            } else if (data != null){
                teamsLiveData.value = data
            }
        }
    }
    override fun onStart() {
        super.onStart()
        requestDroneDetail()
        requestStatistic()
        if (operatorId == null) {
            requestTeams()
            requestPersons()
        }
    }
}
