package com.ixdenix.ags.view.activity.blocks

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ags.net.AgsNet
import app.farm.PlanStore
import app.ids.SessionState
import com.google.gson.Gson
import com.ixdenix.ags.R
import com.ixdenix.ags.model.AddUserInfo
import com.ixdenix.ags.model.Block
import com.ixdenix.ags.view.activity.StandInCloud
import com.ixdenix.ags.view.activity.StandInCloud.Companion.waitFor
import com.ixdenix.ags.view.activity.press
import com.ixdenix.ags.view.activity.work.FieldWorkSeed
import com.ixdenix.ags.view.activity.work.FieldWorkSeed.Companion.clickRow
import com.ixdenix.ags.view.activity.work.FieldWorkSeed.Companion.waitForRows
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The field list (manage menu's fields tile) and a field's info screen, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class BlockScreensTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own server
     * here.
     */
    private val cloud = StandInCloud("13800000151")
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        cloud.stop()
        SessionState.user = null
        SessionState.networkAvailable = false
        AgsNet.saveUserInfo(null)
    }

    /**
     * The seed's two fields fill the list and the count label. Searching "South" through the
     * keyboard's search action narrows the list to one row, and tapping that row starts
     * BlockInfoActivity with the field's id as a long extra.
     */
    @Test
    fun listsAndSearchesFieldsAndOpensOne() {
        val seed = FieldWorkSeed()
        val screen = Robolectric.buildActivity(BlocksActivity::class.java, Intent(app, BlocksActivity::class.java)).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.list)
        // The list loads asynchronously, so this blocks until both seeded rows are in the adapter.
        waitForRows(list, 2)
        assertEquals("Fields: 2", screen.findViewById<TextView>(R.id.block_count).text.toString())

        val search = screen.findViewById<EditText>(R.id.search_input)
        search.setText("South")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // A count of 1 alone is not enough: the wait also needs a bound view holder at position 0
        // whose name reads "South field", so the filtered data is actually shown.
        assertTrue(waitFor { list.adapter?.itemCount == 1 && list.findViewHolderForAdapterPosition(0) != null
            && list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.block_name).text.toString() == "South field" })

        clickRow(list, 0)
        // The row starts the info screen for a result, so the intent is read from the for-result
        // queue rather than the plain started-activity queue used for sharing.
        val opened = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(BlockInfoActivity::class.java.name, opened.component!!.className)
        assertEquals(seed.south, opened.getLongExtra("blockId", 0))
    }

    /** The laid-out row showing [name] (a rebound list is laid out again first). */
    private fun row(list: RecyclerView, name: String): View {
        // Polls in 20 ms steps of the paused main looper so layout passes run after a rebind. It
        // passes only once every adapter position has a view holder, which needs all rows to fit
        // on screen.
        assertTrue(waitFor {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            (0 until list.adapter!!.itemCount).all { list.findViewHolderForAdapterPosition(it) != null }
        })
        // first throws if no laid-out row carries the name, which fails the test at this point.
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { it.findViewById<TextView>(R.id.block_name).text.toString() == name }
    }

    /**
     * North exists only on the server, so its row offers the download. After syncing it, south is
     * shared through BlockShareActivity and then deleted, and deleting north is refused.
     */
    @Test
    fun listSyncsSharesAndDeletesSelectedFields() {
        val seed = FieldWorkSeed()
        // The handset has no copy of the north field: its row offers the download (sync).
        PlanStore.deleteBlock(seed.north)
        val screen = Robolectric.buildActivity(BlocksActivity::class.java, Intent(app, BlocksActivity::class.java)).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.list)
        waitForRows(list, 2)
        row(list, "North field").findViewById<View>(R.id.download).press()
        // A non-empty update-time result shows that the north field is back in the local
        // PlanStore.
        assertTrue(waitFor { PlanStore.queryUpdateTimes(listOf(seed.north)).isNotEmpty() })

        // A long press enters edit mode; the ticked fields are shared or deleted.
        row(list, "South field").performLongClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.edit_bar).visibility)
        // The row is looked up again after the long press, so the tick goes to the view now bound
        // to South field.
        row(list, "South field").findViewById<CheckBox>(R.id.block_check).press()
        screen.findViewById<View>(R.id.block_share).press()
        val share = shadowOf(screen).nextStartedActivity
        assertEquals(BlockShareActivity::class.java.name, share.component!!.className)
        // Here the id travels as a string, unlike the long extra the info screen receives.
        assertEquals("${seed.south}", share.getStringExtra("blockId"))
        // Shared with an employee by the number typed; the screen sends it with its country code.
        runBlocking { assertNull(AgsNet.addUserInfo(AddUserInfo("13900000152", "Zhou", 1, 3))) }
        val sharing = Robolectric.buildActivity(BlockShareActivity::class.java, share).setup().get()
        sharing.findViewById<EditText>(R.id.phone).setText("13900000152")
        // Cleared so that the wait below can only see this share's toast.
        ShadowToast.reset()
        sharing.findViewById<View>(R.id.shareButton).press()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() != null })
        assertEquals(app.getString(R.string.shared), ShadowToast.getTextOfLatestToast())

        screen.findViewById<View>(R.id.block_delete).press()
        // South is still ticked from the share step, so this delete removes it.
        confirmDialog()
        assertTrue(waitFor { list.adapter?.itemCount == 1 })
        // The second value of getBlock's pair is expected to be non-null once the field is gone
        // from the server, and null while it exists, as the north check below shows.
        assertNotNull(runBlocking { AgsNet.getBlock(seed.south) }.second)

        // The task's field: the server's "599" answer is shown and the field stays.
        row(list, "North field").findViewById<CheckBox>(R.id.block_check).press()
        screen.findViewById<View>(R.id.block_delete).press()
        confirmDialog()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.block_delete_failed) })
        assertEquals(1, list.adapter?.itemCount)
        assertNull(runBlocking { AgsNet.getBlock(seed.north) }.second)
    }

    /**
     * Returns null unless the latest dialog is still showing, so text from a dismissed dialog is
     * never read.
     */
    private fun dialogText() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        ?.findViewById<TextView>(R.id.tv_content)?.text?.toString()

    /**
     * Presses confirm on the most recent dialog whether or not it is showing, so callers must have
     * just opened the dialog they mean.
     */
    private fun confirmDialog() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).press()

    private fun openInfo(blockId: Long): Activity {
        val screen = Robolectric.buildActivity(BlockInfoActivity::class.java,
            Intent(app, BlockInfoActivity::class.java).putExtra("blockId", blockId)).setup().get()
        // The info screen fills in the name asynchronously, and a non-empty name marks it as
        // loaded.
        assertTrue(waitFor { screen.findViewById<TextView>(R.id.block_name).text.isNotEmpty() })
        return screen
    }

    /**
     * South goes after one confirmation, and the screen finishes with result type "delete" and its
     * id as a string. North brings up a second dialog and is removed only after that dialog is
     * confirmed, which also leaves its task with no fields.
     */
    @Test
    fun fieldInfoDeletesAFieldAndForcesTheDeleteOfOneInUse() {
        val seed = FieldWorkSeed()

        // A field no task holds goes at the first confirmation.
        val south = openInfo(seed.south)
        assertEquals("South field", south.findViewById<TextView>(R.id.block_name).text.toString())
        assertEquals("Wang", south.findViewById<TextView>(R.id.farmer_name).text.toString())
        assertEquals(View.VISIBLE, south.findViewById<View>(R.id.delete_block).visibility)
        south.findViewById<View>(R.id.delete_block).press()
        assertEquals(app.getString(R.string.text_dialog_delete_block), dialogText())
        confirmDialog()
        assertTrue(waitFor { south.isFinishing })
        assertEquals("delete", shadowOf(south).resultIntent.getStringExtra("type"))
        assertEquals("${seed.south}", shadowOf(south).resultIntent.getStringExtra("blockId"))
        assertNotNull(runBlocking { AgsNet.getBlock(seed.south) }.second)

        // The task's field: the server answers "599" and the screen asks again before forcing the delete.
        val north = openInfo(seed.north)
        north.findViewById<View>(R.id.delete_block).press()
        // Kept for an identity check, so the wait below passes only on a new dialog and not on the
        // first one still recorded as latest.
        val first = ShadowDialog.getLatestDialog()
        confirmDialog()
        assertTrue(waitFor { ShadowDialog.getLatestDialog() !== first && dialogText() != null })
        assertEquals(app.getString(R.string.force_delete_block_text), dialogText())
        // Between the two confirmations, the north field still exists on the server.
        assertNull(runBlocking { AgsNet.getBlock(seed.north) }.second)
        confirmDialog()
        assertTrue(waitFor { north.isFinishing })
        assertEquals("delete", shadowOf(north).resultIntent.getStringExtra("type"))
        assertEquals("${seed.north}", shadowOf(north).resultIntent.getStringExtra("blockId"))
        assertNotNull(runBlocking { AgsNet.getBlock(seed.north) }.second)
        // Forcing the delete also drops the field from the seed task's block list.
        assertEquals(0, runBlocking { AgsNet.getBlockList(seed.taskId) }.first!!.blocks.size)
    }

    /**
     * Copying uploads a new field named in the dialog. Edit and slice still launch with the
     * original field's name, id and owner, serialized as JSON.
     */
    @Test
    fun fieldInfoCopyLeavesTheShownFieldToEditAndSlice() {
        val seed = FieldWorkSeed()
        // Online, so the copy is uploaded to the server.
        SessionState.networkAvailable = true
        val south = openInfo(seed.south)
        // The owner is read from the server beforehand so the launch extras can be compared with
        // it.
        val owner = runBlocking { AgsNet.getBlock(seed.south) }.first!!.userId

        // The copy is named in the dialog and uploaded as a new field.
        south.findViewById<View>(R.id.copy_block).press()
        val dialog = ShadowDialog.getLatestDialog()
        (dialog.findViewById<ViewGroup>(R.id.layout_inputs).getChildAt(0) as EditText).setText("South copy")
        ShadowToast.reset()
        confirmDialog()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.block_copied) })
        // names.toString() serves as the failure message, listing what the server holds when the
        // copy is missing.
        val names = runBlocking { AgsNet.getBlocks(1, 20, null, null, null, null) }.first!!.list.map { it.blockName }
        assertTrue(names.toString(), "South copy" in names)

        // Edit and slice still get the field the screen shows.
        for (action in listOf(R.id.edit_block, R.id.slice_block)) {
            south.findViewById<View>(action).press()
            // Each press starts the next activity with the field as JSON under "block", and Gson
            // turns it back into a Block.
            val block = Gson().fromJson(shadowOf(south).nextStartedActivity.getStringExtra("block"), Block::class.java)
            assertEquals("South field", block.blockName)
            assertEquals(seed.south, block.blockId)
            assertEquals(owner, block.userId)
        }
    }
}
