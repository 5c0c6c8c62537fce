/*
 * Fetches QxInfo for a pn through AgsNet inside runTask and hands it to a callback. Separately, it
 * writes a QxInfo's status into a TextView. A fetch error becomes a placeholder QxInfo carrying
 * that error, so showQxStatus can display it.
 */
package app.log

import android.content.Context
import android.graphics.Color
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.ags.net.AgsNet
import app.format.DateUtils
import app.ids.LayoutResourceIds
import app.ids.StringIds
import com.ixdenix.ags.model.QxInfo

object QxHelper {
    fun checkQxInfo(pn: String, complete: (QxInfo?) -> Unit) {
        runTask {
            val result = AgsNet.getQxInfo(pn)
            val info = result.first
            val error = result.second
            // On success, devtype is overwritten before delivery. When an error is present, a
            // zeroed placeholder carries the error in its last field, even if info is also
            // present. With neither an error nor an info, complete receives null.
            if (error == null && info != null) {
                info.devtype = "ACME"
                complete(info)
            } else {
                complete(error?.let {
                    QxInfo(0, 0L, "", "", "", "", "", "", "", "", "", "", 0L, true, 0, it)
                })
            }
        }
    }

    fun showQxStatus(context: Context, tv: TextView, info: QxInfo) {
        val text = when {
            // An error of "404" maps to a not-found string, and any other error text is shown as
            // is. This branch and the zero-expiry branch leave the view's text colour as it was.
            info.error != null -> when (info.error) {
                "404" -> context.getString(StringIds.qxNotFound)
                else -> info.error
            }
            // An expiry of 0 shows empty text.
            info.expired == 0L -> ""
            // An expiry later than now shows the valid colour and a yyyy-MM-dd date. An expiry at
            // or before now shows red "expired" text.
            info.expired > System.currentTimeMillis() -> {
                tv.setTextColor(ContextCompat.getColor(tv.context, LayoutResourceIds.qxValidColor))
                val dateStr = DateUtils.formatMillis(info.expired, "yyyy-MM-dd")
                "${context.getString(StringIds.qxExpireLabel)}: $dateStr"
            }
            else -> {
                tv.setTextColor(Color.RED)
                context.getString(StringIds.qxExpired)
            }
        }
        tv.text = text
    }
}
