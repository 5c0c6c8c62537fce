/*
 * Shows internal device settings: an RTSP address, an H16 UART choice and a server choice, which
 * are read and written through DevicePrefs and AppConfig. setupViews creates both stores before
 * wiring the views, and the click and select handlers write to them later. Switching server goes
 * through a dialog that clears the logged-in user, reinitialises AgsNet and closes the activity.
 */
package com.ixdenix.ags.view.fragment.settings

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.ixdenix.ags.R
import app.ids.SessionState
import callbacks.BaseFragment
import com.ixdenix.ags.view.activity.BaseActivity
import com.ixdenix.ags.view.dialog.MessageDialog
import com.ixdenix.api.widget.ButtonGroup
import app.config2.AppConfig
import app.config2.DevicePrefs
import app.config2.UserConfigStore
import app.device.DeviceFeatures
import app.ags.net.AgsNet

/** 内部高级参数 */
class InternalFragment : BaseFragment(R.layout.fragment_internal), ButtonGroup.OnSelectListener {

    private lateinit var config: DevicePrefs
    private lateinit var appconf: AppConfig

    override fun setupViews() {
        config = DevicePrefs(requireContext())
        appconf = AppConfig(requireContext())

        // The address is saved only when set_rtsp is clicked; typing alone changes nothing.
        requireView().findViewById<TextView>(R.id.set_rtsp).setOnClickListener { onConfirmClick(it) }

        val urlInput = requireView().findViewById<EditText>(R.id.rtsp_url)
        urlInput.setText(config.rtspUrl)

        requireView().findViewById<ButtonGroup>(R.id.h16_uart).apply {
            setItems(config.h16Uart, intArrayOf(0, 1), arrayOf("UART0","UART1"))
            setOnSelectListener(this@InternalFragment)
        }

        requireView().findViewById<ButtonGroup>(R.id.server_group).apply {
            // getServerIndex maps the saved server to a button: the second address gives 1, and
            // anything else, including an unknown value, gives 0.
            setItems(getServerIndex(appconf.server), intArrayOf(0, 1), resources.getStringArray(R.array.server_name))
            setOnSelectListener(this@InternalFragment)
        }

        // The UART row appears only on model H16, while the RTSP row appears on H16, TSS1 and
        // H12Pro.
        if (DeviceFeatures.model == "H16") {
            requireView().findViewById<LinearLayout>(R.id.h16_uart_layout).visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.h16_uart_layout).visibility = View.GONE
        }

        if ((DeviceFeatures.model == "H16") ||
            (DeviceFeatures.model == "TSS1") ||
            (DeviceFeatures.model == "H12Pro")) {
            requireView().findViewById<LinearLayout>(R.id.rtsp_layout).visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.rtsp_layout).visibility = View.GONE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun onConfirmClick(view: View) {
        config.rtspUrl = requireView().findViewById<EditText>(R.id.rtsp_url).text.toString()
    }

    /**
     * A UART pick is saved at once, while a server pick waits for the dialog.
     */
    override fun onSelect(v: ButtonGroup, i: Int) {
        when (v.id) {
            R.id.h16_uart -> config.h16Uart = i
            R.id.server_group -> showServerChangeDialog(i)
        }
    }

    private fun showServerChangeDialog(serverIndex: Int) {
        // Only the negative listener applies the switch; no action is attached to the other
        // button.
        MessageDialog(requireContext(), getString(R.string.param_server_change))
            .setCancelable2(false)
            .setNegativeListener {
                // Order matters here: the new server is saved, then the user is cleared from the
                // config store, SessionState and AgsNet, and only then is AgsNet rebuilt with the
                // new address before the activity closes with RESULT_OK.
                appconf.server = getServerUrl(serverIndex)
                val config = UserConfigStore(requireContext())
                config.setUserInfo(null)
                SessionState.user = null
                AgsNet.saveUserInfo(null)
                val activity = requireActivity()
                AgsNet.init(activity.application, getServerUrl(serverIndex))
                (activity as BaseActivity).finishWithExtras(Activity.RESULT_OK)
            }
            .show()
    }

    /**
     * Index 1 selects the second address and any other index selects the first, which mirrors
     * getServerIndex so that a saved choice maps back to the same button.
     */
    private fun getServerUrl(i: Int) = if (i == 1) {
        "ag-th.farmcloud.example/api"
    } else {
        "ag.farmcloud.example/api"
    }

    private fun getServerIndex(server: String) = if (server == "ag-th.farmcloud.example/api") {
        1
    } else {
        0
    }

}
