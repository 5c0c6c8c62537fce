/*
 * Opens a photo's EXIF data and returns its DateTime tag and its GPS position, with null for each
 * one that is absent or unreadable.
 */
package app.data

import android.media.ExifInterface
import java.text.SimpleDateFormat
import java.util.Locale

/** Reads the time and GPS position a photo file carries in its EXIF tags. */
object ExifReader {
    data class ExifInfo(val timestamp: Long?, val latitude: Double?, val longitude: Double?)

    fun read(path: String): ExifInfo {
        val exif = try { ExifInterface(path) } catch (e: Exception) { return ExifInfo(null, null, null) }
        val time = exif.getAttribute(ExifInterface.TAG_DATETIME)?.let {
            // The EXIF time text is read in the device's default time zone and returned as epoch
            // milliseconds.
            try { SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(it)?.time } catch (e: Exception) { null }
        }
        val latLng = FloatArray(2)
        return if (exif.getLatLong(latLng)) ExifInfo(time, latLng[0].toDouble(), latLng[1].toDouble())
        else ExifInfo(time, null, null)
    }
}
