/*
 * Shows one drone's paged list of sorties, with filters for time, region, team and operator,
 * summary statistics, and a batch selection mode that sends the chosen sorties to a map screen.
 * The list and the statistics both come from a DroneDetailViewModel scoped to the host activity.
 * Each filter popup writes its choice into fields of that view model and then calls reloadData,
 * which refreshes the statistics and the list together. Team and operator lists load only on first
 * use: a tap before they arrive sets pendingPopup and requests them, and the LiveData observer
 * then opens the popup. Long press enters selection mode and Back leaves it.
 */
package com.ixdenix.ags.view.fragment.drone

import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.format.DateUtils
import app.ids.LayoutIds
import app.ids.SessionState
import app.ids.StringIds
import app.ids.ViewIds
import app.log.setAreaTypeText
import app.log.setAreaValueText
import app.ui.param.SortieSelectAdapter
import app.viewmodel2.DroneDetailViewModel
import app.viewmodel2.PagedListViewModel
import com.ixdenix.ags.model.FlyHistoryStatic
import com.ixdenix.ags.model.SelectOper
import com.ixdenix.ags.model.SelectTeam
import com.ixdenix.ags.model.SortieItem
import com.ixdenix.ags.view.activity.BaseActivity
import com.ixdenix.ags.view.activity.SortieMapActivity
import com.ixdenix.ags.view.activity.drones.FlyHistoryDetailActivity
import com.ixdenix.ags.view.dialog.TimeLocaleSelectPopup
import com.ixdenix.ags.view.fragment.SimpleRefreshRecyclerFragment
import com.lxj.xpopup.core.BasePopupView
import rtsp.ViewHolderAdapter
import ui.PopupDefaults

class DroneHistoryFragment : SimpleRefreshRecyclerFragment<SortieItem, SortieSelectAdapter.SortieViewHolder>(
    LayoutIds.droneHistory), View.OnClickListener {

    /**
     * Maps a view id to its view in the current layout; getCachedView fills it lazily and
     * releaseResources empties it when the view is destroyed, so views from an old layout are not
     * reused.
     */
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    lateinit var vm: DroneDetailViewModel
    private lateinit var sortieAdapter: SortieSelectAdapter

    /**
     * True while batch selection is active; it changes what a tap does in onItemClick, a long
     * press sets it and the Back key clears it.
     */
    private var selectionMode = false
    /**
     * One flag shared by the team and operator filters, so whichever of the two lists arrives next
     * clears it and opens its popup.
     */
    private var pendingPopup = false
    private val teams = arrayListOf<SelectTeam>()
    private val operators = arrayListOf<SelectOper>()

    override fun setupViews() {
        val user = SessionState.user
        val userAuth = user?.userAuth ?: ""
        // A plain substring test: a userAuth such as "SBGL_ADMIN" shows the team and operator
        // filters, while a missing user falls back to "" and hides them.
        val showTeamFilter = userAuth.contains("ALL") || userAuth.contains("SBGL")

        super.setupViews()
        // Filter bar listeners
        (getCachedView(ViewIds.regionFilter) as LinearLayout).setOnClickListener(this)
        (getCachedView(ViewIds.timeFilter) as LinearLayout).setOnClickListener(this)
        (getCachedView(ViewIds.shareButton) as TextView).setOnClickListener(this)
        (getCachedView(ViewIds.selectAllButton) as TextView).setOnClickListener(this)
        (getCachedView(ViewIds.unselectAllButton) as TextView).setOnClickListener(this)

        // Permission-dependent filters
        (getCachedView(ViewIds.teamFilter) as LinearLayout)
            .setOnClickListener(if (showTeamFilter) this else null)
        (getCachedView(ViewIds.operatorFilter) as LinearLayout)
            .setOnClickListener(if (showTeamFilter) this else null)
        (getCachedView(ViewIds.teamFilter) as LinearLayout)
            .visibility = if (showTeamFilter) View.VISIBLE else View.GONE
        (getCachedView(ViewIds.operatorFilter) as LinearLayout)
            .visibility = if (showTeamFilter) View.VISIBLE else View.GONE

        (getCachedView(ViewIds.workAreaTitle) as TextView).setAreaTypeText()

        // Observe view model data
        observeLiveData(vm.teamsLiveData) { teamList ->
            teams.clear()
            teams.addAll(teamList)
            // Only a pending tap opens the popup here; later updates just replace the cached list.
            if (pendingPopup) {
                pendingPopup = false
                showTeamPopup(teams).show()
            }
        }
        observeLiveData(vm.personsLiveData) { operatorList ->
            operators.clear()
            operators.addAll(operatorList)
            if (pendingPopup) {
                pendingPopup = false
                showOperatorPopup(operators).show()
            }
        }
        // A null statistics value is ignored, so the figures shown last stay on screen.
        observeLiveData(vm.statisticLiveData) { stats: FlyHistoryStatic? ->
            stats?.let {
                // Spray area goes through setAreaValueText; flight time is formatted to one
                // decimal place.
                requireContext().setAreaValueText(it.sprayRange, getCachedView(ViewIds.workArea) as TextView)
                (getCachedView(ViewIds.sortieCountView) as TextView)
                    .text = "${it.sortieCount}"
                (getCachedView(ViewIds.flightTimeView) as TextView)
                    .text = DateUtils.formatFloat(it.flightTime, 1)
            }
        }
    }

    private fun showTeamPopup(teams: ArrayList<SelectTeam>): BasePopupView {
        // Index 0 is the "all" entry and team i sits at index i+1, so with 2 teams pos 2 selects
        // teams[1] and pos 0 sets teamId to null to clear the filter.
        val items = Array(teams.size + 1) { "" }
        items[0] = getString(StringIds.allTeams)
        teams.forEachIndexed { i, team -> items[i + 1] = team.groupName }
        return PopupDefaults.PopupBuilder(activity).buildBottomList(
            getString(StringIds.teamTitle), items
        ) { pos, _ ->
            vm.teamId = if (pos == 0) null else teams[pos - 1].groupId
            reloadData()
        }
    }

    private fun showOperatorPopup(operators: ArrayList<SelectOper>): BasePopupView {
        // Same layout as the team list: index 0 clears operatorId, and index n picks
        // operators[n-1].
        val items = Array(operators.size + 1) { "" }
        items[0] = getString(StringIds.allOperators)
        operators.forEachIndexed { i, operator -> items[i + 1] = operator.username }
        return PopupDefaults.PopupBuilder(activity).buildBottomList(
            getString(StringIds.operatorTitle), items
        ) { pos, _ ->
            vm.operatorId = if (pos == 0) null else operators[pos - 1].userId
            reloadData()
        }
    }

    /**
     * Statistics and list are refreshed together so the totals match the filtered list.
     */
    private fun reloadData() {
        vm.requestStatistic()
        reload()
    }

    override fun createAdapter(): ViewHolderAdapter<SortieItem, SortieSelectAdapter.SortieViewHolder> {
        // The adapter is also kept in sortieAdapter because selection calls go to it directly; it
        // is given the select-all, unselect-all, count and share views to drive.
        sortieAdapter = SortieSelectAdapter()
        sortieAdapter.bindActionViews(
            getCachedView(ViewIds.selectAllButton) as TextView,
            getCachedView(ViewIds.unselectAllButton) as TextView,
            getCachedView(ViewIds.selectedNum) as TextView,
            getCachedView(ViewIds.shareButton) as TextView
        )
        return sortieAdapter
    }

    override fun createRefreshViewModel(): PagedListViewModel<SortieItem> {
        // Scoped to the activity, so filter state is shared with the activity and its other
        // fragments. The same instance feeds the paged list, and setupViews relies on this
        // assignment having already happened.
        vm = ViewModelProvider(requireActivity()).get(DroneDetailViewModel::class.java)
        return vm
    }

    override fun onItemClick(position: Int, item: SortieItem) {
        // In selection mode a tap toggles that row; otherwise it opens the sortie detail screen
        // with the drone id, sortie id and start time.
        if (selectionMode) {
            sortieAdapter.toggleSelection(position)
        } else {
            val droneId = vm.droneId
            (activity as BaseActivity).openActivity(
                FlyHistoryDetailActivity::class.java,
                "extra_drone_id", droneId,
                "extra_sortie_id", item.sortieId,
                "extra_sortie_start", item.createTime
            )
        }
    }

    override fun onItemLongClick(position: Int, item: SortieItem) {
        // A long press only switches selection mode on and shows the batch bar; while already
        // selecting it does nothing.
        if (!selectionMode) {
            sortieAdapter.setSelectMode(true)
            selectionMode = true
            (getCachedView(ViewIds.batchBar) as RelativeLayout).visibility = View.VISIBLE
        }
    }

    override fun onClick(v: View?) {
        val id = v?.id
        // The filter branches yield a popup that is shown at the end, while the action branches
        // and unknown ids return early.
        val popup = when (id) {
            ViewIds.timeFilter -> {
                val base = activity as BaseActivity
                // mode 1: time range selection
                val timePopup = TimeLocaleSelectPopup(base, 1)
                    .withStartTime(vm.startTime)
                    .withEndTime(vm.endTime)
                // On confirm the chosen times are copied back into the view model before
                // reloading.
                timePopup.setConfirmListener {
                    vm.startTime = timePopup.startTime
                    vm.endTime = timePopup.endTime
                    reloadData()
                }
                val attach = getCachedView(ViewIds.timeAnchor)
                PopupDefaults.PopupBuilder(activity)
                    .setAttachView(attach as LinearLayout)
                    .applyConfig(timePopup)
            }
            ViewIds.teamFilter -> {
                // An empty list is treated as not yet loaded, so the tap requests the teams again
                // and waits for the observer.
                if (teams.isNotEmpty()) {
                    showTeamPopup(teams)
                } else {
                    pendingPopup = true
                    vm.requestTeams()
                    return
                }
            }
            ViewIds.operatorFilter -> {
                if (operators.isNotEmpty()) {
                    showOperatorPopup(operators)
                } else {
                    pendingPopup = true
                    vm.requestPersons()
                    return
                }
            }
            ViewIds.regionFilter -> {
                val base = activity as BaseActivity
                // mode 2: region selection
                val locPopup = TimeLocaleSelectPopup(base, 2)
                    .withRegion(vm.status)
                    .withRegionName(vm.keyword)
                locPopup.setConfirmListener {
                    vm.status = locPopup.region
                    vm.keyword = locPopup.regionName
                    (getCachedView(ViewIds.regionText) as TextView)
                        .text = vm.keyword ?: ""
                    reloadData()
                }
                PopupDefaults.PopupBuilder(context)
                    .setAttachView(getCachedView(ViewIds.regionFilter) as LinearLayout)
                    .applyConfig(locPopup)
            }
            ViewIds.shareButton -> {
                val ids = sortieAdapter.getSelectedIdArray()
                // Nothing opens when no sortie is selected; the map screen gets the ids and an
                // empty workIds array.
                if (ids.isNotEmpty()) {
                    (activity as BaseActivity).openActivity(
                        SortieMapActivity::class.java,
                        "ids", ids, "workIds", emptyArray<String>()
                    )
                }
                return
            }
            ViewIds.selectAllButton -> {
                sortieAdapter.selectAll()
                return
            }
            ViewIds.unselectAllButton -> {
                sortieAdapter.clearSelection()
                return
            }
            else -> return
        }
        popup.show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        releaseResources()
    }

    /**
     * Clearing the cache keeps the next layout from reading views found in the old one.
     */
    override fun releaseResources() { viewCache.clear() }

    override fun onResume() {
        super.onResume()
        // The root view is made focusable and focused so its key listener receives key events; the
        // listener is set again on each resume.
        view?.run {
            isFocusableInTouchMode = true
            requestFocus()
            // Back key leaves selection mode
            setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_UP &&
                    keyCode == KeyEvent.KEYCODE_BACK &&
                    selectionMode
                ) {
                    selectionMode = false
                    sortieAdapter.setSelectMode(false)
                    (getCachedView(ViewIds.batchBar) as RelativeLayout).visibility = View.GONE
                    true
                } else {
                    false
                }
            }
        }
    }

    /**
     * A cache hit is returned at once; on a miss the id is looked up in the current view and only
     * a non-null result is stored. The result is null when there is no view or no such id, and
     * callers cast it with as, so they need the layout to be present.
     */
    fun getCachedView(id: Int): View? = viewCache[id] ?: view?.findViewById<View>(id)?.also { viewCache[id] = it }

}
