/*
 * Start screen for measuring with three actions. Block measure loads saved block rings and their
 * heights from AppConfig into MeasureBlockModel. Track measure loads the saved track into
 * BlockEditViewModel. Import opens a file picker and sends a file ending in "csv" to parseCsv and
 * any other file to the KML reader. Both view models are scoped to the activity, so the data is
 * loaded before openFragment and the next fragment can read it.
 */
package com.ixdenix.ags.view.fragment.block

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.config2.AppConfig
import app.data.GeoUtils.LatLng2
import app.data.GeoUtils.LatLngAlt
import app.data.KmlCodec
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds as V
import app.log.pickKmlFile
import app.viewmodel2.BlockEditViewModel
import app.viewmodel2.MeasureBlockModel
import callbacks.BaseFragment
import callbacks.FlagProvider
import com.ixdenix.ags.view.activity.MapBaseActivity
import com.ixdenix.ags.view.activity.blocks.MeasureActivity
import java.io.File
import java.io.FileReader

/**
 * 测量模式选择界面
 * 提供：地块测量、轨迹测量、文件导入（CSV/KML）功能
 */
class MeasureModeFragment : BaseFragment(LayoutIds.s0), View.OnClickListener, FlagProvider {

    /**
     * 解析CSV文件，格式为：经度,纬度,高度
     * 解析成功后跳转到轨迹测量界面
     */
    private fun parseCsv(file: File) {
        // Reads the whole file into memory; each line should be longitude, latitude and height,
        // separated by commas.
        val lines = FileReader(file).readLines()
        val list = ArrayList<LatLngAlt>()

        for (line in lines) {
            val item = line.split(",")
            // A line that fails to parse is printed and skipped, so a header such as "lon,lat,alt"
            // does not stop the import.
            try {
                val lon = item[0].toDouble()
                val lat = item[1].toDouble()
                // One out-of-range point rejects the whole file, even after valid lines; for
                // example "200,30,5" fails because 200 is above 180.
                if (lon > 180.0 || lon < -180.0 || lat > 90.0 || lat < -90.0) {
                    showToastResId(StringIds.u1)
                    return
                }
                // A line with valid coordinates but no third field throws here and is skipped.
                val height = item[2].toDouble()
                // LatLngAlt takes latitude first, the reverse of the order in the file.
                list.add(LatLngAlt(lat, lon, height))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Fewer than two valid points is treated as an invalid file.
        if (list.size < 2) {
            showToastResId(StringIds.u1)
        } else {
            openTrackMeasure(list)
        }
    }

    /**
     * 加载KML文件
     * 支持类型：block(地块)、track(轨迹)
     */
    private fun loadGeoFile(file: File) {
        val kmlFile = KmlCodec()
        if (!kmlFile.parseFile(file) || kmlFile.getPlacemarks().isEmpty()) {
            showToastResId(StringIds.u1)
            return
        }

        // Only the first placemark is used, and any type other than "block" or "track" does
        // nothing.
        val pm = kmlFile.getPlacemarks()[0] as KmlCodec.Placemark
        when (pm.type) {
            "block" -> {
                // 加载地块多边形
                val blocks = convertToBlocks(pm.data as List<List<LatLngAlt>>)
                // The rings and their height arrays are passed as two lists in the same order.
                ViewModelProvider(requireActivity())[MeasureBlockModel::class.java].loadRings(blocks.first, blocks.second)
                openFragment(BlockMeasureFragment())
            }
            "track" -> {
                // 加载轨迹
                openTrackMeasure(pm.data as List<LatLngAlt>)
            }
        }
    }

    // 转换为多边形块
    private fun convertToBlocks(geoBlocks: List<List<LatLngAlt>>): Pair<List<List<LatLng2>>, Array<DoubleArray>> {
        val blocksList = ArrayList<List<LatLng2>>()
        val blocksAlt = ArrayList<DoubleArray>()
        // blocksAlt[i] holds the heights for blocksList[i], because each ring adds to both lists
        // in turn.
        for (pointsAlt in geoBlocks) {
            val result = convertToPoints(pointsAlt)
            blocksList.add(result.first)
            blocksAlt.add(result.second)
        }
        return blocksList to blocksAlt.toTypedArray()
    }

    // 转换为带高度数据的点
    private fun convertToPoints(source: List<LatLngAlt>): Pair<List<LatLng2>, DoubleArray> {
        val list = ArrayList<LatLng2>()
        val alt = ArrayList<Double>()
        // Splits each point into a flat point and a height at the same index.
        source.forEach { item ->
            list.add(LatLng2(item.lat, item.lon))
            alt.add(item.height)
        }
        return list to alt.toDoubleArray()
    }

    /** 打开轨迹测量界面 */
    private fun openTrackMeasure(data: List<LatLngAlt>) {
        val converted = convertToPoints(data)
        // The track's heights are wrapped in an array with one element to match the array of
        // height arrays that appendPoints takes.
        ViewModelProvider(requireActivity())[BlockEditViewModel::class.java].appendPoints(converted.first, arrayOf(converted.second))
        openFragment(TrackMeasureFragment())
    }

    /**
     * The host must be MeasureActivity, or this cast throws.
     */
    private fun openFragment(fragment: BaseFragment) {
        (activity as MeasureActivity).showFragment(fragment)
    }

    // 初始化界面和点击监听
    override fun setupViews() {
        (activity as MapBaseActivity).apply {
            applyStatusBarPadding()
            setLightStatusBar(false)
        }

        requireView().findViewById<TextView>(V.y).setOnClickListener(this)
        requireView().findViewById<TextView>(V.I9).setOnClickListener(this)
        requireView().findViewById<ImageView>(V.c4).setOnClickListener(this)
    }

    // 依据点击事件打开对应界面/选择文件
    override fun onClick(v: View?) {
        when (v?.id) {
            // 地块测量
            V.y -> {
                val data = AppConfig(requireContext())
                // The block data comes from AppConfig, which is read again on each click.
                ViewModelProvider(requireActivity())[MeasureBlockModel::class.java].loadRings(data.getBlock(), data.getBlockAlt())
                openFragment(BlockMeasureFragment())
            }
            // 轨迹测量
            V.I9 -> {
                val data = AppConfig(requireContext())
                ViewModelProvider(requireActivity())[BlockEditViewModel::class.java].appendPoints(data.getTrack(), data.getTrackAlt())
                openFragment(TrackMeasureFragment())
            }
            // 导入文件
            V.c4 -> {
                (activity as MapBaseActivity).pickKmlFile {
                    Log.d("jdoe", it.name)
                    // The extension is the text after the last dot: "a.b.csv" gives "csv", and a
                    // name with no dot gives an empty string and goes to the KML reader; "CSV" in
                    // capitals also goes to the KML reader.
                    val tokens = it.name.split(".")
                    val ext = if (tokens.size > 1) tokens[tokens.size - 1] else ""
                    if (ext == "csv") parseCsv(it) else loadGeoFile(it)
                }
            }
        }
    }

    /**
     * Always returns false for this screen.
     */
    override fun isReady(): Boolean = false
}
