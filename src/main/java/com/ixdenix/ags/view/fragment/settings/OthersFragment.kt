/*
 * Shows thirteen app and drone settings in a ListView through ParamAdapter and applies each edit
 * to the place that stores it. bindListView builds the parameters from AppConfig and ParamStore,
 * copies every starting value into saved, and registers this fragment as the change listener. The
 * motor type row is filled from drone parameter 94 whenever paramLiveData emits. onParamChanged
 * picks an action by parameter id. Some ids write at once, while others open a ConfirmDialog that
 * either commits the value and runs a callback, or restores the value from saved and redraws the
 * list.
 */
package com.ixdenix.ags.view.fragment.settings

import android.content.Context
import android.widget.ListView
import com.ixdenix.ags.view.activity.BaseActivity
import com.ixdenix.ags.view.dialog.ConfirmDialog
import com.ixdenix.ags.view.fragment.ListBaseFragment
import com.ixdenix.ags.R
import app.ids.SessionState
import aspect.SettingMonitor
import app.device.DeviceFeatures
import app.viewmodel2.DroneModel
import app.ags.net.AgsNet
import app.config2.AppConfig
import app.config2.ParamStore
import app.config2.UserConfigStore
import app.voice.VoiceService
import app.ui.param.ParamAdapter

class OthersFragment : ListBaseFragment(), ParamAdapter.OnParamChangeListener {

    private lateinit var config: AppConfig
    private lateinit var config2: ParamStore

    /**
     * Each parameter's id equals its index here, because saved[param.id], params[5], params[6] and
     * params[12] all rely on that.
     */
    private lateinit var params: Array<ParamAdapter.Parameter>

    private lateinit var adapter: ParamAdapter
    /**
     * Last confirmed value per parameter id, which the dialogs use to undo an edit the user
     * rejects.
     */
    private lateinit var saved: FloatArray

    override fun bindListView(context: Context, list: ListView) {


        config = AppConfig(context)
        config2 = ParamStore(context)


        // 初始化参数列表数据
        params = buildParams()

        // 保存原始值并设置适配器
        saved = FloatArray(params.size) { i -> params[i].value }
        adapter = ParamAdapter(context, params).also {
            list.adapter = it
            it.setListener(this)

        }
        // Writing the drone's value into saved as well means a later rejected edit falls back to
        // what the drone reported, not to 0.
        observeLiveData(DroneModel.paramLiveData) { event ->
            params[12].value = event.getInt(94).toFloat()
            saved[12] = params[12].value
            adapter.notifyDataSetChanged()
        }
        // With no active session nothing is requested, and motor type keeps the 0 given in
        // buildParams.
        DroneModel.activeDroneSession?.requestParams()

    }
    override fun onParamChanged(param: ParamAdapter.Parameter) {

        when (param.id) {

            // Orientation is applied at once, with no confirmation, and the activity re-applies it
            // right away.
            0 -> {
                config.orientation = param.value.toInt()
                (requireActivity() as BaseActivity).applyOrientation()
            }
            1 -> showServerChangeDialog(param)
            2 -> showParamDialog(param) { p ->
                val mapProvider = getMapProviderName(p.value.toInt())
                config.mapProvider = mapProvider

            }
            3 -> showParamDialog(param) { p ->
                val voice = p.value.toInt()
                config.voice = voice
                // A voice value of 1 starts VoiceService, and any other value stops it.
                setLoggingEnabled(voice == 1)
            }
            4 -> showParamDialog(param) { p ->
                config.setShowVideo(p.value.toInt())
                // Video switch and video count rows only show while video is on, and the count row
                // also needs DeviceFeatures.hasSeed; refresh makes the list pick up the new
                // visibility.
                params[5].isVisible = p.value.toInt() == 1
                params[6].isVisible = p.value.toInt() == 1 && DeviceFeatures.hasSeed

                adapter.refresh()

            }
            5 -> showParamDialog(param) { p ->
                config.switchVideo = p.value.toInt()
            }
            6 -> showParamDialog(param) { p ->
                config.videoNum = p.value.toInt()


            }
            7 -> showParamDialog(param) { p ->
                config.area = p.value.toInt()
            }

            // Ids 8 to 11 are written as soon as they change, with no dialog and no update to
            // saved.
            8 -> {
                config2.updateAccuracy(param.value.toInt())

            }
            9 -> {
                config.mapFollow = param.value.toInt()
            }
            10 -> config.siyiVideoLog = param.value.toInt()
            11 -> {
                config.adviceSpeed = param.value.toInt()
                // The advice-speed value is also handed to SettingMonitor so other code sees the
                // new state.
                SettingMonitor.setSettingState(param.value.toInt())
            }
            12 ->
                // 写入电机类型参数
                showParamDialog(param) { p ->
                    DroneModel.activeDroneSession?.setParam(94, p.value.toInt())

                }


        }
    }

    /**
     * The negative button commits the server choice: it stores the new URL, clears the user in
     * UserConfigStore, SessionState and AgsNet, re-inits AgsNet on the new URL, then finishes the
     * activity with -1. The positive button restores the previous choice.
     */
    private fun showServerChangeDialog(param: ParamAdapter.Parameter) {
        val message = getString(R.string.param_server_change)
        ConfirmDialog(requireContext(), message)
            .setCancelable2(false)
            .setNegativeListener {
                saved[param.id] = param.value
                config.server = getApiUrl(param.value.toInt())
                UserConfigStore(requireContext()).setUserInfo(null)
                SessionState.user = null
                AgsNet.saveUserInfo(null)
                AgsNet.init(requireActivity().application, getApiUrl(param.value.toInt()))
                (requireActivity() as BaseActivity).finishWithExtras(-1)
            }
            .setPositiveListener  {
                param.value = saved[param.id]
                adapter.notifyDataSetChanged()
            }
            .show()
    }


    /**
     * The prompt shows the title and the pending value; the negative button records the value in
     * saved before running onChange, and the positive button puts the saved value back.
     */
    private fun showParamDialog(param: ParamAdapter.Parameter, onChange: (ParamAdapter.Parameter) -> Unit) {
        val message = getString(R.string.param_set_confirm, param.title, param.value)
        ConfirmDialog(requireContext(), message)
            .setCancelable2(false)
            .setNegativeListener {
                saved[param.id] = param.value
                onChange.invoke(param)

            }
            .setPositiveListener  {
                param.value = saved[param.id]
                adapter.notifyDataSetChanged()
            }
            .show()
    }
    /**
     * Starts or stops VoiceService; called when the voice setting changes.
     */
    private fun setLoggingEnabled(enabled: Boolean) {
        if (enabled) {
            VoiceService.start(requireContext())
        } else {
            VoiceService.stop()
        }
    }
    /**
     * Order sets the ids 0 to 12. Where a trailing boolean is passed for ids 5 and 6, it matches
     * the conditions later written to their isVisible in onParamChanged.
     */
    private fun buildParams(): Array<ParamAdapter.Parameter> {
        // Provider id 1 is left out of the choices, so the labels are read from param_map_provider
        // at positions 0, 2, 3 and 4, and that array needs at least five entries.
        val mapIds = initMap(intArrayOf(0, 2, 3, 4))

        return arrayOf(
            ParamAdapter.RadioParameter(0, getString(R.string.param_special_orientation), config.orientation, intArrayOf(0, 1, 2), resources.getStringArray(R.array.param_orientation), DeviceFeatures.isFeatureOn),
            ParamAdapter.RadioParameter(1, getString(R.string.param_server),  isAlternateServer(config.server),intArrayOf(0, 1),resources.getStringArray(R.array.server_name),false),
            ParamAdapter.RadioParameter( 2, getString(R.string.param_special_map),getMapProviderId(config.mapProvider), mapIds.first, mapIds.second,mapIds.first.size>1   ),
            ParamAdapter.RadioParameter( 3,getString(R.string.param_special_voice), config.voice, intArrayOf(0, 1), resources.getStringArray(R.array.param_switch) ),
            ParamAdapter.RadioParameter( 4, getString(R.string.param_special_video),     config.getShowVideo(),   intArrayOf(0, 1), resources.getStringArray(R.array.param_switch)),
            ParamAdapter.RadioParameter(5,getString(R.string.param_special_video_switch), config.switchVideo,intArrayOf(0, 1),  resources.getStringArray(R.array.param_switch),config.getShowVideo()==1),
            ParamAdapter.RadioParameter( 6,getString(R.string.param_special_video_num), config.videoNum,      intArrayOf(0, 1), arrayOf("1", "2"),config.getShowVideo()==1&&DeviceFeatures.hasSeed   ),
            ParamAdapter.RadioParameter( 7, getString(R.string.param_special_area), config.area,            intArrayOf(0, 1, 2, 3, 4),resources.getStringArray(R.array.param_area)),
            ParamAdapter.NumberParameter( 8, getString(R.string.param_special_phone_accuracy), config2.accuracy,     5f, 50f, 1f,0),
            ParamAdapter.RadioParameter( 9, getString(R.string.param_special_drone),     config.mapFollow,                  intArrayOf(0, 1), resources.getStringArray(R.array.param_switch)),
            ParamAdapter.RadioParameter( 10, getString(R.string.param_special_siyi_log),  config.siyiVideoLog,               intArrayOf(0, 1), resources.getStringArray(R.array.param_switch),DeviceFeatures.deviceType=="MK15"),
            ParamAdapter.RadioParameter( 11, getString(R.string.param_special_advice_speed),config.adviceSpeed,              intArrayOf(0, 1), resources.getStringArray(R.array.param_switch)),
            ParamAdapter.RadioParameter( 12,getString(R.string.param_special_motor_type), 0, intArrayOf(0, 1), resources.getStringArray(R.array.motor_type)),

        )
    }

    /**
     * Inverse of getMapProviderName for the named providers, for example "naver" maps to 2 and
     * back to "naver"; any other string, including "mapbox", maps to 0.
     */
    private fun getMapProviderId(mapType: String): Int {
        return when (mapType) {
            "tiandi" -> 1
            "naver" -> 2
            "google" -> 3
            "google.cn" -> 4
            else -> 0
        }
    }

    private fun getMapProviderName(mapId: Int): String {
        return when (mapId) {
            1 -> "tiandi"
            2 -> "naver"
            3 -> "google"
            4 -> "google.cn"
            else -> "mapbox"
        }
    }

    /**
     * Only id 1 selects the alternate host, and every other id falls back to the main host.
     */
    private fun getApiUrl(serverId: Int): String {
        return if (serverId == 1) "alt.agri.example/api" else "main.agri.example/api"
    }

    /**
     * Exact string match against the alternate URL; any other stored URL counts as option 0.
     */
    private fun isAlternateServer(serverUrl: String): Int {
        return if (serverUrl == "alt.agri.example/api") 1 else 0
    }

    /**
     * Returns the given ids unchanged, paired with their labels in the same order, so position i
     * of both arrays describes one choice.
     */
    private fun initMap(mapIds: IntArray): Pair<IntArray, Array<String>> {
        val names = resources.getStringArray(R.array.param_map_provider)

        val list = ArrayList<String>()
        for (id in mapIds) {
            list.add(names[id])
        }
        val mapNames = list.toTypedArray()

        return mapIds to mapNames
    }

    companion object


}
