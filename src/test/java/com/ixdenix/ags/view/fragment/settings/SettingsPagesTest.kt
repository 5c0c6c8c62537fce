/*
 * Drives the settings pages under Robolectric against a StandInDrone that StandInLink connects
 * before each test and disconnects after it. Most tests set drone parameters first, open one page
 * by class inside PageHost through open(), and poll with waitWithTimers until the page or
 * DroneModel shows those values. They then press buttons, confirm or cancel the latest dialog, and
 * check what reached the drone's params. One test instead walks every panel of SettingActivity's
 * pager. DroneModel and SessionState are shared between tests, so each test's activity is
 * destroyed before the drone link is dropped.
 */
package com.ixdenix.ags.view.fragment.settings

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.ids.SessionState
import app.ids.ViewIds
import app.list.ToolbarActivity
import app.protocol.PairRecord
import app.viewmodel2.DroneModel
import com.ixdenix.ags.R
import com.ixdenix.ags.model.UserInfo
import com.ixdenix.ags.view.activity.SettingActivity
import com.ixdenix.ags.view.activity.StandInLink
import com.ixdenix.ags.view.activity.StandInLink.waitWithTimers
import com.ixdenix.ags.view.activity.press
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInDrone
import java.time.Duration

/** Settings pages against the stand-in drone, each shown in the settings screen's page frame. */
@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {
    /** The settings screen's frame (toolbar and page container) holding one page. */
    class PageHost : ToolbarActivity(R.layout.activity_settings) {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // The class comes from the "page" extra, which open() sets to the fragment's fully
            // qualified name. The fragment needs a no-argument constructor, and a missing extra
            // fails at the !!.
            val page = Class.forName(intent.getStringExtra("page")!!).getDeclaredConstructor().newInstance() as Fragment
            // commitNow attaches the page synchronously, so it is already in R.id.vpContent when
            // setup() returns and its views can be looked up straight away.
            supportFragmentManager.beginTransaction().replace(R.id.vpContent, page).commitNow()
        }
    }

    /**
     * Set in connect() before each test; tests write its params or pid table before opening a
     * page, so the page's first read sees those values.
     */
    private lateinit var drone: StandInDrone
    /**
     * Controller of the page opened by open(), kept so disconnect() can pause, stop and destroy
     * it; it stays null in tests that never call open().
     */
    private var host: org.robolectric.android.controller.ActivityController<PageHost>? = null

    @Before
    fun connect() {
        drone = StandInLink.connect()
    }

    @After
    fun disconnect() {
        // the page observes the shared drone model: let it go before the next test resets it
        host?.pause()?.stop()?.destroy()
        StandInLink.disconnect(drone)
    }

    private fun open(page: Class<out Fragment>): PageHost {
        val intent = android.content.Intent(RuntimeEnvironment.getApplication(), PageHost::class.java).putExtra("page", page.name)
        // setup() takes the activity through create, start, resume and visible; the controller is
        // stored in host for teardown before the activity is returned.
        return Robolectric.buildActivity(PageHost::class.java, intent).setup().also { host = it }.get()
    }

    @Test
    fun everyPageOfTheListOpensAgainstTheDrone() {
        // a technician, who also sees the advanced list
        SessionState.user = UserInfo(1, "tech", "", null, null, null, 1, 0, 0, "JSGG", 1, 0, 0, false, false, false, "", "")
        // Built directly rather than through open(), so it is torn down in the finally block
        // below, not in disconnect().
        val screen = Robolectric.buildActivity(SettingActivity::class.java).setup()
        // the screen asks for the drone's parameters, which each page then shows
        assertTrue(waitWithTimers { DroneModel.paramLiveData.value != null })
        // Simple class names of every page that opened, checked at the end for two pages and used
        // as the failure message.
        val opened = ArrayList<String>()
        try {
            // Two passes: pass 0 walks the list shown first and then presses the advanced list's
            // entry (view id 50); pass 1 walks the advanced list's panels.
            for (list in 0..1) {
                // Lets the pager rebuild for the current list before its adapter is read.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
                val pager = screen.get().findViewById<ViewPager2>(R.id.vpMain)
                for (p in 0 until pager.adapter!!.itemCount) {
                    // Jumping without smooth scroll and then idling binds the panel at position p,
                    // so its view holder can be found; the !! below fails the test if it was not
                    // bound.
                    pager.setCurrentItem(p, false)
                    shadowOf(Looper.getMainLooper()).idle()
                    val panel = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(p)!!.itemView as ViewGroup
                    // every item shown but the advanced list's entry (50)
                    for (item in (0 until panel.childCount).map { panel.getChildAt(it) }.filter { it.isShown && it.id != 50 }) {
                        // Each press should swap the page in R.id.vpContent; 300 ms of looper time
                        // lets the transaction and the page's start-up posts run.
                        item.press()
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
                        val page = screen.get().supportFragmentManager.findFragmentById(R.id.vpContent)!!
                        // The page's class name is the message, so a failure names the page that
                        // did not resume or has no view.
                        assertTrue(page.javaClass.simpleName, page.isResumed && page.view != null)
                        opened += page.javaClass.simpleName
                    }
                }
                // Only after the first pass; the second pass ends the loop without pressing
                // anything.
                if (list == 0) screen.get().findViewById<View>(50).press()
            }
            assertTrue(opened.toString(), "DroneTypeFragment" in opened && "PidFragment" in opened)
        } finally {
            // Tears down the screen and clears the signed-in user even when an assertion failed,
            // because SessionState is shared with other tests.
            screen.pause().stop().destroy()
            SessionState.user = null
        }
    }

    @Test
    fun ecuPageShowsDroneValuesAndWritesAConfirmedChange() {
        // Set before open(), so the page's first read of parameter 74 sees 20.
        drone.params[74] = 20
        val host = open(ECUFragment::class.java)
        // The page's root is taken as the first child of the page container and cast to ListView;
        // the cast fails if that layout changes.
        val list = host.findViewById<View>(R.id.vpContent).let { (it as android.view.ViewGroup).getChildAt(0) as ListView }
        // Looks up the current child on each call; getChildAt counts from the first visible row,
        // so 0 is the top visible row.
        fun row(i: Int): View = list.getChildAt(i)
        // the first idle setting shows the drone's parameter 74
        assertTrue(waitWithTimers { row(0).findViewById<TextView>(ViewIds.tv_value).text.toString() == "20" })

        // plus, then confirm: the drone stores 21 and the page shows it read back
        val rowView = row(0)
        // Plus alone does not write: the drone's value changes only after the confirm button of
        // the dialog this press opens.
        rowView.findViewById<View>(ViewIds.btn_plus).press()
        ShadowDialog.getLatestDialog().findViewById<View>(ViewIds.btn_confirm).press()
        // First the drone side: 20 plus one step reaches 21.
        assertTrue(waitWithTimers { drone.params[74] == 21 })
        // Then the read-back: both DroneModel's parameter cache and the row's text must show 21,
        // not just the pending edit.
        assertTrue(waitWithTimers { DroneModel.paramLiveData.value?.getInt(74) == 21 && row(0).findViewById<TextView>(ViewIds.tv_value).text.toString() == "21" })

        // plus, then cancel: the value goes back and nothing is sent
        row(0).findViewById<View>(ViewIds.btn_plus).press()
        ShadowDialog.getLatestDialog().findViewById<View>(ViewIds.btn_cancel).press()
        assertTrue(waitWithTimers { row(0).findViewById<TextView>(ViewIds.tv_value).text.toString() == "21" })
        // The wait above can pass at once because the row already showed 21, so a fixed 300 ms
        // gives any stray write time to reach the drone before its value is checked.
        Thread.sleep(300)
        assertEquals(21, drone.params[74])
    }

    @Test
    fun pumpPageShowsAndWritesTheFlowCoefficient() {
        // parameter 68 is kept in tenths
        drone.params[68] = 3
        val host = open(PumpFragment::class.java)
        val tuner = host.findViewById<View>(ViewIds.tuner_flow)
        // The tuner shows the raw tenths as a decimal: 3 / 10 = 0.3.
        assertTrue(waitWithTimers { tuner.findViewById<TextView>(ViewIds.centerText).text.toString() == "0.3" })

        // One plus step adds 0.1 to the shown value, which the page writes as the raw count 4;
        // DroneModel's float view of 68 then reads 0.4.
        tuner.findViewById<View>(ViewIds.plusButton).press()
        assertTrue(waitWithTimers { drone.params[68] == 4 })
        assertTrue(waitWithTimers { DroneModel.paramLiveData.value?.getFloat(68) == 0.4f })
        // Checked after the read-back: the tuner's text must still be 0.4.
        assertEquals("0.4", tuner.findViewById<TextView>(ViewIds.centerText).text.toString())
    }

    @Test
    fun versionPageShowsTheDroneVersions() {
        val host = open(VersionFragment::class.java)
        // Only the serial is awaited; once it shows, the product and firmware texts are read
        // without waiting.
        assertTrue(waitWithTimers { host.findViewById<TextView>(R.id.serialText).text.toString() == "SN-STANDIN-000000001" })
        assertEquals("STANDIN", host.findViewById<TextView>(R.id.productText).text.toString().trim('\u0000'))
        assertEquals("1.0", host.findViewById<TextView>(R.id.firmwareText).text.toString().trim('\u0000'))
    }

    @Test
    fun versionPageSeedLabelAsksTheUpgradeHostForTheSeeder() {
        // Port 0 takes a free port, which is read back with port() to build the upgrade host URL.
        val server = stubserver.StubServer(0).apply { start() }
        // Stored through AppConfig before the page opens, so the seed label's check goes to the
        // local server.
        app.config2.AppConfig(RuntimeEnvironment.getApplication()).upgradeHost = "http://127.0.0.1:${server.port()}"
        try {
            val host = open(VersionFragment::class.java)
            assertTrue(waitWithTimers { host.findViewById<TextView>(R.id.serialText).text.toString() == "SN-STANDIN-000000001" })
            // the host has no seeder upgrade: the label's check says so
            host.findViewById<View>(R.id.seedLabel).press()
            // Compared with the app's own string resource, so the check does not depend on the
            // device language.
            assertTrue(waitWithTimers { ShadowToast.getTextOfLatestToast() == host.getString(R.string.noUpgradeMessage) })
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running into
            // later tests.
            server.stop()
        }
    }

    @Test
    fun calibPageLevelCalibrationEndsAndSendsTheRoundedOffset() {
        // the drone's level offset (parameter 9) starts at 0; parameter 4 is the bias the page shows
        drone.params[4] = 3
        val host = open(CalibFragment::class.java)
        // NumberTuner1 exposes getValue() as a float: the raw 3 reads as 3f.
        val bias = host.findViewById<com.ixdenix.ags.view.widget.NumberTuner1>(ViewIds.tuner_param)
        // The test waits for both the calibration table, with offset 9 at 0, and an IMU record
        // before it presses anything.
        assertTrue(waitWithTimers { DroneModel.calibrationData.value?.getInt(9) == 0 && DroneModel.imuInfo.value != null })
        assertTrue(waitWithTimers { bias.getValue() == 3f })

        // calibrate at the target 0: the next table from the drone ends it, refused
        host.findViewById<View>(ViewIds.btn_calibrate).press()
        assertTrue(waitWithTimers { ShadowToast.getTextOfLatestToast() == host.getString(R.string.calib_value_invalid) })
        assertEquals(0, drone.params[9])

        // a target of 7.5, 75 steps of + (0.1), and calibrate: the page sends the offset 7.5, in tenths
        val target = host.findViewById<View>(ViewIds.tuner_calib_value)
        // Each press on the tuner's slider view adds one step of 0.1: 75 × 0.1 = 7.5, which the
        // title must show.
        repeat(75) { target.findViewById<View>(R.id.tunerSlider).press() }
        assertEquals("7.5", target.findViewById<TextView>(R.id.tunerTitle).text.toString())
        host.findViewById<View>(ViewIds.btn_calibrate).press()
        // 7.5 in tenths is 75, the raw value the drone stores.
        assertTrue(waitWithTimers { drone.params[9] == 75 })
        // DroneModel's calibration table then reads back the same 75.
        assertTrue(waitWithTimers { DroneModel.calibrationData.value?.getInt(9) == 75 })
    }

    @Test
    fun seedPageFlowCalibrationShowsTheDronesProgressAndNoTimeoutQuestion() {
        val host = open(NewSeedFragment::class.java)
        // Flow calibration starts only after the confirm on the dialog this button opens.
        host.findViewById<View>(R.id.btnFlowCalib).press()
        ShadowDialog.getLatestDialog().findViewById<View>(ViewIds.btn_confirm).press()
        // the drone reports half of the calibration done (the link hands its records to the drone's listeners)
        DroneModel.activeDroneSession!!.onRecord(PairRecord(50, 100))
        // Text of the loading view in the latest dialog, or null if there is no dialog or it is no
        // longer showing.
        fun shown() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(ViewIds.loading_text)?.text?.toString()
        // The expected text is the progress string formatted with 50, matching the record's 50 of
        // 100.
        val progress = host.getString(R.string.seedCalibProgress, 50)
        assertTrue(waitWithTimers { shown() == progress })
        // past the 2 s timeout: still the progress, and no question
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(progress, shown())
    }

    @Test
    fun othersPageStoresAConfirmedMapProviderWhereTheMapsReadItAndNotACancelledOne() {
        val context = RuntimeEnvironment.getApplication()
        // Starts from "mapbox", so a stored "google" can only come from the confirmed pick.
        app.config2.AppConfig(context).mapProvider = "mapbox"
        val host = open(OthersFragment::class.java)
        val list = (host.findViewById<View>(R.id.vpContent) as android.view.ViewGroup).getChildAt(0) as ListView
        // the map row offers the providers 0, 2, 3, 4: a tap on a segment asks before it stores
        val title = host.getString(R.string.param_special_map)
        // Builds the map row through the adapter and lays it out 800 px wide so the ButtonGroup
        // gets a segment width. It then taps the segment by calling the group's private selectAt,
        // idles, and presses the given button on the dialog that appears.
        fun pick(segment: Int, button: Int) {
            val row = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
                .first { it.findViewById<TextView>(ViewIds.tv_title).text.toString() == title }.apply {
                measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST))
                layout(0, 0, 800, measuredHeight)
            }
            val group = row.findViewById<com.ixdenix.api.widget.ButtonGroup>(ViewIds.button_group)
            // (segment + 0.5) × segmentWidth is the centre of that segment: segment 2 with width w
            // is tapped at 2.5w.
            group.javaClass.getDeclaredMethod("selectAt", Float::class.java, Float::class.java).apply { isAccessible = true }
                .invoke(group, (segment + 0.5f) * group.javaClass.getDeclaredField("segmentWidth").apply { isAccessible = true }.getFloat(group), 1f)
            shadowOf(Looper.getMainLooper()).idle()
            ShadowDialog.getLatestDialog().findViewById<View>(button).press()
        }
        // the third (3, google), confirmed: stored
        pick(2, ViewIds.btn_confirm)
        // A new AppConfig reads back what was stored.
        assertEquals("google", app.config2.AppConfig(context).mapProvider)
        // the fourth (4, google.cn), cancelled: not stored
        pick(3, ViewIds.btn_cancel)
        // Still "google": the cancelled google.cn pick left the stored provider alone.
        assertEquals("google", app.config2.AppConfig(context).mapProvider)
    }

    @Test
    fun othersPageCancelledMotorTypeGoesBackToTheDronesValue() {
        drone.params[94] = 1
        val host = open(OthersFragment::class.java)
        val list = (host.findViewById<View>(R.id.vpContent) as android.view.ViewGroup).getChildAt(0) as ListView
        val title = host.getString(R.string.param_special_motor_type)
        // The motor row is found by title among the adapter's Parameter items; that same Parameter
        // object is then watched for its value.
        val index = (0 until list.adapter.count).first { (list.adapter.getItem(it) as app.ui.param.ParamAdapter.Parameter).title == title }
        val motor = list.adapter.getItem(index) as app.ui.param.ParamAdapter.Parameter
        // Waits for the drone's type 1 to reach the Parameter before any tap.
        assertTrue(waitWithTimers { motor.value == 1f })
        // the first type (0) on the row, then cancel: the row shows the drone's type again
        val row = list.adapter.getView(index, null, list).apply {
            measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST))
            layout(0, 0, 800, measuredHeight)
        }
        val group = row.findViewById<com.ixdenix.api.widget.ButtonGroup>(ViewIds.button_group)
        // A tap at x = 1 px falls in the first segment, type 0.
        group.javaClass.getDeclaredMethod("selectAt", Float::class.java, Float::class.java).apply { isAccessible = true }.invoke(group, 1f, 1f)
        shadowOf(Looper.getMainLooper()).idle()
        ShadowDialog.getLatestDialog().findViewById<View>(ViewIds.btn_cancel).press()
        // Checked right after the cancel, with no waiting: the same Parameter holds the drone's 1
        // again.
        assertEquals(1f, motor.value)
    }

    @Test
    fun agriculturePageShowsTheDronesAbSpeed() {
        // parameter 24 is the ab speed, in tenths; the phone has no stored speed yet
        drone.params[24] = 42
        val host = open(AgricultureFragment::class.java)
        val list = (host.findViewById<View>(R.id.vpContent) as android.view.ViewGroup).getChildAt(0) as ListView
        val title = host.getString(R.string.param_agriculture_ab_speed)
        val index = (0 until list.adapter.count).first { (list.adapter.getItem(it) as app.ui.param.ParamAdapter.Parameter).title == title }
        // Asks the adapter for a new row view on each call, so the text comes from the item's
        // current value.
        fun shown() = list.adapter.getView(index, null, list).findViewById<TextView>(ViewIds.tv_value).text.toString()
        // The message is the row's text as read before waiting; the wait needs both DroneModel's
        // 4.2 and the row's "4.2".
        assertTrue(shown(), waitWithTimers { DroneModel.paramLiveData.value?.getFloat(24) == 4.2f && shown() == "4.2" })
    }

    @Test
    fun calibAdvPageCancelledEditGoesBackToTheDronesValues() {
        // the drone's location type (parameter 66) is 2, and its engine reports a lock time of 1200
        drone.params[66] = 2
        // The satellite record goes straight to the active session's listeners, and idling
        // delivers it before the page opens.
        DroneModel.activeDroneSession!!.onRecord(app.protocol.SatelliteRecord().apply { time = 1200 })
        shadowOf(Looper.getMainLooper()).idle()
        val host = open(CalibAdvFragment::class.java)
        val list = host.findViewById<ListView>(ViewIds.listView)
        // Finds the Parameter whose title matches the given string resource; first() fails if no
        // row has it.
        fun param(title: Int) = (0 until list.adapter.count).map { list.adapter.getItem(it) as app.ui.param.ParamAdapter.Parameter }
            .first { it.title == host.getString(title) }
        val location = param(R.string.paramCalibAdvLocationType)
        assertTrue(waitWithTimers { location.value == 2f })
        // the third battery type (3) on its row, then cancel
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it) === param(R.string.paramCalibAdvBatteryType) }
        val row = list.adapter.getView(index, null, list).apply {
            measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST))
            layout(0, 0, 800, measuredHeight)
        }
        val group = row.findViewById<com.ixdenix.api.widget.ButtonGroup>(ViewIds.button_group)
        // 2.5 × segmentWidth is the centre of the third segment, battery type 3.
        group.javaClass.getDeclaredMethod("selectAt", Float::class.java, Float::class.java).apply { isAccessible = true }
            .invoke(group, 2.5f * group.javaClass.getDeclaredField("segmentWidth").apply { isAccessible = true }.getFloat(group), 1f)
        shadowOf(Looper.getMainLooper()).idle()
        ShadowDialog.getLatestDialog().findViewById<View>(ViewIds.btn_cancel).press()
        // the rows hold the drone's values again: its location type, and its lock time on the (engine only) lock row
        assertEquals(2f, location.value)
        // The battery row reads 1 after the cancel, not the tapped 3.
        assertEquals(1f, param(R.string.paramCalibAdvBatteryType).value)
        val page = host.supportFragmentManager.findFragmentById(R.id.vpContent)!!
        // The page's private params array is read by reflection; its first Parameter is the lock
        // row, which must show the 1200 from the satellite record.
        val rows = CalibAdvFragment::class.java.getDeclaredField("params").apply { isAccessible = true }.get(page) as Array<*>
        assertEquals(1200f, (rows[0] as app.ui.param.ParamAdapter.Parameter).value)
    }

    @Test
    fun pidPageShowsTheDronesValues() {
        // the PID table's rows 1 (roll/pitch base) and 3 (yaw)
        drone.pid[1] = 80
        drone.pid[3] = 150
        val host = open(PidFragment::class.java)
        val list = (host.findViewById<View>(R.id.vpContent) as android.view.ViewGroup).getChildAt(0) as ListView
        // Adapter positions 0 and 1 hold the PID table's rows 1 and 3 set above.
        fun row(i: Int) = list.adapter.getView(i, null, list).findViewById<TextView>(ViewIds.tv_value).text.toString()
        assertTrue(waitWithTimers { row(0) == "80" })
        // Once row 0 shows, row 1 is read without waiting.
        assertEquals("150", row(1))
    }

    @Test
    fun logPageListsThePhonesLogFilesNewestFirst() {
        // The page lists the app's external "log" folder; mkdirs creates it if it is absent.
        val folder = RuntimeEnvironment.getApplication().getExternalFilesDir("log")!!.apply { mkdirs() }
        // Two .dat files with the FC- prefix and one .txt file: the list must end up with only the
        // two .dat files.
        java.io.File(folder, "FC-202401011200.dat").writeText("a")
        java.io.File(folder, "FC-3-202402011200.dat").writeText("b")
        java.io.File(folder, "notes.txt").writeText("c")
        val host = open(LogFragment::class.java)
        val list = host.findViewById<ListView>(ViewIds.A4)
        assertTrue(waitWithTimers { list.adapter.count == 2 })
        // Names show without the .dat extension, and the file with 202402 in its name comes before
        // the one with 202401.
        assertEquals("FC-3-202402011200", list.adapter.getView(0, null, list).findViewById<TextView>(ViewIds.B5).text.toString())
        assertEquals("FC-202401011200", list.adapter.getView(1, null, list).findViewById<TextView>(ViewIds.B5).text.toString())
    }

    @Test
    fun controllerPageChoosingUsbStoresItAndOpensTheUsbLink() {
        val context = RuntimeEnvironment.getApplication()
        // Starts from "bt", so a stored "usb" can only come from the tap.
        app.config2.ConnectionConfig(context).setConnectionType("bt")
        // a phone's controller: the link manager that opens Bluetooth or USB
        DroneModel.disconnectController()
        // Replaces DroneModel's controller with a new ControllerManager built over DroneModel.
        DroneModel.controller = app.device.ControllerManager(DroneModel)
        // a post connect() emptied still ran and left LiveData's "not set" marker as a value: mark it never set
        shadowOf(Looper.getMainLooper()).idle()
        // Reflection on LiveData's private mData and mVersion: each LiveData field of DroneModel
        // and RtkSourceManager whose data is a bare Any gets version -1, so its observers treat it
        // as never set.
        val data = androidx.lifecycle.LiveData::class.java.getDeclaredField("mData").apply { isAccessible = true }
        val version = androidx.lifecycle.LiveData::class.java.getDeclaredField("mVersion").apply { isAccessible = true }
        for (holder in listOf<Any>(DroneModel, app.viewmodel2.RtkSourceManager)) for (f in holder.javaClass.declaredFields) {
            f.isAccessible = true
            (f.get(holder) as? androidx.lifecycle.LiveData<*>)?.let { if (data.get(it)?.javaClass == Any::class.java) version.setInt(it, -1) }
        }
        val host = open(PhoneControllerFragment::class.java)
        val group = host.findViewById<com.ixdenix.api.widget.ButtonGroup>(R.id.mode_group)
        // A positive segment width shows the group has been laid out, so a tap position can be
        // computed from it.
        val width = group.javaClass.getDeclaredField("segmentWidth").apply { isAccessible = true }.getFloat(group)
        assertTrue(width > 0)
        // a tap on the second segment (USB)
        group.javaClass.getDeclaredMethod("selectAt", Float::class.java, Float::class.java).apply { isAccessible = true }
            .invoke(group, 1.5f * width, 1f)
        // Idling runs the group's selection handling after the tap at 1.5 × width, the centre of
        // the second segment.
        shadowOf(Looper.getMainLooper()).idle()
        // the next start opens USB, and the controller's link is the USB poller now
        assertEquals("usb", app.config2.ConnectionConfig(context).connectionType())
        // ControllerManager's private connection field is read by reflection and must be an
        // app.connection.Poller.
        val link = app.device.ControllerManager::class.java.getDeclaredField("connection").apply { isAccessible = true }.get(DroneModel.controller)
        assertTrue(link is app.connection.Poller)
        // The Bluetooth panel is hidden once USB is chosen.
        assertEquals(View.GONE, host.findViewById<View>(R.id.btPanel).visibility)
    }
}
