/*
 * Lets the user move a point away from a center, either with step buttons or by typing values, and
 * reports that point after it has been rotated and projected. NaviPopup is not a view itself: show
 * builds a drawer in landscape or a bottom panel in portrait. Both inflate the same layout and
 * send their clicks back to this object. pointX and pointY hold the shared offset: steps echo it
 * to the fields and to pointListener, and confirm replaces it with the typed values and calls
 * confirmListener. Listeners are read at the time of each event, and any dismissal without a
 * successful confirm sends (0,0) to pointListener.
 */
package com.ixdenix.ags.view.dialog

import android.content.Context
import android.view.View
import android.view.View.OnClickListener
import android.widget.EditText
import app.format.ContextUtils
import app.format.DateUtils
import app.ids.LayoutIds
import app.ids.ViewIds
import app.ui.state.EdgeSide
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.BottomPopupView
import com.lxj.xpopup.core.DrawerPopupView
import ui.PopupDefaults
import app.data.GeoUtils
import kotlin.math.cos
import kotlin.math.sin

/**
 * angle is in degrees, centerX is compared against the projected lat, and centerY against the
 * projected lon.
 */
class NaviPopup(
    private val centerX: Double, private val centerY: Double, angle: Float
) : OnClickListener {
    private val transform: GeoUtils.Projection
    /**
     * This is the offset in the unrotated frame, starting at (0,0).
     */
    private var pointX = 0.0
    private var pointY = 0.0
    private val sinAngle: Double
    private val cosAngle: Double
    private lateinit var xInput: EditText
    private lateinit var yInput: EditText
    private var pointListener: ((Double, Double) -> Unit)? = null
    private lateinit var popup: BasePopupView
    /**
     * It is set only by a successful confirm and cleared by show, and it decides whether onDismiss
     * sends the (0,0) reset.
     */
    private var confirmed = false
    private var actionListener: (() -> Unit)? = null
    private var confirmListener: ((Double, Double) -> Unit)? = null

    init {
        transform = GeoUtils.Projection(centerX, centerY)
        // The angle is negated before sin and cos. For example, angle 90 gives radians -π/2, so
        // sinAngle is -1 and cosAngle is 0.
        val radians = -Math.toRadians(angle.toDouble())
        sinAngle = sin(radians)
        cosAngle = cos(radians)
    }

    /**
     * Every step is pushed to pointListener, so the caller can preview each change before confirm.
     */
    private fun refreshInputs() {
        xInput.setText(DateUtils.formatDouble(pointX, 1))
        yInput.setText(DateUtils.formatDouble(pointY, 1))
        val point = computeRotatedPoint()
        pointListener?.invoke(point.first, point.second)
    }

    // Rotates the local offset by the angle and returns it relative to the center
    private fun computeRotatedPoint(): Pair<Double, Double> {
        // With angle 90 (sin -1, cos 0), the offset (1,0) becomes (0,-1) before it reaches toGeo.
        val mgd = transform.toGeo(
            pointX * cosAngle - pointY * sinAngle,
            pointX * sinAngle + pointY * cosAngle
        )
        // The caller receives a difference from the center, not an absolute position.
        return (mgd.lat - centerX) to (mgd.lon - centerY)
    }

    /**
     * This runs from each panel's onCreate, so xInput and yInput exist only once the popup has
     * been created.
     */
    private fun bindViews(view: View) {
        val clickIds = arrayOf(
            ViewIds.cancel, ViewIds.confirm, ViewIds.action,
            ViewIds.yPlus, ViewIds.xPlus, ViewIds.yMinus, ViewIds.xMinus
        )
        clickIds.forEach {
            view.findViewById<View>(it).setOnClickListener(this)
        }
        xInput = view.findViewById(ViewIds.etX)
        xInput.setText(DateUtils.formatDouble(pointX, 1))
        yInput = view.findViewById(ViewIds.etY)
        yInput.setText(DateUtils.formatDouble(pointY, 1))
    }

    /**
     * Resetting confirmed stops an earlier confirm from suppressing the (0,0) that a later plain
     * dismissal should send.
     */
    fun show(context: Context) {
        confirmed = false
        val builder = if (ContextUtils.isLandscape(context)) {
            popup = HorzPanel(context)
            PopupDefaults.PopupBuilder(context)
                .setCallback(EdgeSide.Right)
                .setAutoDismiss(false)
        } else {
            popup = VertPanel(context)
            PopupDefaults.PopupBuilder(context)
                .setAutoDismiss(false)
        }
        builder.applyConfig(popup).show()
    }

    fun setPointListener(l: (Double, Double) -> Unit): NaviPopup {
        this.pointListener = l
        return this
    }

    fun setConfirmListener(l: (Double, Double) -> Unit): NaviPopup {
        this.confirmListener = l
        return this
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            ViewIds.cancel -> {
                pointListener?.invoke(0.0, 0.0)
                popup.dismiss()
            }

            ViewIds.confirm -> try {
                // If X parses but Y throws, pointX keeps the new value, nothing is reported,
                // confirmed stays false, and the popup stays open.
                pointX = DateUtils.parseCommaDecimal(xInput.text.toString())
                pointY = DateUtils.parseCommaDecimal(yInput.text.toString())
                val point = computeRotatedPoint()
                confirmListener?.invoke(point.first, point.second)
                confirmed = true
                popup.dismiss()
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }

            ViewIds.action -> actionListener?.invoke()
            ViewIds.yPlus -> {
                // Steps start from pointX and pointY, not from typed text, so an unconfirmed edit
                // is overwritten. For example, pointY 0.0 becomes 0.3.
                pointY += 0.3
                refreshInputs()
            }

            ViewIds.xPlus -> {
                pointX += 0.3
                refreshInputs()
            }

            ViewIds.yMinus -> {
                pointY -= 0.3
                refreshInputs()
            }

            ViewIds.xMinus -> {
                pointX -= 0.3
                refreshInputs()
            }
        }
    }

    fun setActionListener(l: () -> Unit): NaviPopup {
        this@NaviPopup.actionListener = l
        return this
    }

    private inner class VertPanel(context: Context) : BottomPopupView(context) {
        override fun onCreate() {
            bindViews(this)
        }

        override fun getImplLayoutId(): Int {
            return LayoutIds.popup_navi
        }

        /**
         * Any dismissal that was not a successful confirm resets the caller's preview to (0,0).
         */
        override fun onDismiss() {
            if (!confirmed) pointListener?.invoke(
                0.0,
                0.0
            )
        }
    }

    private inner class HorzPanel(context: Context) : DrawerPopupView(context) {
        override fun onCreate() {
            bindViews(this)
        }

        override fun getImplLayoutId(): Int {
            return LayoutIds.popup_navi
        }

        /**
         * HorzPanel follows the same reset rule as VertPanel.
         */
        override fun onDismiss() {
            if (!confirmed) pointListener?.invoke(
                0.0,
                0.0
            )
        }
    }
}
