package com.ixdenix.ags.view.activity

import android.os.Bundle
import android.webkit.WebView
import android.widget.TextView
import com.ixdenix.ags.R

/** Shows the page of the "url" extra under the "title" extra. */
class WebViewActivity : BaseActivity(R.layout.activity_web_view) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.titleText).text = intent.getStringExtra("title")
        findViewById<WebView>(R.id.webView).loadUrl(intent.getStringExtra("url").orEmpty())
    }
}
