/*
 * Drop-down filter for work records by start date, end date and work teams, whose choices are kept
 * in public fields rather than read back from the views. Because those fields outlast a single
 * display, onCreate copies any stored dates and team names back into the views. Team picking is
 * handed to the activity through openTeamFilter, while setTeamIds and setTeamsName store the
 * result. Search runs the confirm callback and closes the popup. Reset clears every field and
 * restores the hint styling.
 */
package com.ixdenix.ags.view.dialog

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.log.DatePickerHelper
import app.log.formatDateYmd
import com.ixdenix.ags.R
import com.ixdenix.ags.view.activity.work.WorkManageActivity
import com.lxj.xpopup.impl.PartShadowPopupView

/**
 * 作业队选择弹窗
 */
class WorkTeamSelectPopup(val activity: WorkManageActivity, private val confirmListener:()->Unit): PartShadowPopupView(activity), View.OnClickListener {
    /**
     * Raw comma-separated team ids as passed to setTeamIds; an empty string means no team is
     * chosen.
     */
    var teamIdsSelect = ""
    var teamNamesSelect = ""
    /**
     * Null means no date is chosen, and the matching view keeps its placeholder text.
     */
    var startTime:Long? = null
    var endTime:Long? = null
    /**
     * Parsed form of teamIdsSelect, cleared and rebuilt on each setTeamIds call.
     */
    var teamIdsList = mutableListOf<Long>()
    override fun getImplLayoutId(): Int {
       return R.layout.sx_search_dialog
    }

    override fun onCreate() {
        findCachedView<LinearLayout>(R.id.ll_start_time).setOnClickListener(this)
        findCachedView<LinearLayout>(R.id.ll_end_time).setOnClickListener(this)
        findCachedView<LinearLayout>(R.id.ll_team).setOnClickListener(this)
        findCachedView<TextView>(R.id.tv_search).setOnClickListener(this)
        findCachedView<TextView>(R.id.tv_reset).setOnClickListener(this)
        startTime?.let {
            findCachedView<TextView>(R.id.start_time).text = formatDateYmd(it)
            findCachedView<TextView>(R.id.start_time).setTextColor(ContextCompat.getColor(context,R.color.white))
        }
        endTime?.let {
            findCachedView<TextView>(R.id.end_time).text = formatDateYmd(it)
            findCachedView<TextView>(R.id.end_time).setTextColor(ContextCompat.getColor(context,R.color.white))
        }
        // Empty names mean no team is chosen, so the layout's default text stays.
        if(teamNamesSelect!=""){
            setTeamsName(teamNamesSelect)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ll_start_time -> {
                DatePickerHelper.showDatePicker(activity, 0,startTime,null,null) { date ->
                    startTime = date
                    findCachedView<TextView>(R.id.start_time).text = formatDateYmd(date)
                    findCachedView<TextView>(R.id.start_time).setTextColor(ContextCompat.getColor(context,R.color.white))
                }
            }
            R.id.ll_end_time -> {
                DatePickerHelper.showDatePicker(activity, 1,endTime,null,null) { date ->
                    endTime = date
                    findCachedView<TextView>(R.id.end_time).text = formatDateYmd(date)
                    findCachedView<TextView>(R.id.end_time).setTextColor(ContextCompat.getColor(context,R.color.white))
                }
            }
            R.id.ll_team -> {
                activity.openTeamFilter()
            }
            R.id.tv_search -> {
                // Nothing is reset here, so the same filter is shown the next time the popup
                // opens.
                confirmListener.invoke()
                this@WorkTeamSelectPopup.dismiss()
            }
            R.id.tv_reset -> {
                // Clears the fields and the views together. tv_team gets empty text so that its
                // hint becomes visible.
                teamIdsList.clear()
                teamIdsSelect = ""
                teamNamesSelect = ""
                startTime = null
                endTime = null
                findCachedView<TextView>(R.id.start_time).text =context.getString(R.string.date)
                findCachedView<TextView>(R.id.end_time).text =context.getString(R.string.date)
                findCachedView<TextView>(R.id.tv_team).text =""
                findCachedView<TextView>(R.id.tv_team).hint =context.getString(R.string.select_tip1)
                findCachedView<TextView>(R.id.tv_team).setTextColor(ContextCompat.getColor(context,R.color.searchHint))
                findCachedView<TextView>(R.id.start_time).setTextColor(ContextCompat.getColor(context,R.color.searchHint))
                findCachedView<TextView>(R.id.end_time).setTextColor(ContextCompat.getColor(context,R.color.searchHint))
            }
        }
    }

    fun setTeamIds(teamIds: String) {
        teamIdsSelect = teamIds
        teamIdsList.clear()
        // An empty id string shows the prompt as real text in the hint colour and leaves the id
        // list empty.
        if(teamIds ==""){
            findCachedView<TextView>(R.id.tv_team).text = context.getString(R.string.select_tip1)
            findCachedView<TextView>(R.id.tv_team).setTextColor(ContextCompat.getColor(context,R.color.searchHint))
        }else{
            // Spaces are stripped before splitting, so "3, 7" becomes [3, 7]. A non-numeric part
            // throws NumberFormatException and leaves only the ids parsed before it in the list.
            val id = teamIds.replace(" ", "").split(",")
            for (i in id.indices) {
                teamIdsList.add(id[i].toLong())
            }
        }
    }

    fun setTeamsName(teamNames: String) {
        // Marks the team field as selected by colour. onCreate also calls this to restore a stored
        // name.
        teamNamesSelect = teamNames
        findCachedView<TextView>(R.id.tv_team).text = teamNames
        findCachedView<TextView>(R.id.tv_team).setTextColor(ContextCompat.getColor(context,R.color.teamSelected))
    }

    var viewCache = mutableMapOf<Int, View>()

    @Suppress("UNCHECKED_CAST")
    fun <V : View> findCachedView(id: Int): V {
        val viewCacheContent = viewCache[id]
        return if (viewCacheContent == null) {
            findViewById<V>(id)?.also {
                viewCache[id] = it
            }
        } else {
            viewCacheContent
        } as V
    }
}
