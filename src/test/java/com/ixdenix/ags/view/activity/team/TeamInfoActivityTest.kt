/*
 * Drives the team detail screen through Robolectric. ManageFixture sets up the company and logs
 * employees in, and AgsNet both seeds the data and reads back what the screens changed. Each test
 * first builds a team with northTeam. It then reaches TeamInfoActivity the way a user does, by
 * pressing the first row of TeamManageActivity, and next follows any screen a press starts. The
 * logged-in user lives in the fixture, so calling loginBySms between two teamInfo calls changes
 * which role the detail shows. The fixture is stopped after every test.
 */
package com.ixdenix.ags.view.activity.team

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import app.ags.net.AgsNet
import com.ixdenix.ags.R
import com.ixdenix.ags.model.Sortie
import com.ixdenix.ags.view.activity.drones.FlyHistoryDetailActivity
import com.ixdenix.ags.view.activity.press
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A team's detail from the team list: what each role sees, leaving, disbanding, its vehicles and a member's report. */
@RunWith(RobolectricTestRunner::class)
class TeamInfoActivityTest {
    /**
     * JUnit makes a new instance of the class for each test, so each test gets its own fixture,
     * and stop ends it afterwards.
     */
    private val fixture = ManageFixture()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = fixture.stop()

    /** A company whose employee Li leads team "North" with Wang as a member; Li is logged in. */
    private fun northTeam(): Long {
        fixture.registerCompany("13800000001", "Farm Co")
        fixture.addEmployee("13800000002", "Li")
        fixture.addEmployee("13800000003", "Wang")
        fixture.loginBySms("13800000002")
        // The test expects a null result from createGroup when the team is made. The team's id is
        // then read back from getTeams.
        assertNull(runBlocking { AgsNet.createGroup("North") })
        // The result's first holds page 1 of up to 20 teams, and single() fails unless the company
        // has exactly one team.
        val groupId = runBlocking { AgsNet.getTeams(1, 20).first!!.list.single().groupId }
        // Adds Wang by phone number, with null as the second argument; as with createGroup, the
        // test expects a null result.
        assertNull(runBlocking { AgsNet.addGroupMember(groupId, null, "13800000003") })
        return groupId
    }

    /** The team's detail as the team list opens it. */
    private fun teamInfo(): TeamInfoActivity {
        // setup() takes the list screen through create, start and resume, so its loading starts at
        // once; the wait covers the load, which does not finish synchronously.
        val teams = Robolectric.buildActivity(TeamManageActivity::class.java, Intent(app, TeamManageActivity::class.java)).setup().get()
        waitFor("the team listed") { teams.itemCount == 1 }
        // Pressing the first row must start TeamInfoActivity, and next builds that screen from the
        // started intent, so the detail gets exactly the extras the list passed.
        teams.row(0).press()
        val info = next(teams, TeamInfoActivity::class.java)
        // The team name appearing is the sign that the detail has loaded; the checks that follow
        // read views filled by that load.
        waitFor("the team's detail") { info.findViewById<TextView>(R.id.group_name).text.toString() == "North" }
        return info
    }

    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        // nextStartedActivity takes the oldest recorded intent off the queue, so each started
        // screen can be taken only once. If nothing was started, the component read fails.
        val started = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, started.component!!.className)
        return Robolectric.buildActivity(cls, started).setup().get()
    }

    /**
     * Only VISIBLE counts as visible; INVISIBLE and GONE both give false.
     */
    private fun visible(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Reads page 1 of up to 100 members and returns their usernames in the order the server gives
     * them.
     */
    private fun members(groupId: Long) = runBlocking { AgsNet.getGroupMembers(groupId, 1, 100).first!!.list.map { it.username } }

    @Test
    fun showsTheDetailByRoleAndLetsAMemberLeaveAndTheLeaderDisband() {
        val groupId = northTeam()
        val leaderView = teamInfo()
        // The count reads "2" because the team holds the leader Li and the member Wang.
        assertEquals("2", leaderView.findViewById<TextView>(R.id.member_count).text.toString())
        waitFor("the members' pictures") { visible(leaderView, R.id.header2) }
        // The booleans follow the order of the ids: the leader sees edit, QR code, vehicles and
        // disband, but not leave.
        assertEquals(listOf(true, true, true, true, false), listOf(R.id.edit_team, R.id.qrcode, R.id.work_vehicles_layout, R.id.disband_team, R.id.leave_team).map { visible(leaderView, it) })
        leaderView.findViewById<View>(R.id.edit_team).press()
        // Renaming is checked only through the intent it starts: CreateTeamActivity in edit mode,
        // carrying the current name. That screen is not opened here.
        val rename = shadowOf(leaderView).nextStartedActivity
        assertEquals(CreateTeamActivity::class.java.name, rename.component!!.className)
        assertEquals(true, rename.getBooleanExtra("extra_is_team_edit", false))
        assertEquals("North", rename.getStringExtra("extra_group_name"))

        // With Wang logged in, a new detail screen shows the member's view: the leader's four
        // controls are hidden and only leave is shown.
        fixture.loginBySms("13800000003")
        val memberView = teamInfo()
        assertEquals(listOf(false, false, false, false, true), listOf(R.id.edit_team, R.id.qrcode, R.id.work_vehicles_layout, R.id.disband_team, R.id.leave_team).map { visible(memberView, it) })
        memberView.findViewById<View>(R.id.leave_team).press()
        // Leaving goes through a confirmation dialog, and the screen finishes once it has left,
        // which the wait polls for.
        confirmLatestDialog()
        waitFor("Wang to have left") { memberView.isFinishing }
        // After Wang leaves, only Li remains a member.
        assertEquals(listOf("Li"), members(groupId))

        // Li logs in again to disband the team, which takes the same press, confirm and finish
        // path; afterwards the company lists no teams.
        fixture.loginBySms("13800000002")
        val disband = teamInfo()
        disband.findViewById<View>(R.id.disband_team).press()
        confirmLatestDialog()
        waitFor("the team disbanded") { disband.isFinishing }
        assertEquals(0, runBlocking { AgsNet.getTeams(1, 20).first!!.list.size })
    }

    @Test
    fun showsTheTeamsVehiclesAndAMembersReport() {
        val groupId = northTeam()
        // Maps each username to its userId, so every sortie can be tied to the member who flew it.
        val ids = runBlocking { AgsNet.getGroupMembers(groupId, 1, 100).first!!.list.associate { it.username to it.userId } }
        // The sorties start an hour before now, one second apart, with Li's first.
        val start = System.currentTimeMillis() - 3600_000L
        for ((n, who) in listOf("Li", "Wang").withIndex()) {
            // Every sortie carries the team's id, its member's id and a flightime of 1800.
            val sortie = Sortie("D100", n + 1, 5f, 3, 2f, 10f, mutableListOf(), start + n * 1000L, null, 100, 0, 0.0, "rice").apply {
                this.groupId = groupId
                userId = ids.getValue(who)
                flightime = 1800
            }
            // The sorties are sent straight to the service, without going through any screen.
            runBlocking { AgsNet.service.addSortie(sortie) }
        }
        val info = teamInfo()
        // Waits for the member pictures, so the detail has loaded its members before anything on
        // it is pressed.
        waitFor("the members' pictures") { visible(info, R.id.header2) }

        info.findViewById<View>(R.id.work_vehicles_layout).press()
        val vehicles = next(info, TeamWorkVehiclesActivity::class.java)
        // Both the list and the count label must show 2 before the totals are read, because they
        // may update at different moments.
        waitFor("the team's sorties") { vehicles.itemCount == 2 && vehicles.findViewById<TextView>(R.id.sortie_count).text.toString() == "2" }
        // The text "1.0" is the two flightimes of 1800 added together, 3600, divided by 3600.
        assertEquals("1.0", vehicles.findViewById<TextView>(R.id.flight_time).text.toString())
        vehicles.findViewById<View>(R.id.member_select).press()
        // The member picker is a dialog whose list holds one item per member.
        val memberList = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.memberList)
        assertEquals(2, memberList.adapter.count)
        // Each item is a Triple whose second is the username. Wang's position is looked up rather
        // than assumed.
        val wang = (0 until 2).first { (memberList.adapter.getItem(it) as Triple<*, *, *>).second == "Wang" }
        // performItemClick, given a view for that position, fires the list's item listener the way
        // a tap would.
        memberList.performItemClick(memberList.adapter.getView(wang, null, memberList), wang, 0)
        // Filtering to Wang leaves one sortie, and both the list and the count must show it.
        waitFor("Wang's sorties only") { vehicles.itemCount == 1 && vehicles.findViewById<TextView>(R.id.sortie_count).text.toString() == "1" }
        assertEquals("Wang", vehicles.items.single().operUserName)
        vehicles.row(0).press()
        val detail = shadowOf(vehicles).nextStartedActivity
        assertEquals(FlyHistoryDetailActivity::class.java.name, detail.component!!.className)
        // Pressing a sortie row opens the flight detail, keyed by the sortie's drone id.
        assertEquals("D100", detail.getStringExtra("extra_drone_id"))

        info.findViewById<View>(R.id.member_report_layout).press()
        val report = next(info, MemberReportDetailActivity::class.java)
        // The report screen opens with Li's name as its title and lists only Li's sortie.
        assertEquals("Li", report.findViewById<TextView>(R.id.title).text.toString())
        waitFor("Li's sorties") { report.itemCount == 1 && report.findViewById<TextView>(R.id.sortie_count).text.toString() == "1" }
        // The seeded sortie's work type is shown as the auto_work string.
        assertEquals(app.getString(R.string.auto_work), report.row(0).findViewById<TextView>(R.id.work_type).text.toString())
        report.row(0).press()
        val reportDetail = shadowOf(report).nextStartedActivity
        assertEquals(FlyHistoryDetailActivity::class.java.name, reportDetail.component!!.className)
        // The report passes the sortie to the flight detail by its id, which is 1 for Li's sortie
        // here.
        assertEquals(1L, reportDetail.getLongExtra("extra_sortie_id", -1))
    }
}
