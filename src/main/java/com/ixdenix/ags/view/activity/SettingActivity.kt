/*
 * Shows a paged grid of setting tiles and swaps the fragment for the tapped tile into a content
 * container. There are two tile lists: a main list and an advanced list whose ids are above 50,
 * and the main tile with id 50 opens the advanced one. The ViewModel keeps the selected id, and
 * the current mode is derived from it, while AppConfig keeps the last id chosen in each mode.
 * Drone LiveData observers switch tiles on or off and then call refreshItems, which rebuilds the
 * adapter from the enabled tiles only. After a 200 ms delay, refreshItems scrolls the pager and
 * may load a fallback page.
 */
package com.ixdenix.ags.view.activity

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.ixdenix.ags.R
import app.ids.SessionState
import app.list.ToolbarActivity
import com.ixdenix.ags.view.dialog.MessageDialog
import com.ixdenix.ags.view.fragment.settings.AgricultureFragment
import com.ixdenix.ags.view.fragment.settings.AlgorithmFragment
import com.ixdenix.ags.view.fragment.settings.BatteryFragment
import com.ixdenix.ags.view.fragment.settings.CalibAdvFragment
import com.ixdenix.ags.view.fragment.settings.CalibFragment
import com.ixdenix.ags.view.fragment.settings.CanFragment
import com.ixdenix.ags.view.fragment.settings.ChannelFragment
import com.ixdenix.ags.view.fragment.settings.DebugFragment
import com.ixdenix.ags.view.fragment.settings.DroneTypeFragment
import com.ixdenix.ags.view.fragment.settings.ECUFragment
import com.ixdenix.ags.view.fragment.settings.EFTListFragment
import com.ixdenix.ags.view.fragment.settings.EngineFragment
import com.ixdenix.ags.view.fragment.settings.FlyFragment
import com.ixdenix.ags.view.fragment.settings.InstallFragment
import com.ixdenix.ags.view.fragment.settings.InternalFragment
import com.ixdenix.ags.view.fragment.settings.LogFragment
import com.ixdenix.ags.view.fragment.settings.ModelFragment
import com.ixdenix.ags.view.fragment.settings.Motor3Fragment
import com.ixdenix.ags.view.fragment.settings.MotorFragment
import com.ixdenix.ags.view.fragment.settings.NewDeviceListFragment
import com.ixdenix.ags.view.fragment.settings.NewFlowFragment
import com.ixdenix.ags.view.fragment.settings.NewSeedFragment
import com.ixdenix.ags.view.fragment.settings.OthersFragment
import com.ixdenix.ags.view.fragment.settings.PhoneControllerFragment
import com.ixdenix.ags.view.fragment.settings.PidFragment
import com.ixdenix.ags.view.fragment.settings.PumpFragment
import com.ixdenix.ags.view.fragment.settings.RcControllerFragment
import com.ixdenix.ags.view.fragment.settings.RtkStationFragment
import com.ixdenix.ags.view.fragment.settings.SeedEFTFragment
import com.ixdenix.ags.view.fragment.settings.SeedFragment
import com.ixdenix.ags.view.fragment.settings.SeedQIFragment
import com.ixdenix.ags.view.fragment.settings.SeedTYIFragment
import com.ixdenix.ags.view.fragment.settings.SimulatorFragment
import com.ixdenix.ags.view.fragment.settings.VersionFragment
import com.ixdenix.api.widget.SimpleIndicator
import app.config2.AppConfig
import app.device.DeviceFeatures
import app.viewmodel2.DroneModel
import app.log.SortieState
import app.format.ContextUtils

/**
 * The layout comes from the ToolbarActivity constructor argument, and this class adds the pager,
 * the indicator and the fragment container logic.
 */
class  SettingActivity: ToolbarActivity(R.layout.activity_settings) {

    private lateinit var config: AppConfig

    /**
     * Set to 1 once ECU data has been seen and not reset to 0 here; it decides whether the ECU
     * tile (id 109) is enabled.
     */
    private var stateFlag: Int = 0
    /**
     * Comes from the "opensim" extra through openSimStub and is one of the three conditions for
     * the simulator tile at index 20.
     */
    private var openSim: Boolean = true

    private lateinit var adapter: PanelAdapter

    /**
     * Last power.brkCount handled; because it starts at 0, the power observer only reacts when the
     * count changes.
     */
    private var currentStatus: Int = 0

    /**
     * Seed type that chooses which fragment tile id 4 opens; it goes back to -1 when seeder
     * updates stop.
     */
    private var pageIndex: Int = -1
    /**
     * Becomes true once package data exists, which makes tile id 2 open Motor3Fragment; nothing
     * shown sets it back to false.
     */
    private var isMotor3Enabled: Boolean = false
    /**
     * Number of tiles per pager page: 4 in landscape, 5 in portrait. PanelAdapter reads it, so it
     * must be set before pages are bound.
     */
    private var columnCount = 4

    private var simMode = false
    /**
     * Time of the last seeder update; 0 means no update yet or that the 5-second timeout has
     * already fired.
     */
    private var lastUpdateTime = 0L
    private var lastResumeTime = System.currentTimeMillis()
    private var autoSwitching = false
    /**
     * One-shot latches, so the seed and device observers enable tiles 6 and 9 only once each.
     */
    private var sixthItemLoaded = false
    private var ninthItemLoaded = false
    private var lastRoute= -1
    /**
     * Read when enabling the engine-check tile at index 18.
     */
    var isActive = true
        private set

    /**
     * Main-mode tiles. The observers reach entries by list index, and each index here equals the
     * item id, so the order must be kept. The fourth argument is the initial enabled flag, and
     * false entries stay hidden until an observer enables them.
     */
    val allItems = listOf(
        SettingItem(R.drawable.ic_setting_rc, R.string.setting_rc, 0),
        SettingItem(R.drawable.ic_setting_channel, R.string.setting_channel, 1),
        SettingItem(R.drawable.ic_setting_motor, R.string.setting_motor, 2),
        SettingItem(R.drawable.ic_setting_other, R.string.setting_others, 3),
        SettingItem(R.drawable.ic_setting_eft, R.string.setting_eft, 4, false),
        SettingItem(R.drawable.ic_setting_eft, R.string.setting_eft, 5, false),
        SettingItem(R.drawable.ic_setting_eft, R.string.setting_eft, 6, false),
        SettingItem(R.drawable.ic_setting_debug, R.string.setting_debug, 7),
        SettingItem(R.drawable.ic_setting_engine, R.string.setting_engine, 8, false),
        SettingItem(R.drawable.ic_setting_engine, R.string.setting_package, 9, false),
        SettingItem(R.drawable.ic_setting_fly, R.string.setting_fly, 10),
        SettingItem(R.drawable.ic_setting_calib, R.string.setting_calib, 11),
        SettingItem(R.drawable.ic_setting_rtk_my, R.string.setting_rtk, 12),
        SettingItem(R.drawable.ic_setting_log, R.string.setting_log, 13),
        SettingItem(R.drawable.ic_setting_flow, R.string.setting_flow, 14),
        SettingItem(R.drawable.ic_setting_user, R.string.setting_user, 15),
        SettingItem(R.drawable.ic_setting_pump, R.string.setting_pump, 16, false),
        SettingItem(R.drawable.ic_setting_voltage, R.string.setting_battery, 17, false),
        SettingItem(R.drawable.ic_setting_time, R.string.setting_engine_check, 18, false),
        SettingItem(R.drawable.ic_setting_engine, R.string.setting_drone_type, 19, SessionState.isSpea()),
        SettingItem(R.drawable.ic_setting_calib, R.string.setting_simulator, 20, false),
        SettingItem(R.drawable.ic_setting_calib, R.string.setting_system_sever, 21, false),
        SettingItem(R.drawable.selector_setting_qita, R.string.setting_internal, 22),
        SettingItem(R.drawable.ic_setting_more, R.string.advanced, 50)
    )

    /**
     * Advanced-mode tiles. All ids are above 50, which isAdvanced and findSelection rely on. The
     * ECU tile is found by id 109 rather than by index.
     */
    private val extraItems = listOf(
        SettingItem(R.drawable.ic_setting_engine, R.string.setting_model, 100),
        SettingItem(R.drawable.selector_setting_zhuayang, R.string.setting_algorithm, 101),
        SettingItem(R.drawable.selector_setting_show_data, R.string.setting_install, 102),
        SettingItem(R.drawable.selector_setting_pid, R.string.setting_pid, 103),
        SettingItem(R.drawable.selector_setting_type, R.string.setting_drone_type, 104, !SessionState.isSpea()),
        SettingItem(R.drawable.ic_setting_calib, R.string.setting_calib, 105),
        SettingItem(R.drawable.ic_setting_fly, R.string.setting_fly, 106, false),
        SettingItem(R.drawable.ic_setting_calib, R.string.setting_calib, 107, false),
        SettingItem(R.drawable.ic_setting_pump, R.string.setting_pump, 108, false),
        SettingItem(R.drawable.selector_setting_ecu, R.string.setting_ecu, 109, SessionState.isSpea()),
        SettingItem(R.drawable.selector_setting_qita, R.string.setting_internal, 110)
    )


    /**
     * Obtained through ViewModelProvider, so the selected id outlives configuration changes such
     * as rotation.
     */
    private lateinit var vm: SettingViewModel

    /**
     * Becomes true on the first version emission, so the simulator tile is evaluated only once per
     * activity instance.
     */
    private var simRequestPending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Keeps the display awake for as long as this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onCreate(savedInstanceState)
        simMode = intent.getBooleanExtra("sim", false)
        openSimStub(intent.getBooleanExtra("opensim", false))

        findViewById<TextView>(R.id.textViewTitle).setText(R.string.title_activity_settings)

        val user = SessionState.user
        // The advanced entry (id 50) is the last tile of allItems; it is disabled when no user is
        // logged in or the user lacks the advanced-tuning permission.
        if (user == null || user.canTuneAdvParam() == false) {
            allItems.last().setEnabled(false)
        }

        // Reads current values synchronously, so the first refresh already reflects package and
        // ECU data that arrived earlier.
        DroneModel.getPackageLiveData().value?.let {
            isMotor3Enabled = true
        }
        if (DroneModel.getEcuLiveData().value != null) {
            stateFlag = 1
        }

        // This only flips the ECU tile flag without refreshing, so it can run before the adapter
        // and ViewModel exist.
        setInterfaceItemEnabled(stateFlag == 1)
        // Must run before PanelAdapter is created, because pages are built and sliced by
        // columnCount.
        columnCount = if (ContextUtils.isLandscape(this)) 4 else 5
        config = AppConfig(this)
        adapter = PanelAdapter(this)

        // Both callbacks drive the indicator; onPageScrolled gives fractional progress, for
        // example page 1 dragged halfway gives 1.5.
        findViewById<ViewPager2>(R.id.vpMain).apply {
            adapter = this@SettingActivity.adapter
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    this@SettingActivity.findViewById<SimpleIndicator>(R.id.vIndicator).setProgress(position.toFloat())
                }
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                    this@SettingActivity.findViewById<SimpleIndicator>(R.id.vIndicator)
                        .setProgress(position + positionOffset)
                }
            })
        }

        vm = ViewModelProvider(this).get(SettingViewModel::class.java)
        // setCanItemEnabled calls refreshItems, which needs both adapter and vm, so this line must
        // come after both are assigned.
        setCanItemEnabled(config.getOpenCan() == 1)

        // Each seeder update records the seed type and stamps lastUpdateTime, which the power
        // observer uses for its 5-second timeout.
        DroneModel.getSeederLiveData().observe(this) { seeder ->
            handleSelection(seeder.type)
            lastUpdateTime = System.currentTimeMillis()
        }

        // Non-null data from any of these three seed sources enables tile 6, and the latch stops
        // later emissions from redrawing again.
        DroneModel.seedStatusLiveData.observe(this) { seedStatus ->
            seedStatus?.let {
                loadSixthItemOnce()
            }
        }

        DroneModel.getSeedDataLiveData().observe(this) { seedData ->
            seedData?.let {
                loadSixthItemOnce()
            }
        }

        DroneModel.getSeedConfigLiveData().observe(this) { seedConfig ->
            seedConfig?.let {
                loadSixthItemOnce()
            }
        }

        // Device status, data or config enables tile 9 the same one-shot way.
        DroneModel.getDeviceStatusLiveData().observe(this) { deviceStatus ->
            deviceStatus?.let {
                loadNinthItemOnce()
            }
        }

        DroneModel.getDeviceDataLiveData().observe(this) { deviceData ->
            deviceData?.let {
                loadNinthItemOnce()
            }
        }

        DroneModel.getDeviceConfigLiveData().observe(this) { deviceConfig ->
            deviceConfig?.let {
                loadNinthItemOnce()
            }
        }

        // Restores the mode from the retained selection (ids above 50 mean advanced). It loads a
        // fragment only when nothing has been selected yet.
        switchMode(vm.isAdvanced(), vm.getSelected() < 0)
        // Power updates act as a clock for the seeder. For example, lastUpdateTime 10000 and a
        // power update at 15500 give 5500 > 5000, so tile 4 is disabled and pageIndex is cleared.
        DroneModel.getPowerLiveData().observe(this) { power ->

            if (lastUpdateTime != 0.toLong()) {
                lastResumeTime = System.currentTimeMillis()
                if (lastResumeTime - lastUpdateTime > 5000L) {
                    autoSwitching = false
                    pageIndex = -1
                    lastUpdateTime = 0L
                    allItems[4].setEnabled(false)
                    if (!vm.isAdvanced()) {
                        refreshItems(vm.getSelected(), enabledItems(allItems))
                    }
                }
            }

            // Only a change in brkCount updates the tiles. A value of 1 enables battery (17), 2
            // enables engine check (18), and any other value disables both.
            if (currentStatus != power.brkCount) {
                currentStatus = power.brkCount
                allItems[17].setEnabled(power.brkCount == 1)
                allItems[18].setEnabled(power.brkCount == 2 && isActive)
                if (!vm.isAdvanced()) {
                    refreshItems(vm.getSelected(), enabledItems(allItems))
                }
            }
        }

        // Any package emission turns on the Motor3 variant; it takes effect the next time tile id
        // 2 is opened.
        DroneModel.getPackageLiveData().observe(this) {
            isMotor3Enabled = true
        }

        // A non-null ECU value enables the ECU tile in the advanced list through refreshSimState.
        DroneModel.getEcuLiveData().observe(this) {
            it?.let {
                stateFlag = 1
                refreshSimState(stateFlag == 1)
            }
        }

        // Builds a one-time notice listing firmware parts older than the latest known ones.
        // New-version firmware compares patch and year; other firmware compares patch and revision
        // % 1000000, which keeps the lowest six decimal digits, for example 2001234567 becomes
        // 234567.
        DroneModel.getVersionLiveData().observe(this) { version ->
            if (SessionState.firmwareNoticeShown == false) {
                val upgradeText = if (version.isNewVersion()) {
                    var text = ""
                    if (SessionState.latestV9FmuFirmware > version.patch) {
                        text += getString(R.string.upgrade_page)
                    }
                    if (SessionState.latestV9PmuFirmware > version.year) {
                        text += getString(R.string.upgrade_index)
                    }
                    text
                } else {
                    var text = ""
                    if (SessionState.latestFcuFirmware > version.patch) {
                        text += getString(R.string.upgrade_page)
                    }
                    if (SessionState.latestImuFirmware > version.revision % 1000000) {
                        text += getString(R.string.upgrade_ui)
                    }
                    text
                }

                // The shown flag is set only when something is out of date, so a later emission
                // can still raise the dialog.
                if (!upgradeText.isBlank()) {
                    val message = getString(R.string.goto_version, upgradeText)
                    MessageDialog(this, message, true).show()
                    SessionState.firmwareNoticeShown = true
                }
            }


            // The simulator tile needs new-version firmware, the "sim" extra and the "opensim"
            // extra; it is decided only on the first emission.
            if (!simRequestPending) {
                simRequestPending = true
                allItems[20].setEnabled(version.isNewVersion() && simMode && openSim)
                if (!vm.isAdvanced()) {
                    refreshItems(vm.getSelected(), enabledItems(allItems))
                }
            }
        }

        // Keeps SortieState in step with sortie events; a combat stage also enables tile 6 once.
        DroneModel.getSortieLiveData().observe(this) { event ->

            SortieState.updateFromData(event)
            lastRoute = SortieState.getDroneType()

            if(SortieState.isCombatStage()) {
                loadSixthItemOnce()
            }

        }

        // Updates the seed type used the next time tile id 4 is opened, without redrawing.
        DroneModel.getSeedTypeLiveData().observe(this) {
            pageIndex = it.type
        }


        // Starts telemetry and asks for version info; the responses arrive through the observers
        // registered above.
        DroneModel.getActiveDroneSession()?.startTelemetry()
        DroneModel.getActiveDroneSession()?.requestVersionInfo()
    }

    /**
     * Always records the seed type. On the first call (tile 4 still disabled), it enables tile 4
     * and hides tiles 5 and 6. Later calls return early and change only pageIndex. Because the
     * latch may already be set, tile 6 is not re-enabled by seed data after this.
     */
    private fun handleSelection(type: Int) {
        autoSwitching = true
        pageIndex = type
        if (allItems[4].isEnabled()) {
            return
        }

        allItems[4].setEnabled(true)
        allItems[5].setEnabled(false)
        allItems[6].setEnabled(false)
        if (!vm.isAdvanced()) {
            refreshItems(vm.getSelected(), enabledItems(allItems))
        }
    }

    /**
     * Returns a new list in source order. The SettingItem objects are shared, so flags changed
     * later show up only after the next refresh.
     */
    private fun enabledItems(source: List<SettingItem>): List<SettingItem> {
        val result = arrayListOf<SettingItem>()
        for (item in source) {
            if (item.isEnabled()) {
                result.add(item)
            }
        }
        return result
    }

    /**
     * Redraws the main tile list whatever the current mode is.
     */
    fun setCanItemEnabled(isSendMode: Boolean) {
        allItems[21].setEnabled(isSendMode)
        refreshItems(vm.getSelected(), enabledItems(allItems))
    }

    fun createRtkFragment(): Fragment = RtkStationFragment()

    /**
     * Looks up the ECU tile by id and does nothing if it is absent; it never redraws.
     */
    private fun setInterfaceItemEnabled(
        z: Boolean
    ) {
        val index = findEcuIndex()
        if (index == -1) {
            return
        }

        extraItems[index].setEnabled(z)
    }

    /**
     * Acts only when the ECU flag actually changes, and redraws only in advanced mode, because the
     * tile lives in extraItems.
     */
    private fun refreshSimState(state: Boolean) {
        val index = findEcuIndex()
        if (index == -1) {
            return
        }

        var item = extraItems[index]
        if (item.isEnabled() != state) {
            setInterfaceItemEnabled(state)
            if (vm.isAdvanced()) {
                val list = enabledItems(if (vm.isAdvanced()) extraItems else allItems)
                val selected = if (vm.isAdvanced())
                    config.settingAdvancedState
                else
                    config.settingState
                refreshItems(selected, list)
            }
        }
    }

    /**
     * Returns -1 when no advanced tile has id 109.
     */
    private fun findEcuIndex(): Int =
        extraItems.indexOfFirst {
            it.getItemId() == 109
        }

    /**
     * First call enables tile 9 and redraws the main list if it is showing; later calls do
     * nothing.
     */
    private fun loadNinthItemOnce() {
        if (!ninthItemLoaded) {
            allItems[9].setEnabled(true)
            ninthItemLoaded = true
            if (!vm.isAdvanced()) {
                refreshItems(vm.getSelected(), enabledItems(allItems))
            }
        }
    }

    /**
     * Same one-shot pattern for tile 6, shared by the seed observers and the sortie observer.
     */
    private fun loadSixthItemOnce() {
        if (!sixthItemLoaded) {
            allItems[6].setEnabled(true)
            sixthItemLoaded = true
            if (!vm.isAdvanced()) {
                refreshItems(vm.getSelected(), enabledItems(allItems))
            }
        }
    }

    /**
     * In advanced mode, Back returns to the main list and reloads its stored page instead of
     * closing the activity.
     */
    override fun onBackPressed() {
        if (vm.isAdvanced()) {
            switchMode(isSetting = false, load = true)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Mode is not stored separately; it follows from the selected id. With load false, the
     * selection stays as it was until refreshItems or a tap changes it. The title switches to a
     * back label in advanced mode.
     */
    private fun switchMode(isSetting: Boolean, load: Boolean) {
        val source = if (isSetting) extraItems else allItems
        val list = enabledItems(source)
        val selected = if (isSetting) {
            config.settingAdvancedState
        } else {
            config.settingState
        }

        refreshItems(selected, list)
        findViewById<TextView>(R.id.textViewTitle).setText(if (isSetting) R.string.back_main else R.string.title_activity_settings)

        if (load) {
            notifyPageChanged(if (isSetting) config.settingAdvancedState else config.settingState)
        }
    }

    /**
     * findSelection gives the tile's list index, and the page is index / columnCount; for example
     * index 7 with 4 columns is page 1. The adapter gets the whole new list, and the indicator is
     * resized.
     */
    private fun refreshItems(selected: Int, items: List<SettingItem>) {
        val (actualPage, actualSelected) = findSelection(selected, items)

        val targetPosition = actualPage / columnCount
        findViewById<SimpleIndicator>(R.id.vIndicator).setCount(calcPageCount(items, columnCount))

        findViewById<SimpleIndicator>(R.id.vIndicator).setProgress(targetPosition.toFloat())

        adapter.setItems(items)
        adapter.notifyDataSetChanged()


        // Snapshot of the selection taken before the delay. After 200 ms, the fallback page is
        // loaded only if the resolved id differs and no other selection happened in the meantime.
        // For example, stored id 4 that is now disabled resolves to the first tile, and its
        // fragment loads.
        val requested = vm.getSelected()
        Handler(Looper.getMainLooper()).postDelayed({

            findViewById<ViewPager2>(R.id.vpMain).setCurrentItem(targetPosition, true)

            if (actualSelected != vm.getSelected() && vm.getSelected() == requested) {
                notifyPageChanged(actualSelected)
            }
        }, 200)
    }

    /**
     * Ceiling division: 18 items in 5 columns gives (18 + 4) / 5 = 4 pages; an empty list gives 0.
     */
    private fun calcPageCount(items: List<SettingItem>, columns: Int): Int {
        return (items.size + columns - 1) / columns
    }

    // Returns the position of the selected item and its id; falls back to the first item
    private fun findSelection(selected: Int, items: List<SettingItem>): Pair<Int, Int> {
        // -1 means nothing is selected yet, so the stored main-mode id is tried instead.
        val actualSelected = if (selected == -1) {
            config.settingState
        } else selected

        for ((index, item) in items.withIndex()) {
            if (actualSelected == item.getItemId()) {
                return index to actualSelected
            }
        }

        // Needs a non-empty list. The first id replaces the stored id of its own mode, because ids
        // above 50 belong to the advanced list and id 50 counts as main.
        val firstId = items[0].getItemId()
        if (firstId > 50) {
            config.settingAdvancedState = firstId
        } else {
            config.settingState = firstId
        }

        return 0 to firstId
    }


    /**
     * Tile 50 opens advanced mode and loads its stored page. Any other new id is stored for the
     * current mode and loaded. Redrawing updates the highlight.
     */
    private fun selectPage(id: Int) {
        if (id == 50) {
            switchMode(true, true)
        } else if (vm.getSelected() != id) {
            if (vm.isAdvanced()) {
                config.settingAdvancedState = id
            } else {
                config.settingState = id
            }
            notifyPageChanged(id)
        }

        adapter.notifyDataSetChanged()
    }

    /**
     * Sets the selection first, so isAdvanced reflects the new page. A new fragment instance
     * replaces the container content on every call. Some ids depend on state read now: controller
     * type for 0, Motor3 for 2, pumping stage for 3, and pageIndex for 4 (3 gives QI, 1 or 4 gives
     * EFT, anything else including -1 gives TYI). Unlisted ids open AlgorithmFragment.
     */
    private fun notifyPageChanged(id: Int) {
        vm.setSelected(id)
        val fragment: Fragment = when (id) {
            0 -> if (DeviceFeatures.isPhoneController()) PhoneControllerFragment() else RcControllerFragment()
            1 -> ChannelFragment()
            2 -> if (isMotor3Enabled) Motor3Fragment() else MotorFragment()
            3 -> if (SortieState.isPumpingStage()) SeedFragment() else AgricultureFragment()
            4 -> when(pageIndex) {
                3 -> SeedQIFragment()
                1, 4 -> SeedEFTFragment()
                else -> SeedTYIFragment()
            }
            5 -> SeedEFTFragment()
            6 -> NewSeedFragment()
            7 -> NewFlowFragment()
            8 -> EFTListFragment()
            9 -> NewDeviceListFragment()
            10, 106 -> FlyFragment()
            11, 107 -> CalibFragment()
            12 -> createRtkFragment()
            13 -> LogFragment()
            14 -> VersionFragment()
            15 -> DebugFragment()
            16 -> PumpFragment()
            17 -> BatteryFragment()
            18 -> EngineFragment()
            19, 104 -> DroneTypeFragment()
            20 -> SimulatorFragment()
            21 -> CanFragment()
            22 -> OthersFragment()
            100 -> ModelFragment()
            101 -> AlgorithmFragment()
            102 -> InstallFragment()
            103 -> PidFragment()
            105 -> CalibAdvFragment()
            108 -> NewFlowFragment()
            109 -> ECUFragment()
            110 -> InternalFragment()
            else -> AlgorithmFragment()
        }
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.vpContent, fragment)
            .commit()
    }

    /**
     * Stores the "opensim" intent flag used when deciding on the simulator tile.
     */
    fun openSimStub(open: Boolean) {
        openSim = open
    }

    /**
     * Holds one page; a single listener serves every tile slot. bindPanel sets each tile view's id
     * to its item id, so onClick reads the item straight from v.id and ignores taps on the tile
     * already selected.
     */
    private inner class PanelViewHolder(private val panel: LinearLayout): RecyclerView.ViewHolder(panel),
        View.OnClickListener {

        init {
            for (i in 0 until panel.childCount) {
                panel.getChildAt(i).setOnClickListener(this)
            }
        }

        fun getPanel(): LinearLayout = panel

        override fun onClick(v: View?) {
            if (v == null) return
            if (v.id == vm.getSelected()) return
            selectPage(v.id)
        }
    }

    /**
     * Tile descriptor with a mutable enabled flag. The same instances are read by every refresh,
     * so toggling a flag changes what the next enabledItems call returns.
     */
    class SettingItem(private val iconRes: Int, private val labelRes: Int, private val itemId: Int, private var isEnabled: Boolean = true){

        fun getIconRes(): Int = iconRes

        fun getLabelRes(): Int = labelRes

        fun getItemId(): Int = itemId

        fun isEnabled(): Boolean = isEnabled

        fun setEnabled(enabled: Boolean) {
            isEnabled = enabled
        }
    }

    /**
     * Each adapter position is one page of columnCount tiles, not one tile.
     */
    private inner class PanelAdapter(private val context: Context): RecyclerView.Adapter<PanelViewHolder>() {
        private var items: List<SettingItem> = emptyList()

        fun setItems(newItems: List<SettingItem>) {
            items = newItems
        }

        override fun onBindViewHolder(
            holder: PanelViewHolder,
            position: Int
        ) {
            // Page 2 with 5 columns starts at item 10 and shows items 10 to 14.
            val start = position * columnCount
            bindPanel(holder.getPanel(), items, start, columnCount)
        }

        /**
         * Every page is created with columnCount slots; slots without an item are hidden in
         * bindPanel.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PanelViewHolder =
            PanelViewHolder(createPanel(columnCount))

        override fun getItemCount(): Int =
            calcPageCount(items, columnCount)

        private fun createPanel(columns: Int): LinearLayout {
            val panel = LinearLayout(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
                // Landscape stacks the slots vertically and centres them; portrait lays them out
                // in a row.
                if (ContextUtils.isLandscape(this@SettingActivity)) {
                    orientation =LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                } else {
                    orientation =LinearLayout.HORIZONTAL
                }
            }

            repeat(columns) {
                val itemView = layoutInflater.inflate(
                    R.layout.item_setting,
                    panel,
                    false
                )
                panel.addView(itemView)
            }
            return panel
        }

        /**
         * Empty slots become INVISIBLE rather than GONE, so they keep their space on a last page
         * that is only partly filled. The selected state comes from vm at bind time, which is why
         * selectPage calls notifyDataSetChanged.
         */
        private fun bindPanel(panel: LinearLayout, source: List<SettingItem>, skipCount: Int, countToTake: Int): LinearLayout {
            val items = sliceItems(source, skipCount, countToTake)

            for (index in 0 until countToTake) {
                val itemView = panel.getChildAt(index)
                if (index >= items.size) {
                    itemView.visibility = View.INVISIBLE
                } else {
                    itemView.visibility = View.VISIBLE
                    val ivIcon = itemView.findViewById<ImageView>(R.id.ivIcon)
                    val tvTitle = itemView.findViewById<TextView>(R.id.tvTitle)

                    ivIcon.setImageResource(items[index].getIconRes())
                    tvTitle.setText(items[index].getLabelRes())
                    itemView.id = items[index].getItemId()
                    itemView.isSelected = vm.getSelected() == items[index].getItemId()
                }
            }
            return panel
        }

        /**
         * Stops at the end of the list; for example 18 items with skip 15 and take 5 returns 3
         * items.
         */
        private fun sliceItems(source: List<SettingItem>, skipCount: Int, countToTake: Int): List<SettingItem> {
            val items = arrayListOf<SettingItem>()

            var index = skipCount
            while (index < source.size && items.size < countToTake) {
                items.add(source[index])
                index+= 1
            }

            return items
        }


    }
    /**
     * selected is -1 until a page loads. isAdvanced uses a strict > 50, so the switch tile 50
     * itself counts as main mode.
     */
    class SettingViewModel: ViewModel() {
        private var selected = -1

        fun setSelected(selected: Int) {
            this.selected = selected
        }

        fun getSelected(): Int = selected

        fun isAdvanced(): Boolean = selected >50
    }

    companion object

}
