/*
 * Shows the company profile. onCreate sets the title and starts a single background load; on
 * success the name, address and credit code views are filled from the result, otherwise the error
 * message is shown as a toast.
 */
package com.ixdenix.ags.view.activity.mine

import android.os.Bundle
import android.widget.TextView
import app.ags.net.AgsNet
import app.format.ContextUtils
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.list.ToolbarActivity

class CompanyInfoActivity : ToolbarActivity(LayoutIds.companyInfo) {

    private fun loadCompanyInfo() {
        launchJob {
            val (info, errMsg) = AgsNet.getCompanyInfo()
            when (errMsg) {
                null -> {
                    findViewById<TextView>(ViewIds.companyName).text = info?.accountName
                    // The address joins province, city, county and contact address with no
                    // separators; a null info or null province gives an empty string instead.
                    val address = info?.run {
                        if (province == null) "" else province + city + county + contactAddress
                    } ?: ""
                    findViewById<TextView>(ViewIds.companyAddress).text = address
                    findViewById<TextView>(ViewIds.creditCode).text = info?.creditCode
                }
                else -> ContextUtils.showToast(this, errMsg)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(ViewIds.title).setText(StringIds.companyInfoTitle)
        loadCompanyInfo()
    }

}
