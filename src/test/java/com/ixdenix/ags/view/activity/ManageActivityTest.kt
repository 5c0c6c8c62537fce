/*
 * Checks which tiles ManageActivity shows for a company owner, a service provider, an employee
 * without rights, and no signed-in user. ManageFixture creates the accounts and signs them in.
 * SessionState.user changes between steps, and each open builds a new activity, so the tiles
 * reflect the user at that moment. Tiles are read as the visible TextViews in each row of
 * menuContainer.
 */
package com.ixdenix.ags.view.activity

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.ids.SessionState
import com.ixdenix.ags.R
import com.ixdenix.ags.model.UserInfo
import com.ixdenix.ags.view.activity.team.ManageFixture
import com.ixdenix.ags.view.activity.team.TeamManageActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The manage menu shows the tiles the signed-in account's rights allow. */
@RunWith(RobolectricTestRunner::class)
class ManageActivityTest {
    private val fixture = ManageFixture()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = fixture.stop()

    private fun open(): ManageActivity =
        Robolectric.buildActivity(ManageActivity::class.java, Intent(app, ManageActivity::class.java)).setup().get()

    /**
     * Flattens row by row, then child by child, so list indexes follow on-screen order. Hidden
     * tiles are dropped, so an index counts only the tiles a user can see.
     */
    private fun tiles(manage: ManageActivity): List<TextView> {
        val rows = manage.findViewById<LinearLayout>(R.id.menuContainer)
        return (0 until rows.childCount).flatMap { r ->
            val row = rows.getChildAt(r) as ViewGroup
            (0 until row.childCount).map { row.getChildAt(it) as TextView }
        }.filter { it.visibility == View.VISIBLE }
    }

    private fun titles(manage: ManageActivity) = tiles(manage).map { it.text.toString() }

    /**
     * Resolves the expected titles from string resources rather than fixed text.
     */
    private fun names(vararg ids: Int) = ids.map { app.getString(it) }

    /**
     * Copies the user and keeps its ids and tokens. It sets one field to a fixed code and three
     * flags to false, false and true, and the test treats the result as a service provider.
     */
    private fun UserInfo.asServiceProvider() = UserInfo(userId, userName, userHeadUrl, userPhone, email, concatPhone, accountId,
        accountType, userType, "CYGL", hasPwd, personStatus, teamType, false, false, true, token, refreshToken)

    @Test
    fun showsTheTilesOfEachAccountType() {
        // The company's own account: every right, a top account (its teams are not managed here).
        val owner = fixture.registerCompany("13800000001", "Farm Co")
        // owner is kept so the service-provider user below can be derived from it.
        assertEquals(names(R.string.titleDevice, R.string.titleEmployee, R.string.titleBlocks, R.string.titleWork, R.string.titleTftz), titles(open()))

        // A service provider with the employee right also gets teams and tasks.
        SessionState.user = owner.asServiceProvider()
        // Compared with the owner, this adds the team tile after device and the task tile after
        // work.
        assertEquals(names(R.string.titleDevice, R.string.titleTeam, R.string.titleEmployee, R.string.titleBlocks, R.string.titleWork,
            R.string.titleTask, R.string.titleTftz), titles(open()))

        // An employee without rights: teams, no employees.
        fixture.addEmployee("13800000002", "Li")
        // After this, the session user is the employee, which the next open reflects.
        fixture.loginBySms("13800000002")
        val manage = open()
        assertEquals(names(R.string.titleDevice, R.string.titleTeam, R.string.titleBlocks, R.string.titleWork, R.string.titleTftz), titles(manage))
        // Index 1 is the team tile in the visible list asserted just above.
        tiles(manage)[1].press()
        assertEquals(TeamManageActivity::class.java.name, shadowOf(manage).nextStartedActivity.component!!.className)

        // Signed out: no tiles.
        SessionState.user = null
        // With no user, every tile is hidden and the filtered list is empty.
        assertEquals(emptyList<String>(), titles(open()))
    }
}
