package com.ixdenix.ags.view.activity.mine

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.ixdenix.ags.view.activity.WebViewActivity
import com.ixdenix.api.widget.CircleImageView

import app.list.ToolbarActivity

import app.ags.net.AgsNet

import app.format.showToast
import app.format.showToastResId

import app.ids.LayoutIds
import app.ids.ResourceIds
import app.ids.SessionState
import app.ids.StringIds
import app.ids.ViewIds

import app.log.isNonChinaLocale
import app.log.loadImage
import app.log.setAreaTypeText
import app.log.setAreaValueText

class MineActivity : ToolbarActivity(LayoutIds.activity_mine), View.OnClickListener {
    private lateinit var workAreaView: TextView
    private lateinit var aerisCountView: TextView
    private lateinit var upKzCountView: TextView
    private var mSalesUrl = ""


    /**
     * Only user types 1, 4 and 5 count here; with no signed-in user this is false.
     */
    private fun isVip(): Boolean {
        SessionState.user?.let {
            val userType = it.userType
            return userType == 1 || userType == 4 || userType == 5
        }
        return false
    }

    /**
     * A non-null result from getUnreadCount is shown as a toast; only a null result goes on to
     * reload both badges.
     */
    private fun cleanMark(type: Int) {
        launchJob {
            AgsNet.markAllRead(type)?.let {
                showToast(this@MineActivity, it)
            } ?: refreshMsgCount()
        }
    }

    /**
     * Caps the badge text at two characters: 9 shows "9", 10 or more shows "9+".
     */
    private fun formatCount(count: Int): String {
        return if (count > 9) "9+" else count.toString()
    }

    private suspend fun refreshMsgCount() {
        val (data, err) = AgsNet.getBulletinState()
        if (err != null) {
            showToast(this, err)
        } else if (data != null) {
            if (data.count1 > 0) {
                (getCachedView(ViewIds.message_count) as TextView).text = formatCount(data.count1)
                (getCachedView(ViewIds.message_count) as TextView).visibility = View.VISIBLE
            } else {
                (getCachedView(ViewIds.message_count) as TextView).visibility = View.GONE
            }
            if (data.count2 > 0) {
                (getCachedView(ViewIds.notice_count) as TextView).text = formatCount(data.count2)
                (getCachedView(ViewIds.notice_count) as TextView).visibility = View.VISIBLE
            } else {
                (getCachedView(ViewIds.notice_count) as TextView).visibility = View.GONE
            }
        }
    }


    private fun refreshUserInfo() {
        SessionState.user?.let { user ->
            // 更新头像
            (getCachedView(ViewIds.avatar) as CircleImageView).loadImage(user.userHeadUrl)
            // 更新昵称
            (getCachedView(ViewIds.user_name) as TextView).text = user.userName
            // 更新手机号
            var hideContent = ""
            // A non-null phone always wins over email, even when it is too short to mask and the
            // field stays empty.
            user.userPhone?.let { phone ->
                var tel = phone
                // For "+86-13812345678" only the part after the first "-" is kept, giving
                // "13812345678".
                if (tel.contains("+")) {
                    tel = phone.split("-").getOrElse(1) { phone }
                }
                // Keeps the first 3 and last 2 digits: "13812345678" becomes "138****78". Numbers
                // under 7 characters leave the text empty.
                if (tel.length >= 7) {
                    hideContent = tel.substring(0, 3) + "****" + tel.substring(
                        tel.length - 2, tel.length
                    )
                }
            } ?: let {
                user.email?.let {
                    hideContent = it.substring(0, 3) + "****@" + it.split("@")[1]
                }
            }
            (getCachedView(ViewIds.user_phone) as TextView).text = hideContent
            // 更新认证标识
            if (user.personStatus == 2) {
                (getCachedView(ViewIds.person_status) as ImageView).setImageResource(ResourceIds.person_certified)
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // This screen closes only when the result carries "result" = "finish".
            ViewIds.person_info -> startActivityForResultWithExtras(
                PersonInfoActivity::class.java,
                200, emptyArray<Any>()
            ){
                val result = it?.getStringExtra("result")
                if(result == "finish"){
                    finish()
                }
            }

            ViewIds.message_layout -> {
                openActivity(
                    MessageActivity::class.java,
                    "extra_message_type", 0
                )
                cleanMark(1)
            }

            ViewIds.notice_layout -> {
                // Non-VIP users get a toast and the notice badge is not cleared.
                if (isVip()) {
                    openActivity(
                        MessageActivity::class.java, "extra_message_type",
                        1
                    )
                    cleanMark(2)
                } else {
                    showToastResId(this, StringIds.no_permission)
                }
            }

            ViewIds.mine_qx -> {
                openActivity(
                    WebViewActivity::class.java, "title", getString(StringIds.mine_qx),
                    "url", "https://www.qxwz.com/map-cover.html"
                )
            }

            ViewIds.mine_faq -> {
                openActivity(
                    WebViewActivity::class.java, "title", getString(StringIds.mine_faq),
                    "url", getString(StringIds.faq_html)
                )
            }

            ViewIds.mine_sales -> {
                // A blank URL makes this a no-op; the value is a path under the app's assets
                // folder.
                if (!mSalesUrl.isBlank()) {
                    openActivity(
                        WebViewActivity::class.java, "title",
                        getString(StringIds.mine_sales), "url",
                        "file:///android_asset/" + mSalesUrl
                    )
                }
            }

            // Unlike person_info, this callback finishes without checking the result.
            ViewIds.person_setting -> startActivityForResultWithExtras(
                PersonSettingActivity::class.java,
                1000, emptyArray<Any>()
            ) {
                finish()
            }

            ViewIds.my_sortie -> {
                openActivity(MySortieListActivity::class.java)
            }
        }
    }

    private val viewCache = mutableMapOf<Int, View>()

    // Looks up a view by id once and keeps it for later calls
    fun getCachedView(id: Int): View? {
        return viewCache.getOrPut(id) {
            // The non-local return skips getOrPut's insert, so missing ids are never cached and
            // are looked up again on the next call.
            findViewById(id) ?: return null
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (isNonChinaLocale()) {
            (getCachedView(ViewIds.mine_qx_layout) as LinearLayout).visibility = View.GONE
            (getCachedView(ViewIds.mine_qx) as TextView).visibility = View.GONE
        }
        // Must be set before clicks arrive, since mine_sales reads it. A blank value also hides
        // the entry.
        mSalesUrl = getString(StringIds.sales_html)
        if (mSalesUrl.isBlank()) {
            (getCachedView(ViewIds.mine_sales) as TextView).visibility = View.GONE
        }
        findViewById<TextView>(ViewIds.work_area_title).setAreaTypeText()
        // These lateinit fields must be assigned before launchJob below reads them.
        workAreaView = findViewById(ViewIds.work_area)
        aerisCountView = findViewById(ViewIds.fly_count)
        upKzCountView = findViewById(ViewIds.work_time)

        (getCachedView(ViewIds.person_info) as LinearLayout).setOnClickListener(this)
        (getCachedView(ViewIds.message_layout) as RelativeLayout).setOnClickListener(this)
        (getCachedView(ViewIds.notice_layout) as RelativeLayout).setOnClickListener(this)
        (getCachedView(ViewIds.mine_qx) as TextView).setOnClickListener(this)
        (getCachedView(ViewIds.mine_faq) as TextView).setOnClickListener(this)
        (getCachedView(ViewIds.mine_sales) as TextView).setOnClickListener(this)
        (getCachedView(ViewIds.person_setting) as ImageView).setOnClickListener(this)
        (getCachedView(ViewIds.my_sortie) as LinearLayout).setOnClickListener(this)

        refreshUserInfo()
        (getCachedView(ViewIds.my_sortie) as LinearLayout).visibility = View.VISIBLE

        launchJob {
            val (data, err) = AgsNet.getUserStatistic()
            if (err != null) {
                showToast(this@MineActivity, err)
            } else if (data != null) {
                setAreaValueText(data.allSprayMu, workAreaView)
                aerisCountView.text = data.allFlyNum.toString()
                // Uses the default locale, so 12.345 may show as "12.3" or "12,3".
                upKzCountView.text = String.format("%.1f", data.allFlyTime)
            }
            // Runs even when the statistics request failed.
            refreshMsgCount()
        }
    }
    /**
     * Rereads SessionState.user on return. Counts and statistics are not reloaded here.
     */
    override fun onRestart() {
        super.onRestart()
        refreshUserInfo()
    }

    companion object
}
