package com.belmerix.ui.module.support.web_view

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.belmerix.R

/** Shows the page of extra WEB_URL under the title of extra WEB_TITLE. */
class SupportWebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        findViewById<TextView>(R.id.textWebViewTitle).text = intent.getStringExtra("WEB_TITLE")
        findViewById<WebView>(R.id.webViewSupport).apply {
            settings.javaScriptEnabled = true
            webViewClient = WebViewClient()
            loadUrl(intent.getStringExtra("WEB_URL") ?: "")
        }
    }
}
