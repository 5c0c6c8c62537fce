package app.data

import android.content.Context
import android.content.pm.PackageManager

/** Reads the app's manifest meta-data, as the payment screen reads its result action. */
object WaypointData {

    fun getMetaInfo(context: Context, key: String): String =
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString(key).orEmpty()
}
