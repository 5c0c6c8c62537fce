/*
 * Exercises the team screens: creating and renaming a team, adding members by phone or from the
 * employee list, handing over leadership and removing a member, and showing the team QR code. The
 * outcomes are checked by reading them back through AgsNet. Screens that return a result are
 * chained by hand. next takes the intent recorded by startActivityForResult and builds the child
 * from it, and returnResult feeds the finished child's code and data back to the parent, so the
 * parent's result handling runs. The order is therefore: press, next, act on the child, then
 * returnResult. The fixture logs an employee in before any screen opens, and the screens act as
 * that employee.
 */
package com.ixdenix.ags.view.activity.team

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.ags.net.AgsNet
import app.log.QrCodeUtil
import com.ixdenix.ags.R
import com.ixdenix.ags.model.Member
import com.ixdenix.ags.model.Team
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.ixdenix.ags.view.activity.press
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Teams and their members through the team screens, logged in as employees of a company on the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class TeamScreensTest {
    /**
     * JUnit makes a new instance for each test, so every test has its own fixture, and stop ends
     * it afterwards.
     */
    private val fixture = ManageFixture()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = fixture.stop()

    /**
     * Page 1 of up to 20 teams, in the server's order.
     */
    private fun teams(): List<Team> = runBlocking { AgsNet.getTeams(1, 20).first!!.list }

    /**
     * Page 1 of up to 100 members, in the server's order.
     */
    private fun members(groupId: Long): List<Member> = runBlocking { AgsNet.getGroupMembers(groupId, 1, 100).first!!.list }

    /** A company with employees 13800000002..4; the first logs in and leads a new team "North". */
    private fun teamOfLeader(): Long {
        fixture.registerCompany("13800000001", "Farm Co")
        fixture.addEmployee("13800000002", "Li")
        fixture.addEmployee("13800000003", "Wang")
        fixture.addEmployee("13800000004", "Zhao")
        fixture.loginBySms("13800000002")
        assertNull(runBlocking { AgsNet.createGroup("North") })
        // single() passes only while the new team is the company's only team.
        return teams().single().groupId
    }

    /**
     * setup() takes the screen to resumed. The default intent carries no extras.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** The next screen [from] started, which must be [cls]; opened with the intent it was given. */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): Pair<Intent, T> {
        // Only screens started for a result are recorded here, so the press must have used
        // startActivityForResult. The intent is returned along with the screen because
        // returnResult needs it.
        val started = shadowOf(from).nextStartedActivityForResult.intent
        assertEquals(cls.name, started.component!!.className)
        return started to Robolectric.buildActivity(cls, started).setup().get()
    }

    /** Hands [child]'s result back to [parent] as the screen that started it. */
    private fun returnResult(parent: Activity, started: Intent, child: Activity) {
        // The child must already be finishing, having set its result before it finished.
        assertTrue(child.isFinishing)
        // receiveResult finds the request code by matching the started intent, then calls the
        // parent's result handling with the child's code and data.
        shadowOf(parent).receiveResult(started, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    }

    @Test
    fun createsAndRenamesATeam() {
        fixture.registerCompany("13800000001", "Farm Co")
        fixture.addEmployee("13800000002", "Li")
        fixture.loginBySms("13800000002")

        val create = open(CreateTeamActivity::class.java)
        val submit = create.findViewById<Button>(R.id.submit)
        // Submit stays disabled while the name is empty.
        assertTrue(!submit.isEnabled)
        create.findViewById<EditText>(R.id.name).setText("North")
        // The counter shows the typed length over the limit: "North" is 5 of 10.
        assertEquals("5/10", create.findViewById<TextView>(R.id.count).text.toString())
        submit.press()
        // The screen finishes only after the team has been created, so the wait also covers the
        // server call.
        waitFor("the team created") { create.isFinishing }
        val team = teams().single()
        assertEquals("North", team.groupName)
        // The creator's identity on the new team is 0.
        assertEquals(0, team.identity)

        // An edit intent with the extras that the detail's edit button sends, plus the team id.
        // The name field starts out filled with the current name.
        val rename = open(CreateTeamActivity::class.java, Intent(app, CreateTeamActivity::class.java)
            .putExtra("extra_is_team_edit", true).putExtra("extra_group_name", "North").putExtra("extra_group_id", team.groupId))
        val name = rename.findViewById<EditText>(R.id.name)
        assertEquals("North", name.text.toString())
        name.setText("South")
        rename.findViewById<Button>(R.id.submit).press()
        waitFor("the team renamed") { rename.isFinishing }
        // Renaming keeps a single team, now named South.
        assertEquals(listOf("South"), teams().map { it.groupName })
    }

    @Test
    fun addsMembersByPhoneAndFromTheEmployeeList() {
        val groupId = teamOfLeader()
        // The same intent opens the add screen twice, once for each way of adding.
        val addIntent = Intent(app, AddMemberActivity::class.java).putExtra("extra_group_id", groupId)

        val byPhone = open(AddMemberActivity::class.java, addIntent)
        byPhone.findViewById<View>(R.id.llAddByPhone).press()
        val (phoneIntent, phoneScreen) = next(byPhone, MemberPhoneNumActivity::class.java)
        val confirm = phoneScreen.findViewById<Button>(R.id.confirm)
        // A ten-digit number leaves confirm disabled, and the eleven-digit number enables it.
        phoneScreen.findViewById<EditText>(R.id.phone).setText("1380000000")
        assertTrue(!confirm.isEnabled)
        phoneScreen.findViewById<EditText>(R.id.phone).setText("13800000003")
        assertTrue(confirm.isEnabled)
        confirm.press()
        // Handing the phone screen's result back is what lets AddMemberActivity add the number and
        // then finish.
        returnResult(byPhone, phoneIntent, phoneScreen)
        waitFor("the member added by phone") { byPhone.isFinishing }
        // Li is a member as the team's creator, and Wang follows her.
        assertEquals(listOf("Li", "Wang"), members(groupId).map { it.username })

        val fromList = open(AddMemberActivity::class.java, addIntent)
        fromList.findViewById<View>(R.id.llAddByEmployee).press()
        val (listIntent, employees) = next(fromList, EmployeeListActivity::class.java)
        waitFor("the employees not yet in the team") { employees.itemCount == 2 }
        // Zhao's row is found by name rather than by position, because the test does not fix the
        // row order.
        val zhao = employees.items.indexOfFirst { it.username == "Zhao" }
        employees.row(zhao).press()
        // The fab confirms the ticked employee and finishes the list, carrying the choice as its
        // result.
        employees.findViewById<View>(R.id.fab).press()
        returnResult(fromList, listIntent, employees)
        waitFor("the member added from the list") { fromList.isFinishing }
        // Zhao joins after Li and Wang.
        assertEquals(listOf("Li", "Wang", "Zhao"), members(groupId).map { it.username })
    }

    @Test
    fun transfersTheLeaderAndRemovesAMember() {
        val groupId = teamOfLeader()
        // Both phone numbers, joined by a comma, add Wang and Zhao in one call.
        assertNull(runBlocking { AgsNet.addGroupMember(groupId, null, "13800000003,13800000004") })
        val li = members(groupId).first { it.username == "Li" }
        val wang = members(groupId).first { it.username == "Wang" }

        // Opened from the team's detail as TeamInfoActivity opens it.
        fun memberList(): MemberListActivity {
            // The group detail is read again on every call, so the leader id passed to the list
            // reflects any handover made before.
            val detail = runBlocking { AgsNet.getGroupDetail(groupId).first!! }
            return open(MemberListActivity::class.java, Intent(app, MemberListActivity::class.java)
                .putExtra("extra_group_id", groupId).putExtra("extra_group_leader_id", detail.leaderUserId)
                .putExtra("extra_can_add_team_member", true).putExtra("extra_group_admin", detail.hasAuth))
        }

        val list = memberList()
        waitFor("the members") { list.itemCount == 3 }
        // The leader comes first in the list and carries the leader tag.
        assertEquals(li.userId, list.getItem(0).userId)
        assertEquals(View.VISIBLE, list.row(0).findViewById<View>(R.id.leader_tag).visibility)

        list.row(0).press()
        // Li is logged in as the leader, so her own info screen offers the transfer.
        val (infoIntent, info) = next(list, MemberInfoActivity::class.java)
        assertEquals("Li", info.findViewById<TextView>(R.id.username).text.toString())
        val transfer = info.findViewById<View>(R.id.transfer_leader)
        assertEquals(View.VISIBLE, transfer.visibility)
        transfer.press()
        val (pickIntent, pick) = next(info, TransferLeaderActivity::class.java)
        // All three members are offered, including the current leader.
        waitFor("the members to pick from") { pick.itemCount == 3 }
        pick.row(pick.items.indexOfFirst { it.userId == wang.userId }).press()
        pick.findViewById<View>(R.id.fab_confirm).press()
        // Returning the pick makes the info screen send the handover. Its role label then turns to
        // team_member, because Li is no longer the leader.
        returnResult(info, pickIntent, pick)
        waitFor("the leader handed over") { info.findViewById<TextView>(R.id.member_role).text.toString() == app.getString(R.string.team_member) }
        assertEquals(wang.userId, runBlocking { AgsNet.getGroupDetail(groupId).first!!.leaderUserId })
        // The same transfer view, read again, is now GONE.
        assertEquals(View.GONE, transfer.visibility)

        // Pressing back finishes the info screen, and its result goes to the list. Idling the main
        // looper then runs the posted work, so the rows read afterwards reflect the handover.
        info.onBackPressed()
        returnResult(list, infoIntent, info)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val wangRow = list.items.indexOfFirst { it.userId == wang.userId }
        assertEquals(View.VISIBLE, list.row(wangRow).findViewById<View>(R.id.leader_tag).visibility)

        // The new leader removes Zhao.
        fixture.loginBySms("13800000003")
        // Wang, now the leader, opens a new list, so Zhao's info screen offers delete.
        val leaderList = memberList()
        waitFor("the members") { leaderList.itemCount == 3 }
        leaderList.row(leaderList.items.indexOfFirst { it.username == "Zhao" }).press()
        val (_, zhao) = next(leaderList, MemberInfoActivity::class.java)
        val delete = zhao.findViewById<View>(R.id.delete_member)
        assertEquals(View.VISIBLE, delete.visibility)
        delete.press()
        confirmLatestDialog()
        // The info screen finishes once Zhao has been removed, after the dialog was confirmed.
        waitFor("the member removed") { zhao.isFinishing }
        assertEquals(listOf("Li", "Wang"), members(groupId).map { it.username })
    }

    @Test
    fun showsTheTeamQrCode() {
        // The screen is given a name and an id directly, without any team on the server.
        val qr = open(TeamQrcodeActivity::class.java, Intent(app, TeamQrcodeActivity::class.java)
            .putExtra("extra_group_name", "North").putExtra("extra_group_id", 42L))
        assertEquals("North", qr.findViewById<TextView>(R.id.toolbar_title).text.toString())
        // Reads the bitmap the screen set on its image view and copies its pixels row by row into
        // ARGB ints.
        val bitmap = (qr.findViewById<ImageView>(R.id.qrcode).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // ZXing decodes the pixels; if no code is found, decode throws and the test fails.
        val text = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
        assertTrue(text.isNotEmpty())
        // A team's code is not an account's: adding a member from it is refused.
        assertNull(QrCodeUtil.parseAccountResult(text))
    }
}
