/*
 * Camera adjustment popup that sends commands to the active drone session. Four text buttons
 * switch fly parameters 0 and 1 on or off. While the down or up long-press button is held, it
 * sends 1300 or 1700 on each repeat, and after release it sends a burst of 1500. The burst runs as
 * a coroutine kept in job, which a new press or dismissing the popup cancels. Each command is
 * skipped while no session is active.
 */
package com.ixdenix.ags.view.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.ixdenix.api.widget.LongPressButton
import com.lxj.xpopup.core.CenterPopupView
import app.ids.LayoutIds
import app.ids.ViewIds
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ui.PopupDefaults
import app.viewmodel2.DroneModel

/**
 * 摄像头调整弹窗
 * */
@SuppressLint("ViewConstructor")
class CameraDialog(val ctx: Context) : CenterPopupView(ctx), View.OnClickListener {

  companion object {
    /**
     * Builds the dialog and shows it at once in native mode with shadow and animation, then
     * returns the instance that is already displayed.
     */
    fun create(context: Context): CameraDialog {
      val dialog = CameraDialog(context)
      PopupDefaults.PopupBuilder(context)
        .setNativeMode(true)
        .setPublic(true)
        .setHasShadow(true)
        .setAnimated(true)
        .applyConfig(dialog)
        .show()
      return dialog
    }
  }

  private val forwardOpen by lazy { findViewById<TextView>(ViewIds.forwardOpen) }
  private val forwardClose by lazy { findViewById<TextView>(ViewIds.forwardClose) }
  private val backOpen by lazy { findViewById<TextView>(ViewIds.backOpen) }
  private val backClose by lazy { findViewById<TextView>(ViewIds.backClose) }
  private val down by lazy { findViewById<LongPressButton>(ViewIds.down) }
  private val up by lazy { findViewById<LongPressButton>(ViewIds.up) }
  /**
   * Milliseconds, used both as the press-repeat rate and as the spacing between the sends of the
   * release burst.
   */
  private val interval = 300

  /**
   * Holds the running release burst so that a new press or a dismissal can stop it.
   */
  private var job: Job? = null

  override fun onCreate() {
    super.onCreate()
    forwardClose.setOnClickListener(this)
    forwardOpen.setOnClickListener(this)
    backClose.setOnClickListener(this)
    backOpen.setOnClickListener(this)
    down.setOnPressListener(interval, object : LongPressButton.OnPressListener {
      override fun onPressRepeat() {
        // Cancelling first stops a pending burst of 1500 so it does not interleave with the
        // commands of the held button.
        job?.cancel()
        job = null
        DroneModel.activeDroneSession?.sendCmd(1300)
      }

      override fun onPressEnd() {
        // 松开后按间隔重复发送 6 次
        job = lifecycleScope.launch {
          // Six sends, each followed by a 300 ms delay, spread the burst over about 1.8 seconds.
          repeat(6) {
            DroneModel.activeDroneSession?.sendCmd(1500)
            delay(interval.toLong())
          }
        }
      }
    })
    up.setOnPressListener(interval, object : LongPressButton.OnPressListener {
      override fun onPressRepeat() {
        job?.cancel()
        job = null
        DroneModel.activeDroneSession?.sendCmd(1700)
      }

      override fun onPressEnd() {
        // 松开后按间隔重复发送 6 次
        job = lifecycleScope.launch {
          repeat(6) {
            DroneModel.activeDroneSession?.sendCmd(1500)
            delay(interval.toLong())
          }
        }
      }
    })
  }

  override fun getImplLayoutId(): Int = LayoutIds.cameraDialog

  override fun onClick(v: View?) {
    when (v?.id) {
      ViewIds.forwardOpen -> DroneModel.activeDroneSession?.setFlyParam(0, true)
      ViewIds.forwardClose -> DroneModel.activeDroneSession?.setFlyParam(0, false)
      ViewIds.backOpen -> DroneModel.activeDroneSession?.setFlyParam(1, true)
      ViewIds.backClose -> DroneModel.activeDroneSession?.setFlyParam(1, false)
    }
  }

  override fun onDismiss() {
    super.onDismiss()
    // Stops any burst that is still running so no commands are sent after the popup closes.
    job?.cancel()
    job = null
  }
}
