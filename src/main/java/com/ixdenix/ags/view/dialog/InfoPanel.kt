/*
 * One container shows one page at a time: status, engine, beacon list or sortie history. select
 * toggles a page: switchPage inflates that page's layout and stores a holder for it in
 * currentView, and hideContent hides the container again. setData and setHistory hand incoming
 * data only to the holder of the page now on screen. currentPage and currentView are the shared
 * state, and each dispatch method relies on currentPage to know which holder type currentView
 * holds. Page numbers below PAGE_HISTORY are also sent to the active drone session's setTrackMode.
 */
package com.ixdenix.ags.view.dialog

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import app.format.ContextUtils
import app.format.DateUtils
import com.ixdenix.ags.R
import app.log.formatDuration
import app.log.formatAreaWithUnit
import app.log.setAreaTypeText
import app.log.setAreaValueText
import app.protocol.BeaconList
import app.protocol.BeaconRecord
import app.protocol.ParamSet
import app.protocol.SatelliteRecord
import app.viewmodel2.DroneModel
import com.ixdenix.ags.model.SortieHistory
import rtsp.BaseItemAdapter

/**
 * 关于信息显示的面板
 */
class InfoPanel(private val container: ViewGroup) {
    /**
     * Page values below PAGE_HISTORY double as track modes sent to the drone session, so changing
     * them changes what the session receives. PAGE_HISTORY (1000) stays above that range and is
     * never sent.
     */
    companion object {
        /**无页面*/
        private const val PAGE_NONE = 0

        /**状态 - 状态*/
        private const val PAGE_STATUS = 4

        /**功能 - 引擎*/
        private const val PAGE_ENGINE = 3

        /**功能 - 列表*/
        private const val PAGE_LIST = 2

        /**功能 - 历史*/
        private const val PAGE_HISTORY = 1000
    }

    /**
     * Created once from the container's context and reused by every show method.
     */
    private val inflater = LayoutInflater.from(container.context)

    /**当前的页面*/
    private var currentPage = PAGE_NONE

    /**当前页面对应的视图*/
    private var currentView: Any? = null

    /**
     * 更新引擎数据
     */
    private fun dispatchEngine(data: SatelliteRecord) {
        // The nullable cast returns early only when currentView is null. setData calls this only
        // while the engine page is current, so currentView holds an EngineHolder at that point.
        val engineView = currentView as EngineHolder? ?: return
        engineView.bind(data)
    }

    /**
     * 切换页面
     * @param page Int
     */
    private fun switchPage(page: Int) {
        // For example, select(PAGE_ENGINE) sends 3 to setTrackMode. select(PAGE_HISTORY) sends
        // nothing, so the session's track mode stays unchanged.
        if (page < PAGE_HISTORY) {
            DroneModel.activeDroneSession?.setTrackMode(page)
        }
        // A page value that is none of the four constants matches no branch, so the previous
        // content stays in the container.
        when (page) {
            //状态
            PAGE_STATUS -> showStatus()

            //引擎
            PAGE_ENGINE -> showEngine()

            //列表
            PAGE_LIST -> showList()

            //历史
            PAGE_HISTORY -> showHistory()
        }

        //记录当前的页面
        currentPage = page
    }

    /**关闭显示*/
    private fun hideContent() {
        val context = container
        context.visibility = View.GONE
        DroneModel.activeDroneSession?.setTrackMode(PAGE_NONE)
        // Resetting to PAGE_NONE makes the next select rebuild its page, because each show method
        // skips work only when its own page is current. currentView still holds the old holder,
        // but setData checks currentPage first, so that holder gets no more data.
        currentPage = PAGE_NONE
    }

    /**显示状态*/
    private fun showStatus() {
        if (currentPage == PAGE_STATUS) {
            return
        }
        val context = container
        // The previous page's views are removed before inflating. Because attachToRoot is true,
        // the layout goes straight into the container, and the holder then finds its ids by
        // searching the whole container.
        context.removeAllViews()
        context.visibility = View.VISIBLE
        inflater.inflate(R.layout.status_layout, context, true)

        currentView = StatusHolder(context)
    }

    /**更新表格*/
    private fun dispatchList(info: BeaconList) {
        // Reached only while currentPage is PAGE_LIST, so currentView is the DetailListView made
        // in showList.
        val listView = currentView as DetailListView? ?: return
        listView.bindList(info)
    }

    /**显示表格*/
    private fun showList() {
        if (currentPage == PAGE_LIST) {
            return
        }
        container.removeAllViews()
        container.visibility = View.VISIBLE
        // The list page is built in code: a vertical LinearLayout that wraps its content and holds
        // one row per beacon.
        val layout = LinearLayout(container.context)
        layout.orientation = LinearLayout.VERTICAL
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        layout.layoutParams = layoutParams
        container.addView(layout)

        currentView = DetailListView(layout)
    }

    /**显示引擎*/
    private fun showEngine() {
        if (currentPage == PAGE_ENGINE) {
            return
        }
        val context = container
        context.removeAllViews()
        context.visibility = View.VISIBLE
        inflater.inflate(R.layout.engine_layout, context, true)

        currentView = EngineHolder(context)
    }

    /**设置状态*/
    private fun dispatchStatus(data: ParamSet) {
        // Reached only while currentPage is PAGE_STATUS, so currentView holds a StatusHolder.
        val holder = currentView as StatusHolder? ?: return
        holder.bind(data)
    }

    /**显示历史*/
    private fun showHistory() {
        if (currentPage == PAGE_HISTORY) {
            return
        }
        val context = container
        context.removeAllViews()
        context.visibility = View.VISIBLE
        inflater.inflate(R.layout.history_layout, context, true)

        // HistoryView fills itself from the LiveData's current value when it is built, so the page
        // shows data before the next setHistory call.
        currentView = HistoryView(context)
    }

    /**更新历史数据*/
    fun setHistory(data: List<SortieHistory>) {
        // Unlike setData, this public method checks the page itself. History that arrives while
        // the page is hidden is dropped, but reopening the page reloads it from the LiveData.
        if (currentPage != PAGE_HISTORY) {
            return
        }
        val current = currentView as HistoryView? ?: return
        current.setHistory(data)
    }

    /**
     * 接收到参数时，如果当前页显示的是数据，则更新界面
     * @param data Any
     */
    fun setData(data: Any) {
        //状态数据
        if (data is ParamSet) {
            // Each data type reaches its holder only while its own page is shown. Values of any
            // other type are ignored.
            if (currentPage == PAGE_STATUS) {
                dispatchStatus(data)
            }
        }
        //信标列表
        else if (data is BeaconList) {
            if (currentPage == PAGE_LIST) {
                dispatchList(data)
            }
        }
        //引擎数据
        else if (data is SatelliteRecord) {
            if (currentPage == PAGE_ENGINE) {
                dispatchEngine(data)
            }
        }
    }

    /**
     * 选择一个页面，如果已经打开，关闭，否则切换
     * @param page Int
     */
    fun select(page: Int) {
        // Selecting the same page twice closes it. For example, select(3) shows the engine page
        // and sends track mode 3; a second select(3) hides the container and sends 0.
        if (page == currentPage) {
            hideContent()
        } else {
            switchPage(page)
        }
    }

    /**
     * 状态页的ViewHolder
     * @property view View
     * @property tryModeView TextView
     * @property caseModeView TextView
     * @property elseModeView TextView
     * @property brakeLimitView TextView
     * @property classIdView TextView
     * @property constValueView TextView
     * @property forModeView TextView
     * @property newModeView TextView
     * @constructor
     */
    private class StatusHolder(private val view: View) {
        /**
         * The TextViews are looked up once, when the holder is built, and reused on every bind.
         */
        private val tryModeView = view.findViewById<TextView>(R.id.try_mode)

        private val caseModeView = view.findViewById<TextView>(R.id.case_mode)

        private val elseModeView = view.findViewById<TextView>(R.id.rtk_status)

        private val brakeLimitView = view.findViewById<TextView>(R.id.brake_limit)

        private val classIdView = view.findViewById<TextView>(R.id.class_id)

        private val constValueView = view.findViewById<TextView>(R.id.const_value)

        private val forModeView = view.findViewById<TextView>(R.id.for_mode)

        private val newModeView = view.findViewById<TextView>(R.id.new_mode)

        fun bind(data: ParamSet) {
            val context = view.context

            //RTK状态
            val statusRes = when(data.elseMode.toInt()) {
                // elseMode values 1 to 3 pick their RTK status strings. A value of 0, or any value
                // outside 1 to 3, shows R.string.na.
                0 -> R.string.na
                1 -> R.string.rtkStatus1
                2 -> R.string.rtkStatus2
                3 -> R.string.rtkStatus3
                else -> R.string.na
            }
            val statusDesc = context.getString(statusRes)

            tryModeView.text = data.tryMode.toString()
            caseModeView.text = data.caseMode.toString()
            // For example, gotoTarget 12, thisMode 4 and elseMode 2 produce "12/4(" followed by
            // the rtkStatus2 text and ")".
            elseModeView.text = "${data.gotoTarget.toInt()}/${data.thisMode.toInt()}($statusDesc)"
            brakeLimitView.text = DateUtils.formatFloat(data.catchRange, 1)
            classIdView.text = DateUtils.formatFloat(data.finalValue, 1)
            constValueView.text = DateUtils.formatFloat(data.superValue, 1)
            forModeView.text = "${data.throwMode.toInt()}/${data.whileMode.toInt()}/${data.importId.toInt()}"
            newModeView.text = "${data.nativeId.toInt()}/${data.publicId.toInt()}/${data.returnMode.toInt()}"

            // Each value turns white when its own flag equals 1 and gray otherwise. elseModeView
            // instead uses elseMode >= 1, so any nonzero RTK status highlights it.
            tryModeView.setTextColor(if (data.doMode.toInt() == 1) Color.WHITE else Color.GRAY)
            caseModeView.setTextColor(if (data.ifMode.toInt() == 1) Color.WHITE else Color.GRAY)
            elseModeView.setTextColor(if(data.elseMode >= 1) Color.WHITE else Color.GRAY)
            brakeLimitView.setTextColor(if (data.brakeLimit.toInt() == 1) Color.WHITE else Color.GRAY)
            classIdView.setTextColor(if (data.classId.toInt() == 1) Color.WHITE else Color.GRAY)
            constValueView.setTextColor(if (data.constValue.toInt() == 1) Color.WHITE else Color.GRAY)
            forModeView.setTextColor(if (data.forMode.toInt() == 1) Color.WHITE else Color.GRAY)
            newModeView.setTextColor(if (data.newMode.toInt() == 1) Color.WHITE else Color.GRAY)
        }
    }

    /**
     * 表格
     * @property view LinearLayout
     * @constructor
     */
    private class DetailListView(private val view: LinearLayout) {

        /**
         * This pre-created row is child 0, and the first beacon binds into it, so it is a data
         * row, not a header. Unlike rows added in bindList, it does not get the 5dp right margin.
         */
        init {
            val rowView =
                LayoutInflater.from(view.context).inflate(R.layout.detail_row_layout, view, false)
            view.addView(rowView)
        }

        private fun bindRow(group: ViewGroup, info: BeaconRecord) {
            group.findViewById<TextView>(R.id.beacon_name).text = info.name
            group.findViewById<TextView>(R.id.beacon_distance).text = DateUtils.formatFloat(info.distance, 1)
            group.findViewById<TextView>(R.id.beacon_minor).text = info.minor.toString()
            group.findViewById<TextView>(R.id.beacon_accuracy).text = DateUtils.formatFloat(info.accuracy, 1)
            group.findViewById<TextView>(R.id.beacon_confidence).text = DateUtils.formatFloat(info.confidence, 0)
        }

        fun bindList(info: BeaconList) {
            val inflater = LayoutInflater.from(view.context)

            // Rows are reused by index. For example, 3 children and 2 beacons rebind rows 0 and 1,
            // then removeViews(2, 1) drops the third. 1 child and 3 beacons inflate rows 1 and 2.
            // An empty beacon list removes every row, including the one from init.
            info.beacons.forEachIndexed{ index, beaconRecord ->
                var itemView = view.getChildAt(index)
                if (itemView == null) {
                    itemView = inflater.inflate(
                        R.layout.detail_row_layout, view, false
                    )

                    val layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    // dpToPx returns a value that toInt truncates to whole pixels before it is
                    // used as the right margin.
                    layoutParams.setMargins(0, 0, ContextUtils.dpToPx(view.context, 5F).toInt(), 0)
                    itemView.layoutParams = layoutParams
                    view.addView(itemView)
                }

                bindRow(itemView as ViewGroup, beaconRecord)
            }
            if (view.childCount > info.beacons.size) {
                view.removeViews(info.beacons.size, view.childCount - info.beacons.size)
            }
        }
    }

    /**
     * 引擎显示信息的ViewHolder
     * @property idView TextView
     * @property codeView TextView
     * @property qualityView TextView
     * @property extraView TextView
     * @property channelView TextView
     * @property flagsView TextView
     * @property snrView TextView
     * @property elevationView TextView
     * @constructor
     */
    private class EngineHolder(view: View) {
        private val idView = view.findViewById<TextView>(R.id.engine_id)
        private val codeView = view.findViewById<TextView>(R.id.engine_code)
        private val qualityView = view.findViewById<TextView>(R.id.engine_quality)
        private val extraView = view.findViewById<TextView>(R.id.engine_extra)
        private val channelView = view.findViewById<TextView>(R.id.engine_channel)
        private val flagsView = view.findViewById<TextView>(R.id.engine_flags)
        private val snrView = view.findViewById<TextView>(R.id.engine_snr)
        private val elevationView = view.findViewById<TextView>(R.id.engine_elevation)

        init {
            // Two of the titles come from engine_name at indexes 2 and 12, so that array needs at
            // least 13 entries or this init throws ArrayIndexOutOfBoundsException.
            val stringArray = view.context.resources.getStringArray(R.array.engine_name)

            view.findViewById<TextView>(R.id.engine_id_title).text = view.context.getString(R.string.engine_id_label)
            view.findViewById<TextView>(R.id.engine_code_title).text = stringArray[2]
            view.findViewById<TextView>(R.id.engine_quality_title).text = view.context.getString(R.string.engine_quality_label)
            view.findViewById<TextView>(R.id.engine_extra_title).text = stringArray[12]
            view.findViewById<TextView>(R.id.engine_channel_title).text = view.context.getString(R.string.engine_channel_label)
            view.findViewById<TextView>(R.id.engine_flags_title).text = view.context.getString(R.string.engine_flags_label)
            view.findViewById<TextView>(R.id.engine_snr_title).text = view.context.getString(R.string.engine_snr_label)
            view.findViewById<TextView>(R.id.engine_elevation_title).text = view.context.getString(R.string.engine_elevation_label)
        }

        fun bind(data: SatelliteRecord) {
            idView.text = data.id.toString()
            codeView.text = data.code.toString()
            qualityView.text = data.quality.toString()
            extraView.text = data.extra.toString()
            channelView.text = data.channel.toString()
            // The flags value is shown as its toInt result followed by a percent sign.
            flagsView.text = "${data.flags.toInt()}%"
            snrView.text = DateUtils.formatFloat(data.snr, 1)
            elevationView.text = DateUtils.formatFloat(data.elevation, 1)
        }
    }

    private class HistoryView(view: ViewGroup) {
        /**列表*/
        private val listView = view.findViewById<ListView>(R.id.history_list)

        /**面积数值*/
        private val areaView = view.findViewById<TextView>(R.id.area)

        /**用药量数值*/
        private val drugView = view.findViewById<TextView>(R.id.drug)

        /**面积标题*/
        private val areaTitleView = view.findViewById<TextView>(R.id.area_title)

        /**适配器*/
        private val adapter: HistoryAdapter

        /**
         * The adapter must be created and attached before the LiveData value is applied, because
         * setHistory writes into it.
         */
        init {
            adapter = HistoryAdapter(view.context)
            listView.adapter = adapter

            //如果有初始值，填入
            DroneModel.getSortieListLiveData().value?.let { setHistory(it) }
        }

        fun setHistory(histroy: List<SortieHistory>) {
            adapter.setItems(histroy)
            // Scrolls toward the last entry so the newest sortie is in view.
            listView.smoothScrollToPosition(histroy.lastIndex)

            // Totals are summed over every sortie. For example, areas 1.5 and 2.0 give 3.5, which
            // setAreaValueText writes into areaView. An empty list gives totals of 0.
            var area = 0F
            var drug = 0F

            histroy.forEach {
                area += it.area
                drug += it.drug
            }

            areaView.context.setAreaValueText(area, areaView)
            drugView.text = DateUtils.formatFloat(drug, 1)

            areaTitleView.setAreaTypeText()
        }

        /**
         * ListView的每个单元
         * @property timeView TextView
         * @property durationView TextView
         * @property areaView TextView
         * @property drugView TextView
         * @constructor
         */
        class HistoryRowHolder(v: View) {
            /**时间*/
            private val timeView = v.findViewById<TextView>(R.id.time)

            /**持续时间*/
            private val durationView = v.findViewById<TextView>(R.id.duration)

            /**当前架次面积*/
            private val areaView = v.findViewById<TextView>(R.id.area)

            /**用药量*/
            private val drugView = v.findViewById<TextView>(R.id.drug)

            /**
             * These getters let the adapter fill the private row views.
             */
            fun getArea() = areaView
            fun getDuration() = durationView
            fun getDrug() = drugView
            fun getTime() = timeView
        }

        /**
         * 适配器
         * @constructor
         */
        class HistoryAdapter(
            context: Context
        ) : BaseItemAdapter<SortieHistory, HistoryRowHolder>(
            context,
            R.layout.history_row_layout,
            emptyList()
        ) {

            /**
             * createHolder wraps each row view in a HistoryRowHolder, and bindViewHolder fills
             * that holder's views from one SortieHistory.
             */
            override fun createHolder(v: View): HistoryRowHolder {
                return HistoryRowHolder(v)
            }

            override fun bindViewHolder(data: SortieHistory, position: Int, holder: HistoryRowHolder) {
                holder.getTime().text = DateUtils.formatMillis(data.startTime, "h:mm")
                holder.getDuration().text = formatDuration(data.time, true)

                holder.getArea().text = holder.getArea().context.formatAreaWithUnit(data.area)
                holder.getDrug().text = DateUtils.formatFloat(data.drug, 1)
            }

        }
    }
}
