/*
 * A popup for editing one geographic point around a fixed starting center, with typed latitude,
 * longitude and altitude plus four arrow buttons. show() picks a right-edge drawer in landscape or
 * a bottom sheet in portrait. Both panels are inner classes that inflate the same layout and share
 * bindViews and onClick, so the inputs, offsets and userConfirmed live on this outer object. Arrow
 * presses move the point through a projection anchored at the center and report each step through
 * the confirm callback. Confirm reports the parsed fields. Any dismissal that is not a confirm or
 * a remove reports the original center again.
 */
package com.ixdenix.ags.view.dialog

import android.content.Context
import android.view.View
import android.widget.EditText
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.BottomPopupView
import com.lxj.xpopup.core.DrawerPopupView
import app.data.GeoUtils
import app.format.ContextUtils
import app.format.NumberUtils
import app.ids.LayoutIds
import app.ids.ViewIds
import app.ui.state.EdgeSide
import ui.PopupDefaults

class LatLngPopup(
    private val centerLat: Double,
    private val centerLng: Double,
    private val centerAlt: Double?
) : View.OnClickListener {

    /**
     * May fire several times in one session: once per arrow press as a live preview, with the
     * final parsed values, and with the center on cancel or on an unconfirmed dismiss.
     */
    private var confirmCallback: ((Double, Double, Double) -> Unit)? = null
    private var onRemoveCallback: (() -> Unit)? = null
    private var onCloseCallback: (() -> Unit)? = null

    private lateinit var latInput: EditText
    private lateinit var lngInput: EditText
    private lateinit var altitudeInput: EditText
    /**
     * Set by confirm and remove so that onDismiss does not then overwrite their result with the
     * center.
     */
    private var userConfirmed = false
    private lateinit var popupView: BasePopupView

    /**
     * Converts the step offsets into coordinates relative to the fixed starting center.
     */
    private val coordinateConverter = GeoUtils.Projection(centerLat, centerLng)

    /**
     * Net count of arrow presses, 1.0 per press. The offsets are never reset and never read back
     * from the typed fields, so the next arrow press overwrites any hand-typed latitude or
     * longitude.
     */
    private var latOffset = 0.0
    private var lngOffset = 0.0

    /**
     * 支持横屏/竖屏适配
     */
    fun show(context: Context) {
        val isHorizontal = ContextUtils.isLandscape(context)
        // Each branch stores its panel in popupView before showing it, and onClick later dismisses
        // that panel.
        if (isHorizontal) {
            popupView = HorzPanel(context)
            PopupDefaults.PopupBuilder(context)
                .setCallback(EdgeSide.Right)
                .setAutoDismiss(false)
                .applyConfig(popupView).show()
        } else {
            popupView = VertPanel(context)
            PopupDefaults.PopupBuilder(context)
                .setAutoDismiss(false)
                .applyConfig(popupView).show()
        }
    }

    /**
     * 横屏弹窗
     */
    private inner class HorzPanel(context: Context) : DrawerPopupView(context) {
        override fun onCreate() {
            bindViews(this)
        }

        override fun getImplLayoutId(): Int {
            return LayoutIds.popup_lat_lng
        }

        override fun onDismiss() {
            // A null altitude is reported as 0.0. After cancel this runs too, so the callback
            // receives the center twice.
            if (!userConfirmed) confirmCallback?.invoke(centerLat, centerLng, centerAlt ?: 0.0)
            // Runs on every dismissal, including after confirm and remove.
            onCloseCallback?.invoke()
        }
    }

    /**
     * 竖屏弹窗
     */
    private inner class VertPanel(context: Context) : BottomPopupView(context) {
        override fun onCreate() {
            bindViews(this)
        }

        override fun getImplLayoutId(): Int {
            return LayoutIds.popup_lat_lng
        }

        override fun onDismiss() {
            if (!userConfirmed) confirmCallback?.invoke(centerLat, centerLng, centerAlt ?: 0.0)
            onCloseCallback?.invoke()
        }
    }

    fun setConfirmCallback(callback: (Double, Double, Double) -> Unit): LatLngPopup {
        this.confirmCallback = callback
        return this
    }

    fun setRemoveCallback(callback: () -> Unit): LatLngPopup {
        this.onRemoveCallback = callback
        return this
    }

    fun setCloseCallback(callback: () -> Unit): LatLngPopup {
        this.onCloseCallback = callback
        return this
    }

    private fun bindViews(view: View) {
        view.findViewById<View>(ViewIds.cancel).setOnClickListener(this)
        view.findViewById<View>(ViewIds.confirm).setOnClickListener(this)
        view.findViewById<View>(ViewIds.remove).setOnClickListener(this)
        view.findViewById<View>(ViewIds.move_up).setOnClickListener(this)
        view.findViewById<View>(ViewIds.move_right).setOnClickListener(this)
        view.findViewById<View>(ViewIds.move_down).setOnClickListener(this)
        view.findViewById<View>(ViewIds.move_left).setOnClickListener(this)

        latInput = view.findViewById<EditText>(ViewIds.etLat)
        // Coordinates are shown with 7 decimals and altitude with 2; a null altitude shows "0.0".
        latInput.setText(NumberUtils.formatDouble(centerLat, 7))
        lngInput = view.findViewById<EditText>(ViewIds.etLng)
        lngInput.setText(NumberUtils.formatDouble(centerLng, 7))
        altitudeInput = view.findViewById<EditText>(ViewIds.etAlt)
        altitudeInput.setText(centerAlt?.let { NumberUtils.formatDouble(it, 2) } ?: "0.0")
    }

    private fun refreshCoordinates() {
        // The longitude offset is passed first and the latitude offset second. For example, two up
        // presses and one left press give toGeo(-1.0, 2.0).
        val latLng = coordinateConverter.toGeo(lngOffset, latOffset)
        latInput.setText(NumberUtils.formatDouble(latLng.lat, 7))
        lngInput.setText(NumberUtils.formatDouble(latLng.lon, 7))
        // The preview reports the starting altitude, not the typed one.
        confirmCallback?.invoke(latLng.lat, latLng.lon, centerAlt ?: 0.0)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            ViewIds.cancel -> {
                confirmCallback?.invoke(centerLat, centerLng, centerAlt ?: 0.0)
                popupView.dismiss()
            }
            ViewIds.confirm -> {
                try {
                    // If any field fails to parse, the catch leaves the popup open, nothing is
                    // reported and userConfirmed stays false.
                    val lat = NumberUtils.parseCommaDecimal(latInput.text.toString())
                    val lng = NumberUtils.parseCommaDecimal(lngInput.text.toString())
                    val alt = NumberUtils.parseCommaDecimal(altitudeInput.text.toString())
                    confirmCallback?.invoke(lat, lng, alt)
                    // Set before dismiss so that onDismiss sees the confirmation and does not
                    // restore the center.
                    userConfirmed = true
                    popupView.dismiss()
                } catch (ex: NumberFormatException) {
                    ex.printStackTrace()
                }
            }
            ViewIds.remove -> {
                // Suppresses the center report in onDismiss, so a removal reports only through
                // onRemoveCallback and then onCloseCallback.
                userConfirmed = true
                onRemoveCallback?.invoke()
                popupView.dismiss()
            }
            ViewIds.move_up -> {
                latOffset += 1.0
                refreshCoordinates()
            }
            ViewIds.move_right -> {
                lngOffset += 1.0
                refreshCoordinates()
            }
            ViewIds.move_down -> {
                latOffset -= 1.0
                refreshCoordinates()
            }
            ViewIds.move_left -> {
                lngOffset -= 1.0
                refreshCoordinates()
            }
        }
    }
}
