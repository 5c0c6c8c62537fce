package com.ixdenix.ags.view.activity.work

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.ags.net.AgsNet
import app.ids.SessionState
import com.ixdenix.ags.model.AddTask
import com.ixdenix.ags.model.Block
import com.ixdenix.ags.model.Group
import com.ixdenix.ags.model.Sortie
import com.ixdenix.ags.view.activity.StandInCloud.Companion.waitFor
import com.ixdenix.ags.view.activity.press
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue

/**
 * On the stand-in server (logged in through StandInCloud): two fields, team "Team A", task "Spring spraying"
 * holding the north field and assigned to the team, and one 5-minute sortie flown over each field (the north one by the
 * team), which opens one work per field (the north one belongs to the task).
 */
class FieldWorkSeed {
    var north = 0L
        private set
    var south = 0L
        private set
    var teamId = 0L
        private set
    var taskId = 0L
        private set

    init {
        runBlocking {
            // Online, as AgsApp's network receiver leaves it, so uploads go to the server
            SessionState.networkAvailable = true
            AgsNet.uploadBlocks(listOf(field("North field", 30.0, "Li"), field("South field", 30.01, "Wang")))
            val blocks = AgsNet.getBlocks(1, 20, null, null, null, null).first!!.list
            north = blocks.first { it.blockName == "North field" }.blockId
            south = blocks.first { it.blockName == "South field" }.blockId
            assertNull(AgsNet.createGroup("Team A"))
            teamId = AgsNet.getTeams(1, 20).first!!.list[0].groupId
            assertNull(AgsNet.addTask(AddTask(null, "Spring spraying", 1_600_000_000_000, 156, "", 3f, "East bank", "", "$north", null)))
            taskId = AgsNet.getTaskList(1, 20, null).first!!.list[0].taskId
            assertNull(AgsNet.updateTaskTeams(taskId, listOf(Group(teamId, "Team A")), listOf()))
            val now = System.currentTimeMillis()
            listOf(north to 30.0, south to 30.01).forEachIndexed { i, (blockId, lat) ->
                val track = mutableListOf("$lat,120.0", "${lat + 0.0005},120.0005", "${lat + 0.001},120.0")
                AgsNet.uploadPlanSortie(null, Sortie("D-9", i + 1, 3f, 2, 5f, 1.5f, track, now + i, blockId, 75, 300, 1.5, "rice")
                    .also { it.flightime = 300; if (blockId == north) it.groupId = teamId })
            }
            SessionState.networkAvailable = false
        }
    }

    companion object {
        fun field(name: String, lat: Double, farmer: String) = Block(0, 0, name,
            arrayOf(doubleArrayOf(lat, 120.0, lat + 0.001, 120.0, lat + 0.001, 120.001, lat, 120.001)), doubleArrayOf(), 2f, null, farmer, "13900000001")

        /** Waits until the list shows [count] rows, laid out so that a row can be clicked. */
        fun waitForRows(list: RecyclerView, count: Int) = assertTrue("rows: ${list.adapter?.itemCount}", waitFor {
            list.adapter?.itemCount == count && (count == 0 || list.findViewHolderForAdapterPosition(0) != null)
        })

        fun clickRow(list: RecyclerView, position: Int) {
            val row: View = list.findViewHolderForAdapterPosition(position)!!.itemView
            row.press()
        }
    }
}
