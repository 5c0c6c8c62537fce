/*
 * Decides whether newer app or device firmware exists by fetching a remote description file as a
 * map and comparing its version field with a local version code. Results are pairs: 1 with info
 * when the remote integer version is higher, 0 with info when it is not, -1 with null when no map
 * arrives or the version is a string. Every file name except the app one, which setLogo must build
 * first, goes through processUpgradeName. checkAll instead records the latest firmware numbers in
 * SessionState.
 */
package app.log

import android.content.Context
import app.ags.net.AgsNet
import app.data.PackageUtils
import app.ids.SessionState
import org.aspectj.lang.JoinPoint
import org.aspectj.runtime.reflect.Factory

/**
 * 功能：升级检查辅助方法。
 */
@Suppress("UNUSED_PARAMETER")
object UpgradeHelper {
    /**
     * Set only by setLogo; checkCurrentAppUpgradable before setLogo throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var APP_NAME: String

    /**
     * 功能：表示当前更新信息对象模型。
     * @property version 更新信息参数。
     * @property url 远程资源地址。
     * @property content 内容参数。
     */
    class UpgradeInfo(val version: Any, val url: String, val content: String?)

    /**
     * Doubles are truncated, and anything else, strings and null included, becomes 0, e.g. 12.0
     * gives 12 and "12" gives 0.
     */
    private fun toInt(v: Any?): Int = when (v) {
        is Int -> v
        is Double -> v.toInt()
        else -> 0
    }

    /**
     * Example: remote version 105 against current 104 returns 1 to info; remote "105" as a string
     * returns -1 to null.
     */
    private suspend fun checkUpgradable(
        currentVersion: Int,
        fileName: String
    ): Pair<Int, UpgradeInfo?> {
        val result = AgsNet.fetchUpgradeInfo(fileName)
        val map = result.first as Map<String, Any>?
        if (map != null) {
            val rawVersion = map["version"]
            val info = UpgradeInfo(
                version = when (rawVersion) {
                    is Int -> rawVersion
                    is Double -> rawVersion.toInt()
                    is String -> rawVersion
                    else -> 0
                },
                url = map["url"] as String? ?: "",
                content = map["content"] as String?
            )
            
            val version = info.version
            if (version is Int) {
                return (if (version > currentVersion) 1 else 0) to info
            }
        }
        return -1 to null
    }

    /**
     * Same comparison as checkUpgradable, but the version is read from "version" or "version7"
     * depending on useVersionKey, and the file name is not passed through processUpgradeName.
     */
    private suspend fun checkAppUpgradable(
        currentVersion: Int,
        fileName: String,
        useVersionKey: Boolean
    ): Pair<Int, UpgradeInfo?> {
        val result = AgsNet.fetchUpgradeInfo(fileName)
        val map = result.first as Map<String, Any>?
        if (map != null) {
            val key = if (useVersionKey) "version" else "version7"
            val rawVersion = map[key]
            val info = UpgradeInfo(
                version = when (rawVersion) {
                    is Int -> rawVersion
                    is Double -> rawVersion.toInt()
                    is String -> rawVersion
                    else -> 0
                },
                url = map["url"] as String? ?: "",
                content = map["content"] as String?
            )
            
            val version = info.version
            if (version is Int) {
                return (if (version > currentVersion) 1 else 0) to info
            }
        }
        return -1 to null
    }

    suspend fun checkUpgradableByProduct(
        product: String,
        currentVersion: Int
    ): Pair<Int, UpgradeInfo?> {
        // An unknown product maps to an empty name, which is still processed and fetched.
        val fileName = when (product) {
            "fcu" -> "firm.txt"
            "fmu-v9" -> "v9-fmu.txt"
            "pmu-v9" -> "v9-pmu.txt"
            "bs" -> "vk-bs.txt"
            "imu" -> "vk-imu.txt"
            "radar-mb0" -> "vk-radar-mb0.txt"
            "radar-mb1" -> "vk-radar-mb1.txt"
            "radar-v9-mb0" -> "vk-radar-v9-mb0.txt"
            "radar-v9-mb1" -> "vk-radar-v9-mb1.txt"
            "fradar-mb0" -> "vk-f-radar-mb0.txt"
            "fradar-mb1" -> "vk-f-radar-mb1.txt"
            "fradar-v9-mb0" -> "vk-f-radar-v9-mb0.txt"
            "fradar-v9-mb1" -> "vk-f-radar-v9-mb1.txt"
            "bradar-mb0" -> "vk-b-radar-mb0.txt"
            "bradar-mb1" -> "vk-b-radar-mb1.txt"
            "bradar-v9-mb0" -> "vk-b-radar-v9-mb0.txt"
            "bradar-v9-mb1" -> "vk-b-radar-v9-mb1.txt"
            else -> ""
        }
        return checkUpgradable(currentVersion, processUpgradeName(fileName))
    }

    /**
     * Missing or non-numeric entries store 0; the result is always -1 to null, so callers read
     * SessionState instead, and context is unused.
     */
    suspend fun checkAll(context: Context): Pair<Int, UpgradeInfo?> {
        val result = AgsNet.fetchAllFirmware(processUpgradeName("all-firm.txt"))
        val map = result.first as? Map<String, Any>
        if (map != null) {
            SessionState.latestFcuFirmware = toInt(map["fcu"])
            SessionState.latestImuFirmware = toInt(map["imu"])
            SessionState.latestRadarFirmware = toInt(map["radar"])
            SessionState.latestFrontRadarFirmware = toInt(map["f-radar"])
            SessionState.latestBackRadarFirmware = toInt(map["b-radar"])
            SessionState.latestV9FmuFirmware = toInt(map["v9-fmu"])
            SessionState.latestV9PmuFirmware = toInt(map["v9-pmu"])
            SessionState.latestV9RadarFirmware = toInt(map["v9-radar"])
            SessionState.latestV9FrontRadarFirmware = toInt(map["v9-f-radar"])
            SessionState.latestV9BackRadarFirmware = toInt(map["v9-b-radar"])
        }
        return -1 to null
    }

    /**
     * 功能：根据 logo 设置应用升级描述文件名。
     *
     * @param logo logo 参数。
     */
    fun setLogo(logo: String) {
        // e.g. logo "abc" gives "eft-abc-ags2.txt".
        APP_NAME = "eft-$logo-ags2.txt"
    }

    suspend fun checkCurrentAppUpgradable(
        context: Context,
        useVersionKey: Boolean
    ): Pair<Int, UpgradeInfo?> {
        val currentVersion = PackageUtils.getVersionCode(context)
        return checkAppUpgradable(currentVersion, APP_NAME, useVersionKey)
    }

    /**
     * The name is wrapped with this object and a join point for the static site into a
     * FinalizeTask closure, and the value returned is whatever VendorAspect.addEftPrefix yields
     * for it.
     */
    private fun processUpgradeName(name: String): String {
        val jp = Factory.makeJP(
            joinPointSite,
            this,
            this,
            name
        )
        // Throws NullPointerException when VendorAspect.instance is null.
        return VendorAspect.instance!!
            .addEftPrefix(FinalizeTask(arrayOf(this, name, jp)).linkClosureAndJoinPoint(69648))
    }

    // processUpgradeName 的原始实现，原样返回名称。
    fun passThrough(s: String, joinPoint: JoinPoint): String = s

    private lateinit var joinPointSite: JoinPoint.StaticPart

    /**
     * Runs when UpgradeHelper is first used, so joinPointSite is set before any processUpgradeName
     * call reads it.
     */
    init { initJoinPoints() }

    private fun initJoinPoints() {
        // The static part records processUpgradeName's signature, one String parameter name and
        // String return, for the join points built later.
        val factory = Factory("UpgradeHelper.kt", UpgradeHelper::class.java)
        joinPointSite = factory.makeSJP(
            "method-execution",
            factory.makeMethodSig(
                "12",
                "processUpgradeName",
                "com.ixdenix.ags.utils.UpgradeHelper",
                "java.lang.String",
                "name",
                "",
                "java.lang.String"
            ),
            59
        )
    }
}
