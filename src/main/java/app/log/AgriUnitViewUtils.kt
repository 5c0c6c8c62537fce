/*
 * Top-level helpers that convert per-mu quantities into the area unit chosen in AppConfig, format
 * numbers, durations and coordinates, and connect Android views, pickers and downloads. Unit type
 * codes 1 to 4 each pick their own scale factor and string resource, and any other code falls back
 * to the unscaled per-mu value. The same four factors appear in scaleAreaValue, formatAreaValue,
 * formatAreaWithUnit and setAreaValueText, so a change to one has to be copied to the others. The
 * picker helpers start a picker and then store a result callback in the BaseActivity's
 * resultCallbacks, keyed by the same request code used to start it.
 */
package app.log

import android.app.Activity
import android.content.Context
import android.os.Environment
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.config2.AppConfig
import app.data.GeoUtils
import app.data.LogFile
import app.filepicker.FilePickerBuilder
import app.format.DateUtils
import app.ids.ArrayRes
import app.ids.DimenIds
import app.ids.LayoutResourceIds
import app.ids.ResourceIds
import app.ids.StringIds
import app.ui.param.ThemeParams
import capture.FileProviderConfig
import com.bumptech.glide.Glide
import com.ixdenix.ags.view.activity.BaseActivity
import download.DownloadListener
import download.DownloadRequest
import java.io.File
import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import picker.ImagePicker
import picker.ImageSource

/**
 * Rate and area formatters handed out by getRateFormatter and getAreaFormatter; each scales the
 * input and rounds to a fixed number of decimals, for example 10 here gives 10 × 0.015 = 0.15.
 */
private val Scale015TwoDecFormatter = { rateMu: Float ->
    DateUtils.formatFloat(rateMu * 0.015f, 2)
}

private val Scale2Decimal607Formatter = { rateMu: Float ->
    DateUtils.formatFloat(rateMu * 6.07f / 1000, 2)
}

private val PlainWholeFormatter = { rateMu: Float ->
    DateUtils.formatFloat(rateMu, 0)
}

private val Per1000Formatter = { rateMu: Float ->
    DateUtils.formatFloat(rateMu / 1000.0f, 1)
}

private val Scale15WholeFormatter = { rateMu: Float ->
    DateUtils.formatFloat(rateMu * 1.5f, 0)
}

private val Scale15000Formatter = { rateMu: Float ->
    DateUtils.formatFloat(rateMu * 15.0f / 1000.0f, 1)
}

private val Scale607Per1000Formatter = { rateMu: Float ->
    DateUtils.formatFloat(rateMu * 6.07f / 1000.0f, 1)
}

private val Scale24WholeFormatter = { rateMu: Float ->
    DateUtils.formatFloat(rateMu * 2.4f, 0)
}

private val Scale24Per1000Formatter = { rateMu: Float ->
    DateUtils.formatFloat(rateMu * 2.4f / 1000.0f, 1)
}

private val Scale15Per1000Formatter = { rateMu: Float ->
    DateUtils.formatFloat(rateMu * 1.5f / 1000.0f, 1)
}

// Percentage of sprayedQty in totalQty; anything from 85 % upward counts as complete.
fun calcProgressPercent(sprayedQty: Float, totalQty: Float, rateMu: Int): Int {
    // A rate above 98 or a sprayed amount that reaches the total short-circuits to 100, which also
    // avoids dividing by a zero total whenever sprayedQty is at least 0; otherwise 40 of 50 gives
    // 80.
    val percent = if (rateMu > 98 || sprayedQty >= totalQty) {
        100
    } else {
        (sprayedQty * 100 / totalQty).toInt()
    }
    // 43 of 50 gives 86, which this snaps to 100.
    return if (percent >= 85) 100 else percent
}

fun isThaiLocale(): Boolean = Locale.getDefault().country == "TH"

fun String.applyColorSpan(context: Context, colorRes: Int, start: Int, end: Int): SpannableStringBuilder {
    val result = SpannableStringBuilder(this)
    // Only start below 0 and end beyond length are clamped, so start must still be no greater than
    // the clamped end.
    result.setSpan(
        ForegroundColorSpan(ContextCompat.getColor(context, colorRes)),
        if (start < 0) 0 else start,
        if (end > length) length else end,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    return result
}

/**
 * Colors the first two characters; on a one-character string the end is clamped to 1.
 */
fun String.applyDefaultColorSpan(context: Context): SpannableStringBuilder =
    applyColorSpan(context, LayoutResourceIds.highlight_color, 0, 2)

fun Context.sprayAreaText(unitIndex: Int): String {
    // Fills the seed_mu template with the spray unit label for unitIndex.
    return getString(
        StringIds.seed_mu,
        sprayRateUnit(unitIndex)
    )
}

// Converts a per-mu value to the given area unit (1 acre, 2 hectare, 3 rai, 4 donum, else mu).
fun scaleAreaValue(valueMu: Float, type: Int): Float {
    return when (type) {
        // Example: 60 mu with type 2 gives 60 × 0.066666667 ≈ 4.0.
        1 -> (valueMu * 0.164736921).toFloat()
        2 -> (valueMu * 0.066666667).toFloat()
        3 -> (valueMu * (5.0 / 12.0)).toFloat()
        4 -> (valueMu * (2.0 / 3.0)).toFloat()
        else -> valueMu
    }
}

fun Context.sprayRateUnit(type: Int): String {
    return when (type) {
        1 -> getString(StringIds.unit_spray_lpacres)
        2 -> getString(StringIds.unit_spray_lpha)
        3 -> getString(StringIds.unit_spray_lprai)
        4 -> getString(StringIds.unit_spray_lpdonum)
        else -> getString(StringIds.unit_spray_lpmu)
    }
}

fun formatDateYmd(timeMs: Long): String = DateUtils.formatMillis(timeMs, "yyyy/MM/dd")

fun runTask(block: suspend () -> Unit) {
    // Launches on GlobalScope with its default dispatcher, so the block is not cancelled with any
    // screen and the caller does not wait for it.
    GlobalScope.launch { block() }
}

fun EditText.addTextChangeListener(onChange: (String?) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        // Only the final text is forwarded; a null Editable reaches onChange as null.
        override fun afterTextChanged(editable: Editable?) {
            onChange(editable?.toString())
        }
    })
}

fun Context.cacheImageFile(url: String, listener: DownloadListener) {
    // The downloaded file is written under the app's cache directory, and the outcome is reported
    // through listener.
    DownloadRequest.with(this)
        .url(url)
        .timeout(200)
        .saveDir(cacheDir.absolutePath)
        .listener(listener)
        .start()
}

// ISO 3166-1 numeric country code: Japan, Thailand, otherwise China.
fun getCountryCodeNumber(): Int {
    val country = Locale.getDefault().country
    return when {
        country == "JP" -> 392
        country == "TH" -> 764
        else -> 156
    }
}

fun Context.seedAreaText(unitIndex: Int): String {
    return getString(
        StringIds.seed_mu,
        seedRateUnit(unitIndex)
    )
}

fun EditText.bindEditorAction(activity: Activity, actionId: Int, onAction: () -> Unit) {
    // The keyboard is hidden and true is returned for every editor action, even one that does not
    // match actionId, so no action falls through to default handling.
    setOnEditorActionListener(TextView.OnEditorActionListener { _, action, _ ->
        if (action == actionId) {
            onAction()
        }
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (imm.isActive) {
            imm.hideSoftInputFromWindow(applicationWindowToken, 0)
        }
        return@OnEditorActionListener true
    })
}

fun BaseActivity.pickKmlFile(onPicked: (File) -> Unit) {
    // Its absolute path is passed as the confirm text of the picker.
    val downloads = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS)
    // Limits the choice to one .kml, .kmz or .csv file of at most 2 × 1024 × 1024 = 2,097,152
    // bytes, under the fixed request code 1000.
    FilePickerBuilder()
        .withActivity(this)
        .withRequestCode(1000)
        .withConfirmText(downloads.absolutePath)
        .withMaxFileSize(2 * 1024 * 1024L)
        .withShowHidden(false)
        .withAllowCreateDir(false)
        .withFileTypes(arrayOf(".kml", ".kmz", ".csv"))
        .withSelectedCount(1)
        .start()
    // Registered under the same code 1000; only the first entry of the returned "paths" list is
    // used.
    resultCallbacks.put(1000) { data ->
        if (data == null) return@put
        val paths = data.getStringArrayListExtra("paths")
        if (paths != null) {
            onPicked(File(paths[0]))
        }
    }
}

fun Context.getEstimateText(valueMu: Float): String {
    val unitType = AppConfig(this).area
    // The unit name is looked up by the configured index before the when runs.
    val unitName = resources.getStringArray(ArrayRes.area_unit_names)[unitType]
    // Types 0 to 4 produce the same text with two decimals, for example 30 mu with type 4 gives
    // "20.00"; any other type yields an empty string.
    return when (unitType) {
        0 -> getString(StringIds.estimate_text, formatAreaValue(unitType, valueMu, 2), unitName)
        1, 2, 3, 4 -> getString(StringIds.estimate_text, formatAreaValue(unitType, valueMu, 2), unitName)
        else -> ""
    }
}

fun formatAreaValue(type: Int, valueMu: Float, decimals: Int): String {
    return when (type) {
        // Same factors as scaleAreaValue but kept in double precision for formatting; type 0 and
        // unknown types format the value unchanged.
        1 -> DateUtils.formatDouble(valueMu * 0.164736921, decimals)
        2 -> DateUtils.formatDouble(valueMu * 0.066666667, decimals)
        3 -> DateUtils.formatDouble(valueMu * (5.0 / 12.0), decimals)
        4 -> DateUtils.formatDouble(valueMu * (2.0 / 3.0), decimals)
        else -> DateUtils.formatFloat(valueMu, decimals)
    }
}

fun logDebug(message: String) {
    // Each message goes both to the log file and to verbose logcat under one tag.
    LogFile.write(message)
    Log.v("shero", message)
}

fun BaseActivity.pickImagesFromGallery(
    maxCount: Int,
    requestCode: Int,
    showCamera: Boolean = false,
    onPicked: (Int, List<String>) -> Unit
) {
    // Multi-select is on only when maxCount is above 1; images are shared through the app's own
    // ".fileprovider" authority.
    ImagePicker.with(this)
        .source(ImageSource.gallery())
        .multiple(maxCount > 1)
        .showCamera(showCamera)
        .fileProvider(FileProviderConfig(true, application.packageName + ".fileprovider"))
        .maxCount(maxCount)
        .spacing(resources.getDimensionPixelSize(DimenIds.image_spacing))
        .ratio(0.85f)
        .style(ThemeParams())
        .start(requestCode)
    // The request code is passed back to onPicked so one handler can tell several pickers apart;
    // an empty result is dropped.
    resultCallbacks.put(requestCode) { data ->
        if (data == null) return@put
        val paths = ImagePicker.getImages(data)
        if (paths.isNotEmpty()) {
            onPicked(requestCode, paths)
        }
    }
}

fun BaseActivity.pickImagesFromCamera(
    maxCount: Int,
    requestCode: Int,
    showCamera: Boolean = false,
    onPicked: (Int, List<String>) -> Unit
) {
    // Identical to pickImagesFromGallery except that the source is the camera.
    ImagePicker.with(this)
        .source(ImageSource.camera())
        .multiple(maxCount > 1)
        .showCamera(showCamera)
        .fileProvider(FileProviderConfig(true, application.packageName + ".fileprovider"))
        .maxCount(maxCount)
        .spacing(resources.getDimensionPixelSize(DimenIds.image_spacing))
        .ratio(0.85f)
        .style(ThemeParams())
        .start(requestCode)
    resultCallbacks.put(requestCode) { data ->
        if (data == null) return@put
        val paths = ImagePicker.getImages(data)
        if (paths.isNotEmpty()) {
            onPicked(requestCode, paths)
        }
    }
}

fun TextView.setAreaTypeText() {
    val context = context
    val unitNames = resources.getStringArray(ArrayRes.area_unit_names)
    // The configured area type is used directly as the index into the names array.
    val unitName = unitNames[AppConfig(context).area]
    text = context.getString(StringIds.area_type, unitName)
}

fun Context.formatAreaWithUnit(valueMu: Float): String {
    val type = AppConfig(this).area
    val value = when (type) {
        0 -> valueMu.toDouble()
        1 -> valueMu * 0.164736921
        2 -> valueMu * 0.066666667
        3 -> valueMu * (5.0 / 12.0)
        4 -> valueMu * (2.0 / 3.0)
        else -> valueMu.toDouble()
    }
    val unitName = resources.getStringArray(ArrayRes.area_unit_names)[type]
    // Large values lose a decimal: 1500 mu with type 0 gives "1500.0", with type 1 about 247.11;
    // the unit name is appended with no space.
    val decimals = if (value > 1000.0) 1 else 2
    return DateUtils.formatDouble(value, decimals) + unitName
}

fun Context.setAreaValueText(valueMu: Float, view: TextView) {
    val type = AppConfig(this).area
    val value = when (type) {
        1 -> valueMu * 0.164736921
        2 -> valueMu * 0.066666667
        3 -> valueMu * (5.0 / 12.0)
        4 -> valueMu * (2.0 / 3.0)
        else -> valueMu.toDouble()
    }
    // One decimal below 1000 and none above, with no unit attached.
    val decimals = if (value > 1000.0) 0 else 1
    view.text = DateUtils.formatDouble(value, decimals)
}

fun Context.seedRateUnit(type: Int): String {
    return when (type) {
        1 -> getString(StringIds.unit_seed_kgpacres)
        2 -> getString(StringIds.unit_seed_kgpha)
        3 -> getString(StringIds.unit_seed_kgprai)
        4 -> getString(StringIds.unit_seed_kgpdonum)
        else -> getString(StringIds.unit_seed_kgpmu)
    }
}

fun isAcreUnit(type: Int): Boolean = type == 1

fun isHectareUnit(type: Int): Boolean = type == 2

fun isNonChinaLocale(): Boolean {
    val locale = Locale.getDefault()
    // True unless both language and country match, so zh_TW or en_CN count as non-China.
    return locale.language != "zh" || locale.country != "CN"
}

fun ImageView.loadImage(
    uriString: String?,
    placeholderRes: Int = ResourceIds.placeholder_image,
    errorRes: Int = ResourceIds.error_image
) {
    // A null uri is loaded as an empty string, and in that case the error image falls back to the
    // placeholder.
    Glide.with(context.applicationContext)
        .load(uriString ?: "")
        .placeholder(placeholderRes)
        .error(if (!TextUtils.isEmpty(uriString)) errorRes else placeholderRes)
        .into(this)
}

fun GeoUtils.LatLng2.formatPointString(): String {
    // Latitude first, both to seven decimals, wrapped in braces.
    return "{" + DateUtils.formatDouble(lat, 7) + "," + DateUtils.formatDouble(lon, 7) + '}'
}

fun formatDuration(seconds: Long, includeSeconds: Boolean): String {
    val builder = StringBuilder()
    val hours = seconds / 3600
    val remaining = seconds % 3600
    val minutes = remaining / 60
    // Equal to remaining % 60, because 3600 is a multiple of 60.
    val secs = seconds % 60

    if (hours > 0) {
        builder.append(hours.toString() + ":")
    }
    // Minutes are zero-padded only after an hour part: 3725 s gives "1:02:05", 125 s gives "2:05",
    // or "2" without seconds.
    builder.append(if (hours > 0) String.format("%02d", minutes) else minutes.toString())
    if (includeSeconds) {
        builder.append(String.format(":%02d", secs))
    }
    return builder.toString()
}

fun updateSelectionState(totalCount: Int, selectedCount: Int, selectAll: View, unselectAll: View, number: TextView) {
    // Zero items with zero selected also counts as all selected, so unselectAll is shown.
    if (totalCount == selectedCount) {
        unselectAll.visibility = View.VISIBLE
        selectAll.visibility = View.GONE
    } else {
        selectAll.visibility = View.VISIBLE
        unselectAll.visibility = View.GONE
    }
    // The count label is hidden at zero rather than showing 0.
    if (selectedCount > 0) {
        number.visibility = View.VISIBLE
        number.text = number.context.getString(StringIds.selected_count, selectedCount)
    } else {
        number.visibility = View.GONE
    }
}

fun getRateFormatter(type: Int): (Float) -> String {
    // Example: 20000 with type 0 gives 20.0, with type 1 gives 20000 × 6.07 / 1000 = 121.4.
    return when (type) {
        1 -> Scale607Per1000Formatter
        2 -> Scale15000Formatter
        3 -> Scale24Per1000Formatter
        4 -> Scale15Per1000Formatter
        else -> Per1000Formatter
    }
}

fun getAreaFormatter(type: Int): (Float) -> String {
    // Example: 10 with type 4 gives 15, with type 2 gives 0.15.
    return when (type) {
        1 -> Scale2Decimal607Formatter
        2 -> Scale015TwoDecFormatter
        3 -> Scale24WholeFormatter
        4 -> Scale15WholeFormatter
        else -> PlainWholeFormatter
    }
}
