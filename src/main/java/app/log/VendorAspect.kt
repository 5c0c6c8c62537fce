/*
 * Provides AspectJ-style advice bodies that alter join-point arguments or results, or log device
 * details. The companion's initializer creates the single instance. If that throws, the error is
 * stored, and reading instance raises NoAspectBoundException with it as the cause.
 */
package app.log

import android.os.Build
import app.data.LogFile
import app.ids.DefaultValues
import app.ui.param.ParamAdapter
import org.aspectj.lang.NoAspectBoundException
import org.aspectj.lang.ProceedingJoinPoint

class VendorAspect {
  fun handleCallbackResult(retVal: Any) {
    // Expects a Parameter array with at least two entries; the second is visible only when
    // DefaultValues.flag is 1.
    val parameter = (retVal as Array<ParamAdapter.Parameter>)[1]
    parameter.isVisible = DefaultValues.flag == 1
  }

  fun logDeviceInfo() {
    LogFile.write("vk-2.5.2.24-beta18")
    LogFile.write("MANUFACTURER: " + Build.MANUFACTURER)
    LogFile.write("PRODUCT: " + Build.PRODUCT)
    LogFile.write("MODEL: " + Build.MODEL)
    LogFile.write("VERSION: " + Build.VERSION.SDK_INT)
    LogFile.write("ABI: " + Build.SUPPORTED_ABIS.joinToString(","))
  }

  fun proceedWithIds(pjp: ProceedingJoinPoint): Any {
    val ids = "0,1,2,3,4"
        .split(",")
        .map { it.toInt() }
        .toIntArray()
    // Proceeds with one argument, the IntArray [0, 1, 2, 3, 4].
    return pjp.proceed(arrayOf(ids))
  }

  fun addEftPrefix(pjp: ProceedingJoinPoint): String {
    // The cast binds to args[0], so "abc" yields "eft-abc".
    return "eft-" + pjp.args[0] as String
  }

  fun selectProvider(pjp: ProceedingJoinPoint): Any {
    // An id indexes this array, so 3 picks "google".
    val providers = arrayOf("mapbox", "tiandi", "naver", "google", "google.cn")
    val ids = "0,1,2,3,4".split(",").map { it.toInt() }.toIntArray()
    // A single configured id selects its provider directly
    return if (ids.size == 1) providers[ids[0]] else pjp.proceed()
  }

  companion object {
    @JvmStatic
    var instance: VendorAspect? = null
      get() = field ?: throw NoAspectBoundException(
        "com.ixdenix.ags.utils.VendorAction",
        initError
      )
    private var initError: Throwable? = null

    init {
      try {
        createInstance()
      } catch (e: Throwable) {
        initError = e
      }
    }

    private fun createInstance() {
      instance = VendorAspect()
    }
  }
}
