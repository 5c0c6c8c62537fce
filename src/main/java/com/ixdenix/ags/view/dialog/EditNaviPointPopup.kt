/*
 * Edits one navigation point held in a NaviTree: pump switch, height offset, turn pump setting and
 * pump time. showPopup picks a drawer panel in landscape and a bottom panel otherwise. Either
 * panel's onCreate calls bindViews, which builds the parameter list and makes this object its
 * click and change listener. Switch, turn and time edits are written into naviTree as they change.
 * The height offset is added to naviTree.height only on confirm, after which onNaviChanged
 * receives the tree.
 */
package com.ixdenix.ags.view.dialog

import android.content.Context
import android.view.View
import android.widget.ListView
import app.format.ContextUtils
import app.format.DateUtils
import app.ids.ArrayRes
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.ui.param.ParamAdapter
import app.ui.param.ParamAdapter.OnParamChangeListener
import app.ui.param.ParamAdapter.Parameter
import app.ui.state.EdgeSide
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.BottomPopupView
import com.lxj.xpopup.core.DrawerPopupView
import ui.PopupDefaults

class EditNaviPointPopup(
    private val context: Context,
    private val naviTree: NaviTree
) : View.OnClickListener, OnParamChangeListener {

    /**
     * Assigned in showPopup before the panel is shown, so the click handlers that bindViews
     * attaches find it set.
     */
    private lateinit var popup: BasePopupView
    /**
     * Entries sit at positions equal to their ids, and onClick and onParamChanged index them that
     * way.
     */
    private lateinit var params: Array<Parameter>
    private lateinit var adapter: ParamAdapter

    /**
     * Last height offset seen, so the list is refreshed only when the offset really changes.
     */
    private var lastValue = 0F

    private var onNaviChanged: ((NaviTree) -> Unit)? = null
    private var onDismiss: (() -> Unit)? = null

    /**
     * 绑定视图
     */
    private fun bindViews(view: View) {
        view.findViewById<View>(ViewIds.cancel).setOnClickListener(this)
        view.findViewById<View>(ViewIds.confirm).setOnClickListener(this)
        // heightType 1 takes the second label, and any other value takes the first.
        val awl = context.resources.getStringArray(ArrayRes.pointHeightTypes).run {
            if (naviTree.heightType == 1) get(1) else get(0)
        }
        // Id 2's lower bound keeps the result at 2 or more: with height 30, min is -28, and 30 +
        // (-28) = 2. Ids 2 and 3 both start at offset 0 and show the base height in parentheses
        // followed by the offset, with a plus sign added when the offset is positive. Only the one
        // matching heightType is visible. Id 5 is visible only while pumpTurn is 1.
        params = arrayOf(
            ParamAdapter.RadioParameter(
                0,
                context.getString(StringIds.naviPump),
                naviTree.pumpSwitch,
                intArrayOf(0, 1),
                context.resources.getStringArray(ArrayRes.paramSwitch)
            ),
            ParamAdapter.TextParameter(
                id = 1,
                title = context.getString(StringIds.pointHeightType),
                content = awl
            ),
            ParamAdapter.NumberParameter(
                id = 2,
                title = context.getString(StringIds.pointHeight),
                value = 0F,
                min = -(naviTree.height.toFloat() - 2),
                max = 20F,
                step = 1F,
                decimals = 0,
                isVisible = naviTree.heightType == 0,
                formatter = { value ->
                    val offsetText = DateUtils.formatFloat(value, 0)
                    val heightText = DateUtils.formatFloat(naviTree.height, 0)
                    "(${heightText}) ${if (value > 0) "+$offsetText" else offsetText}"
                }
            ),
            ParamAdapter.NumberParameter(
                id = 3,
                title = context.getString(StringIds.pointHeight2),
                value = 0F,
                min = -20F,
                max = 20F,
                step = 1F,
                decimals = 0,
                isVisible = naviTree.heightType == 1,
                formatter = { value ->
                    val offsetText = DateUtils.formatFloat(value, 0)
                    val heightText = DateUtils.formatFloat(naviTree.height, 0)
                    "(${heightText}) ${if (value > 0) "+$offsetText" else offsetText}"
                }
            ),
            ParamAdapter.RadioParameter(
                id = 4,
                title = context.getString(StringIds.pointPump),
                value = naviTree.pumpTurn,
                values = intArrayOf(0, 1),
                titles = context.resources.getStringArray(ArrayRes.planTurnType)
            ),
            ParamAdapter.NumberParameter(
                id = 5,
                title = context.getString(StringIds.pointPumpTime),
                value = naviTree.pumpTime.toFloat(),
                min = 0F,
                max = 60F,
                step = 1F,
                decimals = 0,
                isVisible = naviTree.pumpTurn == 1
            )
        )
        // The adapter shows the params array, so changes to its entries appear after refresh.
        adapter = ParamAdapter(context, params)
        val paramList = view.findViewById<ListView>(ViewIds.paramList)
        paramList.adapter = adapter
        adapter.setListener(this)
    }

    /**
     * 设置弹窗关闭时的回调
     */
    fun setOnDismiss(l: () -> Unit): EditNaviPointPopup {
        onDismiss = l
        return this
    }

    /**
     * 参数数值改变时调用
     */
    override fun onParamChanged(param: Parameter) {
        // Height offsets (ids 2 and 3) only refresh the list here; they are applied to the height
        // in onClick.
        when (param.id) {
            0 -> naviTree.pumpSwitch = param.value.toInt()
            2 -> {
                if (lastValue != param.value) {
                    lastValue = param.value
                    adapter.refresh()
                }
            }
            3 -> {
                if (lastValue != param.value) {
                    lastValue = param.value
                    adapter.refresh()
                }
            }
            4 -> {
                naviTree.pumpTurn = param.value.toInt()
                // Setting the turn value to 1 shows the pump time row, and any other value hides
                // it.
                params[5].isVisible = (param.value.toInt() == 1)
                adapter.refresh()
            }
            5 -> naviTree.pumpTime = param.value.toInt()
        }
    }

    fun showPopup(context: Context) {
        // 创建弹窗动作
        val builder = if (ContextUtils.isLandscape(context)) {
            popup = HorzPanel(context)
            PopupDefaults.PopupBuilder(context).setCallback(EdgeSide.Right).setAutoDismiss(false)
        } else {
            popup = VertPanel(context)
            PopupDefaults.PopupBuilder(context).setAutoDismiss(false)
        }
        builder.applyConfig(popup).show()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            // Switch, turn and time edits were already written into naviTree, so cancelling does
            // not undo them.
            ViewIds.cancel -> popup.dismiss()
            ViewIds.confirm -> {
                (if (naviTree.heightType == 1) params[3] else params[2]).run {
                    naviTree.height += value
                }
                onNaviChanged?.invoke(naviTree)
                popup.dismiss()
            }
        }
    }

    fun setOnNaviChanged(l: (NaviTree) -> Unit): EditNaviPointPopup {
        onNaviChanged = l
        return this
    }

    /**
     * Mutable point data edited in place by the popup; heightType is fixed and picks which height
     * row is used.
     */
    class NaviTree(
        var pumpSwitch: Int,
        var height: Float,
        var pumpTurn: Int,
        var pumpTime: Int,
        val heightType: Int
    )

    /**
     * Portrait container whose onCreate binds the shared layout through bindViews and whose
     * onDismiss forwards to the outer callback.
     */
    private inner class VertPanel(context: Context) : BottomPopupView(context) {

        override fun getImplLayoutId() = LayoutIds.editNaviPointPopup

        override fun onCreate() {
            bindViews(this)
        }

        override fun onDismiss() {
            this@EditNaviPointPopup.onDismiss?.invoke()
        }

        val viewCache: MutableMap<Int, View> = LinkedHashMap()

    }

    /**
     * Landscape drawer with the same binding and dismiss forwarding as VertPanel.
     */
    private inner class HorzPanel(context: Context) : DrawerPopupView(context) {

        override fun getImplLayoutId() = LayoutIds.editNaviPointPopup

        override fun onCreate() {
            bindViews(this)
        }

        override fun onDismiss() {
            this@EditNaviPointPopup.onDismiss?.invoke()
        }

        val viewCache: MutableMap<Int, View> = LinkedHashMap()

    }

    companion object
}
