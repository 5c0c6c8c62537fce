/*
 * Bottom sheet that lists task teams by group name, with a count label and a delete button on each
 * row. teams is a copy of the list passed in and is given straight to the adapter's constructor.
 * Deleting a row removes the entry at its bound position, refreshes the list and updates the
 * count. Dismissing the sheet runs onComplete, and the caller can then read teams.
 */
package com.ixdenix.ags.view.dialog

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import app.ids.LayoutIds
import app.ids.ViewIds
import com.ixdenix.ags.model.TaskTeam
import com.lxj.xpopup.core.BottomPopupView
import rtsp.BaseItemAdapter

class TaskAssignTeamPopup(context: Context, team: List<TaskTeam>, private val onComplete: () -> Unit) :
    BottomPopupView(context) {
    private lateinit var adapter: TeamAdapter
    private val viewCache = mutableMapOf<Int, View>()
    val teams: MutableList<TaskTeam> = arrayListOf()

    init {
         teams.addAll(team)
    }

    override fun getImplLayoutId() = LayoutIds.popupTaskList

    /**
     * Shows nothing for zero. It also wires the close button, so the listener is set at creation
     * and set again after each delete.
     */
    private fun setNumText(num: Int) {
        if (num > 0) {
            (findCachedView(ViewIds.tvCount) as TextView).text = num.toString()
        } else {
            (findCachedView(ViewIds.tvCount) as TextView).text = ""
        }
        (findCachedView(ViewIds.llClose) as LinearLayout).setOnClickListener { dismiss() }
    }

    fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById<View>(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    override fun onCreate() {
        adapter = TeamAdapter(context)
        (findCachedView(ViewIds.listView) as ListView).emptyView = (findCachedView(ViewIds.ivEmpty) as ImageView)
        (findCachedView(ViewIds.listView) as ListView).adapter = adapter
        // Unlike the block popup, no setItems call is made here, because teams is passed to the
        // adapter when it is built.
        setNumText(teams.size)
    }

    override fun onDismiss() {
        onComplete()
    }

    private inner class TeamAdapter(context: Context) :
        BaseItemAdapter<TaskTeam, TeamViewHolder>(context, LayoutIds.itemTaskTeam, teams) {
        override fun createHolder(itemView: View) = TeamViewHolder(itemView)

        override fun bindViewHolder(item: TaskTeam, position: Int, holder: TeamViewHolder) {
            holder.groupName.text = item.teams.groupName
            // Records the index that the row's delete listener removes.
            holder.position = position
        }
    }

    private inner class TeamViewHolder(itemView: View) {
        var position = -1
        val groupName: TextView = itemView.findViewById(ViewIds.tvGroupName)

        init {
            itemView.findViewById<ImageView>(ViewIds.ivDelete).setOnClickListener {
                // Example: with two teams, deleting row 0 leaves one and the count shows 1.
                // Deleting that one too blanks the count.
                teams.removeAt(position)
                adapter.notifyDataSetInvalidated()
                setNumText(teams.size)
            }
        }
    }
}
