package com.belmerix.ui.module.support.supportChannelWebView

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.belmerix.databinding.ActivitySupportChannelWebViewBinding
import com.belmerix.gp920beta.networks.NetworkController

/** A support channel's page from the server; full screen hides the toolbar. */
class SupportChannelWebViewActivity : AppCompatActivity() {

    companion object {
        private const val CHANNEL_INDEX = "channelIndex"
        private const val FULL_SCREEN = "fullScreen"

        @JvmStatic
        fun intent(activity: Activity, channelIndex: Int, fullScreen: Boolean) {
            activity.startActivity(Intent(activity, SupportChannelWebViewActivity::class.java)
                .putExtra(CHANNEL_INDEX, channelIndex)
                .putExtra(FULL_SCREEN, fullScreen))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivitySupportChannelWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        if (intent.getBooleanExtra(FULL_SCREEN, false)) {
            binding.includeSupportChannelToolbar.root.visibility = View.GONE
        }
        with(binding.webViewSupportChannel) {
            webViewClient = WebViewClient()
            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    binding.progressBaSupportChannelProgress.progress = newProgress
                    binding.textSupportChannelProgressText.text = "$newProgress %"
                    binding.groupSupportChannelLoading.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
                }
            }
            loadUrl(NetworkController.getInstance().supportChannelUrl(intent.getIntExtra(CHANNEL_INDEX, 0)))
        }
    }
}
